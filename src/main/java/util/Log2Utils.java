package util;

/**
 * Base-2 logarithms of positive ints, for power-of-two sample sizes.
 */
public class Log2Utils {

    /**
     * The largest k with 2^k <= n; 0 for n <= 1.
     */
    public static int floorLog2(int n) {
        return n <= 1 ? 0 : 31 - Integer.numberOfLeadingZeros(n);
    }

    /**
     * The smallest k with 2^k >= n; 0 for n <= 1.
     */
    public static int ceilLog2(int n) {
        return n <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(n - 1);
    }
}
