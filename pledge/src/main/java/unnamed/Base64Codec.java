package unnamed;

/**
 * Base64 encode and decode.
 */
public final class Base64Codec {

	/** List of all valid Base64 values. */
	private static final char[] ALPHABET = new char[64];

	/**
	 * Indexed by char code 0–127. A value of -1 marks any char outside the alphabet, including
	 * '='.
	 */
	private static final byte[] DECODE_TABLE;

	static {
		/* Base 64 Alphabet */
		int alphaCnt = 0;

		// Fill order sets each char's value: 'A'–'Z' are 0–25, 'a'–'z' are 26–51, digits are
		// 52–61, '+' is 62 and '/' is 63.
		for (char alphaValue = 'A'; alphaValue <= 'Z'; alphaValue++)
			ALPHABET[alphaCnt++] = alphaValue;

		for (char alphaValue = 'a'; alphaValue <= 'z'; alphaValue++)
			ALPHABET[alphaCnt++] = alphaValue;

		for (char alphaValue = '0'; alphaValue <= '9'; alphaValue++)
			ALPHABET[alphaCnt++] = alphaValue;

		ALPHABET[alphaCnt++] = '+';
		ALPHABET[alphaCnt] = '/';

		/* Create the decode table. */
		DECODE_TABLE = new byte[128];

		for (int i = 0; i < DECODE_TABLE.length; i++)
			DECODE_TABLE[i] = -1;

		for (int i = 0; i < ALPHABET.length; i++)
			DECODE_TABLE[ALPHABET[i]] = (byte) i;
	}

	/**
	 * Encodes raw bytes into char array consisting of characters from the <code>ALPHABET</code>. Equals sign (=) is used
	 * for padding.
	 * 
	 * @param data
	 *            the bytes to encode.
	 * @return base64 encoding.
	 */
	public static char[] encode(byte[] data) {
		int off = 0;
		int len = data.length;
		// olen counts the real, unpadded output chars. For 4 input bytes, olen is (16+2)/3 = 6 and
		// the output holds ((4+2)/3)*4 = 8 chars, so the last two become '='.
		int olen = ((len << 2) + 2) / 3;
		char out[] = new char[((len + 2) / 3) << 2];
		int ioff = off;
		int iend = ioff + len;
		int ooff = 0;

		while (ioff < iend) {
			/* Read three input bytes. If at end of block make padding. */
			int i0 = data[ioff++] & 0xFF;
			// Missing trailing bytes read as 0; their output positions are replaced by '=' below.
			int i1 = ioff < iend ? data[ioff++] & 0xFF : 0;
			int i2 = ioff < iend ? data[ioff++] & 0xFF : 0;
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xF) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3F;

			/* Convert read data into encoded Base64 chars */
			out[ooff++] = ALPHABET[o0];
			out[ooff++] = ALPHABET[o1];
			out[ooff] = ooff < olen ? ALPHABET[o2] : '=';
			ooff++;
			out[ooff] = ooff < olen ? ALPHABET[o3] : '=';
			ooff++;
		}

		return out;
	}

	/**
	 * Decodes from base64 String into raw bytes.
	 * 
	 * @param str
	 *            base64 string.
	 * @return the raw bytes.
	 */
	public static byte[] decode(String str) {
		/* A null input throws NullPointerException here. */
		final char[] data = str.toCharArray();

		/* Determine the length of the decoded representation */
		int len = data.length;
		int off = 0;

		// Only padded input is accepted, and the length check runs before padding is stripped. An
		// empty string gives an empty array.
		if (len % 4 != 0)
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");

		/* Trailing '=' padding is ignored in the length. */
		for (; len > 0 && data[off + len - 1] == '='; len--) {
			// empty body;
		}

		// A 4-char block with one '=' strips to 3 chars and yields 3*3/4 = 2 bytes.
		byte out[] = new byte[(len * 3) / 4];
		int o = off;
		int end = off + len;
		int ooff = 0;

		while (o < end) {
			/* Read four base64 chars into values, or empty padding */
			char c0 = data[o++];
			// With three '=' only one real char remains. c1 then reads a '=' and the table check
			// rejects it.
			char c1 = data[o++];
			// Missing chars are read as 'A', value 0. The out.length checks below drop the bytes
			// they would produce.
			char c2 = o < end ? data[o++] : 'A';
			char c3 = o < end ? data[o++] : 'A';

			/* Only allow base64 chars that can be represented with byte range [0, 127] */
			if ((c0 > 127) || (c1 > 127) || (c2 > 127) || (c3 > 127))
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");

			byte b0 = DECODE_TABLE[c0];
			byte b1 = DECODE_TABLE[c1];
			byte b2 = DECODE_TABLE[c2];
			byte b3 = DECODE_TABLE[c3];

			/* Reject characters outside the Base64 alphabet. */
			if ((b0 < 0) || (b1 < 0) || (b2 < 0) || (b3 < 0))
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");

			/* Decode the four chars into three bytes based on binary shifting. */
			int o0 = (b0 << 2) | (b1 >>> 4);
			int o1 = ((b1 & 0xF) << 4) | (b2 >>> 2);
			int o2 = ((b2 & 3) << 6) | b3;

			out[ooff++] = (byte) o0;

			if (ooff < out.length)
				out[ooff++] = (byte) o1;

			if (ooff < out.length)
				out[ooff++] = (byte) o2;
		}

		return out;
	}
}
