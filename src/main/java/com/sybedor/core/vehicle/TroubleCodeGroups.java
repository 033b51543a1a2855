/*
 * Stores trouble-code groups: each group key maps to a display name and an optional description,
 * and individual codes map to their group. ModuleParser fills it from tc elements and attaches it
 * to a module under DTC_KEY. Lookups fall back to the generic OBD description or to the key itself
 * when nothing is stored.
 */
package com.sybedor.core.vehicle;

import java.util.HashMap;

import obd.ObdUtils;

public class TroubleCodeGroups {

    HashMap<String, String> groupToName;
    HashMap<String, String> groupToDescription;
    HashMap<String, String> codeToGroup;

    public TroubleCodeGroups() {
        groupToName = new HashMap<String, String>();
        groupToDescription = new HashMap<String, String>();
        codeToGroup = new HashMap<String, String>();
    }

    /**
     * The name is always overwritten, while a null j2012 leaves any earlier description for the
     * group in place.
     */
    public void addGroup(String groupCode, String groupName, String j2012) {
        groupToName.put(groupCode, groupName);
        if (j2012 != null) {
            groupToDescription.put(groupCode, j2012);
        }
    }

    public void addGroupWithCodes(String groupCode, String groupName, String j2012, String codeList) {
        if (codeList != null) {
            // codeList is a comma-separated list of codes. A code listed under several groups keeps
            // the last group added.
            String[] codes = codeList.split(",");
            for (String code : codes) {
                codeToGroup.put(code, groupCode);
            }
        }

        // Codes are mapped even when the group has no name.
        addGroup(groupCode, groupName, j2012);
    }

    public HashMap<String, String> getCodeToGroup() {
        return this.codeToGroup;
    }

    public String getGroupName(String groupCode) {
        if (groupToName.containsKey(groupCode)) {

            String name = groupToName.get(groupCode);
            if (!name.isEmpty())
                return name;
        }

        // A missing or empty name falls back to the generic OBD description for groupCode.
        return ObdUtils.getDtcDescription(groupCode);
    }

    /**
     * Returns key itself when no description was stored, for example for a group added with j2012
     * null.
     */
    public String getGroupDescription(String key) {
        String description = groupToDescription.get(key);

        return (description == null) ? key : description;
    }

}
