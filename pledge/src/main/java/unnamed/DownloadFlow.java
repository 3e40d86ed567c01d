package unnamed;

/**
 * <p>
 * The DownloadFlow class handles the flow that is needed for downloading
 * profile and save it into Profile Store
 * </p>
 */
public final class DownloadFlow implements ProfileDownloader.DownloadListener,
		ClientEnvironment {

	/**
	 * Callback listener
	 */
	private UriHandler.Callback listener;

	/** UI */
	private PledgeUi view;

	/** Pledge token repository */
	private TokenRepository profileService;

	/** Client application name */
	private String appName;

	/** Downloaded profile id */
	private String profileId;

	/** Pledge server URL */
	private String serverUrl = "";

	/** Client application id */
	private String proxy = "";

	/** Downloaded profile */
	private TokenEntry profile;

	/** Downloaded branding */
	private Branding branding;

	/** Downloaded encrypted user data */
	private AuthResult credential;

	/**
	 * <p>
	 * Class constructor method
	 * </p>
	 * 
	 * @param listener
	 *            Callback for this DownloadFlow class
	 * @param view
	 *            the Pledge user interface
	 * @param profileService
	 *            Pledge token repository
	 * @param appName
	 *            client application name
	 * @param profileId
	 *            downloaded profile id
	 */
	public DownloadFlow(UriHandler.Callback listener, PledgeUi view,
			TokenRepository profileService, String appName, String profileId) {
		this.listener = listener;
		this.view = view;
		this.profileService = profileService;
		this.appName = appName;
		this.profileId = profileId;

		view.showDownloadProfileConfirmDialog(this, appName, profileId);
	}

	/**
	 * <p>
	 * Called on confirmation of dialog.
	 * </p>
	 * 
	 * @param purpose
	 *            true if the download was confirmed
	 */
	public void onConfirmed(boolean purpose) {
		if (purpose) {
			view.getPledgeClientInfo(this);
		} else if (listener != null) {
			listener.onDownloadFailed();
		}
	}

	/**
	 * <p>
	 * Callback for getting the Pledge server URL that provides a message
	 * </p>
	 * 
	 * @param message
	 *            Pledge server URL
	 */
	public void onMessage(String message) {
		serverUrl = message;
		view.getPledgeServerURL(this);
	}

	/**
	 * <p>
	 * Callback for getting the client application id
	 * </p>
	 * 
	 * @param warning
	 *            client application id
	 */
	public void onWarning(String warning) {
		proxy = warning;
		view.getProxy(this);
	}

	/**
	 * <p>
	 * Callback for getting the proxy; starts the profile download
	 * </p>
	 * 
	 * @param provider
	 *            the proxy provider
	 */
	public void onStatusChanged(Connection.ProxyProvider provider) {
		PledgeClientData clientInfo = profileService.getStore();

		ConnectionFactory cf = new ConnectionFactory(provider);

		new ProfileDownloader(cf, serverUrl, proxy, this, clientInfo,
				profileId);

	}

	/**
	 * <p>
	 * Callback when profile download is succeeded. Saves the downloaded profile
	 * and its client information into the profile store
	 * </p>
	 * 
	 * @param clientInfo
	 *            Downloaded client information
	 * @param profile
	 *            Downloaded Pledge profile
	 * @param branding
	 *            Overall branding to be applied to the profile UI
	 * @param credential
	 *            Downloaded encrypted user data
	 */
	public void onDownloaded(PledgeClientData clientInfo, TokenEntry profile,
			Branding branding, AuthResult credential) {
		this.profile = profile;
		this.branding = branding;
		this.credential = credential;

		profileService.setStore(clientInfo);

		// lock types 1 and 2 need a PIN before saving
		switch (profile.getLockType()) {
		case 1:
		case 2:
			view.showSaveProfilePINDialog(this);
			break;
		default:
			saveAndFinish(null);
			break;
		}

	}

	/**
	 * <p>
	 * Callback when profile download is failed
	 * </p>
	 * 
	 * @param clientInfo
	 *            Downloaded client information
	 */
	public void onFailed(PledgeClientData clientInfo) {
		profileService.setStore(clientInfo);

		if (listener != null)
			listener.onDownloadFailed();
	}

	/**
	 * <p>
	 * Not used in this flow.
	 * </p>
	 * 
	 * @param purpose
	 */
	public void onDismissed(boolean purpose) {

	}

	/**
	 * <p>
	 * Called with the PIN entered for saving the profile, or on cancel, which
	 * saves nothing.
	 * </p>
	 * 
	 * @param purpose
	 *            false if the PIN dialog was cancelled
	 * @param pin
	 */
	public void onFailed(boolean purpose, String pin) {
		if (purpose) {
			saveAndFinish(pin);
		} else if (listener != null) {
			listener.onDialogCancelled();
		}
	}

	/**
	 * <p>
	 * Saves the downloaded profile data into the profile store.
	 * </p>
	 * 
	 * @param pin
	 *            user defined PIN code as string
	 */
	private void saveAndFinish(String pin) {
		String pid = profile.getProfileID();

		// save profile entry
		profileService.putEntry(pid, profile);

		// save profile attributes such as images
		profileService.setAttributes(pid, branding);

		// save credentials data
		profileService.putData(pid, pin, credential);

		if (listener != null)
			listener.onProfileSaved(pid);
	}

	/**
	 * <p>
	 * Not used in this flow.
	 * </p>
	 * 
	 * @param purpose
	 * @param deviceId
	 */
	public void onSucceeded(boolean purpose, String deviceId) {
	}

	/**
	 * <p>
	 * Not used in this flow.
	 * </p>
	 * 
	 * @param success
	 * @param message
	 */
	public void onNotified(boolean success, String message) {
	}
}
