/*
 * Starts the provisioning server process and writes a config that points the program at it, then
 * starts a recording proxy and one program window that all tests share. Each proxy test sets the
 * proxy through the settings panel, adds a profile by user code and waits for it to appear in
 * storage. The proxy's forwarded list then shows whether the client requests passed through it.
 * The help test runs only where the desktop cannot browse, and then expects the help URL written
 * to a file.
 */
package se.selvero.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Proxy settings used by downloads, and the help panel's link to the online help.
 */
public class SettingsTest {

    private static StubServer server;
    private static TestProxy proxy;
    private static Pledge pledge;

    @BeforeClass
    public static void start() throws Exception {
        GuiTestSupport.useTempHome();
        server = new StubServer();
        // Written before startPledge, so the file with the server address and AutomaticProxy=TRUE
        // already exists when the program starts.
        server.configure();
        proxy = new TestProxy();
        pledge = GuiTestSupport.startPledge();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        proxy.stop();
    }

    private static ProxySettingsPanel openProxySettings() throws Exception {
        GuiTestSupport.awaitStartPanel(pledge);
        GuiTestSupport.click(GuiTestSupport.findLabel(pledge, "Proxy, master password"));
        GuiTestSupport.click(GuiTestSupport.findLabel(pledge, "Proxy settings"));
        return GuiTestSupport.find(pledge, ProxySettingsPanel.class);
    }

    /** Clicks the check box or radio button with the text, unless it is already selected. */
    private static void choose(Container root, String text, boolean selected) throws Exception {
        for (Component child : root.getComponents()) {
            if (child instanceof AbstractButton && ((AbstractButton) child).getText() != null
                    && ((AbstractButton) child).getText().contains(text)
                    && ((AbstractButton) child).isSelected() != selected) {
                GuiTestSupport.onEdt(((AbstractButton) child)::doClick);
                return;
            }
            if (child instanceof Container) {
                choose((Container) child, text, selected);
            }
        }
    }

    /** The text fields in the order they are placed: PAC URL, host, port. */
    private static List<JTextField> fields(Container root, List<JTextField> found) {
        for (Component child : root.getComponents()) {
            if (child instanceof JTextField) {
                found.add((JTextField) child);
            } else if (child instanceof Container) {
                fields((Container) child, found);
            }
        }
        return found;
    }

    /** Adds a profile by its user code and waits until it is shown. */
    private static void download(String code, String id) throws Exception {
        GuiTestSupport.awaitStartPanel(pledge);
        GuiTestSupport.addProfile(pledge, code);
        GuiTestSupport.waitFor(id, () -> pledge.getStorage().listNames().contains(id));
    }

    private static boolean forwardedClientRequests() {
        return proxy.forwarded.stream().anyMatch(uri -> uri.contains("/api/2/clients"));
    }

    /** Chooses the manual proxy at 127.0.0.1 and the port, and saves it. */
    private static void useManualProxy(int port) throws Exception {
        ProxySettingsPanel panel = openProxySettings();
        choose(panel, "Automatic", false);
        choose(panel, "Manual", true);
        List<JTextField> fields = fields(panel, new ArrayList<JTextField>());
        GuiTestSupport.onEdt(() -> {
            fields.get(1).setText("127.0.0.1");
            fields.get(2).setText(String.valueOf(port));
        });
        GuiTestSupport.click(GuiTestSupport.findLabel(panel, "SAVE"));
    }

    @Test
    public void manualProxyCarriesTheDownload() throws Exception {
        useManualProxy(proxy.port());
        assertEquals("MANUAL", pledge.getStorage().getConfig().getProperty("ManualProxyMethod"));

        // Cleared just before the download, so only its requests are checked; the list text also
        // serves as the failure message.
        proxy.forwarded.clear();
        download("HOTP1", "bank-hotp");
        assertTrue(proxy.forwarded.toString(), forwardedClientRequests());
    }

    @Test
    public void silentManualProxyFallsBackToDirect() throws Exception {
        // Takes connections and never answers.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            useManualProxy(silent.getLocalPort());
            download("OCRA1", "sign-ocra");
        }
    }

    @Test
    public void pacScriptProxyCarriesTheDownload() throws Exception {
        ProxySettingsPanel panel = openProxySettings();
        choose(panel, "Automatic", false);
        choose(panel, "Auto-detect", true);
        List<JTextField> fields = fields(panel, new ArrayList<JTextField>());
        // The proxy answers this path with a PAC script naming itself, and the saved method is
        // expected to be WPAD.
        GuiTestSupport.onEdt(() -> fields.get(0).setText(proxy.pacUrl()));
        GuiTestSupport.click(GuiTestSupport.findLabel(panel, "SAVE"));
        assertEquals("WPAD", pledge.getStorage().getConfig().getProperty("ManualProxyMethod"));

        proxy.forwarded.clear();
        download("TOTP1", "mail-totp");
        assertTrue(proxy.forwarded.toString(), forwardedClientRequests());
    }

    @Test
    public void moreInformationOpensHelpUrlInBrowser() throws Exception {
        // Skipped where the desktop can browse. Otherwise the program is expected to write the
        // opened URL to opened-url.txt in the working folder, which is deleted first so an old
        // file cannot pass.
        Assume.assumeFalse(Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
        File opened = new File("opened-url.txt");
        opened.delete();
        GuiTestSupport.click(GuiTestSupport.findLabel(pledge, "Show the help text"));
        GuiTestSupport.click(GuiTestSupport.findLabel(GuiTestSupport.find(pledge, HelpPanel.class), "More information"));
        GuiTestSupport.waitFor("the browser opener", () -> opened.length() > 0);
        // The expected URL is the HelpURL config value, or the fixed default when that key is
        // unset.
        assertEquals(pledge.getStorage().getConfig().getProperty("HelpURL", "http://www.vendor.example/otp"),
                new String(Files.readAllBytes(opened.toPath())).trim());
    }
}
