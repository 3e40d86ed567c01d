/*
 * Adds profiles end to end through the main window: each test types a user code into the add
 * panel, waits for the matching profile panel, presses its button and checks the shown text
 * against OtpCodes computed from the key StubServer recorded for that code. One StubServer and one
 * Pledge window are created once in start, and every test in the class shares them. Profiles added
 * by one test stay in storage for the next, so the checks look for names and compare counts
 * instead of assuming an empty store.
 */
package se.selvero.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Adds profiles through the add panel from the provisioning server stand-in and presses their
 * button, as a user does.
 */
public class AddProfileTest {

    /**
     * Shared by every test in the class and stopped once in stop.
     */
    private static StubServer server;
    private static Pledge pledge;

    /**
     * useTempHome runs first, so the window opened by startPledge keeps its user data in a fresh
     * home and not in the real one.
     */
    @BeforeClass
    public static void start() throws Exception {
        GuiTestSupport.useTempHome();
        server = new StubServer();
        server.configure();
        pledge = GuiTestSupport.startPledge();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * If an earlier failed download left AddProfilePanel open, addProfile reuses that panel
     * instead of clicking the download link again.
     */
    private static void add(String code) throws Exception {
        GuiTestSupport.addProfile(pledge, code);
    }

    /**
     * Polls every 100 ms, for up to 30 seconds, until the showing PasswordProfilePanel carries the
     * given id, then looks the panel up again and returns it.
     */
    private static PasswordProfilePanel awaitProfile(String id) throws Exception {
        GuiTestSupport.waitFor(id, () -> {
            PasswordProfilePanel shown = GuiTestSupport.find(pledge, PasswordProfilePanel.class);
            return shown != null && id.equals(shown.getProfileId());
        });
        return GuiTestSupport.find(pledge, PasswordProfilePanel.class);
    }

    /** Presses the big button and returns the code it shows. */
    private static String press(PasswordProfilePanel panel) throws Exception {
        // Waits for both showingResult and copyEnabled, so getDisplayedText is read only after the
        // panel has switched to its result.
        GuiTestSupport.click(panel.profileButton);
        GuiTestSupport.waitFor("the code", () -> panel.showingResult && panel.copyEnabled);
        return panel.getDisplayedText();
    }

    /**
     * Decodes the Base64 X.509 key, rebuilds it with the RSA KeyFactory and returns the modulus
     * length in bits. A key of another type fails the cast with ClassCastException.
     */
    private static int rsaBits(String publicKey) throws Exception {
        return ((java.security.interfaces.RSAPublicKey) java.security.KeyFactory.getInstance("RSA").generatePublic(
                new java.security.spec.X509EncodedKeySpec(java.util.Base64.getDecoder().decode(publicKey))))
                .getModulus().bitLength();
    }

    /**
     * Splits the key text StubServer recorded for the user code at ':' and returns one field. For
     * example, field 1 of "a:b:c" is "b". HOTP keys are read from field 1 and TOTP keys from field
     * 2.
     */
    private static String key(String code, int field) {
        return server.issuedKey(code).split(":")[field];
    }

    @Test
    public void eachKeyTypeIsStoredAndShowsItsCode() throws Exception {
        // The first press on a new HOTP profile is expected at counter 0. A plain click then sits
        // between the two presses, yet the second press is still expected at counter 1.
        add("HOTP1");
        PasswordProfilePanel hotp = awaitProfile("bank-hotp");
        assertEquals(OtpCodes.hotp(key("HOTP1", 1), 0, 6), press(hotp));
        GuiTestSupport.click(hotp.profileButton);
        assertEquals(OtpCodes.hotp(key("HOTP1", 1), 1, 6), press(hotp));

        add("TOTP1");
        PasswordProfilePanel totp = awaitProfile("mail-totp");
        // now is taken before the press, so the code may fall into the next 30-second step. Codes
        // for both now and now + 30 are accepted.
        long now = System.currentTimeMillis() / 1000;
        String shown = press(totp);
        assertTrue(shown, Arrays.asList(OtpCodes.totp(key("TOTP1", 2), now),
                OtpCodes.totp(key("TOTP1", 2), now + 30)).contains(shown));
        assertNotNull(totp.progressOverlay);

        // Pressing the OCRA profile opens an OCRAPanel for a challenge. The eight digits typed
        // there match the QN08 question in the suite the expected code uses.
        add("OCRA1");
        PasswordProfilePanel ocra = awaitProfile("sign-ocra");
        GuiTestSupport.click(ocra.profileButton);
        GuiTestSupport.waitFor("challenge panel", () -> GuiTestSupport.find(pledge, OCRAPanel.class) != null);
        OCRAPanel challenge = GuiTestSupport.find(pledge, OCRAPanel.class);
        GuiTestSupport.onEdt(() -> GuiTestSupport.find(challenge, JTextField.class).setText("12345678"));
        GuiTestSupport.click(GuiTestSupport.findLabel(challenge, "OK"));
        GuiTestSupport.waitFor("the code", () -> ocra.showingResult && ocra.copyEnabled);
        // The recorded OCRA key has a bracketed suite in front of it. Splitting at "]:" and then
        // at ':' leaves the key itself.
        String ocraKey = server.issuedKey("OCRA1").split("]:")[1].split(":")[0];
        assertEquals(OtpCodes.ocra("OCRA-1:HOTP-SHA1-8:QN08", ocraKey, "12345678", 8),
                ocra.getDisplayedText());

        add("PKI1");
        // A PKI profile shows the word PKI instead of a code.
        assertEquals("PKI", press(awaitProfile("cert-pki")));
        // The client key made at registration and the PKI profile's key are 2048-bit RSA keys.
        assertEquals(2048, rsaBits(pledge.getStorage().getStore().publicKey));
        assertEquals(2048, rsaBits(((unnamed.PkiCredentials) pledge.getStorage().getData("cert-pki", null)).getPublicKey()));

        // Uses containsAll rather than equality because the other tests add profiles to the same
        // storage.
        assertTrue(pledge.getStorage().listNames().containsAll(
                Arrays.asList("bank-hotp", "cert-pki", "mail-totp", "sign-ocra")));
    }

    @Test
    public void unknownCodeFailsAndStoresNothing() throws Exception {
        // Counts the names stored so far, because earlier tests in the class may already have
        // added profiles.
        int before = pledge.getStorage().listNames().size();
        add("NOSUCHCODE");
        AddProfilePanel panel = GuiTestSupport.find(pledge, AddProfilePanel.class);
        // The busy bar hides when the download ends, and the error label is read only after that.
        GuiTestSupport.waitFor("the download to end", () -> !pledge.getBusyBar().isVisible());
        assertEquals("The profile could not be downloaded.",
                GuiTestSupport.find(panel, PledgeLabel.class).getText());
        assertEquals(before, pledge.getStorage().listNames().size());
    }

    @Test
    public void withoutDeviceRequiredIptFailsAndSupportedFallsBackToTotp() throws Exception {
        // This class sets no device library. The profile that requires the device is expected to
        // fail and leave nothing stored, while the one that only supports it is stored as a plain
        // TotpSpec.
        add("IPTREQ");
        AddProfilePanel panel = GuiTestSupport.find(pledge, AddProfilePanel.class);
        GuiTestSupport.waitFor("the download to end", () -> !pledge.getBusyBar().isVisible());
        assertEquals("The profile could not be downloaded.",
                GuiTestSupport.find(panel, PledgeLabel.class).getText());
        assertFalse(pledge.getStorage().listNames().contains("device-required"));

        add("IPTSUP");
        awaitProfile("device-supported");
        assertTrue(pledge.getStorage().getData("device-supported", null) instanceof unnamed.TotpSpec);
    }

    @Test
    public void pinLockedProfileOpensWithItsPinOnly() throws Exception {
        // Adding PIN1 first opens a PinCodePanel to choose a PIN. Every password field in it gets
        // 2468, so any repeat field matches too.
        add("PIN1");
        GuiTestSupport.waitFor("PIN panel", () -> GuiTestSupport.find(pledge, PinCodePanel.class) != null);
        PinCodePanel pinPanel = GuiTestSupport.find(pledge, PinCodePanel.class);
        GuiTestSupport.onEdt(() -> {
            for (java.awt.Component field : pinPanel.getComponents()) {
                if (field instanceof JPasswordField) {
                    ((JPasswordField) field).setText("2468");
                }
            }
        });
        GuiTestSupport.click(GuiTestSupport.findLabel(pinPanel, "OK"));
        PasswordProfilePanel locked = awaitProfile("locked-hotp");

        // Pressing a PIN-locked profile asks for its PIN in an InputPanel.
        GuiTestSupport.click(locked.profileButton);
        GuiTestSupport.waitFor("PIN entry", () -> GuiTestSupport.find(pledge, InputPanel.class) != null);
        InputPanel entry = GuiTestSupport.find(pledge, InputPanel.class);
        JPasswordField field = GuiTestSupport.find(entry, JPasswordField.class);
        GuiTestSupport.onEdt(() -> field.setText("1357"));
        GuiTestSupport.click(GuiTestSupport.findLabel(entry, "OK"));
        // Checked right after the click with a wrong PIN: the entry panel must still be there and
        // no result shown.
        assertNotNull(GuiTestSupport.find(pledge, InputPanel.class));
        assertFalse(locked.showingResult);

        // The same field is reused for the right PIN. The expected code is at counter 0, so the
        // refused attempt must not have used up a code.
        GuiTestSupport.onEdt(() -> field.setText("2468"));
        GuiTestSupport.click(GuiTestSupport.findLabel(entry, "OK"));
        GuiTestSupport.waitFor("the code", () -> locked.showingResult && locked.copyEnabled);
        assertEquals(OtpCodes.hotp(key("PIN1", 1), 0, 6), locked.getDisplayedText());
    }
}
