/*
 * Percent-encodes a string as UTF-8 form data through URLEncoder, so a space becomes "+". Any
 * failure, including a null input, is logged and gives null.
 */
package unnamed;

import java.net.URLEncoder;

public final class UrlEncoder
{
    private static final Logger logger = LoggerFactory.getLogger("URLCoder");

    public static String encode(String url)
    {
        String encoded = null;
        
        try
        {
            encoded = URLEncoder.encode(url, "UTF-8");
        }
        catch (Exception ex)
        {
            logger.error("", ex);
        }        
        return encoded;
    }
}
