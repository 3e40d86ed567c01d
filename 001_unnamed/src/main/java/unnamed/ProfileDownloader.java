package unnamed;

/**
 * Callback-based profile download flow with the server.
 * 
 */
public final class ProfileDownloader implements ProfileDownloader2.IptSession,
		ClientRegistration.RegistrationListener
{

	public interface DownloadListener
	{
		public void onDownloaded(StoreHandle clientInfo,
				TokenEntry profile, Branding branding,
				TokenRecord userData);

		public void onFailed(StoreHandle clientInfo);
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

	private StoreHandle clientInfo;

	private DownloadListener listener;
	
	private ProfileStore store;

	private String clientId;

	private ConnectionFactory serverConnection;

	public ProfileDownloader(
			ConnectionFactory serverConnection,
			String serverURL, String clientId, DownloadListener listener,
			StoreHandle clientInfo, String profileName)
	{

		this.serverConnection = serverConnection;
		log = LoggerFactory.getLogger("ProfileDownload");
		if (listener instanceof ProfileStore)
		{
			store = (ProfileStore) listener;
		}
		profileName = profileName.trim();
		this.clientId = clientId;
		this.listener = listener;
		this.clientInfo = clientInfo;
		this.profileName = profileName;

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
	public void onRegistered(StoreHandle clientInfo)
	{

		log.info("registerClientV2Success");

		this.clientInfo = clientInfo;

		// continue with the profile download
		new ProfileDownloader2(serverConnection, clientId, this,
				clientInfo, profileName);

	}

	@Override
	public void onRegistrationFailed()
	{

		log.info("registerClientV2Error");

		if (listener != null)
			listener.onFailed(clientInfo);

	}

	public void onDownloadComplete(StoreHandle clientInfo,
			TokenEntry profile, Branding branding, TokenRecord userData)
	{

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
