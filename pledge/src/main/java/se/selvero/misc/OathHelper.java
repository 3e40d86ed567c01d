package se.selvero.misc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Vector;

import se.selvero.CustomerProfile;
import unnamed.AesCipher;
import unnamed.AesCrypto;
import unnamed.CodecUtils;

/**
 * Reads legacy profile files and handles the OATH keys and counters of their profiles.
 *
 * A profiles.nep file is a Java object stream of two objects. The first is the file's GUID,
 * AES-encrypted with the master key (AesCrypto, password only) and written as hex text. The
 * second holds the profiles: either a Vector of CustomerProfile, or that Vector serialized and
 * AES-encrypted with the GUID (AesCrypto, password only) as a byte array. A profile's OATH key is
 * hex text; a key encrypted with a PIN is "{AES}" followed by the AesCipher hex of the key, made
 * with the PIN and the GUID as pepper. Counters are decimal text.
 */
public final class OathHelper {

	private static final String ENCRYPTED_PREFIX = "{AES}";

	/** Master key of the files read, until another one is set. */
	private static String key = "<DEFAULT_MASTER_KEY>";

	/** GUID of the last file read; it is the pepper of the PIN-encrypted keys. */
	private static String guid = "";

	public static void setKey(String masterKey) {
		key = masterKey;
	}

	/**
	 * Returns the file's GUID, "wrongpassword" when the master key does not open it, or null when
	 * the file cannot be read.
	 */
	public String readGuid(File file) {
		Object encryptedGuid;
		try {
			encryptedGuid = readObjects(file)[0];
		} catch (Exception e) {
			return null;
		}
		try {
			guid = new String(AesCrypto.decrypt(CodecUtils.hexToBytes((String) encryptedGuid), null, key), "UTF-8");
			return guid;
		} catch (Exception e) {
			return "wrongpassword";
		}
	}

	/**
	 * Returns the profiles when the file holds them unencrypted, otherwise null.
	 */
	@SuppressWarnings("unchecked")
	public Vector<CustomerProfile> readProfiles(File file) {
		try {
			Object profiles = readObjects(file)[1];
			if (profiles instanceof Vector) {
				return (Vector<CustomerProfile>) profiles;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns the profiles that the file holds encrypted with its GUID, or an empty Vector when
	 * they cannot be read.
	 */
	@SuppressWarnings("unchecked")
	public static Vector<CustomerProfile> loadProfiles(String guid, File file) {
		try {
			byte[] encrypted = (byte[]) readObjects(file)[1];
			byte[] serialized = AesCrypto.decrypt(encrypted, null, guid);
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialized));
			try {
				return (Vector<CustomerProfile>) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return new Vector<CustomerProfile>();
		}
	}

	private static Object[] readObjects(File file) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return new Object[] { in.readObject(), in.readObject() };
		} finally {
			in.close();
		}
	}

	public boolean isEncryptedKey(String oathKey) {
		return oathKey != null && oathKey.startsWith(ENCRYPTED_PREFIX);
	}

	public String encryptKey(String pin, String oathKey) {
		AesCipher cipher = new AesCipher();
		cipher.initKey(pin, guid);
		cipher.setPlainText(oathKey);
		cipher.encrypt();
		if (cipher.getCipherHex() == null) {
			throw new IllegalArgumentException("The key could not be encrypted with this PIN");
		}
		return ENCRYPTED_PREFIX + cipher.getCipherHex();
	}

	/**
	 * Returns the clear key, or null when the PIN does not open it.
	 */
	public String decryptKey(String oathKey, String pin, String salt) {
		if (!isEncryptedKey(oathKey)) {
			return oathKey;
		}
		try {
			AesCipher cipher = new AesCipher();
			cipher.initKey(pin, salt);
			cipher.setCipherHex(oathKey.substring(ENCRYPTED_PREFIX.length()));
			cipher.decrypt();
			return cipher.getPlainText();
		} catch (Exception e) {
			return null;
		}
	}

	public String encodeCounter(int counter) {
		return String.valueOf(counter);
	}

	public int decodeCounter(String counter) {
		return Integer.parseInt(counter);
	}

	/**
	 * Returns the next counter, or "-1" when the counter is not a number.
	 */
	public String incrementCounter(String counter) {
		try {
			return encodeCounter(decodeCounter(counter) + 1);
		} catch (NumberFormatException e) {
			return "-1";
		}
	}
}
