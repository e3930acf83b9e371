/*
 * gives a null-tolerant equality test, which Playlist uses to compare ids and names.
 */
package com.obderio.jaloux;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean areEqual(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
