/*
 * Encrypts and decrypts text with AES through the Bouncy Castle provider, keeping the key, the
 * plain text and the hex cipher text as instance state. A caller first runs initKey, which turns a
 * password padded with digits from a pepper into the key. The caller then either sets plain text,
 * calls encrypt and reads the hex result, or sets hex cipher text, calls decrypt and reads the
 * plain text. Encryption returns quietly when the key or its input is missing and leaves the
 * cipher text null. Decryption also returns quietly without a key or input, but it then leaves the
 * plain text as it was.
 */
package unnamed;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

public final class AesCipher
{
    /**
     * Set only by initKey and stays null while the padded password is empty; encrypt and decrypt
     * then do nothing.
     */
    private Key secretKey = null;
    private String plainText = null;
    private String cipherHex = null;
    private SecureRandom random = null;
    
    public AesCipher()
    {
       
        // The provider is registered at most once per JVM, and encrypt and decrypt ask for it by
        // the name BC.
        if (Security.getProvider("BC") == null)
        {
            int r = Security.insertProviderAt( new BouncyCastleProvider(), 2);
            if (r != 2)
            {
                System.out.println("WARNING BC Provider inserted at position "+r);
                System.out.println("Provider at position 2 is "+Security.getProviders()[2].getName());
            }
        }
        
        try
        {
            // This source is passed to the cipher on encryption. It stays null if the SUN provider
            // or its algorithm is missing, because those exceptions are only printed.
            random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchProviderException e)
        {
            e.printStackTrace();
        }
        
        
    }
    
    // Builds the AES key from the password, padded to 16 characters with hex digits taken from the pepper
    public void initKey(String password, String pepper)
    {
        String paddedPassword = password;

        if (password.length() < 16)
        {
            int pepperIndex = 0;
            // Worked example: "secret" has 6 characters, so positions 6 to 15 take pepper indexes
            // 0 to 9. With pepper "ab" these give A, B and then eight '0' digits, producing
            // "secretAB00000000". A password of 16 or more characters is used as it stands.
            for (int i=password.length(); i< 16; i++,pepperIndex ++)
            {
                char p = pickHexDigit(pepperIndex, pepper);
                paddedPassword = paddedPassword + p;
            }
        }
        
        if (paddedPassword == null || paddedPassword.equals(""))
        {
            return;
        }
      
        // Converting to hex and decoding again yields the password's bytes in the platform
        // charset, so the key length equals that byte count; 16 ASCII characters give a 16-byte
        // key.
        String passwordHex = bytesToHex(paddedPassword); 
               
        byte[] bk = Hex.decode(passwordHex.getBytes());
    
        secretKey = new SecretKeySpec(bk, "AES");
    }
    
    // Returns the first hex digit (upper case) of hexstr at or after the given position, or '0' if there is none
    private static char pickHexDigit(int index, String hexstr)
    {
        char result = '0';
        if (hexstr == null || (hexstr != null && hexstr.length() == 0) || index >= hexstr.length())
        {
            result = '0';
        }
        else
        {
            // The scan starts at index and moves right past non-hex characters, so neighbouring
            // indexes can return the same digit. With pepper "a-b", index 0 gives 'A' and indexes
            // 1 and 2 both give 'B'. An index past the end, or a tail with no hex digit, gives
            // '0'.
            boolean done = false;
            while (done == false)
            {
                char c = hexstr.toUpperCase().charAt(index);
                if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F'))
                {
                    result = c;
                    done = true;
                }
                index++;
                if (index >= hexstr.length())
                {
                    done = true;
                }
            }
        }
        return result;
    }
    
    public void setPlainText(String plain)
    {
        plainText = plain; 
    }
    
    public String getPlainText()
    {
        return plainText; 
    }
    
    public void setCipherHex(String cipher)
    {
        cipherHex = cipher;
    }
    
    public String getCipherHex()
    {
        return cipherHex;
    }
    
    public void encrypt()
    {
       // A failed encryption leaves no cipher text behind.
       cipherHex = null;
       if (secretKey == null || plainText == null)
       {
           return;
       }
        
       byte[] raw = null;
       Cipher cipher = null;
       try
       {
           cipher = Cipher.getInstance("AES", "BC");
           cipher.init(Cipher.ENCRYPT_MODE, secretKey, random);
           // Plaintext
           byte[] ptbyt = plainText.getBytes();
           // The plain text becomes bytes through the platform default charset, and decrypt turns
           // bytes back the same way. The encrypted bytes are then stored as hex text.
           raw = cipher.doFinal(ptbyt);

           // Set Hex
           cipherHex = new String(Hex.encode(raw));
       }
       catch (NoSuchProviderException e)
       {
           // Each failure is only printed, so callers learn of it solely through getCipherHex
           // returning null.
           e.printStackTrace();
       }
       catch (NoSuchAlgorithmException e)
       {
           e.printStackTrace();
       }
       catch (NoSuchPaddingException e)
       {
           e.printStackTrace();
       }
       catch (InvalidKeyException e)
       {
           e.printStackTrace();
       }
       catch (BadPaddingException e)
       {
           e.printStackTrace();
       }
       catch (IllegalBlockSizeException e)
       {
           e.printStackTrace();
       } 
    }
    
    /**
     * Unlike encrypt, failures such as a wrong key or damaged cipher text are thrown to the
     * caller, and plainText then keeps its earlier value.
     */
    public void decrypt() throws Exception
    {
        if (secretKey == null || cipherHex == null)
        {
            return;
        }
        Cipher cipher =  Cipher.getInstance("AES", "BC");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] encrypted = Hex.decode(cipherHex.getBytes());
        byte[] raw2 = cipher.doFinal(encrypted);
        plainText = new String(raw2);
    }

    /**
     * Writes each byte as two upper-case hex digits, padding values below 0x10 with a leading
     * zero: byte 0x0A gives "0A" and 's' (0x73) gives "73".
     */
    private static String bytesToHex(String bytestring)
    {
        byte[] buf = bytestring.getBytes();

        java.lang.StringBuffer strbuf = new java.lang.StringBuffer(buf.length * 2);

        int i;

        for (i = 0; i < buf.length; i++)
        {
            if (((int) buf[i] & 0xff) < 0x10)
            {
                strbuf.append("0");
            }

            strbuf.append(java.lang.Long.toHexString((int) buf[i] & 0xff).toUpperCase());
        }
        return strbuf.toString();

    }
}
