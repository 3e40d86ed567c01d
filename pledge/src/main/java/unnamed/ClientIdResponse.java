/*
 * Turns a client registration reply into its client ID and certificate text. The getters return
 * null until parse has run.
 */
package unnamed;

import org.w3c.dom.Element;

/**
 * Reply of client registration: POST clients answers
 * <PledgeClient><ClientID>...</ClientID></PledgeClient>, and POST clients/{id}/certificate
 * answers <PledgeClient><ClientID>...</ClientID><Certificate>...</Certificate></PledgeClient>.
 */
public final class ClientIdResponse {

    private String clientId;

    private String certificate;

    /**
     * Any failure while reading, such as malformed XML, becomes an unchecked ProfileException
     * carrying the cause's text.
     */
    public final void parse(byte[] response) {
        try {
            Element root = ProfileParser.readRoot(response);
            clientId = ProfileParser.getTagText(root, "ClientID");
            certificate = ProfileParser.getTagText(root, "Certificate");
        } catch (Exception e) {
            throw new ProfileException("Invalid client reply: " + e);
        }
    }

    public final String getClientId() {
        return clientId;
    }

    public final String getCertificate() {
        return certificate;
    }
}
