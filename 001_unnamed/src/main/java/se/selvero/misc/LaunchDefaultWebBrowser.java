package se.selvero.misc;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a web page in the desktop's default browser: through java.awt.Desktop where it can
 * browse, otherwise through the system's opener.
 */
public final class LaunchDefaultWebBrowser {

	public static void openURL(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
			String os = System.getProperty("os.name").toLowerCase();
			if (os.contains("win")) {
				new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
			} else if (os.contains("mac")) {
				new ProcessBuilder("open", url).start();
			} else {
				new ProcessBuilder("xdg-open", url).start();
			}
		} catch (Exception e) {
			System.err.println("Could not open " + url + ": " + e);
		}
	}
}
