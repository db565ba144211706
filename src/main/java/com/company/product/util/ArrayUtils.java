package com.company.product.util;

/**
 * Small array helpers.
 */
public final class ArrayUtils {

    private static final byte[] EMPTY_BYTES = new byte[0];

    private ArrayUtils() {
    }

    /**
     * True if the array holds the value.
     */
    public static boolean search(boolean[] array, boolean value) {
        // A null array holds nothing, so both values give false.
        if (array == null) {
            return false;
        }
        for (boolean item : array) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * A shared zero-length array; nothing can be written into it.
     */
    public static byte[] emptyByte() {
        return EMPTY_BYTES;
    }

    public static int[] toPrimitive(Integer[] array) {
        int[] result = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            // Unboxing: a null element, or a null array, throws NullPointerException.
            result[i] = array[i];
        }
        return result;
    }
}
