package unnamed;

import se.selvero.misc.AppConfig;

/**
 * Token repository that also holds the master key, the settings and the profile themes.
 */
public interface ConfigStore extends TokenRepository {

	/** Opens the store with the default master key. */
	public void unlockWithDefault() throws PledgeException;

	/** Opens the store with a master password. */
	public void unlock(String password) throws PledgeException;

	/** Gets the settings. */
	public AppConfig getConfig();

	/** Re-encrypts the store and every profile under a new master password. */
	public boolean changeMasterPassword(String currentPassword);

	/** Stores a profile's data again under a new PIN. */
	public void saveProfileEntry(String entryID, String pin, String newPin);

	/** Checks a PIN for a profile. */
	public boolean containsEntry(String entryId, String pin);

	/** Tells whether a profile's data does not open without a PIN. */
	public boolean isMissingEntry(String entryId);

	/** Gets the theme of a profile. */
	public Branding loadTheme(String name);

	/** Deletes every file of a profile. */
	public void deleteProfile(String profileName);
}
