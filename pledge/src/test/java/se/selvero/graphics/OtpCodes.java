/*
 * Computes reference one-time codes with javax.crypto alone, for tests to compare against what the
 * program produces. Each public method builds an HMAC-SHA1 input from its arguments, hashes it
 * with the hex key in hmac, and cuts the hash to a decimal code in truncate.
 */
package se.selvero.graphics;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reference codes of RFC 4226 (HOTP), RFC 6238 (TOTP) and RFC 6287 (OCRA, numeric question,
 * SHA-1), written from the RFCs to check what the program shows.
 */
public final class OtpCodes {

    public static String hotp(String hexKey, long counter, int digits) throws Exception {
        byte[] message = new byte[8];
        // The counter goes in as 8 bytes, most significant first; counter 1 gives seven zero bytes
        // and then 0x01.
        for (int i = 7; i >= 0; i--, counter >>>= 8) {
            message[i] = (byte) counter;
        }
        return truncate(hmac(hexKey, message), digits);
    }

    public static String totp(String hexKey, long epochSeconds) throws Exception {
        // The counter is the number of whole 30-second steps: 59 seconds gives step 1, 60 gives
        // step 2, and the code always has 6 digits.
        return hotp(hexKey, epochSeconds / 30, 6);
    }

    public static String ocra(String suite, String hexKey, String question, int digits) throws Exception {
        byte[] suiteBytes = suite.getBytes("US-ASCII");
        // The message is the suite text, one zero byte, then a 128-byte question field that stays
        // zero after the question bytes.
        byte[] message = new byte[suiteBytes.length + 1 + 128];
        System.arraycopy(suiteBytes, 0, message, 0, suiteBytes.length);
        // The decimal question becomes hex with a 0 appended. For an even hex length, bytes drops
        // that 0; for an odd one it fills the last half byte. So question 1 becomes the single
        // byte 0x10.
        byte[] q = bytes(new BigInteger(question).toString(16) + "0");
        System.arraycopy(q, 0, message, suiteBytes.length + 1, q.length);
        return truncate(hmac(hexKey, message), digits);
    }

    private static byte[] hmac(String hexKey, byte[] message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(bytes(hexKey), "RAW"));
        return mac.doFinal(message);
    }

    /** Hex to bytes; an odd last digit is dropped. */
    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String truncate(byte[] hash, int digits) {
        // The low four bits of the last byte pick where four bytes are read, at most index 18 for
        // a 20-byte hash. The top bit is masked, and the remainder modulo ten to the digits is
        // zero-padded, so 1234 at 6 digits gives 001234.
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        String code = Integer.toString(binary % (int) Math.pow(10, digits));
        while (code.length() < digits) {
            code = "0" + code;
        }
        return code;
    }
}
