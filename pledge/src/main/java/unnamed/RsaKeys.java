/*
 * Creates RSA key pairs as Base64 text and signs messages with such a private key using SHA-1 with
 * RSA. generateKeyPairStrings returns a two-element array whose slots are chosen by
 * privateKeyIndex and publicKeyIndex, and sign accepts the private-key string from that array.
 */
package unnamed;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public final class RsaKeys
{
    public static int privateKeyIndex = 0;
    public static int publicKeyIndex = 1; 
    
    public static String[] generateKeyPairStrings(int keysize) throws Exception
    {
        KeyPairGenerator kpgen = KeyPairGenerator.getInstance("RSA");
        kpgen.initialize(keysize, new SecureRandom());
        KeyPair kp = kpgen.generateKeyPair();
        PublicKey publicKey = kp.getPublic();
        PrivateKey privateKey = kp.getPrivate();
        String[] result = new String[2];
        // getEncoded gives PKCS#8 for the private key and X.509 for the public key, which is why
        // sign rebuilds the key from a PKCS8EncodedKeySpec.
        result[privateKeyIndex] = new String(Base64Codec.encode(privateKey.getEncoded()));
        result[publicKeyIndex] = new String(Base64Codec.encode(publicKey.getEncoded()));
        return result;
    }
    
    public static byte[] sign(String privateKey, String message) throws Exception 
    {
        byte[] data = Base64Codec.decode(privateKey);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(data);
        KeyFactory fact = KeyFactory.getInstance("RSA");
        PrivateKey priv = fact.generatePrivate(keySpec);

        Signature sig = Signature.getInstance("SHA1WithRSA"); 
        sig.initSign(priv);
        // The message becomes bytes through the platform default charset, so a verifier must hash
        // the same bytes.
        sig.update(message.getBytes());
        return sig.sign();
    }

}
