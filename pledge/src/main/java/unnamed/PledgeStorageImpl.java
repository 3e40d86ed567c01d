/*
 * Keeps a client key record, profile descriptions, themes and per-profile secret entries in files
 * under two configured directories, each written as a version int followed by DataOutputStream
 * fields. Secrets get two layers of encryption through AesCrypto: putData encrypts with the entry
 * pin and then with the shared masterKey, and getData removes them in reverse order. masterKey,
 * profilesDir and contentsDir are static, so every instance shares them; the constructor sets the
 * directories, and unlock or changeMasterPassword replace the key. unlock drops a candidate key
 * when getStore returns null, which happens when the client record in contentsDir fails to decrypt
 * with it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import se.selvero.misc.AppConfig;

/**
 * 
 * Storage for Profiles including the en/decryption.
 *
 */
public final class PledgeStorageImpl implements ConfigStore {
	/**
	 * Never null after construction: a null argument is replaced by a new AppConfig.
	 */
	private AppConfig config;

    /**
     * Shared by all instances as the outer key for secret entries and the key for the client
     * record; the static block below replaces this initial value when the class loads, and unlock,
     * unlockWithDefault and reencryptProfiles reassign it later.
     */
    private static String  masterKey          = "connected";
    /**
     * Code points of the default key; unlock and changeMasterPassword rebuild the same string from
     * them to pad short passwords, and their substring calls up to index 16 rely on this array
     * having exactly 16 entries.
     */
    private static final int [] keyChars             = {0x4b, 0x45, 0x59, 0x5f, 0x50, 0x4c, 0x41, 0x43, 0x45, 0x48, 0x4f, 0x4c, 0x44, 0x45, 0x52, 0x5f};

    /**
     * Static like masterKey, so each constructor call overwrites the directories for every
     * existing instance; the config of the last constructed instance wins.
     */
    private static String  profilesDir        = null;
    private static String  contentsDir        = null;
    private Logger log                 = LoggerFactory.getLogger("PledgeStorageImpl");

    static {
        // Runs once at class load, so masterKey already holds the default key before any instance
        // exists and unlockWithDefault works without a prior unlock.
        StringBuilder key = new StringBuilder();
        for (int c: keyChars) {
            key.append((char)c);
        }
        masterKey = key.toString();
    }

    /**
     * Delegates with null, which makes the other constructor fall back to a new AppConfig.
     */
    public PledgeStorageImpl() {
		this(null);
	}

    public PledgeStorageImpl(AppConfig config) {
		if(config != null){
			this.config = config;
		}
		else {
			this.config = new AppConfig();
		}
		// contentsDir is later joined directly to a file name with no separator added, so the
		// configured value must end with a path separator.
		profilesDir = this.config.getProfilesDir();
		log.debug("PROFILES_DIR: "+profilesDir);
		contentsDir = this.config.getContentsDir();
		log.debug("CONTENTS_DIR: "+contentsDir);

	}

    /**
     * Passes the default key unchanged; unlock uses a password equal to the default key as is, so
     * no cutting or padding happens.
     */
    @Override
    public final void unlockWithDefault() throws PledgeException {
        unlock(masterKey);
    }

    /**
     * Turns the password into a 16-char key, makes it the shared masterKey and tests it by reading
     * the client record. If getStore returns null or throws, the previous key is put back and a
     * PledgeException with an empty message is thrown. A null or empty password selects the
     * default key.
     */
    @Override
    public final void unlock(String password) throws PledgeException {

        StringBuilder key = new StringBuilder();
        for (int c: keyChars) {
            key.append((char)c);
        }

        // Other passwords are cut to 8 chars and padded from the default key to 16 chars.
        if (password == null || password.equals("")) {
            password = key.toString();
        }
        else if (password.equals(key.toString()) == false) {
            if ( password.length() > 8) {
                password = password.substring(0, 8);
            }
            // Fills up to 16 chars from the default key at the same positions: "secret" (6 chars)
            // gets default-key chars 6 to 15 appended, while "abcdefghijk" is first cut to
            // "abcdefgh" and then gets chars 8 to 15.
            password = password + key.toString().substring(password.length(), 16);
        }

        // A password that does not open the store leaves the key as it was.
        String previousKey = masterKey;
        // The key has to be in masterKey before getStore runs, because getStore reads the key from
        // that field instead of taking a parameter.
        masterKey = password;

        try {
            PledgeClientData pcd = getStore();
            // getStore returns null only when the stored record fails to decrypt; a missing or
            // unreadable file yields a non-null object, and the key is then kept.
            if (pcd == null){
                throw new PledgeException("");
            }
        }
        catch (Exception e){
            // Puts the earlier key back so a failed attempt leaves masterKey as it was before the
            // call.
            masterKey = previousKey;
            throw new PledgeException("");
        }
    }

    @Override
	public final AppConfig getConfig() {
		return config;
	}

