package mtopsdk.common.util;

/**
 * String helpers.
 */
public class StringUtils {

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * @return the number in str, or 0 when it is not one
     */
    public static int parserInt(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Joins api and version to the lower-case key "api$v", as ApiCacheDo.getKey() does.
     */
    public static String concatStr2LowerCase(String api, String v) {
        StringBuilder sb = new StringBuilder();
        if (api != null) {
            sb.append(api.toLowerCase());
        }
        sb.append("$");
        if (v != null) {
            sb.append(v.toLowerCase());
        }
        return sb.toString();
    }
}
