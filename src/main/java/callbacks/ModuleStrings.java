/*
 * Looks up module strings, with or without a default, and builds query and signature strings; the
 * nested class holds the names of three lookup keys.
 */
package callbacks;

public interface ModuleStrings {
    String lookupString(String key);
    String lookupPair(String key, String defaultValue);
    String buildQuery(String prefix, String filter, String suffix, boolean enabled);
    String buildSignature(String command, String moduleAcronym);

    abstract class ModuleConstants {
        public static String DFCC_KEY = "dfcc";
        public static String USE_J2012_KEY = "useJ2012";
        public static String MODULE_ACRONYM_KEY = "moduleAcronym";
    }
}
