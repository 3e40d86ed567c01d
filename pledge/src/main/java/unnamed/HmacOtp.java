/*
 * Shared base for the OTP generators. computeOtp keys an HMAC with the raw key bytes and hashes
 * the data. It then returns the digest either as hex or as a fixed-width decimal code made by
 * dynamic truncation. longToBytes builds the 8-byte big-endian counter block that subclasses hash.
 */
package unnamed;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
    HMAC-OTP generator and helpers.
 */
public abstract class HmacOtp
{
	protected final String computeOtp(byte[] key, byte[] data, int digitsSize, int offset, String cryptoFunction) throws InvalidKeyException, NoSuchAlgorithmException
	{
		Mac mac = Mac.getInstance(cryptoFunction);
		SecretKeySpec keyspec = new SecretKeySpec(key, "RAW");
		mac.init(keyspec);
		byte[] digest = mac.doFinal(data);

		// A digit count of 0 returns the whole digest in hex and skips truncation.
		if (digitsSize == 0) // Hexadecimal mode
			return CodecUtils.bytesToHex(digest);
		
		// Truncate digest according to OTP specification; dynamic truncation is always used
		offset = -1;
		// The low four bits of the last digest byte pick an offset from 0 to 15, so the four bytes
		// read always fall inside the digest. For example, a last byte of 0x5A gives offset 10.
		if (offset < 0 || offset >= digest.length - 4)
			offset = digest[digest.length - 1] & 0xf;
		
		// Masking the first byte with 0x7f clears the sign bit, so the assembled 31-bit value is
		// never negative.
		int binary = ((digest[offset] & 0x7f) << 24) |
		             ((digest[offset + 1] & 0xff) << 16) |
			      	 ((digest[offset + 2] & 0xff) << 8) |
			      	 (digest[offset + 3] & 0xff);
		
		int otp = binary;
		return padLeft(Integer.toString(otp), digitsSize);
	}

	/**
	 * Longer strings keep their rightmost characters and shorter ones gain leading zeros. For
	 * example, "123456789" at length 6 gives "456789", and "42" gives "000042".
	 */
	private static String padLeft(String string, int length)
	{
		if (string.length() == length)
			return string;
		if (string.length() > length)
			return string.substring(string.length() - length);
		
		while (string.length() < length)
			string = "0" + string;
		return string;
	}

	/** Converts a long value into a byte array. */
	protected static byte[] longToBytes(long x, int maxBytes)
	{
		// Fills from the last index backwards, so the lowest byte of x ends up last, which is
		// big-endian order. For example, 1 becomes seven zero bytes followed by 0x01.
		byte[] b = new byte[8];
		for (int i = b.length - 1; i >= 0; i--)
		{
			b[i] = (byte)(x & 0xFF);
			x >>= Byte.SIZE;
		}
		return b;
	}
}
