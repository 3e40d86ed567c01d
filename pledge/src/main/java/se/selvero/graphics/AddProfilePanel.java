/*
 * Lets the user type a code, fetches a new profile with it, stores that profile and then switches
 * to a view of it. Pressing Enter in the text field or clicking OK calls downloadProfile. That
 * method builds a ProfileDownloader with this panel as its profile store and as the proxy source
 * of its ConnectionFactory, then shows the busy bar. The outcome comes back through onDownloaded
 * or onFailed, which may run off the event thread. onDownloaded keeps the result in fields and
 * either asks for a PIN through a PinCodePanel or goes straight to newPIN, which writes everything
 * to storage and shows the new profile.
 */
package se.selvero.graphics;

import com.intel.host.ipt.iha.IhaJni;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import unnamed.AuthResult;
import unnamed.Branding;
import unnamed.Connection;
import unnamed.ConnectionFactory;
import unnamed.IhaJniLoader;
import unnamed.IptTotpProvisioner;
import unnamed.LocalizedStrings;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.TokenEntry;
import unnamed.PledgeClientData;
import unnamed.PledgeStorageImpl;
import unnamed.ProfileDownloader;
import unnamed.ProxyFinder;

/**
 * Panel for downloading new custom profiles
 *
 */
final class AddProfilePanel extends JPanel implements ProfileDownloader.ProfileStore, Connection.ProxyProvider,
        PinCodePanel.Listener{

    private Pledge parent;
    private JLabel infoLabel;
    private JTextField userCodeField;
    private JLabel errorLabel;
    private PledgeButton cancelButton;
    private PledgeButton okButton;
    private JLabel titleLabel;
    private PledgeLabel statusLabel;
    /**
     * Download results kept by onDownloaded until newPIN saves them; profile stays null until a
     * download succeeds, which makes newPIN fall back to the about panel.
     */
    private TokenEntry profile = null;
    private PledgeClientData session = null;
    private Branding pinImages = null;
    private AuthResult pinData = null;
    private String profileName = "";
    private PledgeStorageImpl settings;
    /**
     * Created on first use by getUserId, getStoredValue or getStoredBytes and then reused, so all
     * three calls go to one provisioner object.
     */
    private IptTotpProvisioner credentials;
    private Logger log = LoggerFactory.getLogger("DownloadPanel");
    /**
     * Proxy cache for findProxy: proxyHost is the scheme-and-host prefix of the first URL asked
     * about, and cachedProxy holds the result of the latest lookup.
     */
    private Proxy cachedProxy;
    private String proxyHost;

    public AddProfilePanel(Pledge parent){

        this.parent = parent;
        settings = parent.getStorage();
        initComponents();
        errorLabel.setVisible(false);
        statusLabel.setVisible(false);

        // Set focus to user code field
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run() {
                userCodeField.requestFocus();
            }
        });
    }

    private void downloadProfile(){
        // Uses the stored client data if there is any, else a fresh object; this local goes to the
        // downloader and is separate from the session field that onDownloaded sets later.
        PledgeClientData session;
        if( (session = settings.getStore()) == null ){
            session = new PledgeClientData();
        }
        // The entered text is used unchanged as the profile name, empty text included.
        profileName = userCodeField.getText();
        // Waits parent.nextDelay() milliseconds on the calling thread before contacting the
        // server; an interruption is ignored and the download goes on, and only a successful
        // download calls resetDelay.
        int nr = parent.nextDelay();
        try{ Thread.sleep(nr); }
        catch (InterruptedException e){ }

        // The server base URL comes from the PPSURL setting, with a built-in default when the
        // setting is absent.
        String config_url = settings.getConfig().getProperty("PPSURL", "https://provisioning.vendor.example/api/2/");
        log.debug("PPSURL: " + config_url);
        log.info("Downloading profile " + profileName);
        // Then start the downloader
        ConnectionFactory factory = new ConnectionFactory(this);
        ProfileDownloader downloader = new ProfileDownloader(
                factory, "Swing", config_url, this, session, profileName);

        // The wait cursor and busy bar stay on until onDownloaded, onFailed, newPIN or the Cancel
        // button turns them off.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        parent.getBusyBar().setMessage(
                LocalizedStrings.translate("downloading_profile") + "");
        parent.getBusyBar().setVisible(true);
        parent.getBusyBar().start();

    }

    /**
     * Save newly downloaded profile and refresh panels
     * @param pin the PIN chosen by the user, or null
     */
    @Override
    public void newPIN(String pin){
        // Saving is skipped when no profile was downloaded; the session is stored first, then the
        // entry, its branding attributes and its data, all under the same profile ID.
        if( profile != null ){
            settings.setStore(session);
            settings.putEntry(profile.getProfileID(), profile);
            settings.setAttributes(profile.getProfileID(), pinImages);
            // A PIN is stored only for lock type 1 profiles and only when one was given; otherwise
            // the data is saved with a null PIN, as when onDownloaded calls this with null.
            if( profile.getLockType() == 1 && pin != null ){
                settings.putData(profile.getProfileID(), pin, pinData);
            } else {
                settings.putData(profile.getProfileID(), null, pinData);
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            parent.getBusyBar().setVisible(false);
            parent.getBusyBar().stop();
            parent.getSource().reload();
        }
        // Without a profile the panel is replaced by the about panel; with one, it is replaced by
        // a password view of that profile, which is then selected in the list.
        if( profile == null ){
            parent.replacePanel(new AboutPanel(), this);
        } else {
            // Show current PIN
            parent.replacePanel(new PasswordProfilePanel(parent, profile.getProfileID()), this);
            parent.getSource().select(profile.getProfileID());
        }
    }

    @Override
    public void onDownloaded(final PledgeClientData session, final TokenEntry profile,
            final Branding pinImages, final AuthResult pinData){

        // The download reports on its own thread; the panels change on the event thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    onDownloaded(session, profile, pinImages, pinData);
                }
            });
            return;
        }
        // The delay between attempts is reset only here, on success; onFailed leaves it unchanged.
        parent.resetDelay();
        try{
            log.info("Successfully downloaded profile " + profile.getName());
            this.profile = profile;
            this.session = session;
            this.pinImages = pinImages;
            this.pinData = pinData;
            // Lock type 1 hides the busy bar and pushes a PIN entry panel with this panel as its
            // listener, using the branding background and logo only when they are present; any
            // other lock type saves at once with no PIN.
            if( profile.getLockType() == 1 ){
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                parent.getBusyBar().setVisible(false);
                parent.getBusyBar().stop();

                PinCodePanel.Listener listener = this;
                ImageIcon bg = null, logo = null;
                if (pinImages.getBackgroundImage() != null) {
                    bg = new ImageIcon(pinImages.getBackgroundImage());
                }
                if( pinImages.getLogotypeImage() != null) {
                    logo = new ImageIcon(pinImages.getLogotypeImage());
                }
                // validate and repaint make the pushed panel laid out and drawn straight away.
                parent.pushPanel(new PinCodePanel(parent, listener, bg, logo));
                parent.validate();
                parent.repaint();
            } else {
                this.newPIN(null);
            }
        } catch(Exception e) {
            // Any exception in this handler is logged and shown as a failed download.
            log.error("Error adding PIN to profile", e);
            // The session received from the download is passed on, so onFailed still writes it to
            // storage.
            onFailed(session);
        }
    }

    @Override
    public void onFailed(PledgeClientData session){
        log.info("Error downloading profile");
        // Even on failure the returned session replaces the stored one; the panel stays open with
        // a red message so the user can try another code.
        settings.setStore(session);
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        parent.getBusyBar().setVisible(false);
        parent.getBusyBar().stop();

        statusLabel.setColor(Color.RED);
        statusLabel.setText(LocalizedStrings.translate("profile_download_failed"));
        statusLabel.setVisible(true);
        parent.repaint();
    }

    @Override
    public boolean isReady(){
        // Ready only when IhaJniLoader returns an instance; a null instance reports not ready.
        IhaJni jni = IhaJniLoader.getInstance();

        if( jni == null ){
            return false;
        }
        return true;
    }

    @Override
    public String getUserId(){

        if( credentials == null ){
            credentials = new IptTotpProvisioner();
        }
        // Returns the provisioner's M1 value; getStoredValue hands M2 to processM2 and
        // getStoredBytes hands M4 to finishProvisioning, on the same object.
        return credentials.getM1();
    }

    @Override
    public String getStoredValue(String m2){
        if( credentials == null ){
            credentials = new IptTotpProvisioner();
        }
        return credentials.processM2(m2);
    }

    @Override
    public byte[] getStoredBytes(String m4){
        if( credentials == null ){
            credentials = new IptTotpProvisioner();
        }
        return credentials.finishProvisioning(m4);
    }

    @Override
    public Proxy findProxy(String url) {

        log.debug("getProxy(): " + url);
        // A null or empty URL gets no proxy.
        if( url == null || url.equals("") ){
            return null;
        }
        // The prefix is set by the first non-empty URL and never changes afterwards.
        if( proxyHost == null ){
            proxyHost = this.formatUrl(url);
        }

        // A URL containing that prefix reuses the last result; a first call or any other URL runs
        // ProxyFinder with the current config and overwrites cachedProxy. A lookup that returns
        // null caches nothing, so the next call looks up again.
        if( url.contains(proxyHost) && cachedProxy != null ){
            log.debug("Return existing proxy: " + cachedProxy);
            return cachedProxy;
        }
        try {
            ProxyFinder finder = new ProxyFinder(settings.getConfig());
            cachedProxy = finder.findProxy(new URL(url));
            log.debug("Return new proxy: " + cachedProxy);
            return cachedProxy;
        } catch (MalformedURLException e){
            log.error("Bad url", e);
        }
        return null;
    }

    /** Format URLs. Removes the file part (path and query), unless it is just "/". */
    private String formatUrl(String url){
        String s = url;
        try{
            URL u = new URL(url);
            // For a URL whose file part is /api/2/, every occurrence of that text is cut from the
            // full string, leaving scheme, host and port; a file part of just / becomes empty, so
            // replace leaves the URL unchanged.
            String t = u.getFile();
            if( t.equals("/") ){
                t = "";
            }
            s = u.toString().replace(t, "");
            log.info("Format url: " + url + " to url: " + s);
        }catch (MalformedURLException e){
            log.error("Bad url", e);
        }
        return s;
    }

    /**
     * Builds every child component at fixed pixel positions in an AbsoluteLayout on a dark gray
     * background; the texts come from LocalizedStrings.
     */
    private void initComponents(){

        infoLabel = new JLabel();
        userCodeField = new JTextField();
        errorLabel = new JLabel();
        cancelButton = new PledgeButton();
        okButton = new PledgeButton();
        titleLabel = new JLabel();
        statusLabel  = new se.selvero.graphics.PledgeLabel();

        this.setBackground(new java.awt.Color(51, 51, 51));
        this.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        infoLabel.setFont(UIManager.getFont("Table.font").deriveFont(java.awt.Font.BOLD, 11));
        infoLabel.setForeground(new java.awt.Color(255, 255, 255));
        infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        infoLabel.setText(LocalizedStrings.translate("add_profile_info_text"));
        this.add(infoLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 210, 280, 20));

        userCodeField.setFont(UIManager.getFont("Table.font").deriveFont(java.awt.Font.BOLD, 11));
        userCodeField.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        userCodeField.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
            }
        });
        userCodeField.addKeyListener(new KeyAdapter(){
            @Override
            public void keyPressed(KeyEvent e){
                // Enter acts like a click on OK: pressing it shows the button pressed, and
                // releasing it releases the button and starts the download.
                if( e.getKeyChar() == '\n' ){
                    okButton.mousePressed(null);
                }
            }
            @Override
            public void keyReleased(KeyEvent e){
                if( e.getKeyChar() == '\n' ){
                    okButton.mouseReleased(null);
                    downloadProfile();
                }
            }
        });
        this.add(userCodeField, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 250, 240, 20));

        errorLabel.setFont(UIManager.getFont("Table.font").deriveFont(java.awt.Font.BOLD, 11));
        errorLabel.setForeground(new java.awt.Color(255, 0, 0));
        errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
        errorLabel.setText(LocalizedStrings.translate("error_message"));
        this.add(errorLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 110, 280, 20));

        cancelButton.setText(LocalizedStrings.translate("cancel").toUpperCase());
        cancelButton.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseReleased(MouseEvent evt){
                // Cancel returns to the main panels and stops the busy bar, which may still be
                // running from a download.
                parent.reloadPanels();
                parent.getBusyBar().stop();
            }
        });
        this.add(cancelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 299, 100, 30));

        okButton.setText(LocalizedStrings.translate("ok").toUpperCase());
        okButton.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseReleased(MouseEvent evt){
                // OK starts the download on mouse release, the same path as Enter.
                downloadProfile();
            }
        });
        this.add(okButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 299, 100, 30));

        titleLabel.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 14));
        titleLabel.setForeground(new java.awt.Color(255, 255, 255));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setText(LocalizedStrings.translate("add_profile"));
        this.add(titleLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, 280, -1));

        // Placeholder text; the constructor hides this label until onFailed sets a red message.
        statusLabel.setText("<User Code>");
        this.add(statusLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 140, 280, 60));
    }

}
