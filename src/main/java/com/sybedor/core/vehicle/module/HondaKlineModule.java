/*
 * Reads and clears stored trouble codes on K-line control units by sending adapter commands and
 * hex requests through the inherited sendCommand and isCommandSupported calls. The request and
 * decoding scheme is chosen from the module's "type" extra. isEnabled is the read entry point and
 * isCommon the clear entry point; each opens a session (adapter headers and an optional callup)
 * before a type-specific reader or clearer runs. Every reader here appends to the inherited codes,
 * statuses and descriptions lists together and skips codes already present, and publishResults
 * then hands the three lists to the module. The static readViaDiagh flag, assigned only in
 * isCommon, steers session setup for every instance, and the static firstRun flag does the same
 * for the start-up wait.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.CodeBank;
import com.sybedor.core.vehicle.EnhancedModule;
import com.sybedor.core.vehicle.ExtraKeys;
import com.sybedor.core.vehicle.TroubleCodeGroups;
import obd.elm.ElmCommands;
import obd.ObdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The EnhancedModule passed in supplies the request ID, the acronym and the string extras ("type",
 * "callup", "readoutCmd", "Addresses", "DtcSize" and others) that the methods below read.
 */
public class HondaKlineModule extends DiagnosticCodeParser {

   /**
    * Static, so the five-second start-up wait in isEnabled happens once per class load rather than
    * once per module.
    */
   public static boolean firstRun = true;
   /**
    * Static and assigned only in isCommon, from the "READ_VIA_DIAGH" extra; isEnabled,
    * startDiagSession and clearDtcsForCallup read whatever value it last received, which is false
    * until the first clear. When true, the adapter setup commands and the callup command are
    * skipped.
    */
   public static boolean readViaDiagh;

   public HondaKlineModule(EnhancedModule module) {
      super(module);
      HashMap extras = module.getExtras();
      // The three rules below apply only when a callup extra exists. Each needs the acronym, the
      // type and the whole callup string ("91" or "21") to match exactly, and each only puts the
      // clear-warning flag "1" into the module's extras map.
      if(extras.get("callup") != null) {
         if(this.getAcronym().equals("abs") && module.getExtras().get("type").equals("H99B-BIT") && module.getExtras().get("callup").equals("91")) {
            extras.put("showClearWarningHonda", "1");
         }

         if(this.getAcronym().equals("abs73") && module.getExtras().get("type").equals("H99B-73") && module.getExtras().get("callup").equals("91")) {
            extras.put("showClearWarningHonda", "1");
         }

         if(this.getAcronym().equals("VSAType2") && module.getExtras().get("type").equals("vsat2") && module.getExtras().get("callup").equals("21")) {
            extras.put("showClearWarningHonda", "1");
         }
      }

   }

   /**
    * Rows are byte positions in the first block read by readSupportedDtcBits, and an entry matches
    * when the byte ANDed with its mask equals its value. Here mask equals value, so a code is
    * raised when all of its mask bits are set: a byte of 224 matches both the 96 and the 160
    * entries of its row.
    */
   private ArrayList buildDtcTable2006To2010() {
      ArrayList table = new ArrayList();
      table.add(new TableEntry(1, 96, 96, "E1-11"));
      table.add(new TableEntry(1, 160, 160, "F1-11"));
      table.add(new TableEntry(2, 96, 96, "E2-11"));
      table.add(new TableEntry(2, 160, 160, "F2-11"));
      table.add(new TableEntry(3, 96, 96, "E3-11"));
      table.add(new TableEntry(3, 160, 160, "F3-11"));
      table.add(new TableEntry(4, 96, 96, "E4-11"));
      table.add(new TableEntry(4, 160, 160, "F4-11"));
      table.add(new TableEntry(5, 96, 96, "E5-11"));
      table.add(new TableEntry(5, 160, 160, "F5-11"));
      table.add(new TableEntry(6, 160, 160, "F6-11"));
      table.add(new TableEntry(7, 96, 96, "E7-11"));
      table.add(new TableEntry(8, 160, 160, "F8-11"));
      table.add(new TableEntry(9, 96, 96, "E9-11"));
      return table;
   }

   /**
    * Rows 10 and above come from the second block read by readSupportedDtcBits (its row index plus
    * 10). One byte can raise several codes: row 10 with mask 96 adds both E4-11 and E5-11. Entries
    * naming a code already present, such as the repeated F5-11 on rows 11 and 14, are skipped by
    * the caller's duplicate check.
    */
   private ArrayList buildDtcTable2011Plus() {
      ArrayList table = new ArrayList();
      table.add(new TableEntry(0, 96, 96, "E1-11"));
      table.add(new TableEntry(0, 160, 160, "F1-11"));
      table.add(new TableEntry(3, 96, 96, "E2-11"));
      table.add(new TableEntry(3, 160, 160, "F2-11"));
      table.add(new TableEntry(10, 96, 96, "E4-11"));
      table.add(new TableEntry(10, 96, 96, "E5-11"));
      table.add(new TableEntry(10, 160, 160, "F3-11"));
      table.add(new TableEntry(11, 128, 128, "F5-11"));
      table.add(new TableEntry(11, 8, 8, "F5-11"));
      table.add(new TableEntry(11, 8, 8, "F6-11"));
      table.add(new TableEntry(13, 96, 96, "E3-11"));
      table.add(new TableEntry(13, 96, 96, "E5-11"));
      table.add(new TableEntry(13, 160, 160, "F4-11"));
      table.add(new TableEntry(14, 128, 128, "F5-11"));
      table.add(new TableEntry(14, 8, 8, "F5-11"));
      table.add(new TableEntry(14, 8, 8, "F6-11"));
      return table;
   }

