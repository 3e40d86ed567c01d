/*
 * Builds a flat comma-separated list of URL-encoded name and value pairs, returning "" when
 * anything fails.
 */
package unnamed;

import java.net.URLEncoder;

public final class ProfileUtils {

    private static String ENCODING = "UTF-8";

    private static final Logger log = LoggerFactory.getLogger("PledgeApiUtils");

    /**
     * Names {"a","b"} with values {"1 2","3"} give "a,1+2,b,3". A values array shorter than names,
     * or a null entry, throws inside the try and yields "".
     */
    public static String encodeParams(String[] names, String[] values) {
        try {
            String res = "";
            for (int i = 0; i < names.length; i++) {
                if (res.length() > 0) {
                    res += ",";
                }
                res += URLEncoder.encode(names[i], ENCODING);
                res += ",";
                res += URLEncoder.encode(values[i], ENCODING);
            }
            return res;
        }

        catch (Exception e) {
            log.error("E: " + e);
            return "";
        }
    }

}
