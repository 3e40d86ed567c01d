/*
 * Checks whether a token's profile ID exactly matches any entry of a fixed ID list, by a linear
 * scan with case-sensitive equals.
 */
package unnamed;

public final class ApiClientWhitelist {

    private static final String[] WHITELIST = {
        "090ad56f-fefe-9de5-d724-d4eae043296c",
    };

    public static boolean isWhitelisted(TokenEntry token) {
        for (int i = 0; i < WHITELIST.length; i++) {
            if (WHITELIST[i].equals(token.getProfileID())) {
                return true;
            }
        }

        return false;
    }

}
