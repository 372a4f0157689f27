package it.fenbetra.mycars.Utils;

/**
 * Einige nützliche Methoden für die Arbeit mit Arrays
 */

public final class ArrayUtils {
    /**
     * Verkettet zwei String-Arrays zu einem neuen Array von Strings.
     * Ist eines der Arrays null, wird das andere zurückgegeben.
     *
     * @param array1 Das erste Array
     * @param array2 Das zweite Array
     *
     * @return Das resultierende Array
     */
    public static String[] concat(String[] array1, String[] array2) {
        // A null argument returns the other array itself, not a copy. Two nulls return null.
        if (array1 == null)
            return array2;
        if (array2 == null)
            return array1;

        int length1 = array1.length;
        int length2 = array2.length;
        String[] result = new String[length1 + length2];

        // array2 starts at index length1. For example, lengths 2 and 3 give five slots, with
        // array2 at 2 to 4.
        System.arraycopy(array1, 0, result, 0, length1);
        System.arraycopy(array2, 0, result, length1, length2);

        return result;
    }
}
