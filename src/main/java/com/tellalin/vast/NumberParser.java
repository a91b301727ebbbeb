package com.tellalin.vast;

/**
 * Parses numbers from VAST text. Surrounding whitespace, which XML text often carries, is ignored;
 * null or unparsable text gives the default (or an empty Maybe).
 */
public class NumberParser {

    /**
     * Only plain integers parse: "5.0" and "5 s" give the default, while "+5" parses.
     */
    public static long parseLongOr(String text, long defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseIntegerOr(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Example: " 2.5 " gives 2.5, and "abc" with default 0 gives 0.
     */
    public static double parseDoubleOr(String text, double defaultValue) {
        Maybe<Double> parsed = parseDouble(text);
        return parsed.isPresent() ? parsed.get() : defaultValue;
    }

    public static Maybe<Double> parseDouble(String text) {
        if (text == null) {
            return Maybe.empty();
        }
        try {
            // Also accepts forms like "1e3", "NaN" and "Infinity".
            return Maybe.of(Double.parseDouble(text.trim()));
        } catch (NumberFormatException e) {
            return Maybe.empty();
        }
    }
}