   /**
    * Turns the comma-separated "Addresses" extra into {start, count} pairs for readAddressedDtcs
    * and readBitAddressedDtcs. Example: "0A,10-1F" gives {10, 1} and {16, 16}, since 0x1F - 0x10 +
    * 1 = 16.
    */
   private ArrayList parseAddressList(String addresses) {
      ArrayList parts = new ArrayList();
      parts.addAll(Arrays.asList(addresses.split(",")));
      ArrayList ranges = new ArrayList();

      // each entry is a single hex address "XX" or a range "XX-YY", stored as {start, count}
      for(Object part : parts) {
         // Entries of any length other than 2 or 5 are dropped without notice, and non-hex text
         // makes Integer.parseInt throw NumberFormatException.
         if(((String)part).length() == 2) {
            ranges.add(new Integer[]{Integer.valueOf(Integer.parseInt((String)part, 16)), Integer.valueOf(1)});
         } else if(((String)part).length() == 5) {
            int start = Integer.parseInt(((String)part).substring(0, 2), 16);
            ranges.add(new Integer[]{Integer.valueOf(start), Integer.valueOf(Integer.parseInt(((String)part).substring(3, 5), 16) - start + 1)});
         }
      }

      return ranges;
   }

   /**
    * Collects raw code strings for readDtcResponses' caller, readDtcsFromResponse. Modules other
    * than "ads" and "opds*" are read range by range from "Addresses", with a two-byte header.
    * "ads" and "opds*" send their single "readoutCmd" instead, with a three-byte header. For
    * "ads", each code's two bytes are taken in reverse order.
    */
   private List readDtcResponses(EnhancedModule module, boolean decimal) {
      boolean swapBytes;
      int headerLength;
      List responses;
      if(!module.getAcronym().equals("ads") && !module.getAcronym().startsWith("opds")) {
         responses = this.readAddressedDtcs(module);
         headerLength = 2;
         swapBytes = false;
      } else {
         swapBytes = module.getAcronym().equals("ads");
         String command = module.getExtras().get("readoutCmd");
         // A command still holding the "XX" placeholder counts as no command, so nothing is sent
         // and an empty list is returned.
         if(command.contains("XX")) {
            command = null;
         }

         if(command == null) {
            return new ArrayList();
         }

         String response = this.sendCommand(command);
         responses = new ArrayList();
         // The prompt, carriage returns and "NO DATA" are stripped, so a reply with no data adds
         // no entry.
         String cleaned = response.replace(">", "").replace("\r", "").replace("NO DATA", "").trim();
         if(!cleaned.isEmpty()) {
            responses.add(cleaned);
         }

         headerLength = 3;
      }

      ArrayList result = new ArrayList();

      for(String response : (List<String>)responses) {
         List bytes = this.splitResponse(response);
         // Byte 1 is read as the reply's total byte count, counted from byte 0, so any bytes
         // beyond it are cut off.
         List payload = bytes.subList(0, Integer.parseInt((String)bytes.get(1), 16));
         String dtcSize = module.getExtras().get("DtcSize");
         // With "DtcSize" set to "2", the bytes after the header are read as pairs. Example with
         // header 2 and no swap: the bytes 20 07 12 34 00 00 5A give "1234" ("18-52" in decimal
         // mode). The all-zero pair is skipped, and the loop stops at index 6 because no full pair
         // remains.
         if(dtcSize != null && dtcSize.equals("2")) {
            ArrayList pairs = new ArrayList();
            int index = headerLength;

            while(index + 1 < payload.size()) {
               String format;
               if(decimal) {
                  format = "%02d-%02d";
               } else {
                  format = "%s%s";
               }

               int first;
               int second;
               if(swapBytes) {
                  first = index + 1;
                  second = index;
               } else {
                  first = index;
                  second = index + 1;
               }

               // A pair is dropped only when both of its bytes are "00"; one non-zero byte keeps
               // it.
               if(!((String)payload.get(first)).equals("00") || !((String)payload.get(second)).equals("00")) {
                  if(decimal) {
                     pairs.add(ObdUtils.formatString(format, Integer.valueOf(Integer.parseInt((String)payload.get(first), 16)), Integer.valueOf(Integer.parseInt((String)payload.get(second), 16))));
                  } else {
                     pairs.add(ObdUtils.formatString(format, payload.get(first), payload.get(second)));
                  }
               }

               index += 2;
            }

            payload = pairs;
         } else {
            for(int removed = 0; removed < headerLength; ++removed) {
               if(!payload.isEmpty()) {
                  payload.remove(0);
               }
            }

            if(!payload.isEmpty()) {
               payload.remove(payload.size() - 1);
            }
         }

         for(String code : (List<String>)payload) {
            if(!code.equals("00")) {
               result.add(code);
            }
         }
      }

      return result;
   }

   /**
    * Builds a new map on each call; readSupportedDtcBits looks up the description for each matched
    * table code here.
    */
   private HashMap buildDescriptionMap() {
      HashMap descriptions = new HashMap();
      descriptions.put("E1-11", "Left front airbag and left seat belt tensioner stopped deployment");
      descriptions.put("E2-11", "Right front airbag and right seat belt tensioner stopped deployment");
      descriptions.put("E3-11", "Front right side airbag does not deploy by OPDS operation");
      descriptions.put("E4-11", "Front left side airbag does not deploy by OPDS operation");
      descriptions.put("E5-11", "Both or only one side curtain airbag, seat belt tensioner, and seat belt buckle tensioner does not deploy by vehicle speed");
      descriptions.put("E7-11", "Rear collision detection");
      descriptions.put("E9-11", "Side crash detection history for automatic door lock release was detected");
      descriptions.put("F1-11", "Left front airbag and/or left front seat belt tensioner deployed");
      descriptions.put("F2-11", "Right front airbag and/or Right front seat belt tensioner deployed");
      descriptions.put("F3-11", "The left side airbag deployed");
      descriptions.put("F4-11", "The right side airbag deployed");
      descriptions.put("F5-11", "Both or only side curtain airbag and seat belt tensioner deployed");
      descriptions.put("F6-11", "Left side curtain airbag or right side curtain airbag deployed");
      descriptions.put("F8-11", "SRS unit replacement");
      return descriptions;
   }

