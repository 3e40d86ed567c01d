/*
 * Runs IPT profiles against a device library built from stubs.dir/iha by its build script. The
 * library is named by the iha.library property, and iha.otps points at an empty oath.dalp in the
 * temporary home. Both properties are set before the window starts. One window and one StubServer
 * serve both tests.
 */
package se.selvero.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.IhaJniLoader;
import unnamed.IptTotpData;

/**
 * IPT profiles with the device stand-in of stubs/iha loaded through the iha.library setting.
 */
public class IptDeviceTest {

    private static StubServer server;
    private static Pledge pledge;

    @BeforeClass
    public static void start() throws Exception {
        File stubs = new File(System.getProperty("stubs.dir"));
        // The build script must exit with 0 before the library path is handed to the program.
        assertEquals(0, new ProcessBuilder("bash", new File(stubs, "iha/build.sh").getPath())
                .inheritIO().start().waitFor());
        File home = GuiTestSupport.useTempHome();
        File otps = new File(home, "oath.dalp");
        // createNewFile returns true only if the file did not already exist, so the OTP file
        // starts fresh.
        assertTrue(otps.createNewFile());
        System.setProperty("iha.library", new File(stubs, "iha/libiha.so").getAbsolutePath());
        System.setProperty("iha.otps", otps.getPath());
        server = new StubServer();
        server.configure();
        pledge = GuiTestSupport.startPledge();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void deviceWithoutOtpsFileIsNotHandedOut() throws Exception {
        // Resets the loader and removes iha.otps, then expects no instance on two calls in a row.
        // The finally block restores the property for the other test.
        IhaJniLoader.deInit();
        String otps = System.clearProperty("iha.otps");
        try {
            assertNull(IhaJniLoader.getInstance());
            assertNull(IhaJniLoader.getInstance());
        } finally {
            System.setProperty("iha.otps", otps);
        }
    }

    @Test
    public void requiredProfileIsProvisionedIntoDeviceAndShowsItsCode() throws Exception {
        GuiTestSupport.addProfile(pledge, "IPTREQ");
        GuiTestSupport.waitFor("the IPT profile", () -> {
            PasswordProfilePanel shown = GuiTestSupport.find(pledge, PasswordProfilePanel.class);
            return shown != null && "device-required".equals(shown.getProfileId());
        });
        // The provisioned profile is stored as IptTotpData. Storing it again under another id must
        // leave its token id unchanged.
        IptTotpData stored = (IptTotpData) pledge.getStorage().getData("device-required", null);
        String tokenId = stored.getTokenId();
        pledge.getStorage().putData("device-copy", null, stored);
        assertEquals(tokenId, stored.getTokenId());

        PasswordProfilePanel profile = GuiTestSupport.find(pledge, PasswordProfilePanel.class);
        // now is taken before the press. The whole issued key text is used as the TOTP secret, and
        // codes for both now and now + 30 are accepted.
        long now = System.currentTimeMillis() / 1000;
        GuiTestSupport.click(profile.profileButton);
        GuiTestSupport.waitFor("the code", () -> profile.showingResult && profile.copyEnabled);
        String secret = server.issuedKey("IPTREQ");
        assertTrue(profile.getDisplayedText(), Arrays.asList(OtpCodes.totp(secret, now),
                OtpCodes.totp(secret, now + 30)).contains(profile.getDisplayedText()));
    }
}
