/*
 * Handles one request passed as a custom-scheme URI. It reads the jarpath and profileid query
 * values, opens storage from a config file beside the jar, builds the Swing dialog manager and
 * hands everything to UriHandler. UriHandler reports back through the Callback methods, and each
 * of them passes a short response line to finish, which logs it, hides any dialog and ends the
 * JVM.
 */
package unnamed;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

import se.selvero.misc.AppConfig;

public final class PledgeApiLauncher implements UriHandler.Callback
{
	private Logger logger;
	private PledgeUi pledgeUi;
	
	public PledgeApiLauncher(String uri)
	{
		LoggerFactory.setFactory(new LogSession());
		logger = LoggerFactory.getLogger("Api");
		logger.info("PledgeApiConstants.SCHEME_PLEDGEAPI: pledgeapi://");
		logger.info("uri: "+uri);
		
		//Extract jarpath
		String jarpath = "";
		String profileid = null;
		// java.net.URL cannot parse the custom scheme, so a lower-case scheme is swapped for http
		// only to let URL split out the query.
		String httpUri = uri.replaceFirst("^[a-z]+://", "http://");
		try
		{
			jarpath = getQueryParam(new URL(httpUri), "jarpath");
			profileid = getQueryParam(new URL(httpUri), "profileid");
			logger.info("jarpath: "+jarpath);
		} 
		catch (Exception e) 
		{
			// After a parse failure jarpath stays empty and profileid stays null, so the config
			// path becomes relative and no theme is loaded.
			logger.error("Bad uri ", e);
		}
		
		//Derives config file from jar path
		int lastIndexof = jarpath.lastIndexOf(File.separator);
		String basePath = (lastIndexof >= 0 ? jarpath.substring(0, lastIndexof+ File.separator.length()) : "");
		String configFile = basePath + "contents" + File.separator + "pledge.config";
		System.out.println("FILESEPARATOR: "+File.separator);
		logger.info("configFile: "+configFile);
		
		//Create pledge client
		PledgeStorageImpl storage = null;
		File config = new File(configFile);
		if(config.exists())
		{
			storage = new PledgeStorageImpl(new AppConfig(config));
		}
		else
		{
			storage = new PledgeStorageImpl();
		}
		try
		{
			// A wrong default password is logged, and the request still goes on with the storage
			// as it is.
			storage.unlockWithDefault();
		}
		catch(PledgeException e)
		{
			logger.error("Wrong master password", e);
		}
		logger.info("pacurl: " + storage.getConfig().getProperty("PACURL"));
		logger.info("APAINFO");
		pledgeUi = new PledgeDialogManager(storage, profileid);
		logger.info("CallPledgeApi");
		new UriHandler(this, pledgeUi, storage, uri);
	}
	
	private static String getQueryParam(URL url, String parameterName) throws Exception
	{
		String result = "";
		
		String query = url.getQuery();
		// A URI without a query, or a parameter without a value, reads as an empty value.
		String[] params_ = query == null ? new String[0] : query.split("&");
		// Every pair is checked, so when a name repeats, the last value wins:
		// "jarpath=a&jarpath=b" gives "b". Splitting with limit 2 keeps any '=' inside a value,
		// and only the value is URL-decoded.
		for (int i = 0; i < params_.length; i++)
		{
			String[] pair = params_[i].split("=", 2);
			String name = pair[0];
			String value_ = pair.length > 1 ? pair[1] : "";
			String key = name;
			String value = value_;
			if (parameterName.equals(key)) 
			{
				value = URLDecoder.decode(value, "UTF-8");
				result = value;
			}    
		}
		return result;
	}
	
	private void finish(String data)
	{
		if(data != null)
		{
			// OTP responses skip the plain log line, but the tagged line is written for every
			// non-null response.
			if(!(data.contains("getotp")))
			{
				logger.info(data);
			}
			logger.info("<pledgeapi>"+data+"</pledgeapi>");
		}
		pledgeUi.closeDialog();
		// The process ends here, so the first callback to arrive is the only response.
		System.exit(0);
	}

	@Override
	public void onProfilesListed(String[] uuids, String[] profileNames)
	{
		String profilelist = ProfileUtils.encodeParams(uuids, profileNames);
		String responseData = "getprofiles " + profilelist;
		finish(responseData);
	}
	
	@Override
	public void onOtpReady(String otp)
	{
		String responseData = "getotp " + otp;
		finish(responseData);
	}

	@Override
	public void onOtpCancelled()
	{
		finish("getotpfailed");
	}
	
	@Override
	public void onProfileSaved(String profileId)
	{
		String responseData = "downloadprofile " + profileId;
		finish(responseData);
	}

	@Override
	public void onDownloadFailed()
	{
		finish("downloadprofilefailed");
	}
    
	@Override
	public void onError(String text)
	{
		finish("downloadprofilefailed");
	}
	
	@Override
	public void onDialogCancelled()
	{
		finish("downloadprofilefailed");
	}
}
