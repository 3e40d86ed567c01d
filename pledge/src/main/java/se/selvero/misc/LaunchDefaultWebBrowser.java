package se.selvero.misc;

import java.awt.Desktop;
import java.net.URI;

import unnamed.Logger;
import unnamed.LoggerFactory;

/**
 * Opens a web page in the desktop's default browser: through java.awt.Desktop where it can
 * browse, otherwise through xdg-open.
 */
public final class LaunchDefaultWebBrowser {

	private static Logger log = LoggerFactory.getLogger("LaunchDefaultWebBrowser");

	public static void openURL(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			} else {
				new ProcessBuilder("xdg-open", url).start();
			}
		} catch (Exception e) {
			log.error("Could not open " + url, e);
		}
	}
}
