package se.selvero.misc;

/**
 * Utility class for decoding base 64 encoded values
 */
public final class Base64Decoder {
	
	/** Array of translation symbols used for Base64 encoding */
	private static char[] alphabet = new char[64];
	
	/** Array of values used in order to be able to decode a string */
	private static byte[] decodeTable;
	
	static {
		int pos = 0;
		for (char c = 'A'; c <= 'Z'; c++) {
			alphabet[pos++] = c;
		}
		for (char c = 'a'; c <= 'z'; c++) {
			alphabet[pos++] = c;
		}
		for (char c = '0'; c <= '9'; c++) {
			alphabet[pos++] = c;
		}
		alphabet[pos++] = '+';
		alphabet[pos++] = '/';
		
		
		// Fill decodeTable with -1 (illegal values)
		decodeTable = new byte[128];
		for (int i = 0; i < decodeTable.length; i++) {
			decodeTable[i] = -1;
		}
		for (int i = 0; i < 64; i++) {
			decodeTable[alphabet[i]] = (byte)i;
		}
	}
	
	
	public static byte[] decode(final char[] src) {
		// Get effective length of input
		int effectiveLength = src.length;
		if ((effectiveLength % 4) != 0) {
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		}
		while ((effectiveLength > 0) && (src[effectiveLength - 1] == '=')) {
			effectiveLength--;
		}
		int outLength = effectiveLength * 3 / 4;
		
		byte[] out = new byte[outLength];
		
		int inpos = 0;
		int outpos = 0;
		while (inpos < effectiveLength) {
			// Access next four input characters and verify that they are valid Base64 characters.
			char cBy0 = src[inpos++];
			char cBy1 = src[inpos++];
			char cBy2 = (inpos < effectiveLength) ? src[inpos++] : 'A';
			char cBy3 = (inpos < effectiveLength) ? src[inpos++] : 'A';
			
			if ((cBy0 > 127) || (cBy1 > 127) || (cBy2 > 127) || (cBy3 > 127)) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			
			byte by0 = decodeTable[cBy0];
			byte by1 = decodeTable[cBy1];
			byte by2 = decodeTable[cBy2];
			byte by3 = decodeTable[cBy3];
			if ((by0 < 0) || (by1 < 0) || (by2 < 0) || (by3 < 0)) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			
			int result0 = ((by0 << 2) | (by1 >>> 4));
			int result1 = (((by1 & 0xf) << 4) | (by2 >>> 2));
			int result2 = ((((by2 & 0x3) << 6) | by3));
			
			out[outpos++] = (byte)result0;
			if (outpos < outLength) {
				out[outpos++] = (byte)result1;
			}
			if (outpos < outLength) {
				out[outpos++] = (byte)result2;
			}
		}
		return out;
	}
}
