/*
 * Maps between protocol names and integer ids, and tests whether an id is in the CAN range. Names
 * are matched exactly, with case-sensitive equals. A name that isn't listed maps to 0, and an id
 * that isn't listed maps to "UNKNOWN".
 */
package obd.elm;

public abstract class ObdProtocols {

  /**
   * Inclusive range 6 to 9, the ids given to the four CAN names. For example, 58 and 0 both return
   * false.
   */
  public static boolean isCanProtocol(int protocolId) {
    return (6 <= protocolId) && (protocolId <= 9);
  }

  /**
   * name must not be null, because calling equals on null throws NullPointerException. Any
   * unmatched name returns 0, which isCanProtocol reports as non-CAN.
   */
  public static int protocolIdFromName(String name) {
    if (name.equals("J1850_PWM")) {
      return 1;
    } else if (name.equals("J1850_VPW")) {
      return 2;
    } else if (name.equals("ISO_9141")) {
      return 3;
    } else if (name.equals("KWP2000_Slow")) {
      return 4;
    } else if (name.equals("KWP2000_Fast")) {
      return 5;
    } else if (name.equals("CAN11_500")) {
      return 6;
    } else if (name.equals("CAN29_500")) {
      return 7;
    } else if (name.equals("CAN11_250")) {
      return 8;
    } else if (name.equals("CAN29_250")) {
      return 9;
    } else if(name.equals("GM_LAN")) {
      return 58;
    } else if(name.equals("HONDA_DIAGH")) {
      return 59;
    } else if(name.equals("MBISO")) {
      return 97;
    } else {
      return 0;
    }
  }

  /**
   * Handles ids 1 to 9, 58 and 97. Every other id, including 59 and 0, returns "UNKNOWN".
   */
  public static String protocolNameFromId(int protocolId) {
    if (protocolId == 1) {
      return "J1850_PWM";
    } else if (protocolId == 2) {
      return "J1850_VPW";
    } else if (protocolId == 3) {
      return "ISO_9141";
    } else if (protocolId == 4) {
      return "KWP2000_Slow";
    } else if (protocolId == 5) {
      return "KWP2000_Fast";
    } else if (protocolId == 6) {
      return "CAN11_500";
    } else if (protocolId == 7) {
      return "CAN29_500";
    } else if (protocolId == 8) {
      return "CAN11_250";
    } else if (protocolId == 9) {
      return "CAN29_250";
    }  else if(protocolId == 58) {
      return "GM_LAN";

    } else if(protocolId == 97) {
        return "MBISO";
    } else {
      return "UNKNOWN";
    }
  }

}
