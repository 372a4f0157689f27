package it.fenbetra.mycars.Utils;

public final class StringUtils {
    /**
     * The first character in upper case, the rest unchanged; null and "" are returned as they are.
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Generiert einen String mit dem übergebenen Trennzeichen aus den Argumenten.
     * Elemente vor dem letzten, die leer sind oder nur aus Leerzeichen bestehen, werden übersprungen.
     *
     * @param separator das eine Zeichenfolge als Trennzeichen verwendet wird
     * @param params das Array mit mehreren Objekten der Zeichenfolge zum Aneinanderreihen
     *
     * @return Zeichenfolge der verknüpften Zeichenfolgen
     */
    public static String joinWithSeparator(String separator, Object[] params) {
        // null and empty arrays both give "".
        if (params == null || params.length == 0)
            return "";

        StringBuilder joinedString = new StringBuilder();

        // the loop skips the last parameter to omit the separator after it
        int paramsLastIndex = params.length - 1;
        int i = 0;
        while (i < paramsLastIndex) {
            // if the current string does not contain only white spaces and is not empty
            if (!params[i].toString().matches(" *")) {
                joinedString.append(params[i]);
                joinedString.append(separator);
            }
            i++;
        }

        // appends the last parameter without the separator
        joinedString.append(params[paramsLastIndex].toString().trim());

        return joinedString.toString();
    }
}
