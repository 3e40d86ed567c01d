package unnamed;

import java.io.Serializable;

/**
 * Secret data of a token profile: HOTP, TOTP, OCRA, PKI or IPT.
 */
public interface AuthResult extends Serializable {
}
