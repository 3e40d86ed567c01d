package unnamed;

/**
 * Stateful HOTP token.
 */
public final class HotpToken extends HmacOtp {

	private String secret;
	private Long counter;
	private Integer digits;

	/**
	 * Creates a new HOTP token with a random secret and counter.
	 */
	public HotpToken() {
		this(new CodecUtils().randomHex(160), new Long(
				RandomUtils.randomInt(0, Integer.MAX_VALUE)), 6);
	}

	/**
	 * Creates a new HOTP token from the parameters.
	 */
	public HotpToken(String secretHex, Long startCounter, Integer digitCount) {
		// Each hex pair is one byte, so a 20-char secret gives 10 bytes, 80 bits, the minimum. An
		// odd length rounds down.
		if ((secretHex.length() / 2) * 8 < 80) {
			throw new IllegalArgumentException(
					"Invalid secret: too short - must be at least 80 bits");
		}
		secret = secretHex;

		if (startCounter == null) {
			throw new IllegalArgumentException("Invalid counter: must not be null");
		}
		counter = startCounter;

		if (digitCount != null) {
			digits = digitCount;
		}
		else {
			digits = 6;
		}
	}

	/**
	 * Computes the next HOTP OTP value.
	 * 
	 * @return OTP decimal value
	 */
	public final String nextOtp() {
		try {
			byte[] key = CodecUtils.hexToBytes(secret);
			byte[] digest = longToBytes(counter, 8);
			String hmac = computeOtp(key, digest, digits, -1, "HmacSHA1");
			// The counter advances only after a code was computed, so a failure leaves it
			// unchanged.
			counter++;
			return hmac;
		}
		catch (Exception e) {
			throw new RuntimeException("Failed to create OTP using HOTP", e);
		}
	}

	@Override
	public final String toString() {
		// HotpSpec.parse reads fields 1 and 2 of this HOTP:secret:counter:digits string back.
		return String.format("%s:%s:%d:%d", "HOTP", secret, counter, digits);
	}
}