    /**
     * The argument becomes the new key: it is cut and padded to 16 chars as in unlock, and all
     * stored data is moved from the current masterKey to it. There is no equality test for the
     * default key here, but the default key cut to 8 and padded from itself gives back the same 16
     * chars, so the outcome matches unlock.
     */
    @Override
    public final boolean changeMasterPassword(String currentPassword) {
        StringBuilder key = new StringBuilder();
        for (int c: keyChars) {
            key.append((char)c);
        }

        if (currentPassword == null || currentPassword.equals("")) {
            currentPassword = key.toString();
        }
        else {
            if ( currentPassword.length() > 8) {
                currentPassword = currentPassword.substring(0, 8);
            }
            currentPassword = currentPassword + key.toString().substring(currentPassword.length(), 16);
        }

        // Captured before reencryptProfiles reassigns masterKey; it is the key the current files
        // were written with.
        String oldMasterKey = masterKey;

		// Returns false when any entry could not be moved; masterKey holds the new key afterwards
		// either way.
		return reencryptProfiles(oldMasterKey, currentPassword);
	}

	/**
	 * Returns false when an entry could not be re-encrypted; that entry is left as it was.
	 */
	private boolean reencryptProfiles(String oldKey, String newKey) {
        // Stays true only if the entry of every listed profile decrypts with oldKey and encrypts
        // with newKey without throwing.
        boolean done = true;

        // getStore reads masterKey, so the old key must be in place for the client record to
        // decrypt.
        masterKey = oldKey;

        PledgeClientData data = getStore();

        // Switching to newKey before setStore rewrites the client record under the new key; the
        // rest of this method and all later calls use newKey.
        masterKey = newKey;
        setStore(data);

		// Names come from the .profile files only; a secret file with no matching .profile file is
		// not moved.
		Vector<String> profiles = listNames();
		for (int i=0; i<profiles.size(); i++) {
			String profileName = profiles.get(i);

            // Null when no secret file exists for the name; decryptEntry and encryptEntry then
            // pass null through and saveEntry writes nothing, so such a profile does not clear
            // done.
            AuthResult entry = findEntry(profileName);

			try {
				// Removes only the outer master-key layer; the pin layer underneath stays intact,
				// which is why no pin is needed to change the master key.
				entry = decryptEntry(entry, oldKey);
			}
			catch (Exception e) {
				done = false;
				continue;
			}

			try {
				entry = encryptEntry(entry, newKey);
			}
			catch (Exception e) {
				done = false;
				continue;
			}

			// Overwrites the file of this entry under the same name and type extension.
			saveEntry(profileName, entry);

		}
		return done;
	}

	/**
	 * Re-keys one entry from pin to newPin by reading it with the old pin and storing it with the
	 * new one. With a wrong pin getData returns null, and putData then encrypts and saves nothing,
	 * so the stored entry stays unchanged and no error is raised.
	 */
	@Override
	public final void saveProfileEntry(String entryID, String pin, String newPin){
		AuthResult entry = getData(entryID, pin);
		putData(entryID, newPin, entry);
    }

	/**
	 * True only when a secret file exists for the id and both the master-key layer and the pin
	 * layer decrypt without throwing.
	 */
	@Override
	public final boolean checkPassword(String id, String pin){
		AuthResult entry = getData(id, pin);
        return entry != null;
	}

    @Override
    public final boolean containsEntry(String entryId, String pin) {
        return checkPassword(entryId, pin);
    }

    @Override
    public final boolean isMissingEntry(String entryId) {
        String pin = null;
        return !checkPassword(entryId, pin);
    }

    /**
     * Reads the client record from contentsDir and decrypts its five fields with masterKey.
     * Returns null when any field fails to decrypt; a missing or unreadable file, or a version
     * other than 1, yields the freshly created object with its default field values.
     */
    @Override
	public final PledgeClientData getStore() {

		// Copies masterKey once so all five fields are decrypted with the same key.
		String key = masterKey;

		PledgeClientData pcd = new PledgeClientData();
		DataInputStream dis = null;
		FileInputStream fis = null;

		try {

			fis = new FileInputStream(contentsDir + "pledge.client");
			dis = new DataInputStream(fis);

			// Only version 1 is known; the five strings are hex text of ciphertext, read in the
			// order setStore writes them.
			switch (dis.readInt()) {
				case 1:
					pcd.guid = dis.readUTF();
					pcd.clientId = dis.readUTF();
					pcd.privateKey = dis.readUTF();
					pcd.publicKey = dis.readUTF();
					pcd.certificate = dis.readUTF();
                    try {
                        // Each field is hex-decoded, decrypted with the same key and third
                        // argument, and turned into a String with the platform charset, matching
                        // getBytes in setStore.
                        pcd.guid = new String(AesCrypto.decrypt(CodecUtils.hexToBytes(pcd.guid), key, "SALT_PLACEHOLDER"));
                        pcd.clientId = new String(AesCrypto.decrypt(CodecUtils.hexToBytes(pcd.clientId), key, "SALT_PLACEHOLDER"));
                        pcd.privateKey = new String(AesCrypto.decrypt(CodecUtils.hexToBytes(pcd.privateKey), key, "SALT_PLACEHOLDER"));
                        pcd.publicKey = new String(AesCrypto.decrypt(CodecUtils.hexToBytes(pcd.publicKey), key, "SALT_PLACEHOLDER"));
                        pcd.certificate = new String(AesCrypto.decrypt(CodecUtils.hexToBytes(pcd.certificate), key, "SALT_PLACEHOLDER"));
                    }
                    catch (Exception e){
                        log.info("WRONG MASTER PASSWORD!!!");
                        // This null is how unlock learns that a key is wrong; the field values
                        // read so far are discarded.
                        return null;
                    }
					break;
			}

		} catch (IOException e) {
			log.error("Could not load pledge client object");
		} finally {
			// The streams are still null if opening the file failed; the resulting exceptions on
			// close are swallowed.
			try {
				dis.close();
			} catch (Exception e) {
			}
			try {
				fis.close();
			} catch (Exception e) {
			}
		}

		return pcd;
	}