   /**
    * Masks here are wider than values, so only bits inside the mask must agree. For mask 111 and
    * value 96, a byte of 112 matches (112 & 111 = 96), while 100 does not (100 & 111 = 100).
    */
   private ArrayList buildDtcTable2003To2005() {
      ArrayList table = new ArrayList();
      table.add(new TableEntry(1, 111, 96, "E1-11"));
      table.add(new TableEntry(1, 175, 160, "F1-11"));
      table.add(new TableEntry(2, 111, 96, "E2-11"));
      table.add(new TableEntry(2, 175, 160, "F2-11"));
      table.add(new TableEntry(3, 111, 96, "E3-11"));
      table.add(new TableEntry(3, 175, 160, "F3-11"));
      table.add(new TableEntry(4, 111, 96, "E4-11"));
      table.add(new TableEntry(4, 175, 160, "F4-11"));
      table.add(new TableEntry(5, 160, 160, "F5-11"));
      table.add(new TableEntry(6, 160, 160, "F6-11"));
      table.add(new TableEntry(8, 175, 160, "F8-11"));
      return table;
   }

   /**
    * Bit and plain types both use their own "readoutCmd". Every other type gets the template
    * "05%02X%02X", which readBitAddressedDtcs fills with a range's start and count.
    */
   private String getReadoutCommand() {
      String command;
      if(this.isBitReadoutType()) {
         command = this.module.getExtras().get("readoutCmd");
      } else if(this.isPlainReadoutType()) {
         command = this.module.getExtras().get("readoutCmd");
      } else {
         command = "05%02X%02X";
      }

      return command;
   }

   /**
    * Keeps table order, so several entries for the same row are all tested against that row's
    * byte.
    */
   ArrayList filterEntriesByRow(ArrayList entries, int row) {
      ArrayList matching = new ArrayList();

      for(TableEntry entry : (ArrayList<TableEntry>)entries) {
         if(entry.row == row) {
            matching.add(entry);
         }
      }

      return matching;
   }

   /**
    * Years before 2003 yield null, which the callers treat as "no bit pass".
    */
   private ArrayList getDtcTableForYear(int year) {
      Object table = null;
      if(2003 <= year && year <= 2005) {
         table = this.buildDtcTable2003To2005();
      } else if(2006 <= year && year <= 2010) {
         table = this.buildDtcTable2006To2010();
      } else if(year >= 2011) {
         table = this.buildDtcTable2011Plus();
      }

      return (ArrayList)table;
   }

   /**
    * Unless readViaDiagh is set, this sends the two adapter setup commands and waits 50 ms. For a
    * callup of exactly two characters it then sends "04" plus the callup, ignoring the result; a
    * null, empty or longer callup sends nothing. The final header command carries the module's
    * request ID. The non-short-circuit & sends every command even after one fails, and the result
    * is true only if the setup (or its skip) and the header command both succeed.
    */
   private boolean startDiagSession(EnhancedModule module, boolean sendCallup, String callup) {
      boolean success;
      if(!readViaDiagh) {
         success = this.isCommandSupported(ElmCommands.getShfeCommand()) & this.isCommandSupported(ElmCommands.getIf4Command());
         ObdUtils.sleepIfEnabled(50);
         if(sendCallup && callup != null && callup.length() == 2) {
            this.isCommandSupported(ObdUtils.formatString("04%s", callup));
         }
      } else {
         success = true;
      }

      return this.isCommandSupported(ObdUtils.formatString("%s%s", ElmCommands.getShCommand(), module.getRequestId())) & success;
   }

   /**
    * startDiagSession with the callup command enabled.
    */
   private boolean startSessionForCallup(EnhancedModule module, String callup) {
      return this.startDiagSession(module, true, callup);
   }

