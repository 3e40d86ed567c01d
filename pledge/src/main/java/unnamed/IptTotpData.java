/*
 * Holds the identifier and label of a token kept by Intel(r) IPT. IptTotpGenerator Base64-decodes
 * the tokenId with Base64Codec before asking for a code; by default the tokenId is null.
 */
package unnamed;

/**
 * Token data for Intel(r) IPT.
 */
public final class IptTotpData implements AuthResult {

	private String tokenId = null;
	private String label = "";

	public IptTotpData() {
		this(null, "");
	}

	public IptTotpData(String tokenId, String label) {
		LoggerFactory.getLogger("IptTotpData");
		this.tokenId = tokenId;
		this.label = label;
	}

	public final void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public final String getTokenId() {
		return tokenId;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getLabel() {
		return label;
	}
}
