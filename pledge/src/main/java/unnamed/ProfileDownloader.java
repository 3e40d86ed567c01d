/*
 * Drives a profile download as a chain of callbacks: the constructor registers the client, a
 * successful registration starts the download, and either outcome is passed on to the
 * DownloadListener. The latest client data travels along the chain and is handed back on both
 * success and failure. When the listener also implements ProfileStore, the session queries
 * answered here are delegated to it; otherwise they return false or null.
 */
package unnamed;

/**
 * Callback-based profile download flow with the server.
 * 
 */
public final class ProfileDownloader implements ProfileDownloadV2.IptSession,
		ClientRegistration.RegistrationListener
{

	public interface DownloadListener
	{
		public void onDownloaded(PledgeClientData clientInfo,
				TokenEntry profile, Branding branding,
				AuthResult userData);

		public void onFailed(PledgeClientData clientInfo);
	}
	
	public interface ProfileStore extends DownloadListener
	{
		public boolean isReady();
		
		public String getUserId();

		public String getStoredValue(String challenge);

		public byte[] getStoredBytes(String challenge);
	}

	private String profileName;

	private Logger log;

	private PledgeClientData clientInfo;

	private DownloadListener listener;
	
	private ProfileStore store;

	private String clientId;

	private ConnectionFactory serverConnection;

	public ProfileDownloader(
			ConnectionFactory serverConnection,
			String serverURL, String clientId, DownloadListener listener,
			PledgeClientData clientInfo, String profileName)
	{

		this.serverConnection = serverConnection;
		log = LoggerFactory.getLogger("ProfileDownload");
		// Only a listener that also implements ProfileStore can answer the session queries;
		// otherwise store stays null.
		if (listener instanceof ProfileStore)
		{
			store = (ProfileStore) listener;
		}
		// profileName must be non-null, since it is trimmed before being stored.
		profileName = profileName.trim();
		this.clientId = clientId;
		this.listener = listener;
		this.clientInfo = clientInfo;
		this.profileName = profileName;

		// All fields are set before registration starts, so any callback from it sees them; with
		// no client id no request is made and failure is reported at once with the given client
		// data.
		if (clientId != null)
		{

			new ClientRegistration(serverConnection, serverURL, clientId,
					this, clientInfo);

		}
		else if (listener != null)
		{
			listener.onFailed(clientInfo);
		}
	}

	@Override
	public void onRegistered(PledgeClientData clientInfo)
	{

		log.info("registerClientV2Success");

		// Keeps the client data returned by registration, so a later download failure reports it
		// rather than the constructor's value.
		this.clientInfo = clientInfo;

		// continue with the profile download
		new ProfileDownloadV2(serverConnection, clientId, this,
				clientInfo, profileName);

	}

	@Override
	public void onRegistrationFailed()
	{

		log.info("registerClientV2Error");

		if (listener != null)
			listener.onFailed(clientInfo);

	}

	public void onDownloadComplete(PledgeClientData clientInfo,
			TokenEntry profile, Branding branding, AuthResult userData)
	{

		// profile must be non-null here, since its name is logged before the listener is called.
		log.info("profileDownloadV2Success: " + profile.getName());

		if (listener != null)
		{

			listener.onDownloaded(clientInfo, profile, branding, userData);
		}
	}

	public void onDownloadFailed()
	{

		log.info("profileDownloadV2Error");

		if (listener != null)
			listener.onFailed(clientInfo);
	}

	public boolean isIptAvailable()
	{
		// This and the queries below answer false or null when the listener is not a ProfileStore.
		if (store != null)
			return store.isReady();
		return false;
	}

	public String getIptMessage()
	{
		if (store != null)
			return store.getUserId();
		return null;
	}

	public String respondToIptMessage(String iptType)
	{
		if (store != null)
			return store.getStoredValue(iptType);
		return null;
	}

	public byte[] decodeIptToken(String iptType)
	{
		if (store != null)
			return store.getStoredBytes(iptType);
		return null;
	}

}
