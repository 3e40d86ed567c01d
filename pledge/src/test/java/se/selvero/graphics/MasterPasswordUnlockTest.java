/*
 * Protects a fresh store with a master password and checks that the empty default key is then
 * refused. It then starts the program on that store and drives the password prompt. A wrong
 * password must take at least one second and leave the prompt up; the right one must replace it
 * with the about panel.
 */
package se.selvero.graphics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import unnamed.PledgeClientData;
import unnamed.PledgeException;
import unnamed.PledgeStorageImpl;

public class MasterPasswordUnlockTest {

    @Test
    public void unlockRefusesWrongPasswordAfterBackoffAndAcceptsRightOne() throws Exception {
        File home = GuiTestSupport.useTempHome();
        PledgeStorageImpl storage = new PledgeStorageImpl();
        storage.unlockWithDefault();
        PledgeClientData client = new PledgeClientData();
        client.clientId = "c1";
        storage.setStore(client);
        storage.changeMasterPassword("secret123");
        try {
            storage.unlock("");
            fail("the default key opened a store under a master password");
        } catch (PledgeException expected) {
        }
        // A new start of the program has the default key in place: unlock with it where no store
        // is yet, then come back.
        GuiTestSupport.useTempHome();
        new PledgeStorageImpl().unlock("");
        // The home folder of the protected store is set back, so the program started next opens
        // that store.
        System.setProperty("user.home", home.getPath());

        Pledge pledge = GuiTestSupport.startPledge();
        assertNotNull(GuiTestSupport.find(pledge, MasterPasswordGetPanel.class));

        long start = System.currentTimeMillis();
        GuiTestSupport.onEdt(() -> pledge.passwordValidate("wrongpass"));
        // The time is taken around the onEdt call, so the wrong password must hold that call for
        // at least 1000 ms.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertNotNull(GuiTestSupport.find(pledge, MasterPasswordGetPanel.class));

        GuiTestSupport.onEdt(() -> pledge.passwordValidate("secret123"));
        assertNull(GuiTestSupport.find(pledge, MasterPasswordGetPanel.class));
        assertNotNull(GuiTestSupport.find(pledge, AboutPanel.class));
    }
}
