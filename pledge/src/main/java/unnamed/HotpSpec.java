/*
 * Holds the secret, counter, name and code length of an HOTP token as plain fields. toString
 * writes HOTP:secret:counter:digits without the name, which is the form HotpGenerator splits.
 * parse reads back only the secret and counter from that same layout.
 */
package unnamed;

/**
 * HOTP token spec data.
 */
public final class HotpSpec implements AuthResult {

	private String secret;
	private String counter;
	private String name;
	/**
	 * Defaults to 6 and is not touched by parse, so it changes only through setDigits or the copy
	 * constructor.
	 */
	private int digits = 6;

	public HotpSpec() {
		this("","","");
	}

	public HotpSpec(final String secret, final String counter, final String name) {
		this.secret = secret;
		this.counter = counter;
		this.name = name;
	}

	public HotpSpec(final HotpSpec toCopy) {
		this.secret = toCopy.secret;
		this.counter = toCopy.counter;
		this.name = toCopy.name;
		this.digits = toCopy.digits;
	}

	/**
	 * Parses secret and counter from given string into this instance.
	 */
	public final void parse(String data) {
		// Expects at least three colon-separated fields; fewer make the index access throw
		// ArrayIndexOutOfBoundsException.
		String[] tokens = data.split(":");
		this.secret = tokens[1];
		this.counter = tokens[2];
	}

	public final String getSecret() {
		return secret;
	}

	public final void setSecret(final String secret) {
		this.secret = secret;
	}

	public final String getCounter() {
		return counter;
	}

	public final void setCounter(final String counter) {
		this.counter = counter;
	}

	public final String getName() {
		return name;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	public final void setDigits(final int digits) {
		this.digits = digits;
	}

	public final int getDigits() {
		return digits;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("HOTP").append(":")
			.append(secret).append(":")
			.append(counter).append(":")
			.append(digits);
		return sb.toString();
	}
}
