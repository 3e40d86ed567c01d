/*
 * Holds the key data parsed from a key enrollment reply: key type, profile key and certificate.
 * Only the profile key has a getter. The certificate appears only in toString.
 */
package unnamed;

public final class EnrollmentKeyData {

    private String keyType;

    private String profileKey;

    private String certificate;

    public final void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public final String getProfileKey() {
        return profileKey;
    }

    public final void setProfileKey(String profileKey) {
        this.profileKey = profileKey;
    }

    public final void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    @Override
    public final String toString() {
        // Prints the profile key and certificate in full, so a logged instance carries key
        // material.
        return "KeyType: " + keyType + " ProfileKey: " + profileKey
                + " PKICerticifate: " + certificate;
    }

}
