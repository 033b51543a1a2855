package com.sybedor.core.vehicle;

import java.util.HashMap;

import obd.ObdUtils;

/**
 * Holds DTC group names and descriptions for a module, plus which codes belong to each group.
 */
public class TroubleCodeGroups {

    HashMap<String, String> groupToName;
    HashMap<String, String> groupToDescription;
    HashMap<String, String> codeToGroup;

    public TroubleCodeGroups() {
        groupToName = new HashMap<String, String>();
        groupToDescription = new HashMap<String, String>();
        codeToGroup = new HashMap<String, String>();
    }

    public void addGroup(String c, String d, String j2012) {
        groupToName.put(c, d);
        if (j2012 != null) {
            groupToDescription.put(c, j2012);
        }
    }

    public void addGroupWithCodes(String c, String d, String j2012, String v) {
        if (v != null) {
            // v is a comma-separated list of codes. A code listed under several groups keeps the
            // last group added.
            String[] codes = v.split(",");
            for (String code : codes) {
                codeToGroup.put(code, c);
            }
        }

        addGroup(c, d, j2012);
    }

    public HashMap<String, String> getCodeToGroup() {
        return this.codeToGroup;
    }

    public String getGroupName(String c) {
        if (groupToName.containsKey(c)) {

            String name = groupToName.get(c);
            if (!name.isEmpty())
                return name;
        }

        // A missing or empty name falls back to the generic OBD description for c.
        return ObdUtils.getDtcDescription(c);
    }

    public String getGroupDescription(String key) {
        String description = groupToDescription.get(key);

        // Returns the key itself when no j2012 text was stored.
        return (description == null) ? key : description;
    }

}
