package unnamed;

/**
 * Registration makes three requests in sequence. Info goes to clients and returns the client ID. A
 * signing request goes to clients/{id}/certificate. A signature of info goes to clients/{id}/info.
 * Only then is onRegistered called. A client that already has a certificate skips all of this.
 */
public final class ClientRegistration implements Connection.ResponseListener {
    
    private String info;
    
    private String baseUrl;
    
    private RegistrationListener listener;
    
    private PledgeClientData client;
    
    private Connection clientIdConnection;
    
    private Connection certificateConnection;
    
    private Connection infoConnection;
    
    private String certificate;
    
    private Logger log;
    private ConnectionFactory connectionFactory;
    
    public ClientRegistration(ConnectionFactory connectionFactory, String info, String baseUrl, RegistrationListener listener,
            PledgeClientData client) {
        this.connectionFactory = connectionFactory;
        
        log = LoggerFactory.getLogger("RegisterClientV2");
        
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        
        log.info("info:    " + info);
        log.info("baseUrl: " + baseUrl);
        log.info("Client: " + client);
        
        this.info = info;
        this.listener = listener;
        this.client = client;
        this.baseUrl = baseUrl;
        
        log.info("CheckingIsRegistered: " + client);        
        // The certificate is set from the certificate reply once the info request has succeeded.
        if (client.hasCertificate()) {
            notifyRegistered();
        } else {
            doGetClientId();
        }
    }
    
    private void notifyRegistered() {
        if (listener != null) {
            listener.onRegistered(client);
        }
    }
    
    private void notifyFailed() {
        if (listener != null) {
            listener.onRegistrationFailed();
        }
    }
    
    private void doGetClientId() {
        log.info("doGetClientId");
        
        String clientIdURL = baseUrl + "clients";
        
        // info is form-encoded, so '&', '=', '+' and '%' in it reach the server as they are.
        byte[] body = ("Info=" + UrlEncoder.encode(info)).getBytes();
        
        clientIdConnection =
                connectionFactory.createConnection(this, clientIdURL, "application/x-www-form-urlencoded", body, null);
        clientIdConnection.start();
    }
    
    public void onSuccess(Connection connection, int statusCode, byte[] response) {
        log.info("httpConnectionSuccess: " + statusCode);
        if (statusCode == 200) {
            if (connection == clientIdConnection) {
                
                ClientIdResponse cir = new ClientIdResponse();
                cir.parse(response);
                // The client ID is stored first, because the certificate subject and URL below
                // depend on it.
                client.clientId = cir.getClientId();
                
                try {
                    
                    // generate RSA key pair if we don't already have one
                    if (client.publicKey == null || client.publicKey.length() <= 0
                            || client.privateKey == null || client.privateKey.length() <= 0) {
                        String[] keys = RsaKeys.generateKeyPairStrings(2048);
                        client.privateKey = keys[RsaKeys.privateKeyIndex];
                        client.publicKey = keys[RsaKeys.publicKeyIndex];
                    }
                    
                    // prepare and send certificate signing request
                    // For example, client ID "c1" gives subject "CN=c1". The subject is signed
                    // with the client's private key.
                    String subject = "CN=" + client.clientId;
                    
                    byte[] signatureBytes = RsaKeys.sign(client.privateKey, subject);
                    
                    String encodedSignature = new String(Base64Codec.encode(signatureBytes));
                    
                    String xmlBody = "";
                    xmlBody += "<PledgeCertificateSigningRequest>\n";
                    xmlBody += "<Subject>" + subject + "</Subject>\n";
                    xmlBody += "<PublicKeyFormat>RSA</PublicKeyFormat>";
                    xmlBody += "<PublicKey>" + client.publicKey + "</PublicKey>\n";
                    xmlBody += "<SignatureAlgorithm>SHA1WithRSA</SignatureAlgorithm>\n";
                    xmlBody += "<Signature>" + encodedSignature + "</Signature>\n";
                    xmlBody += "</PledgeCertificateSigningRequest>\n";
                    
                    String certificateURL = baseUrl + "clients/" + client.clientId + "/certificate";
                    certificateConnection =
                            connectionFactory.createConnection(this, certificateURL, "application/xml", xmlBody
                                    .getBytes(), null);
                    certificateConnection.start();
                } catch (Exception e) {
                    log.error("Error", e);
                    notifyFailed();
                }
                
            } else if (connection == certificateConnection) {
                ClientIdResponse cir = new ClientIdResponse();
                cir.parse(response);
                // The certificate from the reply is kept until the info request succeeds, and is
                // only then stored in the client data. The constructor checks this field to decide
                // whether registration is needed.
                certificate = cir.getCertificate();
                
                try {
                    
                    // The raw signature bytes of info form the request body, which is why it is
                    // sent as application/octet-stream.
                    byte[] signatureBytes = RsaKeys.sign(client.privateKey, info);
                    
                    String infoURL = baseUrl + "clients/" + client.clientId + "/info";
                    infoConnection =
                            connectionFactory.createConnection(this, infoURL, "application/octet-stream", signatureBytes, null);
                    infoConnection.start();
                } catch (Exception e) {
                    log.error("Error", e);
                    notifyFailed();
                }
                
            } else if (connection == infoConnection) {
                client.certificate = certificate;
                notifyRegistered();
                
            } else {
                // A 200 reply on a connection that is not one of the three counts as failure.
                notifyFailed();
            }
        } else {
            notifyFailed();
        }
    }
    
    public void onFailure(Connection connection) {
        log.info("httpConnectionError");
        notifyFailed();
    }
    
    public interface RegistrationListener {
        
        public void onRegistered(PledgeClientData client);
        
        public void onRegistrationFailed();
    }
}
