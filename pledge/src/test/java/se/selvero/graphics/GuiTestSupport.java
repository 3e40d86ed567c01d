package se.selvero.graphics;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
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

    /** A press, a release and a click on the component, as a left click delivers them. */
    static void click(Component target) throws Exception {
        onEdt(() -> {
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
                target.dispatchEvent(new MouseEvent(target, id, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /** The showing label or button whose text or tooltip contains the given text. */
    static JLabel findLabel(Container root, String text) {
        for (Component child : root.getComponents()) {
            if (child instanceof JLabel && child.isShowing()) {
                JLabel label = (JLabel) child;
                if ((label.getText() != null && label.getText().contains(text))
                        || (label.getToolTipText() != null && label.getToolTipText().contains(text))) {
                    return label;
                }
            }
            if (child instanceof Container) {
                JLabel found = findLabel((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits until a profile or the no-profile screen is shown, as resetToStartPanel leaves the
     * window from its own thread.
     */
    static void awaitStartPanel(Pledge pledge) throws Exception {
        waitFor("the start panel", () -> find(pledge, AboutPanel.class) != null
                || find(pledge, PasswordProfilePanel.class) != null);
    }

    /** Enters a user code in the add panel, opened unless a failed download left it open. */
    static void addProfile(Pledge pledge, String code) throws Exception {
        if (find(pledge, AddProfilePanel.class) == null) {
            click(findLabel(pledge, "Download a new profile"));
        }
        AddProfilePanel panel = find(pledge, AddProfilePanel.class);
        onEdt(() -> find(panel, javax.swing.JTextField.class).setText(code));
        click(findLabel(panel, "OK"));
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
