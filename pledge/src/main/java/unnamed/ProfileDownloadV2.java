/*
 * Downloads one profile for a registered client and assembles everything a stored token needs. The
 * constructor requests the profile. Its reply starts the credential request and the theme request
 * side by side. The credential comes from key enrollment (HOTP, TOTP, OCRA or PKI) or from a
 * two-step IPT exchange. The theme reply starts up to four image requests. onSuccess tells the
 * replies apart by comparing the connection against the stored connection fields. Each finished
 * part sets one of seven readiness flags, and the listener gets onDownloadComplete when isReady
 * finds all set. On an error path the listener gets onDownloadFailed and is then cleared, so later
 * replies cannot report again.
 */
package unnamed;

import java.util.HashMap;

public final class ProfileDownloadV2 implements Connection.ResponseListener {

    private ProfileDownloadListener listener;

    /**
     * Non-null only when the listener passed in also implements IptSession; the IPT branches call
     * it through this field.
     */
    private IptSession iptSession;

    private PledgeClientData client;

    private TokenEntry profile;

    /**
     * The PKI key pair made in startKeyEnrollment is kept here until the enrollment reply arrives,
     * because the PkiCredentials built then need both keys.
     */
    private String privateKey;

    private String publicKey;

    private AuthResult credential;

    private Branding theme;

    /**
     * Each connection is kept so onSuccess and describeConnection can match an incoming reply by
     * reference identity; a field stays null until its request is started.
     */
    private Connection profileConnection;

    private Connection keyEnrollmentConnection;

    private Connection themeConnection;

    private Connection backgroundConnection;

    private Connection buttonBackgroundConnection;

    private Connection logotypeConnection;

    private Connection iconConnection;

    private Connection iptM2Connection;

    private Connection iptM4Connection;

    /**
     * Token bytes decoded from the IPT M4 reply; they are Base64-encoded into the credential.
     */
    private byte[] iptMessage;

    private Logger log;

    /**
     * The seven booleans from here down are the parts isReady waits for; each is set once its
     * reply is handled, or at once when that part is not needed.
     */
    private boolean profileDownloaded = false;

    private boolean themeDownloaded = false;

    private ConnectionFactory connectionFactory;

    private boolean credentialReady = false;

    private boolean backgroundReady = false;

    private boolean buttonBackgroundReady = false;

    private boolean logotypeReady = false;

    private boolean iconReady = false;

    public ProfileDownloadV2(ConnectionFactory connectionFactory,
            String serviceURL, ProfileDownloadListener listener,
            PledgeClientData client, String profileId) {
        this.connectionFactory = connectionFactory;
        log = LoggerFactory.getLogger("ProfileDownloadV2");
        log.info("Started downloading profile: " + profileId);

        if (listener instanceof IptSession) {
            this.iptSession = (IptSession) listener;
        }

        // Whitespace around the ID is dropped so it does not end up inside the URL path.
        profileId = profileId.trim();

        // Make sure serviceURL ends with /
        if (!serviceURL.endsWith("/")) {
            serviceURL = serviceURL + "/";
        }

        this.listener = listener;
        this.client = client;

        // For serviceURL "base", client ID " c1 " and profile ID "p1", the URL is
        // "base/clients/c1/profiles/p1".
        String downloadProfileURL = serviceURL + "clients/" + client.clientId.trim()
                + "/profiles/" + profileId;

        log.info("downloadProfileConnection: " + downloadProfileURL);
        // An error while creating or starting the request fails the download.
        try {
            // The profile request is the only one the constructor starts; everything else is
            // chained from its reply in onSuccess.
            profileConnection = connectionFactory.createConnection(this, downloadProfileURL,
                    "application/xml", null, null);
            profileConnection.start();
        } catch (Throwable t) {
            log.error("HTTP error", t);
            // The local parameter is cleared here, not the field, but the field is checked by
            // later callbacks.
            if (listener != null) {
                listener.onDownloadFailed();
                listener = null;
            }
        }

    }

    /**
     * Hands over the collected client, profile, theme and credential. Callers check isReady first,
     * so this runs once all parts are in.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onDownloadComplete(client, profile, theme, credential);
        }
    }

    /**
     * True only when the profile, theme, credential and all four image flags are set. Image flags
     * for images the theme does not name are set without a request.
     */
    private boolean isReady() {
        if (profileDownloaded && themeDownloaded && credentialReady
                && backgroundReady && buttonBackgroundReady && logotypeReady && iconReady) {
            return true;
        }

        return false;
    }

