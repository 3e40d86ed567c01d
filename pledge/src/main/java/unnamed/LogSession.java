package unnamed;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.selvero.misc.AppConfig;

/**
 * Creates loggers that write to one log file per session.
 */
public class LogSession {
	/**
	 * Paths are built by plain string concatenation, so this directory must end with a separator.
	 */
	private String logDir = new AppConfig().getLogsDir();
	private String logFile;

	public Logger createLogger(String name) {
		return new FileLogger(logFile, name);
	}

	public LogSession() {

		deleteOldLogs();

		// Create the log file name
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		Date date = new Date();
		String dateString = dateFormat.format(date);
		// The timestamp format sorts in time order, which deleteOldLogs relies on to keep the
		// newest files.
		logFile = logDir + "pledgelog_" + dateString + ".txt";
	}

	/**
	 * Keeps the 15 highest-sorting entries and deletes every .txt file below them. Non-.txt
	 * entries also count toward the 15. A directory that cannot be listed has nothing to delete.
	 */
	private void deleteOldLogs() {
		// Sort the log files in reverse alphabetical order
		File dir = new File(logDir);
		String[] files = dir.list();
		if (files == null) {
			return;
		}
		sortDescending(files);

		for (int i = 0; i < files.length; i++) {
			if (files[i].endsWith(".txt")) {
				if (i >= 15) { // .txt files past the first 15 entries are deleted
					String path = logDir + files[i];
					File oldLog = new File(path);
					oldLog.delete();
				}
			}
		}
	}

	/**
	 * Sorts by trimmed value, largest first. Here swapped is true when a pass made no swap, and
	 * that ends the loop.
	 */
	private static void sortDescending(String[] lines) {
		// Simple bubble sort
		boolean swapped;
		do {
			swapped = true;
			for (int i = 0; i < lines.length - 1; i++) {
				String left = lines[i].trim();
				String right = lines[i + 1].trim();
				if (left.compareTo(right) < 0) {
					String temp = lines[i];
					lines[i] = lines[i + 1];
					lines[i + 1] = temp;
					swapped = false;
				}
			}
		} while (!swapped);
	}
}
