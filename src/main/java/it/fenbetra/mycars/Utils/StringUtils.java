package it.fenbetra.mycars.Utils;

public final class StringUtils {
    /**
     * The first character in upper case, the rest unchanged; null and "" are returned as they are.
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
