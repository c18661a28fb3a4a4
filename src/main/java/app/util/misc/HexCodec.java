package app.util.misc;

/**
 * Hex text for byte arrays, as used in SQL blob literals (X'...') and stored ids.
 */
public class HexCodec {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = DIGITS[(bytes[i] >> 4) & 0xf];
            chars[i * 2 + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    /**
     * Returns null for null, an odd length or a character that is not a hex digit.
     */
    public static byte[] fromHex(String hex) {
        if (hex == null || hex.length() % 2 != 0)
            return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0)
                return null;
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Adds one to the big-endian number in the array, in place. All ones wraps to all zeros.
     */
    public static void increment(byte[] bytes) {
        for (int i = bytes.length - 1; i >= 0; i--) {
            bytes[i]++;
            if (bytes[i] != 0)
                return;
        }
    }
}
