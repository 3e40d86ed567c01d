/*
 * UI operations the Pledge flows call. Most take a ClientEnvironment that receives the user's
 * answer, so results come back through its callbacks rather than as return values.
 * applyDefaultTheme fills a Branding for a profile, and closeDialog closes the dialog.
 */
package unnamed;

public interface PledgeUi {

    public void showGetOTPConfirmDialog(ClientEnvironment env, String msg);

    public void showDownloadProfileConfirmDialog(ClientEnvironment env,
            String aoName, String aoMsg);

    public void showPINDialog(ClientEnvironment env);

    public void showSaveProfilePINDialog(ClientEnvironment env);

    public void showChallengeDialog(ClientEnvironment env);

    public void applyDefaultTheme(Branding theme, String profileName);

    public void getProxy(ClientEnvironment env);

    public void getPledgeServerURL(ClientEnvironment env);

    public void getPledgeClientInfo(ClientEnvironment env);

    public void closeDialog();


}
