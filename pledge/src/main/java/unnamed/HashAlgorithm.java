/*
 * Names the three OCRA digests, giving each its HMAC algorithm name, e.g. "HmacSHA256", and its
 * output size in bytes.
 */
package unnamed;

/** Hash algorithms supported by OCRA. */
public enum HashAlgorithm {
  SHA1, SHA256, SHA512;

  public final String getHmacName() {
    return String.format("Hmac%s", this);
  }

  public final int getOutputLength() {
    switch (this) {
      case SHA1:
        return 20;
      case SHA256:
        return 32;
      case SHA512:
        return 64;
    }
    return 64;
  }
}
