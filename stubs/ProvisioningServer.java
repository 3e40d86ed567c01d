/*
 * Stand-in for the provisioning server, so that the program can add profiles on this machine.
 * It is not the real server: a small HTTP server on 127.0.0.1 (JDK only) that answers what the
 * client asks, in the formats its parsers read (see the README), for the user codes listed in
 * profiles.txt beside it. It registers clients and checks their signatures, issues fresh random
 * secrets at key enrollment and prints each one ("enrolled <code> <key type> <key>"), and signs
 * the certificates it hands out with a key of its own. It also provisions IPT profiles through
 * the exchange that the device stand-in in stubs/iha speaks: M1 "M1:<device nonce>" gets M2
 * "M2:<server nonce>" and a fresh challenge, M3 "M3:<device nonce>:<server nonce>" gets M4
 * "M4:<hex secret>" (printed as "enrolled <code> IPT <secret>"). It routes on the path alone.
 *
 *   java stubs/ProvisioningServer.java <port> [profiles file]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Each request goes through handle, which reads the whole body and asks route to pick a reply by
 * method and path regex; a null reply becomes 404, a SecurityException 403, and any other
 * exception 400 with the exception text as body. The maps are shared state that require a fixed
 * order of calls: a client is registered first, then its certificate request stores its key in
 * clientKeys, which profile, info, enroll and ipt all require. profile then stores a challenge
 * under "client/code". enroll removes that challenge before checking it, so a failed enrollment
 * needs the profile to be fetched again. ipt reads the same challenge for M1 and removes it only
 * after a matching M3.
 */
public class ProvisioningServer {