    /**
     * Chooses the enrollment request by the profile's key type. For any other type no request is
     * sent, so credentialReady is not set from here.
     */
    private void startKeyEnrollment() {

        try {
            // HOTP, TOTP and OCRA share one request shape: the profile's challenge, signed with
            // the client's registration key, sent as a form post.
            if ("HOTP".equals(profile.getKeyEnrollmentKeyType())
                    || "TOTP".equals(profile.getKeyEnrollmentKeyType())|| "OCRA".equals(profile.getKeyEnrollmentKeyType()) ) {

                // client.privateKey holds the private key string generated during registration.
                byte[] signature = RsaKeys.sign(client.privateKey,profile.getKeyEnrollmentChallenge());

                String signedMessage = new String(Base64Codec.encode(signature));

                // Challenge "ch" with key type "TOTP" gives a body of the form
                // "Challenge=ch&Signature=<base64>&KeyType=TOTP", each value URL-encoded.
                String keyEnrollmentPOSTBody = "Challenge="
                        + UrlEncoder.encode(profile.getKeyEnrollmentChallenge()) + "&Signature="
                        + UrlEncoder.encode(signedMessage) + "&KeyType="
                        + UrlEncoder.encode(profile.getKeyEnrollmentKeyType());

                // The target is the KeyEnrollmentURL from the profile, not a URL built from the
                // service base.
                keyEnrollmentConnection = connectionFactory.createConnection(this, profile
                        .getKeyEnrollmentURL(), "application/x-www-form-urlencoded",
                        keyEnrollmentPOSTBody.getBytes(), null);

                keyEnrollmentConnection.start();
            }

            // Enroll PKI
            else if ("PKI".equals(profile.getKeyEnrollmentKeyType())) {
                System.out.println("Should enroll PKI");
                log.info("Should enroll PKI!!!");

                // Both keys are kept in fields so PkiCredentials can be built when the reply
                // arrives.
                String[] keys = RsaKeys.generateKeyPairStrings(2048);
                this.privateKey = keys[RsaKeys.privateKeyIndex];
                this.publicKey = keys[RsaKeys.publicKeyIndex];

                String challenge = profile.getKeyEnrollmentChallenge();

                // The same challenge is signed twice: once with the client key, as in the OTP
                // path, and once with the new PKI key.
                byte[] signature = RsaKeys.sign(client.privateKey, challenge);

                String signedMessage = new String(Base64Codec.encode(signature));

                byte[] pkiSignature = RsaKeys.sign(this.privateKey, challenge);

                String signedPKIMessage = new String(Base64Codec.encode(pkiSignature));

                String keyEnrollmentPOSTBody = "";
                keyEnrollmentPOSTBody += "Challenge=" + UrlEncoder.encode(challenge);
                keyEnrollmentPOSTBody += "&Signature=" + UrlEncoder.encode(signedMessage);
                keyEnrollmentPOSTBody += "&KeyType="
                        + UrlEncoder.encode(profile.getKeyEnrollmentKeyType());
                keyEnrollmentPOSTBody += "&PKISubject="
                        + UrlEncoder.encode(profile.getKeyEnrollmentSubject());
                // The new public key is wrapped in PEM BEGIN and END lines before URL encoding.
                keyEnrollmentPOSTBody += "&PKIPublicKey="
                        + UrlEncoder.encode(
                                "-----BEGIN PUBLIC KEY-----\n" + this.publicKey
                                        + "\n-----END PUBLIC KEY-----");
                keyEnrollmentPOSTBody += "&PKISignature="
                        + UrlEncoder.encode(signedPKIMessage);

                keyEnrollmentConnection = connectionFactory.createConnection(this, profile
                        .getKeyEnrollmentURL(), "application/x-www-form-urlencoded",
                        keyEnrollmentPOSTBody.getBytes(), null);
                keyEnrollmentConnection.start();

            }
        } catch (Exception e) {
            // A signing or connection error during enrollment fails the whole download.
            log.error("doKeyEnrollment Exception ", e);
            if (listener != null) {
                listener.onDownloadFailed();
                listener = null;
            }
        }

    }

