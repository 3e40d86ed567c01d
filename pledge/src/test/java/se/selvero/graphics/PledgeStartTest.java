/*
 * Starts one program window in a temporary home and waits for its start panel once for the whole
 * class. The tests share that window and do not reset it between them. They check the window size
 * and first screen, dragging the window by its top bar, and the version text reached through
 * settings.
 */
package se.selvero.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.BeforeClass;
import org.junit.Test;

public class PledgeStartTest {

    private static Pledge pledge;

    @BeforeClass
    public static void start() throws Exception {
        GuiTestSupport.useTempHome();
        pledge = GuiTestSupport.startPledge();
        GuiTestSupport.awaitStartPanel(pledge);
    }

    @Test
    public void startWithDefaultKeyShowsNoProfileScreen() throws Exception {
        // The window is expected at exactly 320 by 556 pixels.
        assertEquals(320, pledge.getWidth());
        assertEquals(556, pledge.getHeight());
        assertNotNull(GuiTestSupport.find(pledge, ImagePanel.class));
        assertNotNull(GuiTestSupport.find(pledge, AboutPanel.class));
        assertNull(GuiTestSupport.find(pledge, MasterPasswordGetPanel.class));
    }

    @Test
    public void draggingTheTopBarMovesTheWindow() throws Exception {
        ImagePanel topBar = GuiTestSupport.find(pledge, ImagePanel.class);
        Point before = pledge.getLocationOnScreen();
        GuiTestSupport.onEdt(() -> {
            // A press at (100, 10) and a drag to (140, 40), in top-bar coordinates, go straight to
            // the panel on the event thread. The window must therefore move 40 right and 30 down.
            topBar.dispatchEvent(new MouseEvent(topBar, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, 100, 10, 1, false, MouseEvent.BUTTON1));
            topBar.dispatchEvent(new MouseEvent(topBar, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, 140, 40, 0, false, MouseEvent.BUTTON1));
        });
        assertEquals(new Point(before.x + 40, before.y + 30), pledge.getLocation());
    }

    @Test
    public void settingsAboutShowsTheVersion() throws Exception {
        GuiTestSupport.click(GuiTestSupport.findLabel(pledge, "Proxy, master password"));
        // Opening settings is expected to remove the about panel until its Version and build entry
        // is clicked.
        assertNull(GuiTestSupport.find(pledge, AboutPanel.class));
        GuiTestSupport.click(GuiTestSupport.findLabel(pledge, "Version and build"));
        assertNotNull(GuiTestSupport.findLabel(GuiTestSupport.find(pledge, AboutPanel.class), "Version 2.2 build 29275"));
    }
}