    static final SecureRandom random = new SecureRandom();
    static final Map<String, String[]> profiles = new HashMap<>();
    /** Client id to its registration info, public key and the challenges of its profiles. */
    static final Map<String, String> clientInfo = new ConcurrentHashMap<>();
    static final Map<String, PublicKey> clientKeys = new ConcurrentHashMap<>();
    static final Map<String, String> challenges = new ConcurrentHashMap<>();
    /** IPT exchanges under way: the M2 challenge, then the M3 that must come with it. */
    static final Map<String, String[]> iptExchanges = new ConcurrentHashMap<>();
    static KeyPair serverKeys;
    static String base;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File data = new File(args.length > 1 ? args[1] : "stubs/profiles.txt");
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] fields = (line + "|").split("\\|", -1);
                profiles.put(fields[0], fields);
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024, random);
        serverKeys = generator.generateKeyPair();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/2/";
        server.createContext("/", ProvisioningServer::handle);
        server.start();
        System.out.println("listening on " + base);
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] reply;
        try {
            reply = route(exchange.getRequestMethod(), path, body);
            if (reply == null) {
                status = 404;
                reply = new byte[0];
            }
        } catch (SecurityException e) {
            status = 403;
            reply = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + status);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    static byte[] route(String method, String path, byte[] body) throws Exception {
        Matcher m;
        if (path.equals("/")) {
            // The client probes the server's root for a 200 before it picks a proxy.
            return "provisioning server stand-in\n".getBytes(StandardCharsets.UTF_8);
        }
        if (method.equals("POST") && path.endsWith("/clients")) {
            String id = UUID.randomUUID().toString();
            clientInfo.put(id, form(body).getOrDefault("Info", ""));
            return xml("PledgeClient", "ClientID", id);
        }
        if (method.equals("POST") && (m = match(".*/clients/([^/]+)/certificate", path)) != null) {
            String id = m.group(1);
            String request = new String(body, StandardCharsets.UTF_8);
            String subject = tag(request, "Subject");
            PublicKey key = publicKey(tag(request, "PublicKey"));
            verify(key, subject.getBytes(StandardCharsets.UTF_8), tag(request, "Signature"));
            clientKeys.put(id, key);
            return xml("PledgeClient", "ClientID", id, "Certificate", certificate(subject, key));
        }
        if (method.equals("POST") && (m = match(".*/clients/([^/]+)/info", path)) != null) {
            String id = m.group(1);
            verify(clientKey(id), clientInfo.get(id).getBytes(StandardCharsets.UTF_8),
                    Base64.getEncoder().encodeToString(body));
            return new byte[0];
        }
        if (method.equals("GET") && (m = match(".*/clients/([^/]+)/profiles/([^/]+)", path)) != null) {
            return profile(m.group(1), m.group(2));
        }
        if (method.equals("POST") && (m = match(".*/clients/([^/]+)/keys/([^/]+)", path)) != null) {
            return enroll(m.group(1), m.group(2), form(body));
        }
        if (method.equals("POST") && (m = match(".*/clients/([^/]+)/ipt/([^/]+)", path)) != null) {
            return ipt(m.group(1), m.group(2), form(body));
        }
        if (method.equals("GET") && path.endsWith("/theme")) {
            return xml("PledgeTheme", "BackgroundURL", base + "images/background.png",
                    "ButtonBackgroundURL", base + "images/button.png",
                    "LogotypeURL", base + "images/logotype.png",
                    "ForegroundURL", base + "images/icon.png",
                    "BackgroundColor", "FF333333", "ButtonBackgroundColor", "FF003366",
                    "TextColor", "FF000000", "DisabledTextColor", "FF888888");
        }
        if (method.equals("GET") && (m = match(".*/images/(\\w+)\\.png", path)) != null) {
            switch (m.group(1)) {
                case "background": return png(320, 480, new Color(60, 60, 60));
                case "button": return png(260, 45, new Color(230, 230, 230));
                case "logotype": return png(120, 40, new Color(0, 51, 102));
                case "icon": return png(40, 40, new Color(0, 51, 102));
                default: return null;
            }
        }
        return null;
    }

    static byte[] profile(String client, String code) throws Exception {
        String[] p = profiles.get(code);
        if (p == null || !clientKeys.containsKey(client)) {
            return null;
        }
        String challenge = hex(16);
        challenges.put(client + "/" + code, challenge);
        return xml("PledgeProfile", "UserID", p[5], "CustomerID", p[2], "Name", p[1], "LockType", p[3],
                "SupportInfo", p[6], "SupportEmail", p[7], "SupportPhone", p[8], "SupportURL", p[9],
                "KeyEnrollmentURL", base + "clients/" + client + "/keys/" + code,
                "KeyEnrollmentChallenge", challenge, "KeyEnrollmentKeyType", p[4],
                "KeyEnrollmentSubject", "CN=" + p[5], "ThemeURL", base + "theme",
                "IptPolicy", p[10], "IptProvisioningURL", base + "clients/" + client + "/ipt/" + code);
    }

    static byte[] enroll(String client, String code, Map<String, String> form) throws Exception {
        String challenge = challenges.remove(client + "/" + code);
        if (challenge == null || !challenge.equals(form.get("Challenge"))) {
            throw new SecurityException("unknown challenge");
        }
        verify(clientKey(client), challenge.getBytes(StandardCharsets.UTF_8), form.get("Signature"));
        String type = form.get("KeyType");
        String key;
        String certificate = "";
        switch (type) {
            case "HOTP": key = "HOTP:" + hex(20) + ":0:6"; break;
            case "TOTP": key = "TOTP:1:" + hex(20) + ":0:30:6"; break;
            case "OCRA": key = "OCRA:[OCRA-1:HOTP-SHA1-8:QN08]:" + hex(20) + ":::::"; break;
            case "PKI":
                PublicKey pki = publicKey(form.get("PKIPublicKey")
                        .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
                verify(pki, challenge.getBytes(StandardCharsets.UTF_8), form.get("PKISignature"));
                certificate = certificate(form.get("PKISubject"), pki);
                key = certificate;
                break;
            default: throw new IllegalArgumentException("key type " + type);
        }
        System.out.println("enrolled " + code + " " + type + " " + key.replace("\n", ""));
        return xml("PledgeKeyEnrollment", "KeyType", type, "ProfileKey", key, "Certificate", certificate);
    }

    static byte[] ipt(String client, String code, Map<String, String> form) throws Exception {
        String challenge = form.get("Challenge");
        verify(clientKey(client), challenge.getBytes(StandardCharsets.UTF_8), form.get("Signature"));
        String message = new String(Base64.getDecoder().decode(form.get("Message")), StandardCharsets.UTF_8);
        String[] exchange = iptExchanges.get(client + "/" + code);
        if (challenge.equals(challenges.get(client + "/" + code)) && message.startsWith("M1:")) {
            String serverNonce = hex(16);
            String next = hex(16);
            iptExchanges.put(client + "/" + code, new String[] { next, message.replace("M1:", "M3:") + ":" + serverNonce });
            return xml("PledgeIptMessage", "Message", base64("M2:" + serverNonce), "Challenge", next);
        }
        if (exchange != null && challenge.equals(exchange[0]) && message.equals(exchange[1])) {
            iptExchanges.remove(client + "/" + code);
            challenges.remove(client + "/" + code);
            String secret = hex(20);
            System.out.println("enrolled " + code + " IPT " + secret);
            return xml("PledgeIptMessage", "Message", base64("M4:" + secret), "Challenge", "");
        }
        throw new SecurityException("unexpected IPT message");
    }

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static PublicKey clientKey(String client) {
        PublicKey key = clientKeys.get(client);
        if (key == null) {
            throw new SecurityException("unknown client");
        }
        return key;
    }

    static void verify(PublicKey key, byte[] data, String signature) throws Exception {
        Signature check = Signature.getInstance("SHA1withRSA");
        check.initVerify(key);
        check.update(data);
        if (!check.verify(Base64.getMimeDecoder().decode(signature))) {
            throw new SecurityException("bad signature");
        }
    }

    static PublicKey publicKey(String base64) throws Exception {
        return KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
    }

    /** The stand-in's own certificate: subject and public key, signed with the server key. */
    static String certificate(String subject, PublicKey key) throws Exception {
        String content = "Subject: " + subject + "\nPublicKey: "
                + Base64.getEncoder().encodeToString(key.getEncoded()) + "\n";
        Signature sign = Signature.getInstance("SHA256withRSA");
        sign.initSign(serverKeys.getPrivate());
        sign.update(content.getBytes(StandardCharsets.UTF_8));
        String signed = content + "Signature: " + Base64.getEncoder().encodeToString(sign.sign()) + "\n";
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(signed.getBytes(StandardCharsets.UTF_8))
                + "\n-----END CERTIFICATE-----";
    }

    static byte[] xml(String root, String... pairs) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">\n");
        for (int i = 0; i < pairs.length; i += 2) {
            s.append("<").append(pairs[i]).append(">").append(escape(pairs[i + 1]))
                    .append("</").append(pairs[i]).append(">\n");
        }
        return s.append("</").append(root).append(">\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) {
            throw new IllegalArgumentException("no " + name);
        }
        return m.group(1).trim();
    }

    static Map<String, String> form(byte[] body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
