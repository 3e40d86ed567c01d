package unnamed;

import java.net.URL;
import java.net.URLDecoder;

import org.apache.commons.codec.binary.Hex;
import org.jboss.aerogear.security.otp.api.Base32;

/**
 * UriHandler is the controller class for handling URI depending on protocol
 * scheme. There are three possible schemes to handle: otpauth, pledge and
 * pledgeapi.
 */
public final class UriHandler {

	public static boolean isSupportedUri(String uri) {
		if (!uri.startsWith("pledge://")
				&& !uri.startsWith("pledgeapi://")
				&& !uri.startsWith("otpauth://"))
			return false;
		else
			return true;
	}

	/**
	 * Callback listener
	 */
	private Callback listener;

	/** UI */
	private PledgeUi view;

	/** Pledge token repository */
	private TokenRepository profileService;

	/**
	 * Class constructor method
	 * 
	 * @param listener
	 * @param view
	 * @param profileService
	 * @param uri
	 */
	public UriHandler(Callback listener, PledgeUi view, TokenRepository profileService, String uri) {
		this.listener = listener;
		this.view = view;
		this.profileService = profileService;

		/* Handle URI's depending on scheme */
		try {
			if (uri.startsWith("pledge://")) {

				uri = uri.replace("pledge://", "http://");
				URL url = new URL(uri);
				String profileId = url.getHost();

				new DownloadFlow(listener, view, profileService, "Pledge",
						profileId);

			} else if (uri.startsWith("pledgeapi://")) {
				System.out.println("handlePledgeapiScheme:" + uri);
				uri = uri.replace("pledgeapi://", "http://");
				URL url = new URL(uri);

				String urlPath = url.getPath();
				String action = url.getHost() + urlPath.replace("/", "");

				if ("downloadprofile".equals(action)) {
					String appName = getQueryParam(url, "appname");
					String profileId = getQueryParam(url, "profileid");

					new DownloadFlow(listener, view, profileService, appName,
							profileId);

				} else if ("getprofiles".equals(action)) {
					new ProfileListing(listener, profileService);
				} else if ("getotp".equals(action)) {
					String appName = getQueryParam(url, "appname");
					String profileId = getQueryParam(url, "profileid");
					System.out.println("GetOTP:" + appName);
					System.out.println("GetOTP:" + profileId);
					new OtpFlow(listener, view, profileService, appName,
							profileId);
				}
			} else if (uri.startsWith("otpauth://")) {
				uri = uri.replace("otpauth://", "http://");
				URL url = new URL(uri);

				String issuer = url.getHost();
				String type = url.getPath().replace("/", "");

				byte[] byteSecret = Base32.decode(getQueryParam(url, "secret"));
				String secretString = Hex.encodeHexString(byteSecret);

				String counter = getQueryParam(url, "counter");
				new OtpEnrollmentPresenter(listener, view, profileService,
						issuer, type, secretString, counter);
			}

		} catch (Exception e) {
			System.err.println("Exception: " + e);
			if (listener != null) {
				listener.onError(e.toString());
			}
		}
	}

	/**
	 * <p>
	 * Get the query parameters from an URL
	 * </p>
	 * 
	 * @param url
	 *            URL
	 * @param param
	 *            Query parameter key
	 * @return Query parameter value
	 * @throws Exception
	 *             if the query cannot be parsed or a value cannot be decoded
	 */
	private static String getQueryParam(URL url, String param)
			throws Exception {
		String paramValue = "";
		// A URI without a query, or a parameter without a value, reads as an empty value.
		String[] allParams = url.getQuery() == null ? new String[0] : url.getQuery().split("&");
		for (int j = 0; j < allParams.length; j++) {
			String[] pair = allParams[j].split("=", 2);
			String getKey = pair[0];
			String getValue = pair.length > 1 ? pair[1] : "";
			if (param.equals(getKey)) {
				paramValue = URLDecoder.decode(getValue, "UTF-8");
			}
		}
		return paramValue;
	}

	/**
	 * Interface for callback methods
	 */
	public static interface Callback {

		void onError(String errorKey);

		void onOtpReady(String otp);

		void onDownloadFailed();

		void onDialogCancelled();

		void onProfilesListed(String[] profileNames, String[] profileIds);

		void onOtpCancelled();

		void onProfileSaved(String profileId);
	}
}
