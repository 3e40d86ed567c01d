/*
 * Encrypts or decrypts byte arrays with AES in ECB mode with PKCS5 padding, using a key derived
 * from a salt and a password. Both public methods go through crypt, which joins salt and password,
 * hashes them into a 16-byte key and runs a single doFinal.
 */
package unnamed;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto 
{
    
    static
    {
        LoggerFactory.getLogger("CryptoUtilsAES");
    }
    
    public static byte[] encrypt(byte[] data, String salt, String password) throws Exception
    {
        return crypt(true, data, salt, password);
    }

    public static byte[] decrypt(byte[] data, String salt, String password) throws Exception
    {
        return crypt(false, data, salt, password);
    }

    private static byte[] crypt(boolean encryptMode, byte[] data, String salt, String password) throws Exception 
    {
        String keyString = "";
        
        // A null salt or password is skipped, so only the other part feeds the key; with both null
        // the key comes from empty input.
        if (salt != null)
        {
            keyString += salt;
        }
        if (password != null)
        {
            keyString += password;
        }
        
        // Derive encryption key from password and salt 
        byte[] passwordBytes = keyString.getBytes("UTF-8");
        byte[] aKey = deriveKey(passwordBytes);
        
        SecretKeySpec keySpec = new SecretKeySpec(aKey,"AES");
        
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        if (encryptMode) 
        {
            cipher.init(Cipher.ENCRYPT_MODE,keySpec);
        } else 
        {
            cipher.init(Cipher.DECRYPT_MODE,keySpec);
        }
        
        // Encrypted output is padded up to the next multiple of 16 bytes, so 20 input bytes give
        // 32 and exactly 16 give 32. Decryption strips that padding and throws when it does not
        // check out.
        return cipher.doFinal(data);
    }
    
    
    private static byte[] deriveKey(byte[] passBytes) throws Exception
    {
        // Key is the first 16 bytes of the SHA-1 digest
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // SHA-1 yields 20 bytes, and the last 4 are dropped to fit a 128-bit AES key.
        byte[] aKey = sha1.digest(passBytes);
        byte[] padKey = new byte[16];
        for (int i = 0; i < padKey.length; i++) 
        {
            padKey[i] = aKey[i];
        }
        
        return padKey;
    }
    
}