	/**
	 * Writes the client record as version 1 with five hex-encoded ciphertext fields under the
	 * current masterKey, the layout getStore reads. Every error, including a null field, is only
	 * logged; because FileOutputStream empties the file when it opens, a failure can leave the
	 * file shorter than a full record.
	 */
	@Override
	public final void setStore(PledgeClientData pcd) {

		DataOutputStream dos = null;
		FileOutputStream fos = null;

		try {

			fos = new FileOutputStream(contentsDir + "pledge.client" );
			dos = new DataOutputStream(fos);

			// The fields are reassigned on the object made by the copy constructor, not on the
			// argument, so the caller's pcd keeps its plaintext values.
			pcd = new PledgeClientData(pcd);

			pcd.guid = CodecUtils.bytesToHex(AesCrypto.encrypt(pcd.guid.getBytes(), masterKey, "SALT_PLACEHOLDER"));
			pcd.clientId = CodecUtils.bytesToHex(AesCrypto.encrypt(pcd.clientId.getBytes(), masterKey, "SALT_PLACEHOLDER"));
			pcd.privateKey = CodecUtils.bytesToHex(AesCrypto.encrypt(pcd.privateKey.getBytes(), masterKey, "SALT_PLACEHOLDER"));
			pcd.publicKey = CodecUtils.bytesToHex(AesCrypto.encrypt(pcd.publicKey.getBytes(), masterKey, "SALT_PLACEHOLDER"));
			pcd.certificate = CodecUtils.bytesToHex(AesCrypto.encrypt(pcd.certificate.getBytes(), masterKey, "SALT_PLACEHOLDER"));

			dos.writeInt(1);

			dos.writeUTF(pcd.guid);
			dos.writeUTF(pcd.clientId);
			dos.writeUTF(pcd.privateKey);
			dos.writeUTF(pcd.publicKey);
			dos.writeUTF(pcd.certificate);

		} catch (Exception e) {
			log.error("Could not save pledge client object", e);
		} finally {
			try {
				dos.close();
			} catch (Exception e) {
			}
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads the profile description for name, which is stored without encryption. Versions 1 and 2
	 * share the same field order and version 2 adds the button text at the end; an unknown version
	 * returns null without logging, and any read error is logged and also returns null.
	 */
	@Override
	public final TokenEntry getEntry(String name) throws ProfileException{

		TokenEntry profile = null;

		DataInputStream dis = null;
		FileInputStream fis = null;

		try {
			fis = new FileInputStream((profilesDir + "%1.profile").replace("%1", name));
			dis = new DataInputStream(fis);

			int version = dis.readInt();

			switch (version) {
				case 1:
					profile = new TokenEntry();
					profile.setUserId(dis.readUTF());
					profile.setCustomerID(dis.readUTF());
					profile.setName(dis.readUTF());
					profile.setLockType(dis.readInt());
					profile.setValidBefore(dis.readUTF());
					profile.setSignURL(dis.readUTF());
					profile.setSupportURL(dis.readUTF());
					profile.setSupportPhone(dis.readUTF());
					profile.setSupportEmail(dis.readUTF());
					profile.setSupportInfo(dis.readUTF());
					profile.setKeyEnrollmentURL(dis.readUTF());
					profile.setKeyEnrollmentChallenge(dis.readUTF());
					profile.setKeyEnrollmentKeyType(dis.readUTF());
					profile.setKeyEnrollmentSubject(dis.readUTF());
					profile.setThemeURL(dis.readUTF());
					profile.setLockAttempts(dis.readInt());
					// The profile ID comes from the file name, not from a stored field.
					profile.setProfileID(name);
					break;
				case 2:
					profile = new TokenEntry();
					profile.setUserId(dis.readUTF());
					profile.setCustomerID(dis.readUTF());
					profile.setName(dis.readUTF());
					profile.setLockType(dis.readInt());
					profile.setValidBefore(dis.readUTF());
					profile.setSignURL(dis.readUTF());
					profile.setSupportURL(dis.readUTF());
					profile.setSupportPhone(dis.readUTF());
					profile.setSupportEmail(dis.readUTF());
					profile.setSupportInfo(dis.readUTF());
					profile.setKeyEnrollmentURL(dis.readUTF());
					profile.setKeyEnrollmentChallenge(dis.readUTF());
					profile.setKeyEnrollmentKeyType(dis.readUTF());
					profile.setKeyEnrollmentSubject(dis.readUTF());
					profile.setThemeURL(dis.readUTF());
					profile.setLockAttempts(dis.readInt());
					profile.setButtonText(dis.readUTF());
					profile.setProfileID(name);
					break;
			}

		} catch (Exception e) {
			log.error("Could not load profiles", e);
			return null;
		} finally {
            try { dis.close(); } catch(Exception e) {}
            try { fis.close(); } catch(Exception e) {}
		}

		return profile;
	}

	/**
	 * Writes the profile in the version 2 layout getEntry reads. Every string getter must return
	 * non-null, because writeUTF throws on null; such a failure and any I/O error are only logged.
	 */
	@Override
	public final void putEntry(String name, TokenEntry profile) throws ProfileException{

		FileOutputStream fos = null;
		DataOutputStream dos = null;

		try {
			fos = new FileOutputStream((profilesDir  + "/%1.profile").replace("%1", name));
			dos = new DataOutputStream(fos);

			// Always write last version
			dos.writeInt(2);

			// The order here must match both read cases in getEntry; adding a field means a new
			// version number and a new case there.
			dos.writeUTF(profile.getUserId());
			dos.writeUTF(profile.getCustomerID());
			dos.writeUTF(profile.getName());
			dos.writeInt(profile.getLockType());
			dos.writeUTF(profile.getValidBefore());
			dos.writeUTF(profile.getSignURL());
			dos.writeUTF(profile.getSupportURL());
			dos.writeUTF(profile.getSupportPhone());
			dos.writeUTF(profile.getSupportEmail());
			dos.writeUTF(profile.getSupportInfo());
			dos.writeUTF(profile.getKeyEnrollmentURL());
			dos.writeUTF(profile.getKeyEnrollmentChallenge());
			dos.writeUTF(profile.getKeyEnrollmentKeyType());
			dos.writeUTF(profile.getKeyEnrollmentSubject());
			dos.writeUTF(profile.getThemeURL());
			dos.writeInt(profile.getLockAttempts());
			dos.writeUTF(profile.getButtonText());

		} catch (Exception e) {
			log.error("Could not save profile", e);
		} finally {
            try { dos.close(); } catch(Exception e) {}
            try { fos.close(); } catch(Exception e) {}
		}
	}

	/**
	 * Writes the theme as version 1: four pairs of a URL string and a length-prefixed image, then
	 * four colour ints. loadTheme reads the pairs in exactly this order, so a change must be made
	 * in both methods. Errors are only logged.
	 */
	@Override
	public final void setAttributes(String name, Branding branding)  {

		FileOutputStream fos = null;
		DataOutputStream dos = null;

		try {
			fos = new FileOutputStream(profilesDir + "/" + name + ".theme");
			dos = new DataOutputStream(fos);

			dos.writeInt(1);

			dos.writeUTF(branding.getBackgroundURL());
			writeBytes(dos, branding.getBackgroundImage());

			dos.writeUTF(branding.getForegroundURL());
			writeBytes(dos, branding.getButtonBackgroundImage());

			dos.writeUTF(branding.getButtonBackgroundURL());
			writeBytes(dos,branding.getForegroundImage());

			dos.writeUTF(branding.getLogotypeURL());
			writeBytes(dos,branding.getLogotypeImage());

			dos.writeInt(branding.getBackgroundColor());
			dos.writeInt(branding.getButtonBackgroundColor());
			dos.writeInt(branding.getTextColor());
			dos.writeInt(branding.getDisabledTextColor());

		} catch (Exception e) {
			log.error("Could not save theme", e);
		} finally {
            try { dos.close(); } catch(Exception e) {}
            try { fos.close(); } catch(Exception e) {}
		}
	}

	/**
	 * Mirrors setAttributes field for field. Returns null on any read error or on a version other
	 * than 1; an image stored with length 0 comes back as null.
	 */
	@Override
	public final Branding loadTheme(String name) {

		FileInputStream fis = null;
		DataInputStream dis = null;

		Branding branding = null;

		try {
			fis = new FileInputStream(profilesDir + "/" + name + ".theme");
			dis = new DataInputStream(fis);

			int version = dis.readInt();

			switch (version) {
			case 1:
				branding = new Branding();

				branding.setBackgroundURL(dis.readUTF());
				branding.setBackgroundImage(readBytes(dis));

				branding.setForegroundURL(dis.readUTF());
				branding.setButtonBackgroundImage(readBytes(dis));

				branding.setButtonBackgroundURL(dis.readUTF());
				branding.setForegroundImage(readBytes(dis));

				branding.setLogotypeURL(dis.readUTF());
				branding.setLogotypeImage( readBytes(dis));

				branding.setBackgroundColor(dis.readInt());
				branding.setButtonBackgroundColor(dis.readInt());
				branding.setTextColor(dis.readInt());
				branding.setDisabledTextColor(dis.readInt());
				break;
			}

		} catch (Exception e) {
			log.error("Could not load theme", e);
			return null;
		} finally {
            try { dis.close(); } catch(Exception e) {}
            try { fis.close(); } catch(Exception e) {}
		}

		return branding;
	}

	/**
	 * Writes a 4-byte length and then the raw bytes; null and an empty array both produce length
	 * 0, so readBytes turns either of them into null.
	 */
	private static void writeBytes(DataOutputStream dos, byte[] bytes) throws Exception {
		if (bytes == null) {
			dos.writeInt(0);
			return;
		}
		dos.writeInt(bytes.length);
		dos.write(bytes);
	}

	/**
	 * Reads the length written by writeBytes and then the bytes into a new array of that size. A
	 * negative length makes the allocation throw, which the caller's catch turns into a null
	 * result.
	 */
	private static byte[] readBytes(DataInputStream dis) throws Exception {
		int length = dis.readInt();
		if (length == 0){
			return null;
		}

		byte[] bytes = new byte[length];

		dis.read(bytes);

		return bytes;
	}

    /**
     * Lists profile names by stripping .profile from the matching file names in profilesDir. If
     * the directory does not exist or cannot be listed, File.list returns null, the exception is
     * swallowed and an empty vector is returned.
     */
    @Override
	public final Vector<String> listNames() throws ProfileException {
		Vector<String> names = new Vector<String>();

		try {
			File f = new File(profilesDir);
			String[] fileNames = f.list();

			for (int i = 0; i < fileNames.length; i++) {
				// Only .profile files count; theme and secret files in the same directory are
				// ignored.
				if (fileNames[i].endsWith(".profile")) {
					names.add( fileNames[i].replace(".profile",""));
				}
			}
		}
		catch (Exception e) {
		}

		return names;
	}

    /**
     * Entries are stored with the pin layer inside and the master-key layer outside, which lets
     * reencryptProfiles swap the outer layer without knowing any pin. A null entry or one of an
     * unknown type passes through both steps unchanged, and saveEntry then writes nothing.
     */
    @Override
    public final void putData(String id, String pin, AuthResult entry) throws ProfileException{

        // Encrypt the secrets with the pin. An entry that cannot be encrypted is not saved.
        try {
            entry = encryptEntry(entry, pin);
        }
        catch (Exception e) {
            throw new ProfileException("Could not encrypt the data of " + id);
        }

        // Then encrypt the secrets with the master key.
        try {
            entry = encryptEntry(entry, masterKey);
        }
        catch (Exception e) {
            throw new ProfileException("Could not encrypt the data of " + id);
        }

        // saveEntry logs write errors instead of throwing, so a ProfileException from this method
        // comes only from encryption.
        saveEntry(id, entry);
    }

    /**
     * Returns the plaintext entry, or null when no secret file exists for id or when either layer
     * fails to decrypt. The master layer must come off first because putData added it last.
     */
    @Override
    public final AuthResult getData(String id, String pin) throws ProfileException{

        // Load stored secrets for profile
        AuthResult entry = findEntry(id);

        if (entry != null) {

            // Always decrypt entries with masterkey first. If fail return null.
            try {
                entry = decryptEntry(entry, masterKey);
            }
            catch (Exception e) { return null; }

            // Then decrypt entries with profile pin. If fail return null! false pin for this profile!
            try {
                entry = decryptEntry(entry, pin);
            }
            catch (Exception e) { return null; }

        }

        return entry;
    }

    /**
     * Picks the file extension and record layout from the runtime type of the entry and writes its
     * current field values, which are ciphertext when called from putData or reencryptProfiles.
     * Null and types other than the five handled write nothing; write errors are logged, not
     * thrown.
     */
    private void saveEntry(String id, AuthResult entry) throws ProfileException{


        if (entry instanceof HotpSpec) {

            HotpSpec encHotp = (HotpSpec)entry;

            FileOutputStream fos = null;
            DataOutputStream dos = null;

            try {
                fos = new FileOutputStream((profilesDir + "/%1.hotp").replace("%1", id));
                dos = new DataOutputStream(fos);

                // The leading int is the record version that the matching load method switches on.
                dos.writeInt(1);

                dos.writeUTF(encHotp.getSecret());
                dos.writeUTF(encHotp.getCounter());
                dos.writeUTF(encHotp.getName());
                dos.writeInt(encHotp.getDigits());
                dos.writeUTF(String.valueOf(encHotp.getDigits()));

            } catch (Exception e) {
                log.error("Could not save HOTPData", e);
            } finally {
                try { dos.close(); } catch(Exception e) {}
                try { fos.close(); } catch(Exception e) {}
            }
        }
        else if (entry instanceof TotpSpec) {

            TotpSpec encTotp = (TotpSpec)entry;

            FileOutputStream fos = null;
            DataOutputStream dos = null;

            try {
                fos = new FileOutputStream((profilesDir + "/%1.totp").replace("%1", id));
                dos = new DataOutputStream(fos);

                // TOTP records are written as version 2 with the name first; loadTotpEntry still
                // reads version 1 files that have no name.
                dos.writeInt(2);

                dos.writeUTF(encTotp.getName());
                dos.writeUTF(encTotp.getSecret());
                dos.writeUTF(encTotp.getAlgorithm());
                dos.writeUTF(encTotp.getDigits());
                dos.writeUTF(encTotp.getNote());
                dos.writeInt(encTotp.getPeriod());

            } catch (Exception e) {
                log.error("Could nog save TOTPData", e);
            } finally {
                try { dos.close(); } catch(Exception e) {}
                try { fos.close(); } catch(Exception e) {}
            }
        }
        else if (entry instanceof UsernamePassword) {

            // Only the username is ciphertext; the password is written as it is because
            // encryptEntry uses it as the third argument when encrypting the username.
            UsernamePassword encOcra = (UsernamePassword)entry;

            FileOutputStream fos = null;
            DataOutputStream dos = null;

            try {
                fos = new FileOutputStream((profilesDir + "/%1.ocra").replace("%1", id));
                dos = new DataOutputStream(fos);

                dos.writeInt(1);

                dos.writeUTF(encOcra.getUsername());
                dos.writeUTF(encOcra.getPassword());

            } catch (Exception e) {
                log.error("Could not save OCRAData", e);
            } finally {
                try { dos.close(); } catch(Exception e) {}
                try { fos.close(); } catch(Exception e) {}
            }
        }
        else if (entry instanceof PkiCredentials) {

            PkiCredentials encPki = (PkiCredentials)entry;

            FileOutputStream fos = null;
            DataOutputStream dos = null;

            try {
                fos = new FileOutputStream((profilesDir + "/%1.pki").replace("%1", id));
                dos = new DataOutputStream(fos);

                dos.writeInt(1);

                dos.writeUTF(encPki.getPrivateKey());
                dos.writeUTF(encPki.getPublicKey());
                dos.writeUTF(encPki.getCertificate());
                dos.writeUTF(encPki.getPassphrase());

            } catch (Exception e) {
                log.error("Could not save PKIData", e);
            } finally {
                try { dos.close(); } catch(Exception e) {}
                try { fos.close();} catch (Exception e) {}
            }
        }
        else if (entry instanceof IptTotpData) {

            // The label is written as it is since it serves as the third argument for encrypting
            // the token ID.
            IptTotpData encIptTotp = (IptTotpData)entry;

            FileOutputStream fos = null;
            DataOutputStream dos = null;

            try {
                fos = new FileOutputStream((profilesDir + "/%1.ipttotp").replace("%1", id));
                dos = new DataOutputStream(fos);

                dos.writeInt(1);

                dos.writeUTF(encIptTotp.getTokenId());
                dos.writeUTF(encIptTotp.getLabel());

            } catch (Exception e) {
                log.error("Could not save IPTData", e);
            } finally {
                try { dos.close(); } catch(Exception e) {}
                try { fos.close();} catch (Exception e) {}
            }
        }
    }

    /**
     * Probes the type extensions in a fixed order and loads the first file found, so if two secret
     * files share an id the type earlier in this order wins. Returns null when none exists.
     */
    private AuthResult findEntry(String id) throws ProfileException{

        if (fileExists(profilesDir + id + ".hotp")) {
            return loadHotpEntry(id);
        }

        if (fileExists(profilesDir + id + ".totp")) {
            return loadTotpEntry(id);
        }

        if (fileExists(profilesDir + id + ".ocra")) {
            return loadOcraEntry(id);
        }

        if (fileExists(profilesDir + id + ".pki")) {
            return loadPkiEntry(id);
        }

        if (fileExists(profilesDir + id + ".ipttotp")) {
            return loadIptTotpEntry(id);
        }

        return null;
    }

    /**
     * Reads a version 1 HOTP record in the field order saveEntry writes it; returns null on a read
     * error or an unknown version.
     */
    private HotpSpec loadHotpEntry(String id) {

        HotpSpec entry = null;

        FileInputStream fis = null;
        DataInputStream dis = null;

        try {
            fis = new FileInputStream((profilesDir + "/%1.hotp").replace("%1", id));
            dis = new DataInputStream(fis);

            int version = dis.readInt();

            switch (version) {
                case 1:

                    entry = new HotpSpec();
                    entry.setSecret(dis.readUTF());
                    entry.setCounter(dis.readUTF());
                    entry.setName(dis.readUTF());
                    entry.setDigits(dis.readInt());

                    break;
            }

        } catch (Exception e) {

            log.error("Could not load HOTPData", e);

            return null;
        } finally {
            try { dis.close(); } catch(Exception e) {}
            try { fis.close();} catch(Exception e) {}
        }

        return entry;
    }

    /**
     * Reads both TOTP layouts: version 1 has no stored name and gets the name "1", while version 2
     * starts with the name, as saveEntry writes it. Read errors and unknown versions return null.
     */
    private TotpSpec loadTotpEntry(String id) {

        TotpSpec entry = null;

        FileInputStream fis = null;
        DataInputStream dis = null;

        try {

            fis = new FileInputStream((profilesDir + "/%1.totp").replace("%1", id));
            dis = new DataInputStream(fis);

            int version = dis.readInt();

            switch (version) {
                case 1:

                    System.out.println("READING TOTP VERSION 1");

                    entry = new TotpSpec();

                    entry.setName("1");
                    entry.setSecret(dis.readUTF());
                    entry.setAlgorithm(dis.readUTF());
                    entry.setDigits(dis.readUTF());
                    entry.setNote(dis.readUTF());
                    entry.setPeriod(dis.readInt());

                    break;

                case 2:

                    System.out.println("READING TOTP VERSION 2");

                    entry = new TotpSpec();
                    entry.setName(dis.readUTF());
                    entry.setSecret(dis.readUTF());
                    entry.setAlgorithm(dis.readUTF());
                    entry.setDigits(dis.readUTF());
                    entry.setNote(dis.readUTF());
                    entry.setPeriod(dis.readInt());

                    break;
            }

        } catch (Exception e) {

            log.error("Could not load TOTPData", e);

            return null;

        } finally {
            try { dis.close(); } catch(Exception e) {}
            try { fis.close();} catch(Exception e) {}
        }

        return entry;
    }

    /**
     * Reads a version 1 .ocra record of username and password into a UsernamePassword; returns
     * null on a read error or an unknown version.
     */
    private UsernamePassword loadOcraEntry(String id) {

        UsernamePassword entry = null;

        FileInputStream fis = null;
        DataInputStream dis = null;

        try {

            fis = new FileInputStream((profilesDir + "/%1.ocra").replace("%1", id));
            dis = new DataInputStream(fis);

            int version = dis.readInt();

            switch (version) {
                case 1:

                    entry = new UsernamePassword();
                    entry.setUsername(dis.readUTF());
                    entry.setPassword(dis.readUTF());

                    break;
            }

        } catch (Exception e) {

            log.error("Could not load OCRAData", e);

            return null;
        } finally {
            try { dis.close(); } catch(Exception e) {}
            try { fis.close();} catch(Exception e) {}
        }

        return entry;
    }

    /**
     * Reads a version 1 .pki record of private key, public key, certificate and passphrase;
     * returns null on a read error or an unknown version.
     */
    private PkiCredentials loadPkiEntry(String id) {

        PkiCredentials entry = null;

        FileInputStream fis = null;
        DataInputStream dis = null;

        try {

            fis = new FileInputStream((profilesDir + "/%1.pki").replace("%1", id));
            dis = new DataInputStream(fis);

            int version = dis.readInt();

            switch (version) {
                case 1:

                    entry = new PkiCredentials();
                    entry.setPrivateKey(dis.readUTF());
                    entry.setPublicKey(dis.readUTF());
                    entry.setCertificate(dis.readUTF());
                    entry.setPassphrase(dis.readUTF());

                    break;
            }

        } catch (Exception e) {

            log.error("Could not load PKIData", e);

            return null;
        } finally {
            try { dis.close(); } catch(Exception e) {}
            try { fis.close();} catch(Exception e) {}
        }
        return entry;
    }

    /**
     * Reads a version 1 .ipttotp record of token ID and label; returns null on a read error or an
     * unknown version.
     */
    private IptTotpData loadIptTotpEntry(String id) {

        IptTotpData entry = null;

        FileInputStream fis = null;
        DataInputStream dis = null;

        try {

            fis = new FileInputStream((profilesDir + "/%1.ipttotp").replace("%1", id));
            dis = new DataInputStream(fis);

            int version = dis.readInt();

            switch (version) {
                case 1:

                    entry = new IptTotpData();
                    entry.setTokenId(dis.readUTF());
                    entry.setLabel(dis.readUTF());

                    break;
            }

        } catch (Exception e) {

            log.error("Could not load IPTData", e);

            return null;
        } finally {
            try { dis.close(); } catch(Exception e) {}
            try { fis.close();} catch(Exception e) {}
        }

        return entry;
    }

    /**
     * Returns a new object of the same type with chosen fields replaced by hex-encoded ciphertext
     * under password. Each type uses one of its own unencrypted fields as the third argument, so
     * that field must not change between encryption and decryption, or decryptEntry passes a
     * different value. Null or an unknown type is returned as given.
     */
    private static AuthResult encryptEntry(AuthResult entry, String password) throws Exception {

        if (entry instanceof HotpSpec) {
            HotpSpec clear = (HotpSpec)entry;
            HotpSpec enc = new HotpSpec(clear);

            String str = enc.getSecret();

            // HOTP: secret and counter are encrypted with the name as third argument; name and
            // digits stay readable.
            enc.setSecret(CodecUtils.bytesToHex(AesCrypto.encrypt(str.getBytes(), password, enc.getName())));

            str = enc.getCounter();

            enc.setCounter(CodecUtils.bytesToHex(AesCrypto.encrypt(str.getBytes(), password, enc.getName())) );

            entry = enc;
        }
        else if (entry instanceof TotpSpec) {
            TotpSpec clear = (TotpSpec)entry;
            TotpSpec enc = new TotpSpec(clear);

            String str = enc.getSecret();

            // TOTP: secret, algorithm and digits are encrypted with the note as third argument;
            // name, note and period stay readable.
            enc.setSecret(CodecUtils.bytesToHex(AesCrypto.encrypt(str.getBytes(), password, enc.getNote())));

            str = enc.getAlgorithm();

            enc.setAlgorithm((CodecUtils.bytesToHex(AesCrypto.encrypt(str.getBytes(), password, enc.getNote()))));

            str = enc.getDigits();

            enc.setDigits((CodecUtils.bytesToHex(AesCrypto.encrypt(str.getBytes(), password, enc.getNote()))));

            entry = enc;
        }
        else if (entry instanceof UsernamePassword) {
            UsernamePassword clear = (UsernamePassword)entry;
            UsernamePassword enc = new UsernamePassword(clear);

            String str = enc.getUsername();

            // Only the username is encrypted, with the password as third argument.
            enc.setUsername(CodecUtils.bytesToHex(AesCrypto.encrypt(str.getBytes(), password, enc.getPassword())));

            entry = enc;
        }
        else if (entry instanceof PkiCredentials) {
            PkiCredentials clear = (PkiCredentials)entry;
            PkiCredentials enc = new PkiCredentials(clear);

            String str = enc.getPrivateKey();

            // PKI: private key, public key and certificate are encrypted with the passphrase as
            // third argument.
            enc.setPrivateKey(CodecUtils.bytesToHex(AesCrypto.encrypt(str.getBytes(), password, enc.getPassphrase())));

            str = enc.getPublicKey();

            enc.setPublicKey(CodecUtils.bytesToHex(AesCrypto.encrypt(str.getBytes(), password, enc.getPassphrase())));

            str = enc.getCertificate();

            enc.setCertificate(CodecUtils.bytesToHex(AesCrypto.encrypt(str.getBytes(), password, enc.getPassphrase())));

            entry = enc;
        }
        else if (entry instanceof IptTotpData) {
            IptTotpData clear = (IptTotpData)entry;
            // Built from the two values instead of a copy constructor; only the token ID is
            // encrypted, with the label as third argument.
            IptTotpData enc = new IptTotpData(clear.getTokenId(), clear.getLabel());

            String str = enc.getTokenId();

            enc.setTokenId(CodecUtils.bytesToHex(AesCrypto.encrypt(str.getBytes(), password, clear.getLabel())));

            entry = enc;
        }

        return entry;
    }

    /**
     * Reverses encryptEntry field by field, using the same third argument for each type.
     * Exceptions from hex decoding or decryption propagate, and getData and reencryptProfiles
     * treat them as failure.
     */
    private static AuthResult decryptEntry(AuthResult entry, String password) throws Exception{

        if (entry instanceof HotpSpec) {

            HotpSpec clear = (HotpSpec)entry;
            HotpSpec enc = new HotpSpec(clear);

            String str = enc.getSecret();

            enc.setSecret(new String(AesCrypto.decrypt(CodecUtils.hexToBytes(str), password, enc.getName())));

            str = enc.getCounter();

            enc.setCounter(new String(AesCrypto.decrypt(CodecUtils.hexToBytes(str), password, enc.getName())));

            entry = enc;
        }
        else if (entry instanceof TotpSpec) {

            TotpSpec clear = (TotpSpec)entry;
            TotpSpec enc = new TotpSpec(clear);

            String str = enc.getSecret();

            enc.setSecret(new String(AesCrypto.decrypt(CodecUtils.hexToBytes(str), password, enc.getNote())));

            str = enc.getAlgorithm();

            enc.setAlgorithm(new String(AesCrypto.decrypt(CodecUtils.hexToBytes(str), password, enc.getNote())));

            str = enc.getDigits();

            enc.setDigits(new String(AesCrypto.decrypt(CodecUtils.hexToBytes(str), password, enc.getNote())));

            entry = enc;
        }
        else if (entry instanceof UsernamePassword) {

            UsernamePassword clear = (UsernamePassword)entry;
            UsernamePassword enc = new UsernamePassword(clear);

            String str = enc.getUsername();

            enc.setUsername(new String(AesCrypto.decrypt(CodecUtils.hexToBytes(str), password, enc.getPassword())));

            entry = enc;
        }
        else if (entry instanceof PkiCredentials) {

            PkiCredentials clear = (PkiCredentials)entry;
            PkiCredentials enc = new PkiCredentials(clear);

            String str = enc.getPrivateKey();

            enc.setPrivateKey(new String(AesCrypto.decrypt(CodecUtils.hexToBytes(str), password, enc.getPassphrase())));

            str = enc.getPublicKey();

            enc.setPublicKey(new String(AesCrypto.decrypt(CodecUtils.hexToBytes(str), password, enc.getPassphrase())));

            str = enc.getCertificate();

            enc.setCertificate(new String(AesCrypto.decrypt(CodecUtils.hexToBytes(str), password, enc.getPassphrase())));

            entry = enc;
        }
        else if (entry instanceof IptTotpData) {
            IptTotpData clear = (IptTotpData)entry;
            // This branch changes the given object in place instead of working on a copy, so the
            // caller's IptTotpData also ends up holding the decrypted token ID.
            IptTotpData enc = clear;

            String str = enc.getTokenId();

            enc.setTokenId(new String(AesCrypto.decrypt(CodecUtils.hexToBytes(str), password, clear.getLabel())));

            entry = enc;
        }

        return entry;
    }

	/**
	 * Removes the profile file, its theme and a secret file of every type; File.delete returns
	 * false for a file that does not exist and the result is ignored, so missing files are
	 * skipped.
	 */
	@Override
	public final void deleteProfile(String profileName){
		deleteFile(profileName + ".profile");
		deleteFile(profileName + ".theme");
		deleteFile(profileName + ".hotp");
		deleteFile(profileName + ".totp");
		deleteFile(profileName + ".ocra");
		deleteFile(profileName + ".pki");
		deleteFile(profileName + ".ipttotp");
	}

	/**
	 * Errors are swallowed, so callers cannot tell whether a file was removed.
	 */
	private static void deleteFile(String fileName) {
		File f;
		try {
			f = new File(profilesDir + "/" + fileName);
			f.delete();
		} catch (Exception e) {
		}
	}

	/**
	 * Takes a full path, unlike deleteFile, which prepends profilesDir itself.
	 */
	private static boolean fileExists( String theFileName ) {
		File f = new File(theFileName);

		return f.exists();
	}
}
