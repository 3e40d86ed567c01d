/*
 * Computes a TOTP code, or the elapsed fraction of the current step, from the spec string of a
 * TotpSpec. Each call reads the clock once and pins the parsed Totp to that second.
 */
package unnamed;

/**
 * TOTP code generation from a TOTP spec.
 */
public final class TotpGenerator {

	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger("TOTPGenerator");

	public static String generateTotp(TotpSpec spec) {
		final long now = System.currentTimeMillis();
		Totp totp = Totp.parse(spec.getSpec(), false);
		totp.timeProvider = new Totp.TimeProvider() {
			@Override
			public final long now() {
				// Converts milliseconds to whole seconds: 61500 ms gives 61.
				return now / 1000;
			}
		};
		return totp.generate();
	}

	public static float getTotpFraction(TotpSpec spec) {
		final long now = System.currentTimeMillis();
		Totp totp = Totp.parse(spec.getSpec(), false);
		totp.timeProvider = new Totp.TimeProvider() {
			@Override
			public final long now() {
				return now / 1000;
			}
		};
		return totp.getProgress();
	}

}
