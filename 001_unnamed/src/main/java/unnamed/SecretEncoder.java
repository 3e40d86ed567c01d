package unnamed;

import org.apache.commons.codec.binary.Hex;

/**
 * Encodes a secret as the hex text that the HOTP and TOTP tokens read.
 */
public final class SecretEncoder {

    public final char[] encode(byte[] secret) {
        return Hex.encodeHex(secret);
    }
}
