/*
 * Builds a legacy profiles.nep from scratch and imports it through the settings import panel.
 * profilesFile serializes a Vector of three CustomerProfile objects and writes two objects to the
 * file: the GUID encrypted under a master key, as hex, and the serialized list encrypted under the
 * GUID. The test drops such files on the CustomerListPanel with a synthetic drop event and answers
 * the master password and PIN prompts. It then checks the stored names, HOTP codes from the
 * imported keys and the theme colours taken from the branding zip.
 */
package se.selvero.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JPasswordField;

import org.junit.Test;

import se.selvero.CustomerProfile;
import unnamed.AesCipher;
import unnamed.AesCrypto;
import unnamed.Branding;
import unnamed.CodecUtils;
import unnamed.HotpGenerator;
import unnamed.HotpSpec;

/**
 * Settings, import: a legacy profiles.nep written under its own master key, with two profiles
 * whose keys are encrypted with a PIN, one of them without branding, dropped on the import panel
 * after a file without a profile list.
 */
public class ImportTest {

    /**
     * Key for the encrypted profile list and salt for the PIN cipher. KEY1 and KEY2 are hex HOTP
     * keys.
     */
    private static final String GUID = "5f3a9c2e-7b1d-4e8f-a6c0-1d2e3f4a5b6c";
    private static final String KEY1 = "3132333435363738393031323334353637383930";
    private static final String KEY2 = "0102030405060708090a0b0c0d0e0f1011121314";

    /** Writes the file as the README describes it, with the profiles encrypted with the GUID. */
    private static File profilesFile() throws Exception {
        // The branding zip holds theme.plist with three colours, plus the same PNG as background
        // and logotype.
        ByteArrayOutputStream branding = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(branding)) {
            zip.putNextEntry(new ZipEntry("theme.plist"));
            zip.write(("<plist>\n<dict>\n  <key>backgroundColor</key>\n  <string>#333333</string>\n"
                    + "  <key>buttonTextColor</key>\n  <string>#003366</string>\n"
                    + "  <key>textColor</key>\n  <string>#FFFFFF</string>\n</dict>\n</plist>").getBytes("UTF-8"));
            for (String image : new String[] { "background.png", "logotype.png" }) {
                zip.putNextEntry(new ZipEntry(image));
                zip.write(Files.readAllBytes(new File(ImportTest.class
                        .getResource("/se/selvero/images/theme_icon.png").toURI()).toPath()));
            }
        }
        // KEY2 is encrypted under PIN 2468 with the GUID. Both PIN profiles store the same cipher
        // hex with an {AES} prefix.
        AesCipher pinCipher = new AesCipher();
        pinCipher.initKey("2468", GUID);
        pinCipher.setPlainText(KEY2);
        pinCipher.encrypt();

