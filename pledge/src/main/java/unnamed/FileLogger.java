/*
 * Writes log lines to standard output and appends the same line to a file, with one method pair
 * per level, with and without an exception. Each call builds the line from level, timestamp,
 * application name and message, and adds the stack trace when one is given.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileLogger implements Logger
{
	private String logFilePath;
	private String appName;

	public FileLogger(String logFilePath, String appName)
	{
		this.logFilePath = logFilePath;
		this.appName = appName;
	}

	@Override
	public void error(String uiInfo)
	{
		writeLog("ERROR", uiInfo, null);
	}

	@Override
	public void error(String uiInfo, Throwable e)
	{
		writeLog("ERROR", uiInfo, e);
	}

	@Override
	public void info(String uiInfo)
	{
		writeLog("INFO", uiInfo, null);
	}

	@Override
	public void info(String uiInfo, Throwable e)
	{
		writeLog("INFO", uiInfo, e);
	}

	@Override
	public void debug(String uiInfo)
	{
		writeLog("DEBUG", uiInfo, null);
	}

	@Override
	public void debug(String uiInfo, Throwable e)
	{
		writeLog("DEBUG", uiInfo, e);
	}

	private void writeLog(String type, String uiInfo, Throwable e)
	{
		String trace = "";
		if (e != null)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			trace= " " + sw.toString();
		}

		// The pattern gives date, time with milliseconds, and time-zone name, separated by
		// slashes.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss,SSS/zzz");
		String date = dateFormat.format(new Date());
		String message = type+" | "+date+" | "+appName+" | "+uiInfo + (trace.equals("") ? "" : trace);
		System.out.println(message);
		try
		{
			// The file is opened in append mode and closed on each call, so no handle is held
			// between lines. An I/O failure silently drops the file copy, while the console copy
			// has already been printed.
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(logFilePath, true)));
			out.println(message);
			out.close();
		}
		catch (IOException ioe)
		{
		}
	}
}
