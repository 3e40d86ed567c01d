/*
 * Stores one HOTP profile locked with PIN 1234, then drives the settings screens to set a master
 * password and later to remove it. After each step it checks the storage object directly. Once the
 * password is set, the empty key must be refused, while the new password opens the store and the
 * profile data is still readable under its PIN. After removal the empty key must open the store
 * again.
 */
package se.selvero.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;

import org.junit.Test;

import unnamed.Branding;
import unnamed.HotpSpec;
import unnamed.PledgeException;
import unnamed.PledgeStorageImpl;
import unnamed.TokenEntry;

/**
 * Settings, master password: set, then removed, through its panel.
 */
public class MasterPasswordSetTest {

    private static MasterPasswordSetPanel open(Pledge pledge) throws Exception {
        GuiTestSupport.awaitStartPanel(pledge);
        GuiTestSupport.click(GuiTestSupport.findLabel(pledge, "Proxy, master password"));
        GuiTestSupport.click(GuiTestSupport.findLabel(pledge, "Set or remove the master password"));
        return GuiTestSupport.find(pledge, MasterPasswordSetPanel.class);
    }

    /**
     * Fills the first password field among the panel's direct children with password and every
     * later one with confirm, then clicks SAVE. Returns the text of the first PledgeLabel found
     * under the panel, or null when there is none.
     */
    private static String submit(MasterPasswordSetPanel panel, String password, String confirm) throws Exception {
        GuiTestSupport.onEdt(() -> {
            int i = 0;
            for (Component child : panel.getComponents()) {
                if (child instanceof JPasswordField) {
                    ((JPasswordField) child).setText(i++ == 0 ? password : confirm);
                }
            }
        });
        GuiTestSupport.click(GuiTestSupport.findLabel(panel, "SAVE"));
        return GuiTestSupport.find(panel, PledgeLabel.class) == null ? null
                : GuiTestSupport.find(panel, PledgeLabel.class).getText();
    }

    private static void assertDefaultKeyRefused(PledgeStorageImpl storage) {
        try {
            // The fail message calls the empty string the default key; the helper passes only when
            // unlocking with it throws PledgeException.
            storage.unlock("");
            fail("the default key still opens the store");
        } catch (PledgeException expected) {
        }
    }

    @Test
    public void setPasswordIsNeededAtUnlockAndRemovedOneIsNot() throws Exception {
        GuiTestSupport.useTempHome();
        Pledge pledge = GuiTestSupport.startPledge();
        PledgeStorageImpl storage = pledge.getStorage();
        TokenEntry entry = new TokenEntry();
        entry.setProfileID("locked");
        entry.setName("Locked");
        storage.putEntry("locked", entry);
        storage.setAttributes("locked", new Branding());
        storage.putData("locked", "1234", new HotpSpec("3132333435363738393031323334353637383930", "0", "locked"));
        // The profile was written straight into storage, so the source is reloaded on the event
        // thread before any screen is used.
        GuiTestSupport.onEdt(() -> pledge.getSource().reload());

        MasterPasswordSetPanel panel = open(pledge);
        // Both refusals must come back as label text before the matching pair is saved.
        assertEquals("The master password is too short; use at least 8 characters.", submit(panel, "short", "short"));
        assertEquals("The passwords do not match.", submit(panel, "longpass1", "longpass2"));
        submit(panel, "longpass1", "longpass1");

        assertDefaultKeyRefused(storage);
        storage.unlock("longpass1");
        assertNotNull(storage.getData("locked", "1234"));

        MasterPasswordSetPanel removal = open(pledge);
        GuiTestSupport.onEdt(() -> {
            for (Component child : removal.getComponents()) {
                // Only the check box whose text is exactly Remove is clicked; the password fields
                // are left empty before SAVE.
                if (child instanceof JCheckBox && ((JCheckBox) child).getText().equals("Remove")) {
                    ((JCheckBox) child).doClick();
                }
            }
        });
        GuiTestSupport.click(GuiTestSupport.findLabel(removal, "SAVE"));
        storage.unlock("");
        assertNotNull(storage.getData("locked", "1234"));
    }
}
