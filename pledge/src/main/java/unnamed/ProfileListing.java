package unnamed;

import java.util.Vector;

/**
 * <p>
 * Class for listing the Pledge profiles that are saved into the profile
 * repository. The names and ids of the found profiles from the profile store
 * are returned to the listener
 */
public final class ProfileListing {

	/**
	 * <p>
	 * Class constructor method
	 * </p>
	 * 
	 * @param listener
	 *            Callback for this ProfileListing class
	 * @param profileService
	 *            Pledge token repository
	 */
	public ProfileListing(UriHandler.Callback listener,
			TokenRepository profileService) {

		Vector<String> keys = profileService.listNames();

		String[] names = new String[keys.size()];
		String[] ids = new String[keys.size()];
		for (int i = 0; i < keys.size(); i++) {
			TokenEntry se = profileService.getEntry(keys.elementAt(i));
			names[i] = se.getName();
			ids[i] = se.getProfileID();
		}

		if (listener != null)
			listener.onProfilesListed(names, ids);

	}
}