        Vector<CustomerProfile> profiles = new Vector<CustomerProfile>();
        // The bare profile has no branding data: no theme colours and no images.
        String[][] fields = { { "Legacy Plain", "legacy-plain", KEY1, "5", "0" },
                { "Legacy Bare", "legacy-bare", "{AES}" + pinCipher.getCipherHex(), "0", "1" },
                { "Legacy Locked", "legacy-locked", "{AES}" + pinCipher.getCipherHex(), "0", "1" } };
        // Columns are name, id, key, counter and PIN policy. legacy-plain has counter 5 and policy
        // 0, so it needs no PIN.
        for (String[] f : fields) {
            CustomerProfile profile = new CustomerProfile();
            profile.setName(f[0]);
            profile.setCustomerID(f[1]);
            profile.setUserID("dave");
            profile.setOATHKey(f[2]);
            profile.setOATHCounter(Integer.parseInt(f[3]));
            profile.setPinCodePolicy(Integer.parseInt(f[4]));
            profile.setBrandingData(f[1].equals("legacy-bare") ? null : branding.toByteArray());
            profiles.add(profile);
        }
        // legacykey1 is the master password the test types later.
        return profilesFile(profiles, "legacykey1");
    }

    /**
     * A null profiles argument writes a null list, which the empty-file case relies on.
     */
    private static File profilesFile(Vector<CustomerProfile> profiles, String masterKey) throws Exception {
        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(serialized)) {
            out.writeObject(profiles);
        }
        File file = new File(Files.createTempDirectory("legacy").toFile(), "profiles.nep");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // The first object is the hex of the GUID encrypted under masterKey. The second is the
            // raw encrypted bytes of the serialized list.
            out.writeObject(CodecUtils.bytesToHex(AesCrypto.encrypt(GUID.getBytes("UTF-8"), null, masterKey)));
            out.writeObject(AesCrypto.encrypt(serialized.toByteArray(), null, GUID));
        }
        return file;
    }

    /**
     * The Transferable offers one file and accepts any flavor. The event subclass overrides
     * getTransferable, acceptDrop and dropComplete, so the panel's drop listener runs without a
     * real drag.
     */
    private static void drop(CustomerListPanel list, File file) throws Exception {
        Transferable files = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
            public boolean isDataFlavorSupported(DataFlavor flavor) { return true; }
            public Object getTransferData(DataFlavor flavor) { return Arrays.asList(file); }
        };
        GuiTestSupport.onEdt(() -> list.getDropTarget().drop(new DropTargetDropEvent(
                list.getDropTarget().getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY,
                DnDConstants.ACTION_COPY) {
            public Transferable getTransferable() { return files; }
            public void acceptDrop(int action) { }
            public void dropComplete(boolean success) { }
        }));
    }

    /**
     * Types into the first showing password field under the panel, then clicks the label with the
     * given text.
     */
    private static void enter(java.awt.Container panel, String text, String button) throws Exception {
        GuiTestSupport.onEdt(() -> GuiTestSupport.find(panel, JPasswordField.class).setText(text));
        GuiTestSupport.click(GuiTestSupport.findLabel(panel, button));
    }

    @Test
    public void importsBothProfilesAfterMasterPasswordAndPin() throws Exception {
        GuiTestSupport.useTempHome();
        Pledge pledge = GuiTestSupport.startPledge();
        // Opens the settings page first, where the import link is shown.
        GuiTestSupport.click(GuiTestSupport.findLabel(pledge, "Proxy, master password"));
        GuiTestSupport.click(GuiTestSupport.findLabel(pledge, "Import profiles from an older version"));
        ImportPanel importPanel = GuiTestSupport.find(pledge, ImportPanel.class);

        // A file under the default master key whose profile list is missing reads as empty.
        File empty = profilesFile(null, "<DEFAULT_MASTER_KEY>");
        drop(GuiTestSupport.find(importPanel, CustomerListPanel.class), empty);
        assertEquals("No profiles could be read from " + empty.getAbsolutePath() + ".",
                GuiTestSupport.find(importPanel, PledgeLabel.class).getText());

        drop(GuiTestSupport.find(importPanel, CustomerListPanel.class), profilesFile());

        // The second file uses legacykey1, so the master password panel appears.
        MasterPasswordGetPanel master = GuiTestSupport.find(pledge, MasterPasswordGetPanel.class);
        assertNotNull(master);
        // A wrong password is expected to take at least 1000 ms and to leave the panel open.
        long start = System.currentTimeMillis();
        enter(master, "wrongkey1", "OK");
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertNotNull(GuiTestSupport.find(pledge, MasterPasswordGetPanel.class));
        enter(master, "legacykey1", "OK");
        assertNull(GuiTestSupport.find(pledge, MasterPasswordGetPanel.class));

        CustomerListPanel list = GuiTestSupport.find(importPanel, CustomerListPanel.class);
        // One click per row, at y steps of 22, selecting all three profiles.
        for (int y : new int[] { 5, 27, 49 }) {
            GuiTestSupport.onEdt(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 10, y, 1, false, MouseEvent.BUTTON1)));
        }
        GuiTestSupport.click(GuiTestSupport.findLabel(importPanel, "IMPORT"));

        // The first PIN prompt takes 2468. A second prompt follows for the other PIN profile,
        // refuses 1357 and stays open, then takes 2468.
        enter(GuiTestSupport.find(pledge, InputPanel.class), "2468", "OK");
        InputPanel pin = GuiTestSupport.find(pledge, InputPanel.class);
        assertNotNull(pin);
        enter(pin, "1357", "OK");
        assertNotNull(GuiTestSupport.find(pledge, InputPanel.class));
        enter(pin, "2468", "OK");

        GuiTestSupport.waitFor("the profiles", () -> pledge.getStorage().listNames()
                .containsAll(Arrays.asList("legacy-plain", "legacy-bare", "legacy-locked")));
        // The last imported profile is the one shown.
        assertEquals("legacy-locked", GuiTestSupport.find(pledge, PasswordProfilePanel.class).getProfileId());
        // legacy-locked cannot be read without its PIN.
        assertFalse(pledge.getStorage().containsEntry("legacy-locked", null));
        // legacy-plain keeps counter 5 from the legacy file.
        assertEquals(OtpCodes.hotp(KEY1, 5, 6),
                HotpGenerator.generateHotp((HotpSpec) pledge.getStorage().getData("legacy-plain", null)));
        assertEquals(OtpCodes.hotp(KEY2, 0, 6),
                HotpGenerator.generateHotp((HotpSpec) pledge.getStorage().getData("legacy-locked", "2468")));
        // legacy-bare, which has no branding, is still imported and opens with its PIN.
        assertEquals(OtpCodes.hotp(KEY2, 0, 6),
                HotpGenerator.generateHotp((HotpSpec) pledge.getStorage().getData("legacy-bare", "2468")));
        Branding theme = pledge.getStorage().loadTheme("legacy-plain");
        // Masks to the low 24 bits, so any bits above RGB do not affect the comparison.
        assertEquals(0x333333, theme.getBackgroundColor() & 0xFFFFFF);
        assertEquals(0xFFFFFF, theme.getTextColor() & 0xFFFFFF);
    }
}