   /**
    * True only for type "H99B-BIT" with a "readoutCmd" of exactly 10 characters;
    * readBitAddressedDtcs then rewrites that command into a format template.
    */
   private boolean isBitReadoutType() {
      boolean result;
      if(this.module.getExtras().get("type") != null && this.module.getExtras().get("type").equals("H99B-BIT") && this.module.getExtras().get("readoutCmd").length() == 10) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * True for any type other than "H99B-BIT" that has a "readoutCmd" free of the "XX" placeholder.
    */
   private boolean isPlainReadoutType() {
      boolean result;
      if(this.module.getExtras().containsKey("readoutCmd") && this.module.getExtras().get("type") != null && !this.module.getExtras().get("type").equals("H99B-BIT") && !this.module.getExtras().get("readoutCmd").contains("XX")) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Requests two fixed blocks and matches each data byte against the year table. The data bytes
    * are those after the first two and before the last, and a byte's position is its row, plus 10
    * for the second block. A "NO DATA" reply skips only that block. The result is true when the
    * code list is non-empty, which also counts codes added before this call.
    */
   private boolean readSupportedDtcBits(ArrayList table) {
      if(table != null) {
         String response = this.sendCommand("05 80 0A");
         List data;
         if(!ObdUtils.isNoData(response)) {
            ArrayList bytes = new ArrayList(Arrays.asList(ObdUtils.splitResponse(response)));
            data = bytes.subList(2, bytes.size() - 1);

            for(int row = 0; row < data.size(); ++row) {
               int value = Integer.parseInt((String)data.get(row), 16);

               for(TableEntry entry : (ArrayList<TableEntry>)this.filterEntriesByRow(table, row)) {
                  if((entry.mask & value) == entry.value && !this.codes.contains(entry.code)) {
                     this.codes.add(entry.code);
                     this.statuses.add("");
                     this.descriptions.add((String)this.buildDescriptionMap().get(entry.code));
                  }
               }
            }
         }

         String extendedResponse = this.sendCommand("05 90 05");
         if(!ObdUtils.isNoData(extendedResponse)) {
            ArrayList bytes = new ArrayList(Arrays.asList(ObdUtils.splitResponse(extendedResponse)));
            data = bytes.subList(2, bytes.size() - 1);

            // rows of the second block start at 10 in the tables
            for(int row = 0; row < data.size(); ++row) {
               int value = Integer.parseInt((String)data.get(row), 16);

               for(TableEntry entry : (ArrayList<TableEntry>)this.filterEntriesByRow(table, row + 10)) {
                  if((entry.mask & value) == entry.value && !this.codes.contains(entry.code)) {
                     this.codes.add(entry.code);
                     this.statuses.add("");
                     this.descriptions.add((String)this.buildDescriptionMap().get(entry.code));
                  }
               }
            }
         }
      }

      return this.codes.size() > 0;
   }

   /**
    * Reads paged two-byte codes after opening a session. Pages are requested as "0573" plus a
    * two-digit hex page number, starting at "057301", and byte 4 equal to "01" asks for another
    * page. Any "NO DATA" reply returns false, though codes from earlier pages stay in the lists.
    * Otherwise the result is true even when no code was found.
    */
   private boolean readDtcPages(EnhancedModule module, boolean sendCallup, String callup) {
      if(!this.startDiagSession(module, sendCallup, callup)) {
         return false;
      } else {
         boolean morePages = true;
         int page = 1;

         while(morePages) {
            String response = this.sendCommand(ObdUtils.formatString("0573%02X", Integer.valueOf(page)));
            if(response.contains("NO DATA")) {
               return false;
            }

            List bytes = this.splitResponse(response);
            if(bytes.size() > 5) {
               int length = Integer.parseInt((String)bytes.get(1), 16);
               // After page 14, the pre-increment makes page 15, which fails the limit, so only
               // pages 1 to 14 can be requested.
               morePages = ((String)bytes.get(4)).equals("01") && ++page < 15;

               // Data starts after five header bytes and leaves out the last byte.
               List data = bytes.subList(5, bytes.size() - 1);
               int index = 0;

               // A pair is read only while both of its bytes lie below the data size and below
               // byte 1's length minus 6. A length of 10 allows pairs at data indexes 0 and 2
               // only.
               while(index + 1 < Math.min(data.size(), length - 6)) {
                  int high = Integer.parseInt((String)data.get(index), 16);
                  int low = Integer.parseInt((String)data.get(index + 1), 16);
                  if(high != 0 || low != 0) {
                     // Codes are two decimal numbers: the bytes 12 and 05 give "18-05", while
                     // "EPS73" modules keep the hex text, "12-05".
                     String code = ObdUtils.formatString("%02d-%02d", Integer.valueOf(high), Integer.valueOf(low));
                     if(module.getAcronym().equals("EPS73")) {
                        code = ObdUtils.formatString("%s-%s", data.get(index), data.get(index + 1));
                     }

                     TroubleCodeGroups codeGroups = (TroubleCodeGroups)module.getExtraObject("DTC_KEY");
                     if(!this.codes.contains(code)) {
                        String description = codeGroups.getGroupName(code);
                        this.codes.add(code);
                        this.statuses.add("");
                        this.descriptions.add(description);
                     }
                  }

                  index += 2;
               }
            } else {
               morePages = false;
            }
         }

         return true;
      }
   }

   /**
    * The result reflects only whether the session opened, not whether any codes were found. So the
    * callup loops in isEnabled stop at the first callup whose session opens.
    */
   private boolean readDtcsFromResponse(EnhancedModule module, boolean decimal, String callup) {
      boolean success = this.startSessionForCallup(module, callup);
      if(success) {
         this.addDtcCodes(module, this.readDtcResponses(module, decimal));
         success = true;
      }

      return success;
   }

   /**
    * False when either the session or the bit read fails.
    */
   private boolean readBitDtcsAfterSession(EnhancedModule module, boolean sendCallup, String callup) {
      boolean success = this.startDiagSession(module, sendCallup, callup);
      if(success) {
         success = this.readBitAddressedDtcs(module);
      }

      return success;
   }

   /**
    * First tries the "readoutCmd" readout without a callup and returns true as soon as it yields
    * codes. Otherwise it reopens the session with only the first entry of the callup list and
    * retries the readout once. A failed first session returns false.
    */
   private boolean readSrsDtcs(EnhancedModule module) {
      if(!this.startDiagSession(module, false, (String)null)) {
         return false;
      }

      if(this.readReadoutDtcs(module)) {
         return true;
      }

      String[] callups = this.getCallupList(module);
      if(callups.length > 0) {
         if(!this.startDiagSession(module, true, callups[0])) {
            return false;
         }

         return this.readReadoutDtcs(module);
      }

      return true;
   }

   /**
    * Runs up to two passes. The first waits 2 seconds and addresses the module's request ID. The
    * second runs only when a "callup" extra exists and is addressed through that callup. Both
    * passes run even when the first finds codes, and mergeCode combines their results. The method
    * returns true regardless of what is found.
    */
   private boolean readMicuCodes(EnhancedModule module) {
      for(int attempt = 0; attempt <= 1; ++attempt) {
         ArrayList rawBytes = new ArrayList();
         if(attempt == 0) {
            ObdUtils.sleepIfEnabled(2000);
            this.isCommandSupported("LMIF846");
            this.isCommandSupported(ObdUtils.formatString("%s80%sF0", ElmCommands.getShCommand(), module.getRequestId()));
         } else {
            if(attempt != 1) {
               continue;
            }

            String callup = module.getExtras().get("callup");
            if(callup == null) {
               continue;
            }

            this.isCommandSupported(ObdUtils.formatString("%s81%sF1", ElmCommands.getShCommand(), callup));
            this.isCommandSupported(ElmCommands.getIfStateZeroCommand());
            this.isCommandSupported(ObdUtils.formatString("%s80%sF1", ElmCommands.getShCommand(), module.getRequestId()));
         }

         int page = 0;
         boolean morePages = true;

         while(morePages) {
            // Each page carries up to three two-byte codes starting at byte 6, and byte 5 holds
            // their count. A count of 5 takes bytes 6 to 11 and requests the next page; a count of
            // 2 takes bytes 6 to 9 and stops.
            int pairCount = 3;
            // Pages start at 0, so the first request is "021300".
            List response = this.splitResponse(this.sendCommand(ObdUtils.formatString("0213%02X", Integer.valueOf(page))));
            if(response.size() > 5 && ((String)response.get(4)).equals("53")) {
               // a count of three or less marks the last page
               int count = Integer.parseInt((String)response.get(5), 16);
               if(count <= 3) {
                  morePages = false;
                  pairCount = count;
               } else {
                  ++page;
               }

               for(int index = 6; index < pairCount * 2 + 6; ++index) {
                  // Bytes past the end of a short reply are skipped rather than read.
                  if(index < response.size()) {
                     rawBytes.add((String)response.get(index));
                  }
               }
            } else {
               this.logInfo("Failed to read MICU codes");
               morePages = false;
            }
         }

         if(!rawBytes.isEmpty()) {
            TroubleCodeGroups codeGroups = (TroubleCodeGroups)module.getExtraObject("DTC_KEY");

            for(int index = 0; index < rawBytes.size(); index += 2) {
               if(rawBytes.size() > index + 1) {
                  int high = Integer.parseInt((String)rawBytes.get(index), 16);
                  int low = Integer.parseInt((String)rawBytes.get(index + 1), 16);
                  // the top two bits select the system letter of the code
                  int system = high >> 6;
                  char letter;
                  // Systems 0 to 3 select chars 80, 67, 66 and 85, which are 'P', 'C', 'B' and
                  // 'U'.
                  if(system != 0) {
                     if(system != 1) {
                        if(system != 2) {
                           if(system != 3) {
                              letter = ' ';
                           } else {
                              letter = 85;
                           }
                        } else {
                           letter = 66;
                        }
                     } else {
                        letter = 67;
                     }
                  } else {
                     letter = 80;
                  }

                  // The remaining bits give four digits: bits 4 and 5 of the high byte, its low
                  // nibble, then both nibbles of the low byte. For high 0x01 and low 0x23, system
                  // 0 gives 'P', and toHexDigit receives 0, 1, 2 and 3.
                  char firstDigit = ObdUtils.toHexDigit(high >> 4 & 3);
                  char secondDigit = ObdUtils.toHexDigit(high & 15);
                  char thirdDigit = ObdUtils.toHexDigit(low >> 4);
                  char fourthDigit = ObdUtils.toHexDigit(low & 15);
                  String code = ObdUtils.formatString("%c%c%c%c%c", Character.valueOf(letter), Character.valueOf(firstDigit), Character.valueOf(secondDigit), Character.valueOf(thirdDigit), Character.valueOf(fourthDigit));
                  // A code of "P0000" is not reported.
                  if(!code.equals("P0000")) {
                     this.mergeCode(code, "", codeGroups.getGroupName(code));
                  }
               }
            }
         }
      }

      return true;
   }

   /**
    * Needs a "callup" extra. Without one, the command is the bare five-character "LMIFy" and the
    * method returns false before sending anything. Otherwise it sends a header command, waits 5
    * seconds, sends the callup command, then walks a chain of requests.
    */
   private boolean readAbst2Codes(EnhancedModule module) {
      String callupCommand = ObdUtils.formatString("LMIFy%s", module.getExtras().get("callup") == null ? "" : module.getExtras().get("callup"));
      if(callupCommand == null) {
         callupCommand = "";
      }

      if(callupCommand.length() == 5) {
         return false;
      } else {
         this.sendCommand("LMSH03");
         ObdUtils.sleepIfEnabled(5000);
         this.sendCommand(callupCommand);
         List found = new ArrayList();
         int header = 12;
         boolean reading = true;
         boolean firstRequest = true;
         int requests = 0;

         while(reading && requests < 20) {
            // Requests start at header 12 ("0C07"), and each reply's byte 1 plus one becomes the
            // next header: a byte 1 of "0C" gives "0D07". Reading stops on "NO DATA", on a reply
            // whose byte 2 is not "FC", or after 20 requests.
            String request = ObdUtils.formatString("%02X07", Integer.valueOf(header));
            if(firstRequest) {
               firstRequest = false;
            }

            String response = this.sendCommand(request);
            if(ObdUtils.isNoData(response)) {
               reading = false;
               continue;
            }

            List bytes = this.splitResponse(response);
            if(bytes.size() >= 2) {
               header = Integer.parseInt((String)bytes.get(1), 16) + 1;
            }

            if(bytes.size() > 3 && ((String)bytes.get(2)).equals("FC")) {
               // Byte 3 of each "FC" reply is taken as one code.
               found.add((String)bytes.get(3));
            } else {
               reading = false;
            }

            ++requests;
         }

         for(String code : (List<String>)found) {
            if(!this.codes.contains(code)) {
               this.codes.add(code);
               this.statuses.add("");
               // Descriptions come from the code groups when present; otherwise they come from
               // ObdUtils.getDtcDescription.
               TroubleCodeGroups codeGroups = (TroubleCodeGroups)module.getExtraObject("DTC_KEY");
               String description = ObdUtils.getDtcDescription(code);
               if(codeGroups != null) {
                  description = codeGroups.getGroupName(code);
               }

               this.descriptions.add(description);
            }
         }

         return true;
      }
   }

   /**
    * Same callup rule as readAbst2Codes, but the header command and the 5-second wait come before
    * the check. So the adapter header changes even when the method returns false.
    */
   private boolean readVsat2Codes(EnhancedModule module) {
      this.sendCommand("LMSH03");
      String callup = module.getExtras().get("callup");
      ObdUtils.sleepIfEnabled(5000);
      String callupCommand;
      if(callup == null) {
         callupCommand = "LMIFy";
      } else {
         callupCommand = ObdUtils.formatString("LMIFy%s", callup);
      }

      if(callupCommand.length() == 5) {
         this.logDebug("No Callup set for " + module.toString());
         return false;
      } else {
         this.sendCommand(callupCommand);
         // One request, "0C2908"; reply bytes 3 through 11 each hold eight trouble bits.
         List bytes = this.splitResponse(this.sendCommand(ObdUtils.formatString("%02X2908", 12)));
         if(bytes.size() > 3) {
            CodeBank codeBank = (CodeBank)module.getExtraObject("dtcBitKey");
            if(codeBank == null) {
               this.logDebug("No DTC Bit info for " + module.toString());
               return false;
            }

            int index = 3;

            while(true) {
               // At most nine bytes, at indexes 3 to 11, are decoded, and fewer when the reply is
               // shorter.
               if(index >= Math.min(bytes.size(), 12)) {
                  break;
               }

               int value = Integer.parseInt((String)bytes.get(index), 16);

               for(int bit = 0; bit < 8; ++bit) {
                  if((value >> bit & 1) == 1) {
                     // Bit n of the byte at index i is looked up as (n, i + 1): a byte 0x05 at
                     // index 3 gives entries (0, 4) and (2, 4). Entries with an empty code are
                     // ignored, and an empty description falls back to the entry's status text.
                     CodeBank.CodeEntry entry = codeBank.getEntry(bit, index + 1);
                     if(!entry.code.isEmpty() && !this.codes.contains(entry.code)) {
                        this.codes.add(entry.code);
                        this.statuses.add("");
                        String description;
                        if(entry.description.isEmpty()) {
                           description = entry.status;
                        } else {
                           description = entry.description;
                        }

                        this.descriptions.add(description);
                     }
                  }
               }

               ++index;
            }
         }

         return true;
      }
   }

   /**
    * Adds codes in list order, skipping empty strings, the zero placeholders "00", "0000" and
    * "00-00", and repeats. Descriptions come from the code groups, or are empty when none are set.
    */
   private void addDtcCodes(EnhancedModule module, List codeList) {
      TroubleCodeGroups codeGroups = (TroubleCodeGroups)module.getExtraObject("DTC_KEY");

      for(String code : (List<String>)codeList) {
         if(!code.isEmpty() && !code.equals("00") && !code.equals("0000") && !code.equals("00-00") && !this.codes.contains(code)) {
            this.codes.add(code);
            if(codeGroups != null) {
               this.descriptions.add(codeGroups.getGroupName(code));
            } else {
               this.descriptions.add("");
            }

            this.statuses.add("");
         }
      }

   }

   /**
    * Sends "readoutCmd" (at least 4 characters, with no "XX") and parses the reply. For request ID
    * "60" with command "050806", it also runs the year-table bit pass, using
    * getConnection().getErrorCount() as the year. Returns true only when the code list is
    * non-empty afterwards.
    */
   private boolean readReadoutDtcs(EnhancedModule module) {
      String command = module.getExtras().get("readoutCmd");
      if(command != null && command.length() >= 4) {
         if(command.contains("XX")) {
            return false;
         }

         this.parseReadoutResponse(command, this.sendCommand(command));
         if(module.getRequestId().equals("60") && command.equals("050806")) {
            ArrayList table = this.getDtcTableForYear(this.getConnection().getErrorCount());
            if(table != null) {
               this.readSupportedDtcBits(table);
            }
         }

         if(this.codes.size() > 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * For each range, sends "05" plus start and count as two-digit hex, so {16, 16} gives "051010".
    * Cleaned, non-empty replies are kept in range order.
    */
   private List readAddressedDtcs(EnhancedModule module) {
      List ranges = this.parseAddressList(module.getExtras().get("Addresses"));
      ArrayList responses = new ArrayList();

      for(Integer[] range : (List<Integer[]>)ranges) {
         String response = this.sendCommand(ObdUtils.formatString("05%02X%02X", range[0], range[1])).replace("\r", "").replace(">", "").replace("NO DATA", "").trim();
         if(!response.isEmpty()) {
            responses.add(response);
         }
      }

      return responses;
   }

   /**
    * Returns false when "Addresses" is missing or empty, or when a reply arrives but no
    * "dtcBitKey" bank is set. Otherwise it returns true if at least one range answered with
    * something other than "NO DATA".
    */
   private boolean readBitAddressedDtcs(EnhancedModule module) {
      String addresses = module.getExtras().get("Addresses");
      if(addresses == null) {
         addresses = "";
      }

      if(addresses.isEmpty()) {
         return false;
      } else {
         ArrayList ranges = this.parseAddressList(addresses);
         String command = this.getReadoutCommand();
         String template;
         // A plain type's "readoutCmd" without "%" gives an empty template, so that command is
         // sent unchanged for every range.
         if(!command.contains("%") && !this.isBitReadoutType()) {
            template = "";
         } else {
            template = command;
         }

         if(this.isBitReadoutType()) {
            // Bit types drop the first two characters of readoutCmd and turn "XXZZ" into two hex
            // fields for start and count.
            template = template.substring(2).replace("XXZZ", "%02X%02X");
         }

         boolean read = false;

         for(Integer[] range : (ArrayList<Integer[]>)ranges) {
            Integer start = range[0];
            int startValue = start;
            Integer count = range[1];
            int countValue = count;
            if(template.contains("%02X")) {
               // Bit types other than "IMA" send count minus one, so a range {16, 2} is sent as
               // "10" and "01"; other types send the count as it is.
               if(this.isBitReadoutType() && !module.getAcronym().equals("IMA")) {
                  command = ObdUtils.formatString(template, start, Integer.valueOf(countValue - 1));
               } else {
                  command = ObdUtils.formatString(template, start, count);
               }
            }

            // number of echoed request bytes before the data starts
            int offset = command.length() / 2 - 1;
            String response = this.sendCommand(command);
            if(!response.contains("NO DATA")) {
               List bytes = this.splitResponse(response.replace("\r", "").replace(">", "").replace("NO DATA", ""));
               CodeBank codeBank = (CodeBank)module.getExtraObject("dtcBitKey");
               if(codeBank == null) {
                  this.logDebug("No Bit encdoed info for " + module.toString());
                  return false;
               }

               // At most count bytes are read, starting at offset, and each index maps back to an
               // address. With command "051002" (offset 2) and range {16, 2}, indexes 2 and 3 read
               // addresses 16 and 17.
               for(int index = offset; index < Math.min(bytes.size(), countValue + offset); ++index) {
                  int address = startValue - offset + index;
                  int value = Integer.parseInt((String)bytes.get(index), 16);

                  for(int bit = 0; bit < 8; ++bit) {
                     if((value >> bit & 1) == 1) {
                        // Each set bit n of an address looks up entry (n, address). The
                        // description falls back from the entry's description to its status, then
                        // to ObdUtils.getDtcDescription.
                        CodeBank.CodeEntry entry = codeBank.getEntry(bit, address);
                        if(!entry.code.isEmpty() && !this.getCodes().contains(entry.code)) {
                           this.codes.add(entry.code);
                           String description;
                           if(entry.description.isEmpty()) {
                              description = entry.status;
                           } else {
                              description = entry.description;
                           }

                           if(description.isEmpty()) {
                              description = ObdUtils.getDtcDescription(entry.code);
                           }

                           this.descriptions.add(description);
                           this.statuses.add("");
                        }
                     }
                  }
               }

               read = true;
            }
         }

         return read;
      }
   }

   /**
    * A missing extra yields one empty string. clearDtcsForCallup rejects that string, and
    * startDiagSession sends no callup for it.
    */
   private String[] getCallupList(EnhancedModule module) {
      String callups = module.getExtras().get("callup");
      if(callups == null) {
         callups = "";
      }

      return callups.split(",");
   }

   /**
    * A null callup skips the "04" callup command but still sends the setup, header and clear.
    */
   private boolean clearDefault(EnhancedModule module) {
      return this.clearDtcsForCallup(module, (String)null);
   }

   /**
    * The clear header is the "CLEAR_ID" extra when present, otherwise the request ID plus one as
    * two hex digits ("60" gives "61"). An empty callup, or an empty "clearCommand" extra, returns
    * false before anything is sent. The default clear request is "0401". The result reflects only
    * the header command; the reply to the clear itself is ignored.
    */
   private boolean clearDtcsForCallup(EnhancedModule module, String callup) {
      String clearId;
      HashMap extras = module.getExtras();
      Object clearIdKey = ExtraKeys.CLEAR_ID;
      if(extras.containsKey(clearIdKey)) {
         clearId = module.getExtras().get(clearIdKey);
      } else {
         clearId = ObdUtils.formatString("%02X", Integer.valueOf(Integer.parseInt(module.getRequestId(), 16) + 1));
      }

      if(callup != null && callup.isEmpty()) {
         this.logDebug("Callup not set for : " + module.toString());
         return false;
      } else {
         String clearCommand;
         if(module.getExtras().containsKey("clearCommand")) {
            clearCommand = module.getExtras().get("clearCommand");
         } else {
            clearCommand = "0401";
         }

         if(clearCommand.isEmpty()) {
            this.logDebug("No clear request for: " + module.toString());
            return false;
         } else {
            if(!readViaDiagh) {
               this.isCommandSupported(ElmCommands.getShfeCommand());
               this.isCommandSupported(ElmCommands.getIf4Command());
               ObdUtils.sleepIfEnabled(150);
               // Unlike startDiagSession, any non-null callup is sent here whatever its length.
               if(callup != null) {
                  this.isCommandSupported("04" + callup);
               }
            }

            boolean success = this.isCommandSupported(ElmCommands.getShCommand() + clearId);
            this.sendCommand(clearCommand);
            return success;
         }
      }
   }

   /**
    * Uses the same callup rule as readVsat2Codes and returns false before sending when there is
    * none. Otherwise it sends a header, waits 5 seconds, then sends the callup and the "0C05"
    * clear. The result is true only if all three are accepted, and the & sends each one
    * regardless.
    */
   private boolean clearVsat2(EnhancedModule module) {
      String callup = module.getExtras().get("callup");
      if(callup == null) {
         callup = "";
      }

      String callupCommand = ObdUtils.formatString("LMIFy%s", callup);
      if(callupCommand.length() == 5) {
         return false;
      } else {
         boolean success = this.isCommandSupported("LMSH03");
         ObdUtils.sleepIfEnabled(5000);
         return this.isCommandSupported(callupCommand) & success & this.isCommandSupported("0C05");
      }
   }

   /**
    * After a 2-second wait, sends "021402" under the request-ID header, then sends it again after
    * further adapter commands and a second header ending in "F1". The result reflects only the
    * first two setup commands; later replies are ignored.
    */
   private boolean clearMicu(EnhancedModule module) {
      ObdUtils.sleepIfEnabled(2000);
      boolean success = this.isCommandSupported("LMIF846") & this.isCommandSupported(ObdUtils.formatString("%s80%sF0", ElmCommands.getShCommand(), module.getRequestId()));
      this.sendCommand("021402");
      this.sendCommand("LMSH814641");
      this.sendCommand("LMIF0");
      this.sendCommand(ObdUtils.formatString("%s80%sF1", ElmCommands.getShCommand(), module.getRequestId()));
      this.sendCommand("021402");
      return success;
   }

   /**
    * Called at the end of both entry points, even when nothing was found. Their early returns skip
    * it.
    */
   private void publishResults() {
      this.module.setCodeList(this.codes);
      this.module.setStatusList(this.statuses);
      this.module.setDescriptionList(this.descriptions);
   }

   /**
    * The first pair sits right after the echoed command bytes, so "050806" starts at index 2.
    * Pairs are read while both bytes lie below byte 1's length and the reply size. Hex bytes "12"
    * and "34" give "12-34", and "00-00" is skipped.
    */
   private boolean parseReadoutResponse(String command, String response) {
      if(response.contains("NO DATA")) {
         return false;
      } else {
         List bytes = this.splitResponse(response);
         if(bytes.size() == 0) {
            this.logInfo("No response found after cleaning bytes");
            return false;
         } else {
            int index = command.length() / 2 - 1;
            TroubleCodeGroups codeGroups = (TroubleCodeGroups)this.module.getExtraObject("DTC_KEY");

            for(int length = Integer.parseInt((String)bytes.get(1), 16); index + 1 < Math.min(length, bytes.size()); index += 2) {
               String code = ObdUtils.formatString("%s-%s", (String)bytes.get(index), (String)bytes.get(index + 1));
               if(!code.equals("00-00")) {
                  // without a specific description, fall back to the code family entry ending in "X"
                  String familyCode = code.substring(0, code.length() - 1) + "X";
                  // When the code groups return one of the two placeholder texts, the family entry
                  // is tried instead, so "12-34" falls back to "12-3X".
                  String description = codeGroups.getGroupName(code);
                  if(description.equals("No description available") || description.equals("Check report for description.")) {
                     description = codeGroups.getGroupName(familyCode);
                  }

                  if(!this.codes.contains(code)) {
                     this.codes.add(code);
                     this.statuses.add("");
                     this.descriptions.add(description);
                  }
               }
            }

            // True when the code list is non-empty, including codes added before this call.
            return this.codes.size() > 0;
         }
      }
   }

   /**
    * Clear entry point. It needs a "type", skips OPDS modules and records READ_VIA_DIAGH in the
    * static flag. When that flag is set, only modules marked "isDIAGH" are cleared; when it is not
    * set, modules marked "isDIAGHOnly" are skipped. Skipped modules return false without
    * publishing.
    */
   @Override
   public boolean isCommon() {
      boolean success = false;
      String type = this.module.getExtras().get("type");
      if(type == null) {
         this.logInfo("No type set, this is required for honda");
         return false;
      } else if(this.module.getAcronym().startsWith("opds")) {
         this.logInfo("Skipping OPDS clear...");
         return false;
      } else {
         readViaDiagh = this.module.getExtras().containsKey("READ_VIA_DIAGH");
         this.logInfo(ObdUtils.formatString("Clearing honda KLine Module with type: %s, module: %s", this.module.getExtras().get("type"), this.module.toString()));
         if((this.module.getExtras().containsKey("isDIAGH") || !readViaDiagh) && (!this.module.getExtras().containsKey("isDIAGHOnly") || readViaDiagh)) {
            if(type.equals("micu")) {
               success = this.clearMicu(this.module);
            } else if(!type.equals("abst2") && !type.equals("vsat2")) {
               // H99B-SRS, H99-BIT and H99-73 first clear without a callup, then once per callup;
               // &= runs every clear and is true only if all succeed. Other types clear once per
               // callup, but no result is collected, so they return false.
               if(!type.equals("H99B-SRS") && !type.equals("H99-BIT") && !type.equals("H99-73")) {
                  String[] callups = this.getCallupList(this.module);

                  for(String callup : callups) {
                     this.clearDtcsForCallup(this.module, callup);
                  }
               } else {
                  success = this.clearDefault(this.module);
                  String[] callups = this.getCallupList(this.module);

                  for(String callup : callups) {
                     success &= this.clearDtcsForCallup(this.module, callup);
                  }
               }
            } else {
               success = this.clearVsat2(this.module);
               ObdUtils.sleepIfEnabled(5000);
            }

            this.publishResults();
            ObdUtils.sleepIfEnabled(150);
            return success;
         } else {
            return false;
         }
      }
   }

   /**
    * Read entry point. A module that does not match the current mode (the inverse of the isCommon
    * gate) returns true without reading or publishing. Any other module is dispatched on its type
    * and its lists are published.
    */
   @Override
   public boolean isEnabled() {
      boolean found = false;
      if(this.module == null) {
         return false;
      }

      if(firstRun) {
         firstRun = false;
         this.logInfo("Performing Kline 5 sec wait...");
         ObdUtils.sleepIfEnabled(5000);
      }

      String type = this.module.getExtras().get("type");
      if(type == null) {
         this.logInfo("No type set, this is required for honda");
         return false;
      }

      this.logInfo("Honda KLine module " + this.module.getDescription() + " with type " + type);
      if(!this.module.getExtras().containsKey("isDIAGH") && readViaDiagh || this.module.getExtras().containsKey("isDIAGHOnly") && !readViaDiagh) {
         return true;
      }

      if(type.equals("micu")) {
         found = this.readMicuCodes(this.module);
      } else if(type.equals("H99B-1B")) {
         // Each callup loop stops at the first callup whose reader returns true. H99B-1B and
         // H99B-SUB differ only in decimal formatting, which is used for SUB.
         for(String callup : this.getCallupList(this.module)) {
            found = this.readDtcsFromResponse(this.module, false, callup);
            if(found) {
               break;
            }
         }
      } else if(type.equals("H99B-SUB")) {
         for(String callup : this.getCallupList(this.module)) {
            found = this.readDtcsFromResponse(this.module, true, callup);
            if(found) {
               break;
            }
         }
      } else if(type.equals("H99B-SRS")) {
         found = this.readSrsDtcs(this.module);
      } else if(type.equals("H99-73")) {
         // H99-73 and H99-BIT first try without a callup, then each callup in turn; H99B-73 and
         // H99B-BIT go straight to the callups.
         found = this.readDtcPages(this.module, false, (String)null);
         if(!found) {
            for(String callup : this.getCallupList(this.module)) {
               found = this.readDtcPages(this.module, true, callup);
               if(found) {
                  break;
               }
            }
         }
      } else if(type.equals("H99B-73")) {
         for(String callup : this.getCallupList(this.module)) {
            found = this.readDtcPages(this.module, true, callup);
            if(found) {
               break;
            }
         }
      } else if(type.equals("abst2")) {
         found = this.readAbst2Codes(this.module);
         ObdUtils.sleepIfEnabled(5000);
      } else if(type.equals("vsat2")) {
         found = this.readVsat2Codes(this.module);
         ObdUtils.sleepIfEnabled(5000);
      } else if(type.equals("H99-BIT")) {
         found = this.readBitDtcsAfterSession(this.module, false, (String)null);
         if(!found) {
            for(String callup : this.getCallupList(this.module)) {
               found = this.readBitDtcsAfterSession(this.module, true, callup);
               if(found) {
                  break;
               }
            }
         }
      } else if(type.equals("H99B-BIT")) {
         for(String callup : this.getCallupList(this.module)) {
            found = this.readBitDtcsAfterSession(this.module, true, callup);
            if(found) {
               break;
            }
         }
      }

      // Unknown types reach this point with found false and still publish whatever the lists hold.
      this.publishResults();
      ObdUtils.sleepIfEnabled(150);
      return found;
   }

   /**
    * A byte v at position row raises code when (v & mask) == value. Rows 10 and up refer to the
    * second block read by readSupportedDtcBits.
    */
   private class TableEntry {

      public String code;
      public int mask;
      public int row;
      public int value;

      TableEntry(int row, int mask, int value, String code) {
         this.row = row;
         this.mask = mask;
         this.value = value;
         this.code = code;
      }

   }
}
