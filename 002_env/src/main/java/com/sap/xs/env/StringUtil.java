package com.sap.xs.env;

import java.util.List;

/**
 * Text helpers for the toString and log lines of the VCAP classes.
 */
public class StringUtil {

    /**
     * Matches a key whose name holds "password" and its string value, so the value can be masked.
     */
    private static final String PASSWORD_VALUE = "(\"[^\"]*(?i:password)[^\"]*\"\\s*:\\s*)\"(?:[^\"\\\\]|\\\\.)*\"";

    /**
     * Writes the list as a JSON array of strings, for example ["a", "b"]; a null list gives null.
     */
    public static String listAsJson(List<String> list) {
        if (list == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (String item : list) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append("\"").append(item).append("\"");
        }
        return sb.append("]").toString();
    }

    /**
     * Returns the same JSON text with the value of every password key replaced by "***".
     */
    public static String hidePasswords(String json) {
        return json.replaceAll(PASSWORD_VALUE, "$1\"***\"");
    }
}
