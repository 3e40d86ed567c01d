/*
 * Turns an OTP account scanned from a URI into a stored token after the user agrees. The
 * constructor opens the confirm dialog with itself as the environment, so the dialog's onConfirmed
 * answer drives the rest. On a yes, it builds a TokenEntry and an HOTP or TOTP credential, then
 * stores the entry, data and theme under one profile ID. On a no, it tells the callback the dialog
 * was cancelled. Every other environment event is ignored.
 */
package unnamed;

public final class OtpEnrollmentPresenter implements ClientEnvironment {

    private UriHandler.Callback callback;

    private PledgeUi dialogs;

    private TokenRepository enrollmentHandler;

    private String otpType;

    private String accountName;

    private String secret;

    private String serial;

    public OtpEnrollmentPresenter(UriHandler.Callback callback, PledgeUi dialogs,
            TokenRepository enrollmentHandler, String otpType,
            String accountName, String secret, String serial) {
        this.callback = callback;
        this.dialogs = dialogs;
        this.enrollmentHandler = enrollmentHandler;
        this.otpType = otpType;
        this.accountName = accountName;

        this.secret = secret;
        this.serial = serial;

        // The dialog must be shown last, once every field is set, because its answer can arrive
        // through onConfirmed and read them.
        dialogs.showDownloadProfileConfirmDialog(this, "Pledge", accountName);

    }

    public void onConfirmed(boolean confirmed) {
        if (confirmed) {
            // Other OTP types fall through silently: nothing is stored and the callback is not
            // told.
            if ("hotp".equalsIgnoreCase(otpType)
                    || "totp".equalsIgnoreCase(otpType)) {
                AuthResult credential = null;
                TokenEntry profile = new TokenEntry();
                profile.setName(accountName);
                profile.setUserId(accountName);
                profile.setCustomerID(accountName);
                // The account name is used for the name, user ID and customer ID. For account
                // "acct" the profile ID becomes "otpauth-acct".
                profile.setProfileID("otpauth-" + accountName);
                if ("hotp".equalsIgnoreCase(otpType)) {
                    profile.setKeyEnrollmentKeyType("HOTP");
                    credential = new HotpSpec(secret,
                            serial, "abcde-abcde");
                }

                else if ("totp".equalsIgnoreCase(otpType)) {
                    profile.setKeyEnrollmentKeyType("TOTP");
                    // A secret "S" gives the spec string "TOTP:1:S:0:30:6".
                    credential = new TotpSpec(
                            "TOTP:1:" + secret + ":0:30:6", "abcde-abcde");

                }
                // Filled by the UI with its default look for this account, then stored as the
                // profile's attributes.
                Branding theme = new Branding();
                dialogs.applyDefaultTheme(theme, accountName);
                String profileName = profile.getProfileID();
                // Entry, credential and theme go under the same profile ID, so a later lookup by
                // that ID finds all three.
                enrollmentHandler.putEntry(profileName, profile);
                enrollmentHandler.putData(profileName, null, credential);
                enrollmentHandler.setAttributes(profileName, theme);
                if (callback != null) {
                    callback.onProfileSaved(profileName);
                }
            }
        } else {
            if (callback != null) {
                callback.onDialogCancelled();
            }
        }
    }

    /**
     * The remaining ClientEnvironment events have no meaning for this confirm-only flow and are
     * left empty.
     */
    public void onDismissed(boolean dismissed) {
    }

    public void onSucceeded(boolean status, String callback) {
    }

    public void onFailed(boolean status, String callback) {
    }

    public void onNotified(boolean status, String callback) {
    }

    public void onMessage(String callback) {
    }

    public void onWarning(String callback) {
    }

    public void onStatusChanged(Connection.ProxyProvider status) {
    }

}
