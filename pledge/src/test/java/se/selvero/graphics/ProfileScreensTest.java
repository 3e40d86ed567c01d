/*
 * Shares one program window and its storage across the class. Before each test it deletes every
 * stored profile, writes three HOTP profiles straight into storage, reloads the source and shows
 * p1. The tests then drive the profile screens with label clicks and synthetic mouse events:
 * copying, opening from the list, stepping with the arrows, changing a PIN and removing a profile.
 * Expected codes come from OtpCodes at counter 0, since every profile is new and all share the
 * same key.
 */
package se.selvero.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JPasswordField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Branding;
import unnamed.HotpSpec;
import unnamed.PledgeStorageImpl;
import unnamed.TokenEntry;

/**
 * The screens of stored profiles: copy, overview list, arrows, details with PIN change, remove.
 */
public class ProfileScreensTest {

    private static final String SECRET = "3132333435363738393031323334353637383930";
    private static Pledge pledge;
    private static PledgeStorageImpl storage;

    @BeforeClass
    public static void start() throws Exception {
        GuiTestSupport.useTempHome();
        pledge = GuiTestSupport.startPledge();
        storage = pledge.getStorage();
    }

    /** Three HOTP profiles, p1 to p3, the third locked with PIN 1111; p1 is shown. */
    @Before
    public void storeProfiles() throws Exception {
        // Earlier tests may remove profiles or change a PIN, so the store is emptied and the three
        // profiles are written again.
        for (String name : storage.listNames()) {
            storage.deleteProfile(name);
        }
        for (int i = 1; i <= 3; i++) {
            TokenEntry entry = new TokenEntry();
            entry.setProfileID("p" + i);
            entry.setName("Profile " + i);
            entry.setCustomerID("customer " + i);
            entry.setUserId("user " + i);
            // Only p3 gets lock type 1, and only p3 is stored under a PIN (1111); the others get a
            // null PIN.
            entry.setLockType(i == 3 ? 1 : 0);
            storage.putEntry("p" + i, entry);
            storage.setAttributes("p" + i, new Branding());
            HotpSpec data = new HotpSpec(SECRET, "0", "p" + i);
            storage.putData("p" + i, i == 3 ? "1111" : null, data);
        }
        GuiTestSupport.onEdt(() -> {
            pledge.getSource().reload();
            // p1 is shown directly rather than whatever profile was last opened, and validate lays
            // out the new panel before the test inspects it.
            pledge.showPanel(new PasswordProfilePanel(pledge, "p1"));
            pledge.validate();
        });
    }

    private static PasswordProfilePanel shown() {
        return GuiTestSupport.find(pledge, PasswordProfilePanel.class);
    }

    /**
     * Sends a left-button event with no modifiers at frame coordinates; the arrow test uses it to
     * hover and click near the window edges.
     */
    private static void frameMouse(int id, int x, int y, int clicks) throws Exception {
        GuiTestSupport.onEdt(() -> pledge.dispatchEvent(
                new MouseEvent(pledge, id, System.currentTimeMillis(), 0, x, y, clicks, false, MouseEvent.BUTTON1)));
    }

    @Test
    public void copyButtonPutsShownCodeOnClipboard() throws Exception {
        PasswordProfilePanel panel = shown();
        GuiTestSupport.click(panel.profileButton);
        GuiTestSupport.waitFor("the code", () -> panel.showingResult && panel.copyEnabled);
        GuiTestSupport.click(GuiTestSupport.findLabel(pledge, "Copy the shown code"));
        assertEquals(OtpCodes.hotp(SECRET, 0, 6),
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    public void overviewListOpensDoubleClickedProfile() throws Exception {
        GuiTestSupport.click(GuiTestSupport.findLabel(pledge, "Show all profiles"));
        ProfileListPanel list = GuiTestSupport.find(pledge, ProfileListPanel.class);
        assertNotNull(list);
        // Rows are taken as 22 pixels high, and the click lands 5 pixels into the row of p2; at
        // index 1 that is y = 27.
        int row = storage.listNames().indexOf("p2");
        // A click with count 1 followed by one with count 2 imitates a real double click.
        for (int clicks = 1; clicks <= 2; clicks++) {
            int count = clicks;
            GuiTestSupport.onEdt(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 10, row * 22 + 5, count, false, MouseEvent.BUTTON1)));
        }
        assertEquals("p2", shown().getProfileId());
        assertEquals("p2", storage.getConfig().getProperty("LastProfile"));

        // The same label toggles: one click shows the list again, and the next must return to the
        // profile opened last, p2.
        GuiTestSupport.click(GuiTestSupport.findLabel(pledge, "Show all profiles"));
        assertNotNull(GuiTestSupport.find(pledge, ProfileListPanel.class));
        GuiTestSupport.click(GuiTestSupport.findLabel(pledge, "Show all profiles"));
        assertEquals("p2", shown().getProfileId());
    }

