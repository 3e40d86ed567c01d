/*
 * Produces one HOTP code from a HotpSpec and moves the spec's counter forward. The spec's string
 * form HOTP:secret:counter:digits is split on colons and checked. A HotpToken is then built from
 * the parts, and its next code is returned after the token's new state is parsed back into the
 * spec.
 */
package unnamed;

/**
 * HOTP code generation from a HOTP spec.
 */
public final class HotpGenerator {

	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger("HOTPGenerator");

	public static String generateHotp(HotpSpec hotpSpec) {

		String code = null;
		String spec = hotpSpec.toString();

		if (spec == null || spec.equals("")) {
			throw new IllegalArgumentException("HOTP spec must not be empty or null");
		}

		String[] tokens = spec.split(":");
		if (tokens.length < 3 || tokens.length > 4) {
			throw new IllegalArgumentException("Invalid number of tokens in HOTP spec: " + spec);
		}

		if (!"HOTP".equals(tokens[0])) {
			throw new IllegalArgumentException("Invalid HOTP spec prefix: " + tokens[0]);
		}

		String secret = tokens[1];
		if (secret == null || secret.equals("")) {
			throw new IllegalArgumentException("Missing or empty secret");
		}

		String counter = tokens[2];
		if (counter == null || counter.equals("")) {
			throw new IllegalArgumentException("Missing or empty counter");
		}

		HotpToken hotp = null;
		if (tokens.length < 4) {
			hotp = new HotpToken(tokens[1], Long.parseLong(tokens[2]), 6);
		}
		else {
			if (tokens[3] == null || tokens[3].equals("")) {
				throw new IllegalArgumentException("Missing or empty length");
			}
			hotp = new HotpToken(tokens[1], Long.parseLong(tokens[2]), Integer.parseInt(tokens[3]));
		}

		// nextOtp computes the code for the current counter and then increments it, so parsing
		// hotp.toString() stores counter+1: a spec with counter 5 yields the code for 5 and is
		// left holding 6.
		code = hotp.nextOtp();
		hotpSpec.parse(hotp.toString());

		return code;
	}
}
