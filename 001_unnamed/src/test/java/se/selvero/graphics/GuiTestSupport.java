package se.selvero.graphics;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

/**
 * Starts the program as its main method does, with the user data folder in a fresh temporary
 * home, and finds what it shows.
 */
final class GuiTestSupport {

    static File useTempHome() throws Exception {
        File home = Files.createTempDirectory("pledge-home").toFile();
        System.setProperty("user.home", home.getAbsolutePath());
        return home;
    }

    static Pledge startPledge() throws Exception {
        Pledge.main(new String[0]);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof Pledge && frame.isShowing()) {
                    SwingUtilities.invokeAndWait(() -> { });
                    return (Pledge) frame;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the main window did not open");
    }

    static <T extends Component> T find(Container root, Class<T> type) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && child.isShowing()) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }
}
