package com.tellalin.vast;

/**
 * String checks and replacement used by the VAST parser.
 */
public class StringHelper {

    /**
     * Whitespace is not empty here: " " is not empty but is blank.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean hasValue(String text) {
        return !isBlank(text);
    }

    /**
     * Replaces every occurrence of searchList[i] with replacementList[i] in one pass from left to
     * right, so replaced text is never searched again. Where several search strings match at the
     * same position, the first in the list wins. Empty search strings are ignored.
     */
    public static String replaceEach(String text, String[] searchList, String[] replacementList) {
        // Null or empty text comes back unchanged. replacementList must be at least as long as
        // searchList, since it is indexed by the matching search position.
        if (isEmpty(text)) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        int index = 0;
        while (index < text.length()) {
            int match = -1;
            for (int i = 0; i < searchList.length; i++) {
                // Example: with "&" mapped to "&amp;" and "<" to "&lt;", "a<&" gives "a&lt;&amp;".
                // The "&" inside "&lt;" is not escaped again.
                if (isNotEmpty(searchList[i]) && text.startsWith(searchList[i], index)) {
                    match = i;
                    break;
                }
            }
            if (match == -1) {
                result.append(text.charAt(index));
                index++;
            } else {
                result.append(replacementList[match]);
                index += searchList[match].length();
            }
        }
        return result.toString();
    }
}
