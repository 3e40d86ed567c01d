/*
 * Looks up user-facing text in a resource bundle held in static state shared by the whole JVM.
 * loadBundle must run first to record the bundle name, and reloadForLocale then reloads it for a
 * chosen locale. translate returns the entry after passing it through CodecUtils.decodeEntities.
 */
package unnamed;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class LocalizedStrings
{
    private static String bundleName;
    private static ResourceBundle bundle;
    private static Logger logger = LoggerFactory.getLogger("Language");
    
    public static void loadBundle(String filename)
    {
        bundleName = new String(filename);
        try
        {
            // On failure the previous bundle, if any, stays in place, while the new name is still
            // recorded.
            bundle = ResourceBundle.getBundle(bundleName);
            
        }
        catch (MissingResourceException mre)
        {
        	logError("MissingResourceException while loading language file",
        			mre);
        }
    }
    
    public static void reloadForLocale(Locale locale)
    {
    	logger.info("Default locale: " + Locale.getDefault());
        // Without an earlier loadBundle there is no name to reload, so the call only logs the
        // default locale.
        if (bundleName == null)
        {
            return;
        }
           
        try
        {
            // A null locale keeps the default one.
            bundle = ResourceBundle.getBundle(bundleName, locale != null ? locale : Locale.getDefault());
        }
        catch (MissingResourceException mre)
        {
        	logError("MissingResourceException while loading language file",
        			mre);
		}
    }
    
    public static String translate(String resourceId)
    {
        if (bundle == null || bundleName == null)
        {
            // A missing bundle, a missing key or a decoding error returns the key itself, so
            // callers get that text rather than an exception.
            return resourceId;
        }
        
        try
        {
            String retval = bundle.getString(resourceId);
            return CodecUtils.decodeEntities(retval);
        }
        catch (Exception e)
        {
            return resourceId;
        }
    }
    
 	private static void logError(String message, Exception e)
	{
		System.err.println(message);
		e.printStackTrace(System.err);
	}
}
