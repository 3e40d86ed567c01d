/*
 * Holds a serializable set of branding values: four image byte arrays, four int colors and four
 * URL strings, each read and written through a plain getter and setter. The URL fields start as
 * empty strings, and each has-method reports whether its URL holds text, so callers can test
 * before using it.
 */
package unnamed;

import java.io.Serializable;

public final class Branding implements Serializable
{
	/**
	 * Fixed so that serialized instances stay readable after recompiling, as long as the fields
	 * remain compatible.
	 */
	static final long serialVersionUID = 18975012486974839L;
	
	/**
	 * Image arrays start null and are stored and returned by reference with no copy, so later
	 * changes to an array by a caller show through here.
	 */
	private byte[] backgroundImage;
	private byte[] foregroundImage;
	private byte[] buttonBackgroundImage;
	private byte[] logotypeImage;
	
	/**
	 * All four defaults set the top byte to 0xff; the setters accept any int without checking it.
	 */
	private int backgroundColor = 0xff000000;
	private int buttonBackgroundColor = 0xff000000;
	private int textColor = 0xffffffff;
	private int disabledTextColor = 0xff666666;
	
	/**
	 * Empty rather than null by default, so each has-method starts out false; a setter may still
	 * store null, which the has-methods also treat as no URL.
	 */
	private String backgroundURL = "";
	private String foregroundURL = "";
	private String buttonBackgroundURL = "";
	private String logotypeURL = "";
	
	public byte[] getBackgroundImage()
	{
		return backgroundImage;
	}

	public void setBackgroundImage(byte[] backgroundImage)
	{
		this.backgroundImage = backgroundImage;
	}

	public byte[] getForegroundImage()
	{
		return foregroundImage;
	}

	public void setForegroundImage(byte[] foregroundImage)
	{
		this.foregroundImage = foregroundImage;
	}

	public byte[] getButtonBackgroundImage()
	{
		return buttonBackgroundImage;
	}

	public void setButtonBackgroundImage(byte[] buttonBackgroundImage)
	{
		this.buttonBackgroundImage = buttonBackgroundImage;
	}

	public byte[] getLogotypeImage()
	{
		return logotypeImage;
	}

	public void setLogotypeImage(byte[] logotypeImage)
	{
		this.logotypeImage = logotypeImage;
	}

	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}

	public int getButtonBackgroundColor()
	{
		return buttonBackgroundColor;
	}

	public void setButtonBackgroundColor(int buttonBackgroundColor)
	{
		this.buttonBackgroundColor = buttonBackgroundColor;
	}

	public int getTextColor()
	{
		return textColor;
	}

	public void setTextColor(int textColor)
	{
		this.textColor = textColor;
	}

	public int getDisabledTextColor()
	{
		return disabledTextColor;
	}

	public void setDisabledTextColor(int disabledTextColor)
	{
		this.disabledTextColor = disabledTextColor;
	}

	public boolean hasBackgroundURL()
	{
		// The null check runs first, so a null stored through setBackgroundURL gives false instead
		// of a NullPointerException.
		return backgroundURL != null && backgroundURL.length() > 0;
	}
	
	public String getBackgroundURL()
	{
		return backgroundURL;
	}

	public void setBackgroundURL(String backgroundURL)
	{
		this.backgroundURL = backgroundURL;
	}
	
	public boolean hasForegroundURL()
	{
		return foregroundURL != null && foregroundURL.length() > 0;
	}
	
	public String getForegroundURL()
	{
		return foregroundURL;
	}
	
	/**
	 * Stores into foregroundURL even though the parameter is named backgroundURL.
	 */
	public void setForegroundURL(String backgroundURL)
	{
		this.foregroundURL = backgroundURL;
	}

	public boolean hasButtonBackgroundURL()
	{
		return buttonBackgroundURL != null && buttonBackgroundURL.length() > 0;
	}
	
	public String getButtonBackgroundURL()
	{
		return buttonBackgroundURL;
	}

	public void setButtonBackgroundURL(String buttonBackgroundURL)
	{
		this.buttonBackgroundURL = buttonBackgroundURL;
	}

	public boolean hasLogotypeURL()
	{
		return logotypeURL != null && logotypeURL.length() > 0;
	}
	
	public String getLogotypeURL()
	{
		return logotypeURL;
	}

	public void setLogotypeURL(String logotypeURL)
	{
		this.logotypeURL = logotypeURL;
	}
	
	public String toString()
	{
		// Lists only the background, button background and logotype URLs; images, colors and
		// foregroundURL are left out.
		return  "backgroundURL: " + backgroundURL + "\n" +
		        "buttonBackgroundURL: " + buttonBackgroundURL + "\n" +
		        "logotypeURL: " + logotypeURL + "\n";
	}
	
	
}