    @Test
    public void arrowClickStepsWithWrapAround() throws Exception {
        int first = storage.listNames().indexOf("p1");
        // Adding 2 modulo 3 steps one back with wrap-around: with p1 at index 0, previous is index
        // 2 and next is index 1.
        String previous = storage.listNames().get((first + 2) % 3);
        String next = storage.listNames().get((first + 1) % 3);

        // Hovering near the left edge must first set the left arrow, and the click then steps
        // back.
        frameMouse(MouseEvent.MOUSE_MOVED, 20, 250, 0);
        assertEquals(Side.LEFT, shown().getArrowSide());
        frameMouse(MouseEvent.MOUSE_CLICKED, 20, 250, 1);
        assertEquals(previous, shown().getProfileId());

        frameMouse(MouseEvent.MOUSE_MOVED, 300, 250, 0);
        // Two clicks at the right edge go from the previous profile past p1 to the next one,
        // indices 2, 0, 1 in the example above.
        frameMouse(MouseEvent.MOUSE_CLICKED, 300, 250, 1);
        frameMouse(MouseEvent.MOUSE_CLICKED, 300, 250, 1);
        assertEquals(next, shown().getProfileId());
    }

    @Test
    public void pinChangeMakesOnlyNewPinOpenTheCode() throws Exception {
        GuiTestSupport.onEdt(() -> pledge.showPanel(new PasswordProfilePanel(pledge, "p3")));
        GuiTestSupport.click(GuiTestSupport.findLabel(pledge, "Show the details"));
        ProfileDetailsPanel details = GuiTestSupport.find(pledge, ProfileDetailsPanel.class);
        assertNotNull(details);

        GuiTestSupport.click(GuiTestSupport.findLabel(details, "Change PIN"));
        InputPanel oldPin = GuiTestSupport.find(pledge, InputPanel.class);
        // The current PIN is entered first; the new-PIN panel is expected only after the OK on
        // this panel.
        GuiTestSupport.onEdt(() -> GuiTestSupport.find(oldPin, JPasswordField.class).setText("1111"));
        GuiTestSupport.click(GuiTestSupport.findLabel(oldPin, "OK"));

        PinCodePanel newPin = GuiTestSupport.find(pledge, PinCodePanel.class);
        assertNotNull(newPin);
        GuiTestSupport.onEdt(() -> {
            for (java.awt.Component field : newPin.getComponents()) {
                if (field instanceof JPasswordField) {
                    ((JPasswordField) field).setText("9876");
                }
            }
        });
        GuiTestSupport.click(GuiTestSupport.findLabel(newPin, "OK"));

        // The old PIN must no longer find the entry, and data read with the new PIN must still
        // give the counter-0 code.
        assertFalse(storage.containsEntry("p3", "1111"));
        assertTrue(storage.containsEntry("p3", "9876"));
        assertEquals(OtpCodes.hotp(SECRET, 0, 6),
                unnamed.HotpGenerator.generateHotp((HotpSpec) storage.getData("p3", "9876")));
    }

    @Test
    public void removeDeletesProfileFilesAndShowsNextProfile() throws Exception {
        File profiles = new File(storage.getConfig().getProfilesDir());
        // Removes p1, the profile shown before each test; the confirmation text names it by its
        // display name.
        GuiTestSupport.click(GuiTestSupport.findLabel(pledge, "Remove this profile"));
        DeleteProfilePanel confirm = GuiTestSupport.find(pledge, DeleteProfilePanel.class);
        assertEquals("Do you want to remove the profile Profile 1?",
                GuiTestSupport.find(confirm, PledgeLabel.class).getText());
        GuiTestSupport.click(GuiTestSupport.findLabel(confirm, "OK"));

        for (String suffix : new String[] { ".profile", ".theme", ".hotp" }) {
            assertFalse(new File(profiles, "p1" + suffix).exists());
        }
        assertEquals(2, storage.listNames().size());
        // After removal the first remaining name in the list is expected on screen.
        assertEquals(storage.listNames().firstElement(), shown().getProfileId());
    }
}
