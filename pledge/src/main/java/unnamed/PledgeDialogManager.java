/*
 * Shows the Swing dialogs of the request flow and supplies server URL, client type, default theme
 * and network proxy to a ClientEnvironment listener. The constructor loads the profile's theme
 * images and the language bundle. Each show method builds a new APIPledge around an APIDialog,
 * stores it in pledgeDialog and makes it visible, so closeDialog hides whichever dialog was shown
 * last. Proxy lookups share proxyUrl, proxy and proxySettings, which getProxy fills before calling
 * the listener back.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import se.selvero.graphics.APIDialog;
import se.selvero.graphics.APIPledge;
import se.selvero.misc.AppConfig;

public final class PledgeDialogManager implements PledgeUi, Connection.ProxyProvider
{
	/**
	 * Replaced by every show method and null until the first one runs.
	 */
	private APIPledge pledgeDialog;
	private ImageIcon logoIcon;
	private ImageIcon headerIcon;
	private Logger logger;

	private String proxyUrl;
	private Proxy proxy;
	private AppConfig proxySettings;
	
	public PledgeDialogManager(PledgeStorageImpl pledgeClient, String profileid)
	{
		logger = LoggerFactory.getLogger("PledgeApiInterfaceImpl");
		logger.debug("profileID: "+profileid);
		// An empty or missing profile id skips theme loading. Both icons then stay null and the
		// dialogs get null icons.
		if(profileid != null && !profileid.equals(""))
		{
			Branding details = pledgeClient.loadTheme(profileid);
            if (details != null && details.getBackgroundImage() != null)
            {
            	logoIcon = new ImageIcon(details.getBackgroundImage());
            }
            if(details != null && details.getLogotypeImage() != null)
            {
            	headerIcon = new ImageIcon(details.getLogotypeImage());
            }
		}
        LocalizedStrings.loadBundle("se.selvero.lang.LanguageResources");
        // A null locale makes the bundle reload for the JVM default locale.
        LocalizedStrings.reloadForLocale(null);
	}
	
	@Override
	public void getPledgeServerURL(ClientEnvironment listener)
	{
		// The server URL is delivered through onWarning, with a built-in default when the system
		// config has no PPSURL.
		listener.onWarning(new AppConfig(AppConfig.Scope.SYSTEM).getProperty("PPSURL", "https://pledge-api.service.example/api/2/"));
	}

	@Override
	public void getPledgeClientInfo(ClientEnvironment listener)
	{
		listener.onMessage("Swing");	
	}

	@Override
	public void closeDialog()
	{
		// getprofiles finishes without ever showing a dialog.
		if (pledgeDialog != null)
			pledgeDialog.setVisible(false);
	}
	
	@Override
	public void showGetOTPConfirmDialog(ClientEnvironment listener, String profileName)
	{
		logger.info("showGetOTPConfirmDialog");
        // Any error here, including Errors, is only printed to the console, so the caller gets no
        // exception.
        try
        {
            String infotext = LocalizedStrings.translate("get_otp_info");
            infotext = infotext.replace("%1",profileName);
            pledgeDialog = new APIPledge(new APIDialog(listener,1,infotext,logoIcon,headerIcon));
            pledgeDialog.setVisible(true);
            System.out.println("Done!");
        }
        catch (Throwable t)
        {
            System.out.println("E! "+t);
        }
	}

	@Override
	public void showDownloadProfileConfirmDialog(ClientEnvironment listener,String userName, String profileName)
	{
		String infotext = LocalizedStrings.translate("download_profile_info");
        infotext = infotext.replace("%1",userName);
        infotext = infotext.replace("%2",profileName);
        // This dialog is built without the theme icons.
        pledgeDialog = new APIPledge(new APIDialog(listener,3,infotext));
        pledgeDialog.setVisible(true);
	}

	@Override
	public void showPINDialog(ClientEnvironment listener)
	{
		pledgeDialog = new APIPledge(new APIDialog(listener,2,"",logoIcon,headerIcon));
		pledgeDialog.setVisible(true);
	}

	@Override
	public void showSaveProfilePINDialog(ClientEnvironment listener)
	{
		String saveprofileinfo = LocalizedStrings.translate("api_save_pin");
		pledgeDialog = new APIPledge(new APIDialog(listener,4,saveprofileinfo,logoIcon,headerIcon));
		pledgeDialog.setVisible(true);
	}
	
	@Override
	public void showChallengeDialog(ClientEnvironment listener)
	{
		pledgeDialog = new APIPledge(new APIDialog(listener,5,"",logoIcon,headerIcon));
		pledgeDialog.setVisible(true);		
	}
	
	@Override
	public void applyDefaultTheme(Branding toset, String bankname)
	{
		// Colours are ARGB ints with full alpha; for example, 0xFF000000 is opaque black.
		toset.setTextColor(0xFF000000);
		toset.setBackgroundColor(0xFFFCFCFC);
		toset.setButtonBackgroundColor(0xFF000000);
		toset.setDisabledTextColor(0xFFFDF7F7);
		toset.setBackgroundImage(loadResourceBytes("/se/selvero/images/theme_background.png"));
		toset.setForegroundImage(loadResourceBytes("/se/selvero/images/theme_buttonbackground.png"));
		toset.setButtonBackgroundImage(loadResourceBytes("/se/selvero/images/theme_icon.png"));
		// The logotype is the bank name drawn as text rather than a loaded image.
		toset.setLogotypeImage(renderTextImage(bankname));
	}
	
	private byte[] loadResourceBytes(String filename)
	{
		byte[] data = null;
		try
		{
			InputStream stream = this.getClass().getResourceAsStream(filename);
			DataInputStream dis = new DataInputStream(stream);
			data = new byte[dis.available()];
			dis.readFully(data);
			dis.close();
		}
		catch(IOException e)
		{
			// A read failure logs and yields null, which is then set on the theme as is.
			logger.error("Failed to readImage", e);
			data = null;
		}
		return data;
	}
	
	private byte[] renderTextImage(String text)
	{
		try
		{
			BufferedImage bufferedImage = new BufferedImage(320, 100, BufferedImage.TYPE_INT_ARGB);
			Graphics graphics = bufferedImage.getGraphics();
			((Graphics2D)graphics).setRenderingHint(
			    RenderingHints.KEY_TEXT_ANTIALIASING,
			    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			graphics.setFont(new Font("Sans serif", Font.BOLD | Font.ITALIC, 18));
			graphics.setColor(new Color(0xFFD31242));
			// Text is centred horizontally, so a 200-pixel-wide string gives x = (320 - 200) / 2 =
			// 60. The y value is used as the baseline, taken as half the height left after one
			// line, so a 24-pixel line gets y 38.
			graphics.drawString(text, (bufferedImage.getWidth()-graphics.getFontMetrics().stringWidth(text))/2, (bufferedImage.getHeight()-graphics.getFontMetrics().getHeight())/2);
			graphics.dispose();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(bufferedImage, "png", baos);
			baos.flush();
			byte[] imageInByte = baos.toByteArray();
			baos.close();
			return imageInByte;
		}
		catch(Exception e)
		{
			// Any failure returns null, leaving the logotype null.
			logger.error("Failed to create image", e);
		}
		return null;
	}

	@Override
	public void getProxy(ClientEnvironment listener)
	{
		proxySettings = new AppConfig(AppConfig.Scope.SYSTEM);
		// Keeping only scheme, host and port of the server URL lets later findProxy calls for any
		// path on that server reuse the cached proxy.
		proxyUrl = normalizeUrl(proxySettings.getProperty("PPSURL","https://pledge.service.example/api/2/"));
		proxy = findProxy(proxyUrl);
		// The listener gets this manager as its ProxyProvider after the proxy for the server is
		// cached.
		listener.onStatusChanged(this);
	}
	
	public Proxy findProxy(String url)
	{
		logger.debug("getProxy(): "+url);
		if(url != null && !url.equals(""))
		{
			if(proxyUrl == null)
			{
				proxyUrl = normalizeUrl(url);
			}
			// The cache is reused only when the requested URL contains the normalised server URL
			// and a proxy was found before. Anything else asks ProxyFinder again and overwrites
			// the cache.
			if(url.contains(proxyUrl) && proxy != null)
			{
				logger.debug("Return existing proxy: "+proxy);
				return proxy;
			}

			try
			{
				ProxyFinder pf = new ProxyFinder(proxySettings);
				proxy = pf.findProxy(new URL(url));
				logger.debug("Return new proxy: "+proxy);
				return proxy;
			}
			catch (MalformedURLException ex)
			{
				logger.error("Bad url", ex);
			}
		}
		// An empty, null or malformed URL yields null.
		return null;
	}
	
	private String normalizeUrl(String url)
	{
		try
		{
			URL urlObject = new URL(url);
			// getFile returns the path with any query, and removing it from the full string leaves
			// scheme, host and port; a file part of "/api/2/" is dropped that way. A bare "/" is
			// left in place, and a malformed URL is returned unchanged.
			String path = urlObject.getFile();
			if (path.equals("/"))
			{
				path = "";
			}
			String formatted = urlObject.toString().replace(path, "");
			logger.info("Format url: " + url + " to url: " + formatted);
			url = formatted;
		}
		catch (MalformedURLException ex)
		{
			logger.error("Bad url", ex);
		}
		return url;
	}

}
