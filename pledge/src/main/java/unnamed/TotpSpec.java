package unnamed;

/**
 * TOTP token spec data, stored as a colon-separated string.
 */
public final class TotpSpec implements AuthResult {

	static final long serialVersionUID = -8789481558154099453L;

	/**
	 * The layout is the one Totp.parse reads, TOTP:mode:secret:epoch:step:digits, so name,
	 * algorithm, digits and period here are the mode, epoch, step and digits fields, which is how
	 * PledgeStorageImpl writes and reads them. The default has empty fields and digits 0.
	 */
	private String spec = "TOTP:::::0";
	private String note;

	public TotpSpec() {

	}

	public TotpSpec(String spec, String note) {
		this.spec = spec;
		this.note = note;
	}

	public TotpSpec(final TotpSpec toCopy) {
		this.spec = toCopy.spec;
		this.note = toCopy.note;
	}

	public final String getSpec() {
		return spec;
	}

	public final String getSecret() {
		return getPart(2);
	}

	public final String getName() {
		return getPart(1);
	}

	public final String getAlgorithm() {
		return getPart(3);
	}

	public final String getDigits() {
		return getPart(4);
	}

	/**
	 * Throws NumberFormatException when the period field is not an integer.
	 */
	public final int getPeriod() {
		return Integer.parseInt(getPart(5));
	}

	/**
	 * split drops trailing empty fields, so a spec ending in an empty field throws
	 * ArrayIndexOutOfBoundsException for the higher indices.
	 */
	private String getPart(int ix) {
		return spec.split(":")[ix];
	}

	private void setPart(int ix, String value) {
		String[] part = spec.split(":");
		part[ix] = value;
		// Rebuilds exactly six fields. A value containing ':' shifts the later fields on the next
		// read.
		spec = part[0] + ":" + part[1] + ":" + part[2] + ":" + part[3] + ":" + part[4] + ":" + part[5];
	}

	public final void setSecret(final String secret) {
		setPart(2, secret);
	}

	public final void setName(final String name) {
		setPart(1, name);
	}

	public final void setAlgorithm(String algorithm) {
		setPart(3, algorithm);
	}

	public final void setDigits(String digits) {
		setPart(4, digits);
	}

	public final void setPeriod(int period) {
		setPart(5, "" + period);
	}

	public final String getNote() {
		return note;
	}

	public final void setNote(final String note) {
		this.note = note;
	}
}
