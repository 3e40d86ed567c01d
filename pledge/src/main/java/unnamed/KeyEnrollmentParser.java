package unnamed;

import org.w3c.dom.Element;

/**
 * Reply of key enrollment: <PledgeKeyEnrollment><KeyType>...</KeyType><ProfileKey>...</ProfileKey>
 * <Certificate>...</Certificate></PledgeKeyEnrollment>. ProfileKey is "HOTP:secret:counter:digits"
 * for HOTP, a TOTP spec string, an OCRA token spec string, or the certificate for PKI.
 */
public final class KeyEnrollmentParser {

    private EnrollmentKeyData keyData;

    public final void parse(byte[] response) {
        try {
            Element root = ProfileParser.readRoot(response);
            keyData = new EnrollmentKeyData();
            keyData.setKeyType(ProfileParser.getTagText(root, "KeyType"));
            keyData.setProfileKey(ProfileParser.getTagText(root, "ProfileKey"));
            keyData.setCertificate(ProfileParser.getTagText(root, "Certificate"));
        } catch (Exception e) {
            throw new ProfileException("Invalid key enrollment reply: " + e);
        }
    }

    public final EnrollmentKeyData getKeyData() {
        return keyData;
    }
}
