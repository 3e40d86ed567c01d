package unnamed;

import org.apache.commons.codec.binary.Base32;

/**
 * Decodes the Base32 secret of an otpauth URI.
 */
public final class SecretCodec {

    public static byte[] decode(String secret) {
        return new Base32().decode(secret.toUpperCase());
    }
}
