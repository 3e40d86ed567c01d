/*
 * Parses a downloaded PledgeProfile XML document into a TokenEntry. Tag values are read as the
 * text of the first matching element, with "" for a missing tag. Two fields are converted: the
 * lock type name becomes an integer code, and IptPolicy becomes an enum with a default. The static
 * readRoot and getTagText helpers are package-visible for reuse by other reply parsers.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class ProfileParser {

    public ProfileParser() {
        LoggerFactory.getLogger("ProfileParserV2");
    }

    /**
     * Returns null, not an exception, when the root element is not PledgeProfile; XML parse errors
     * propagate from readRoot.
     */
    public final TokenEntry parseProfile(byte[] profileData) throws Exception {

        TokenEntry profile = null;

        Element rootElm = readRoot(profileData);

        if ("PledgeProfile".equals(rootElm.getTagName())) {
            profile = new TokenEntry();

            // The ID comes from the root's id attribute, while every other field comes from child
            // element text.
            profile.setProfileID(nullCheckingAttribute(rootElm, "id"));
            profile.setUserId(getTagText(rootElm, "UserID"));
            profile.setCustomerID(getTagText(rootElm, "CustomerID"));
            profile.setName(getTagText(rootElm, "Name"));

            // Matching is exact and case-sensitive; a missing or unrecognised value leaves the
            // code at 0, the same as NONE.
            String lockTypeValue = getTagText(rootElm, "LockType");
            // lock type codes: 0 none, 1 PIN, 2 password, 99 disabled
            int lockType = 0;
            if ("NONE".equals(lockTypeValue)) {
                lockType = 0;
            } else if ("PIN".equals(lockTypeValue)) {
                lockType = 1;
            } else if ("PASSWORD".equals(lockTypeValue)) {
                lockType = 2;
            } else if ("DISABLED".equals(lockTypeValue)) {
                lockType = 99;
            }

            profile.setLockType(lockType);
            profile.setValidBefore(getTagText(rootElm, "ProfileValidBefore"));
            profile.setSignURL(getTagText(rootElm, "SignURL"));
            profile.setSupportURL(getTagText(rootElm, "SupportURL"));
            profile.setSupportPhone(getTagText(rootElm, "SupportPhone"));
            profile.setSupportEmail(getTagText(rootElm, "SupportEmail"));
            profile.setSupportInfo(getTagText(rootElm, "SupportInfo"));
            profile.setKeyEnrollmentURL(getTagText(rootElm, "KeyEnrollmentURL"));
            profile.setKeyEnrollmentChallenge(getTagText(rootElm, "KeyEnrollmentChallenge"));
            profile.setKeyEnrollmentKeyType(getTagText(rootElm, "KeyEnrollmentKeyType"));
            profile.setKeyEnrollmentSubject(getTagText(rootElm, "KeyEnrollmentSubject"));
            profile.setThemeURL(getTagText(rootElm, "ThemeURL"));
            profile.setButtonText(getTagText(rootElm, "ButtonText"));

            PledgeIptPolicy policy = null;
            String tagText;
        
            // An empty IptPolicy tag maps to NOT_SUPPORTED. Any other text goes to
            // PledgeIptPolicy.parse, which is handed the tag text read a second time.
            if ((tagText = getTagText(rootElm, "IptPolicy")) == null ||
                    tagText.equals("")) {
                policy = PledgeIptPolicy.NOT_SUPPORTED;
            } else {
                policy = PledgeIptPolicy.parse(getTagText(rootElm, "IptPolicy"));
            }
            profile.setIptPolicy(policy);
            profile.setIptProvisioningURL(getTagText(rootElm, "IptProvisioningURL"));

            // A profile without an id attribute falls back to the CustomerID, so "" from both
            // leaves the ID empty.
            if (profile.getProfileID() == null || profile.getProfileID().length() <= 0) {
                profile.setProfileID(profile.getCustomerID());
            }

            String PledgeClientAPIMode = getTagText(rootElm, "PledgeClientAPIMode");

            if (PledgeClientAPIMode != null && PledgeClientAPIMode.length() > 0) {
                String mode = PledgeClientAPIMode;
                if ("Disabled".equals(mode)) {

                } else if ("Enabled".equals(mode)) {

                } else if ("EnabledWithAccessToken".equals(mode)) {

                }
            } else {
                boolean isWl = ApiClientWhitelist.isWhitelisted(profile);
            }
        }

        return profile;
    }

    /**
     * Parses a downloaded XML reply and returns its root element. The other reply parsers of this
     * package read their documents through it too.
     */
    static Element readRoot(byte[] data) throws Exception {

        // The whole reply is parsed from memory; malformed XML throws out of db.parse to the
        // caller.
        ByteArrayInputStream stream = new ByteArrayInputStream(data);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities in downloaded profiles
        try {
            // The three features turn off external general entities, external parameter entities
            // and loading of an external DTD. A factory that rejects a feature throws
            // ParserConfigurationException, which is caught below so parsing still goes ahead.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features
        }
        DocumentBuilder db = dbf.newDocumentBuilder();

        Document doc = db.parse(new InputSource(stream));
        return doc.getDocumentElement();
    }

    /**
     * DOM getAttribute returns "" for an absent attribute, so this yields "" in that case as well.
     */
    private static String nullCheckingAttribute(Element elm, String attr) {
        String str = "";

        String val = elm.getAttribute(attr);

        if (val != null) {
            str = val;
        }

        return str;
    }

    /**
     * getElementsByTagName searches all descendants in document order, so a nested element with
     * the same name can be matched. Only the first child node's value is read: text split by a
     * comment or child element is cut short.
     */
    static String getTagText(Element elm, String tag) {

        String str = "";
        NodeList nl = elm.getElementsByTagName(tag);

        if (nl.getLength() > 0 && nl.item(0) != null && nl.item(0).getFirstChild() != null) {
            if (nl.item(0).getFirstChild().getNodeValue() != null) {

                str = nl.item(0).getFirstChild().getNodeValue();
            }
        }

        return str;
    }
}
