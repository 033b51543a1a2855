/*
 * Supplies adapter command strings and picks an "AT" or "LM" prefix from one shared static flag.
 * setLegacyMode writes that flag. Each branching getter reads it on every call, so a mode change
 * shows up in the very next string returned. Some getters, and every public field, always give the
 * LM form whatever the mode.
 */
package obd.elm;

public abstract class ElmCommands {

    /**
     * Starts true, so every branching getter returns the AT form until setLegacyMode(true) is
     * called. This one value is shared by all callers.
     */
    private static boolean useAtCommands = true;

  /**
   * These public fields are not final, so any caller can reassign them. They never read
   * useAtCommands. Note that spCommand ends with "=", unlike the string from getSpCommand().
   */
  public static String monitorCommand = "LMSM";
  public static String spCommand = "LMSP=";

  public static String kr1Command = "LMKR1";

  public static String so10Command = "LMSO10";
  public static String so11Command = "LMSO11";

  public static String kb28Command = "LMKB28A0";

  public static String ctCommand = "LMCT";



  /**
   * getCd0Command and getCd1Command return the same LM string in both modes.
   */
  public static String getCd0Command(){
      return "LMCD0";
  }

  public static String getCd1Command(){
        return "LMCD1";
    }

    /**
     * Example: in the default mode this returns "ATSH"; after setLegacyMode(true) it returns
     * "LMSH".
     */
    public static String getShCommand(){
      if (useAtCommands) {
          return "ATSH";
      } else {
          return "LMSH";
      }
    }

    public static String getShfeCommand(){
        return "LMSHFE";
    }

    public static String getIfpCommand(){
        return "LMIFP";
    }

    /**
     * Returns the bare command with no digit. The numbered getters below add a digit to it, so
     * getSp5Command gives "ATSP5" by default and "LMSP5" in legacy mode.
     */
    public static String getSpCommand(){
      if(useAtCommands) {
          return "ATSP";
      } else {
          return "LMSP";
      }
    }

    public static String getSp5Command(){
        if(useAtCommands) {
            return "ATSP5";
        } else {
            return "LMSP5";
        }
    }

    public static String getSp4Command(){
        if(useAtCommands) {
            return "ATSP4";
        } else {
            return "LMSP4";
        }
    }

    public static String getSp3Command(){
        if(useAtCommands) {
            return "ATSP3";
        } else {
            return "LMSP3";
        }
    }

    public static String getSp8Command(){
        if(useAtCommands) {
            return "ATSP8";
        } else {
            return "LMSP8";
        }
    }

    public static String getSp6Command(){
        if(useAtCommands) {
            return "ATSP6";
        } else {
            return "LMSP6";
        }
    }

    public static String getSp9Command(){
        if(useAtCommands) {
            return "ATSP9";
        } else {
            return "LMSP9";
        }
    }

    public static String getSp7Command(){
        if(useAtCommands) {
            return "ATSP7";
        } else {
            return "LMSP7";
        }
    }

    /**
     * These three punctuation forms have no AT variant and always return LM strings.
     */
    public static String getSpLessThanCommand(){
        return "LMSP<";
    }

    public static String getSpSemicolonCommand(){
        return "LMSP;";
    }

    public static String getSpColonCommand(){
        return "LMSP:";
    }
    public static String getSp1Command(){
        if(useAtCommands) {
            return "ATSP1";
        } else {
            return "LMSP1";
        }
    }

    public static String getSp2Command(){
        if(useAtCommands) {
            return "ATSP2";
        } else {
            return "LMSP2";
        }
    }
    public static String getCr0Command(){
        return "LMCR0";
    }

    public static String getCr1Command(){
        return "LMCR1";
    }


    /**
     * The argument is inverted: true selects the LM forms, and false brings back the AT forms.
     */
    public static void setLegacyMode(boolean legacyMode) {
      useAtCommands = !legacyMode;
    }

    public static String getCmCommand(){
      if(useAtCommands) {
          return "ATCM";
      } else {
          return "LMCM";
      }
    }

    public static String getCcCommand(){
      if(useAtCommands) {
          return "ATCC";
      } else{
          return "LMCC";
      }
    }

    /**
     * Fixed LM string with no AT branch.
     */
    public static String getIf5Command(){return "LMIF5";}

    public static String getDpCommand(){
      if(useAtCommands) {
          return "ATDP";
      } else {
          return "LMDP";
      }
    }
    public static String getE0Command(){
      if(useAtCommands) {
          return "ATE0";
      } else {
          return "LME0";
      }
    }

    public static String getTcCommand(){
        if(useAtCommands) {
            return "ATTC";
        } else {
            return "LMTC";
        }
    }

    public static String getTcpCommand(){
        if(useAtCommands) {
            return "ATTCP";
        } else {
            return "LMTCP";
        }
    }

    public static String getTcaCommand(){
        if(useAtCommands) {
            return "ATTCA";
        } else {
            return "LMTCA";
        }
    }

    public static String getICommand(){
        if (useAtCommands) {
          return "ATI";
        } else {
            return "LMI";
        }
    }

    public static String getVCommand(){
        if (useAtCommands) {
            return "ATV";
        } else {
            return "LMV";
        }
    }
    /**
     * Fixed LM string, unaffected by the mode flag.
     */
    public static String getIf4Command(){return "LMIF4";}
    public static String getH0Command(){
        if(useAtCommands) {
            return "ATH0";
        } else {
            return "LMH0";
        }
    }
    public static String getH1Command(){
        if(useAtCommands) {
            return "ATH1";
        } else {
            return "LMH1";
        }
    }
    /**
     * getIf0Command always returns "LMIF0". That matches getIfStateZeroCommand only in legacy
     * mode; in the default mode that getter returns "ATIF0".
     */
    public static String getIf0Command(){return "LMIF0";}
    public static String getIf3Command(){return "LMIF3";}

    public static String getIfStateZeroCommand(){
        if(useAtCommands) {
            return "ATIF0";
        } else {
            return "LMIF0";
        }
    }

    public static String getIfStateOneCommand(){
        if(useAtCommands) {
            return "ATIF1";
        } else {
            return "LMIF1";
        }
    }

    /**
     * The suffix is a lowercase letter y, returned as written in both modes.
     */
    public static String getIfStateYCommand(){
        if(useAtCommands) {
            return "ATIFy";
        } else {
            return "LMIFy";
        }
    }

    public static String getL0Command(){
        if(useAtCommands) {
            return "ATL0";
        } else {
            return "LML0";
        }
    }

    /**
     * Fixed LM string with no AT branch.
     */
    public static String getClCommand(){ return "LMCL";}

    public static String getX0Command(){
        if(useAtCommands) {
            return "ATX0";
        } else {
            return "LMX0";
        }
    }

    public static String getX1Command(){
        if(useAtCommands) {
            return "ATX1";
        } else {
            return "LMX1";
        }
    }

    public static String getRp0Command(){
        if(useAtCommands) {
            return "ATRP0";
        } else {
            return "LMRP0";
        }
    }

    public static String getRp1Command(){
        if(useAtCommands) {
            return "ATRP1";
        } else {
            return "LMRP1";
        }
    }


    /**
     * Same pattern as the other branching getters: "ATD" by default, "LMD" after
     * setLegacyMode(true).
     */
    public static String getDCommand(){
        if(useAtCommands) {
            return "ATD";
        } else {
            return "LMD";
        }
    }

    public static String getCfCommand(){
        if(useAtCommands) {
            return "ATCF";
        } else {
            return "LMCF";
        }
    }
  }
