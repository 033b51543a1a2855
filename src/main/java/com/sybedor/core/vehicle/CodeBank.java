/*
 * Stores code entries in a flat map keyed by row and column, with the key built as 8 × row +
 * column, so each row holds up to eight columns. listPages recovers the distinct row numbers from
 * those keys. getEntry and the put methods use the same key mapping.
 */
package com.sybedor.core.vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class CodeBank {

    private HashMap entries = new HashMap();

    /**
     * Splits each key back into column (the low three bits) and page (the row). For example, key
     * 19 gives column 3 and page 2. Each page appears once, in the HashMap's key iteration order,
     * which is not sorted.
     */
    public static ArrayList<Integer> listPages(CodeBank codeBank) {
        ArrayList<Integer> pages = new ArrayList<>();
        Set<Integer> keys = codeBank.getEntries().keySet();

        for (Integer key : keys) {
            int column = key & 7;
            int page = (key-column)/8;
            if (!pages.contains(page)) {
                pages.add(page);
            }
        }
        return pages;
    }

    private int toIndex(int column, int row) {
        return (8 * row) + column;
    }

    public HashMap getEntries() {
        return entries;
    }

    /**
     * A missing slot yields a fresh CodeEntry with empty code and status and a null description.
     * That entry is not stored, so writing to it leaves the bank unchanged.
     */
    public CodeEntry getEntry(int column, int row) {
        CodeEntry result = (CodeEntry) entries.get(this.toIndex(column, row));
        return result == null ? new CodeEntry("", "") : result;
    }

    public void putEntry(int column, int row, String code, String status, String description) {
       putEntryWithExtra(column, row, code, status, description, "");
    }

    /**
     * A second put to the same column and row replaces the earlier entry.
     */
    public void putEntryWithExtra(int column, int row, String code, String status, String description, String extra) {
        entries.put(this.toIndex(column, row), new CodeEntry(
                code, status, description, extra
        ));
    }

    public class CodeEntry {
        public String code;
        public String status;
        public String description;
        public String extra;

        public CodeEntry(String code, String status, String description, String extra) {
            this(code, status, description);
            this.extra = extra;
        }
        public CodeEntry(String code, String status, String description) {
            this.code = code;
            this.status = status;
            this.description = description;
        }

        public CodeEntry(String code, String status) {
            this(code, status, "");
        }
    }
}
