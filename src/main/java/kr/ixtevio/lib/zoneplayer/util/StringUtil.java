/*
 * Null-tolerant string checks and edits that treat a null argument as no match, or pass it back
 * unchanged, instead of throwing.
 */
package kr.ixtevio.lib.zoneplayer.util;

/**
 * Null-safe string helpers.
 */
public class StringUtil {

    /**
     * Null, empty and all-whitespace input all count as blank.
     */
    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == null || b == null) {
            // Two nulls are equal; one null is never equal to a non-null value.
            return a == b;
        }
        // Contents are compared through toString, so a StringBuilder and a String holding the same
        // characters are equal.
        return a.toString().equals(b.toString());
    }

    public static boolean contains(CharSequence s, CharSequence search) {
        return s != null && search != null && s.toString().contains(search);
    }

    public static boolean startsWith(CharSequence s, CharSequence prefix) {
        return s != null && prefix != null && s.toString().startsWith(prefix.toString());
    }

    public static boolean endsWith(CharSequence s, CharSequence suffix) {
        return s != null && suffix != null && s.toString().endsWith(suffix.toString());
    }

    public static String lowerCase(String s) {
        return s == null ? null : s.toLowerCase();
    }

    public static String removeEnd(String s, String remove) {
        if (s == null || remove == null || !s.endsWith(remove)) {
            return s;
        }
        // Example: removeEnd("clip.mp4", ".mp4") cuts the last four characters and gives "clip".
        return s.substring(0, s.length() - remove.length());
    }

    public static String replaceChars(String s, String searchChars, String replaceChars) {
        if (s == null || searchChars == null || searchChars.isEmpty()) {
            return s;
        }
        // The whole searchChars text is replaced as one sequence at each place it occurs, and a
        // null replacement deletes it.
        return s.replace(searchChars, replaceChars == null ? "" : replaceChars);
    }
}