    /**
     * Used only for log lines; a connection that matches no field is reported as "Unknown".
     */
    private String describeConnection(Connection conn) {
        String result = "Unknown";
        if (conn == profileConnection) {
            result = "downloadProfileConnection";
        } else if (conn == keyEnrollmentConnection) {
            result = "keyEnrollmentConnection";
        } else if (conn == themeConnection) {
            result = "downloadThemeConnection";
        } else if (conn == backgroundConnection) {
            result = "downloadBackgroundImageConnection";
        } else if (conn == buttonBackgroundConnection) {
            result = "downloadButtonBackgroundImageConnection";
        } else if (conn == logotypeConnection) {
            result = "downloadLogotypeImageConnection";
        } else if (conn == iconConnection) {
            result = "downloadIconImageConnection";
        } else if (conn == iptM2Connection) {
            result = "dowwloadIptM2Connection";
        } else if (conn == iptM4Connection) {
            result = "dowwloadIptM4Connection";
        }

        return result;
    }

    /**
     * Any status other than 200, from any request, fails the download. A 200 is routed by which
     * stored connection produced it.
     */
    public void onSuccess(Connection conn, int statusCode, byte[] response) {

        String description = describeConnection(conn);
        log.info("httpConnectionSuccess(" + statusCode + ") for " + description);

        if (statusCode == 200) {
            // Profile reply: parse it, start the credential path by IPT policy, then request the
            // theme.
            if (conn == profileConnection) {

                try {
                    ProfileParser parser = new ProfileParser();
                    profile = parser.parseProfile(response);

                    log.info("IPT policy: " + profile.getIptPolicy());
                    // REQUIRED with no IPT available ends the download here, before the theme
                    // request is started.
                    if (profile.getIptPolicy() == PledgeIptPolicy.REQUIRED) {

                        if (!iptSession.isIptAvailable()) {
                            listener.onDownloadFailed();
                            return;
                        }
                        
                        String message = iptSession.getIptMessage();
                        sendIptRequest(message);
                        
                    } else if (profile.getIptPolicy() == PledgeIptPolicy.SUPPORTED
                            && iptSession.isIptAvailable()) {
                        final String iptMessage = iptSession.getIptMessage(); 
                        if (iptMessage != null) {
                            sendIptRequest(iptMessage);
                        } else {
                            log.info("Switch from IPT to TOTP");
                            startKeyEnrollment();
                        }
                    } else {
                        startKeyEnrollment();

                    }
                    // The theme request runs alongside enrollment or IPT, so their replies may
                    // arrive in either order; the readiness flags make the order irrelevant.
                    String downloadThemeURL = profile.getThemeURL();

                    log.info("downloadThemeConnection: " + downloadThemeURL);
                    themeConnection = connectionFactory.createConnection(this, downloadThemeURL,
                            "application/xml", null, null);
                    themeConnection.start();

                }

                catch (Exception e) {
                    log.debug("", e);
                    if (listener != null) {
                        listener.onDownloadFailed();
                        listener = null;
                    }
                }
                // The flag is set after the try block, so it is set whether or not the parse
                // succeeded.
                profileDownloaded = true;
                if (isReady()) {
                    notifyListener();
                }
            } else if (conn == iptM2Connection) {
                log.debug("downloadIptm2Connection");
                try {
                    IptMessageParser iptM2Parser = new IptMessageParser();
                    HashMap m2Values = iptM2Parser.parse(response);
                    String iptM3Message = iptSession.respondToIptMessage(
                            (String) m2Values.get("Message"));
                    // A null M3 response is tolerated only when IPT is not REQUIRED; the download
                    // then switches to the key enrollment request instead.
                    if (iptM3Message == null && profile.getIptPolicy() != PledgeIptPolicy.REQUIRED) {
                        log.info("Switch from IPT to TOTP");
                        startKeyEnrollment();
                        return;
                    }

                    // The M4 request signs the challenge from the M2 reply, not the profile's
                    // KeyEnrollmentChallenge that the M2 request signed.
                    String challenge = (String) m2Values.get("Challenge");
                    byte[] signature = RsaKeys.sign(client.privateKey,challenge);
                    String signedMessage = new String(Base64Codec.encode(signature));

                    String body = "Challenge=" + UrlEncoder.encode(challenge) + "&Signature=" +
                            UrlEncoder.encode(signedMessage) + "&KeyType=" +
                            UrlEncoder.encode(profile.getKeyEnrollmentKeyType()) +
                            "&Message=" + UrlEncoder.encode(iptM3Message);

                    // M4 is posted to the same IptProvisioningURL as the M2 request.
                    String iptM4Url = profile.getIptProvisioningURL();
                    iptM4Connection = connectionFactory.createConnection(this, iptM4Url,
                            "application/x-www-form-urlencoded", body.getBytes(), null);
                    iptM4Connection.start();
                } catch (Exception e) {
                    log.error("Failed to get IPT M3 response or create IPT M4 request", e);
                    if (listener != null) {
                        listener.onDownloadFailed();
                        listener = null;
                    }
                }
            } else if (conn == iptM4Connection) {
                log.debug("dowloadIPTm4Connection");
                IptMessageParser iptM4Parser = new IptMessageParser();
                try {
                    HashMap m4Values = iptM4Parser.parse(response);
                    iptMessage = iptSession.decodeIptToken(
                            (String) m4Values.get(
                                    "Message"));
                    if (iptMessage == null && profile.getIptPolicy() != PledgeIptPolicy.REQUIRED) {
                        log.info("Switch from IPT to TOTP");
                        startKeyEnrollment();
                        return;
                    }
                    // The token is stored as Base64 text together with the client ID.
                    credential =
                            new IptTotpData(
                                    new String(Base64Codec.encode(iptMessage)),
                                    client.clientId);
                } catch (Exception e) {
                    log.error("Failed to get IptToken", e);
                    if (listener != null) {
                        listener.onDownloadFailed();
                        listener = null;
                    }
                    // The early return keeps credentialReady unset after a failure.
                    return;
                }
                credentialReady = true;
                if (isReady()) {
                    notifyListener();
                }
            } else if (conn == keyEnrollmentConnection) {

                KeyEnrollmentParser kp = new KeyEnrollmentParser();
                kp.parse(response);
                EnrollmentKeyData keyData = kp.getKeyData();

                if ("HOTP".equals(profile.getKeyEnrollmentKeyType())) {
                    // The key is split on ':'. "H:s:n:8" gives HotpSpec("s", "n", clientId) with 8
                    // digits. Fewer than four fields, or a non-numeric fourth field, throws here.
                    String[] key = keyData.getProfileKey().split(":");
                    int i = Integer.parseInt(key[3]);
                    HotpSpec ot = new HotpSpec(key[1], key[2], client.clientId);
                    ot.setDigits(i);
                    credential = ot;

                } else if ("TOTP".equals(profile.getKeyEnrollmentKeyType())) {
                    // The whole profile key string is passed on, in the same colon-separated form
                    // OtpEnrollmentPresenter builds, such as "TOTP:1:S:0:30:6".
                    credential =  new TotpSpec(keyData.getProfileKey(), client.clientId);
                }
                else if ("OCRA".equals(profile.getKeyEnrollmentKeyType())) {
                    String key = keyData.getProfileKey();
                    credential = new UsernamePassword(key,client.clientId);
                }

                else if ("PKI".equals(profile.getKeyEnrollmentKeyType())) {
                   
                    log.info("Creating PKIData:  " + keyData.getProfileKey());
                    // Combines the key pair generated in startKeyEnrollment with the profile key
                    // returned by the server.
                    credential = new PkiCredentials(privateKey, publicKey,
                            keyData.getProfileKey(), client.clientId);
                } else {
                    // An unrecognised key type still marks the credential ready, so completion can
                    // be reported with a null credential.
                    credential = null;
                }

                credentialReady = true;
                if (isReady()) {
                    notifyListener();
                }
            } else if (conn == themeConnection) {

                // Each of the four image URLs is either requested now or has its flag set at once,
                // so isReady never waits on an image the theme lacks.
                ThemeParser tp = new ThemeParser();
                tp.parse(response);
                theme = tp.getTheme();

                if (theme.hasBackgroundURL()) {
                    // Download background image
                    String downloadBackgroundImageURL = theme.getBackgroundURL();

                    log.info("downloadBackgroundImageConnection: " + downloadBackgroundImageURL);
                    backgroundConnection = connectionFactory.createConnection(this, downloadBackgroundImageURL,
                            "application/xml", null, null);
                    backgroundConnection.start();
                } else {
                    backgroundReady = true;
                }

                if (theme.hasButtonBackgroundURL()) {
                    // Download button background image
                    String downloadButtonBackgroundImageURL = theme.getButtonBackgroundURL();

                    log.info("downloadButtonBackgroundImageConnection: "
                            + downloadButtonBackgroundImageURL);
                    buttonBackgroundConnection = connectionFactory.createConnection(this, downloadButtonBackgroundImageURL,
                            "application/xml", null, null);
                    buttonBackgroundConnection.start();

                } else {
                    buttonBackgroundReady = true;
                }

                if (theme.hasLogotypeURL()) {
                    // Download logotype image
                    String downloadLogotypeImageURL = theme.getLogotypeURL();

                    log.info("downloadLogotypeImageConnection: " + downloadLogotypeImageURL);
                    logotypeConnection = connectionFactory.createConnection(this, downloadLogotypeImageURL,
                            "application/xml", null, null);
                    logotypeConnection.start();

                } else {
                    logotypeReady = true;
                }

                if (theme.hasForegroundURL()) {
                    // Download icon image
                    String downloadIconImageURL = theme.getForegroundURL();

                    log.info("downloadIconImageConnection: " + downloadIconImageURL);
                    iconConnection = connectionFactory.createConnection(this, downloadIconImageURL,
                            "application/xml", null, null);
                    iconConnection.start();

                } else {
                    iconReady = true;
                }

                // Set after the image requests start; the check below completes the download only
                // if no images were needed and the other parts are already in.
                themeDownloaded = true;
                if (isReady()) {
                    notifyListener();
                }

            } else if (conn == backgroundConnection) {
                // Image replies store their raw bytes into the shared theme object, which the
                // theme reply created before any image request started.
                theme.setBackgroundImage(response);
                backgroundReady = true;
                if (isReady()) {
                    notifyListener();
                }
            } else if (conn == buttonBackgroundConnection) {

                theme.setForegroundImage(response);
                buttonBackgroundReady = true;
                if (isReady()) {
                    notifyListener();
                }
            } else if (conn == logotypeConnection) {
                theme.setLogotypeImage(response);
                logotypeReady = true;
                if (isReady()) {
                    notifyListener();
                }
            } else if (conn == iconConnection) {
                theme.setButtonBackgroundImage(response);
                iconReady = true;
                if (isReady()) {
                    notifyListener();
                }
            }

        } else {

            // Same failure handling as the other error paths: report once and clear the listener.
            if (listener != null) {
                listener.onDownloadFailed();
                listener = null;
            }

        }

    }

