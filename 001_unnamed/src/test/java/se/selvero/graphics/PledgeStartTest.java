package se.selvero.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PledgeStartTest {

    @Test
    public void startWithDefaultKeyShowsNoProfileScreen() throws Exception {
        GuiTestSupport.useTempHome();
        Pledge pledge = GuiTestSupport.startPledge();

        assertEquals(320, pledge.getWidth());
        assertEquals(556, pledge.getHeight());
        assertNotNull(GuiTestSupport.find(pledge, ImagePanel.class));
        assertNotNull(GuiTestSupport.find(pledge, AboutPanel.class));
        assertNull(GuiTestSupport.find(pledge, MasterPasswordGetPanel.class));
    }
}
