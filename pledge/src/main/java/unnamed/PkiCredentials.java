/*
 * Holds a private key, public key, certificate and passphrase as plain strings, with no checks.
 * The no-argument constructor leaves all four null. The copy constructor copies each field from
 * another instance, so a later setter on one does not affect the other.
 */
package unnamed;

/** Public Key Infrastructure (PKI) credentials. */
public final class PkiCredentials implements AuthResult {

	private String privateKey;
	private String publicKey;
	private String certificate;
	private String passphrase;

	public PkiCredentials() {
	}

	public PkiCredentials(String privateKey, String publicKey, String certificate, String passphrase) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
		this.certificate = certificate;
		this.passphrase = passphrase;
	}

	public PkiCredentials(PkiCredentials other) {
		this.privateKey = other.privateKey;
		this.publicKey = other.publicKey;
		this.certificate = other.certificate;
		this.passphrase = other.passphrase;
	}

	public final String getPrivateKey() {
		return privateKey;
	}

	public final void setPrivateKey(final String privateKey) {
		this.privateKey = privateKey;
	}

	public final String getPublicKey() {
		return publicKey;
	}

	public final void setPublicKey(final String publicKey) {
		this.publicKey = publicKey;
	}

	public final String getCertificate() {
		return certificate;
	}

	public final void setCertificate(final String certificate) {
		this.certificate = certificate;
	}

	public final String getPassphrase() {
		return passphrase;
	}

	public final void setPassphrase(final String passphrase) {
		this.passphrase = passphrase;
	}

	@Override
	public final String toString() {
		// Concatenates the public key, private key and certificate in that order and leaves out
		// the passphrase; null fields print as null.
		StringBuilder sb = new StringBuilder();
		sb.append("PKI: ");
		sb.append("PublicKey: ").append(publicKey).append(" ");
		sb.append("PrivateKey: ").append(privateKey);
		sb.append("Certificate: ").append(certificate);
		return sb.toString();
	}
}
