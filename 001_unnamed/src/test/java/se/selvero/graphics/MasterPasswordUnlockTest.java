package se.selvero.graphics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import unnamed.PledgeClientData;
import unnamed.PledgeException;
import unnamed.PledgeStorageImpl;

public class MasterPasswordUnlockTest {

    @Test
    public void unlockRefusesWrongPasswordAfterBackoffAndAcceptsRightOne() throws Exception {
        GuiTestSupport.useTempHome();
        PledgeStorageImpl storage = new PledgeStorageImpl();
        storage.unlockWithDefault();
        PledgeClientData client = new PledgeClientData();
        client.clientId = "c1";
        storage.setStore(client);
        storage.changeMasterPassword("secret123");
        try {
            // Also puts the default key back in place, as a new start of the program has it.
            storage.unlock("");
            fail("the default key opened a store under a master password");
        } catch (PledgeException expected) {
        }

        Pledge pledge = GuiTestSupport.startPledge();
        assertNotNull(GuiTestSupport.find(pledge, MasterPasswordGetPanel.class));

        long start = System.currentTimeMillis();
        GuiTestSupport.onEdt(() -> pledge.passwordValidate("wrongpass"));
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertNotNull(GuiTestSupport.find(pledge, MasterPasswordGetPanel.class));

        GuiTestSupport.onEdt(() -> pledge.passwordValidate("secret123"));
        assertNull(GuiTestSupport.find(pledge, MasterPasswordGetPanel.class));
        assertNotNull(GuiTestSupport.find(pledge, AboutPanel.class));
    }
}