    /**
     * A transport failure on any connection, including image downloads, fails the whole download.
     */
    public void onFailure(Connection conn) {
        String description = describeConnection(conn);
        log.info("httpConnectionError for " + description);

        if (listener != null) {
            listener.onDownloadFailed();
            listener = null;
        }
    }
    
    /**
     * Starts the IPT exchange (M1 to M2): the profile's challenge is signed as in key enrollment
     * and the session's message is added. Exceptions propagate to the catch in onSuccess, which
     * fails the download.
     */
    private void sendIptRequest(String message) throws Exception {
        byte[] signature = RsaKeys.sign(client.privateKey, profile.getKeyEnrollmentChallenge());
        String signedMessage = new String(Base64Codec.encode(signature));
        String body = "Challenge=" + UrlEncoder.encode(
                profile.getKeyEnrollmentChallenge()) + "&Signature=" +
                UrlEncoder.encode(signedMessage) + "&KeyType=" +
                UrlEncoder.encode(profile.getKeyEnrollmentKeyType()) +
                "&Message=" + UrlEncoder.encode(message);
        String url = profile.getIptProvisioningURL();
        iptM2Connection = connectionFactory.createConnection(this, url,
                "application/x-www-form-urlencoded", body.getBytes(), null);
        iptM2Connection.start();
    }

    /**
     * Receives either one completion carrying all collected parts or a failure notice.
     */
    public interface ProfileDownloadListener {

        public void onDownloadComplete(PledgeClientData client, TokenEntry profile,
                Branding theme, AuthResult credential);

        public void onDownloadFailed();
    }

    /**
     * Extends the download listener so one object can serve both roles; the constructor detects it
     * with instanceof.
     */
    public interface IptSession extends ProfileDownloadListener {

        public boolean isIptAvailable();

        public String getIptMessage();

        public String respondToIptMessage(String message);

        public byte[] decodeIptToken(String message);
    }
}
