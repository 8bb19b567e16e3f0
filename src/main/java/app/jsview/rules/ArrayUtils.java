/*
 * Shared empty arrays, process-wide flags and two binary searches over the first size elements of
 * an ascending int or long array. A search returns the index of a match, or the bitwise complement
 * of the insertion point when the value is absent, so a negative result means not found.
 */
package app.jsview.rules;

public abstract class ArrayUtils {
    public static final int[] EMPTY_INTS = new int[0];
    public static final long[] EMPTY_LONGS = new long[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];
    public static boolean loaded = false;
    public static boolean lastSuccess;
    /**
     * Set by BlsReporter after its first collector init attempt, even if that attempt threw, so
     * later reports skip init.
     */
    public static boolean dataCollectorInited;

    public static int binarySearchInts(int[] array, int size, int value) {
        int lo = 0;

        for (int hi = size - 1; lo <= hi; ) {
            // Unsigned shift keeps the midpoint correct even when lo + hi overflows int; + binds
            // tighter than >>>, so this is (lo + hi) >>> 1.
            int mid = lo + hi >>> 1;
            int guess = array[mid];
            if (guess < value) {
                lo = mid + 1;
            } else {
                if (guess <= value) {
                    return mid;
                }

                hi = mid - 1;
            }
        }

        // Example: array {2, 5, 9}, size 3, value 6: mid 1 gives 5 < 6 so lo = 2; mid 2 gives 9 >
        // 6 so hi = 1; the loop ends and ~2 = -3 is returned.
        return ~lo;
    }

    public static int binarySearchLongs(long[] array, int size, long value) {
        int lo = 0;

        for (int hi = size - 1; lo <= hi; ) {
            int mid = lo + hi >>> 1;
            long guess = array[mid];
            if (guess < value) {
                lo = mid + 1;
            } else {
                if (guess <= value) {
                    return mid;
                }

                hi = mid - 1;
            }
        }

        return ~lo;
    }
}
