package unnamed;

/**
 * <p>
 * The OTPFlow handles the flow that is needed for generating OTP for given
 * profile id and client application name
 * </p>
 * <p>
 * For user defined application name and profile id the OTP is generated to the
 * same token that is given as parameter, if the user PIN code matches with the
 * token in the repository. Note that a user defined challenge is used for the
 * generated OTP if the user credential is in user password form.
 * </p>
 */
public final class OtpFlow implements ClientEnvironment {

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

	/** User defined PIN code as string */
	private String pin = null;

	/** Challenge value */
	private String challenge = "";

	/**
	 * <p>
	 * Class constructor method
	 * </p>
	 * 
	 * @param listener
	 *            Callback for this OtpFlow class
	 * @param view
	 *            the Pledge user interface
	 * @param profileService
	 *            Pledge token repository
	 * @param appName
	 *            client application name
	 * @param profileId
	 *            downloaded profile id
	 */
	public OtpFlow(UriHandler.Callback listener, PledgeUi view,
			TokenRepository profileService, String appName, String profileId) {
		this.listener = listener;
		this.view = view;
		this.profileService = profileService;
		this.appName = appName;
		this.profileId = profileId;
		System.out.println("checkConfirmationScreen()");
		view.showGetOTPConfirmDialog(this, appName);
	}

	/**
	 * <p>
	 * Called on confirmation of dialog.
	 * </p>
	 * 
	 * @param purpose
	 *            true if the OTP request was confirmed
	 */
	public void onDismissed(boolean purpose) {
		if (purpose) {
			boolean failed;
			System.out.println("checkPIN()");
			// check if the user exist and PIN is correct
			if (!profileService.checkPassword(profileId, null)) {
				failed = true;
			} else {
				failed = false;
			}

			if (failed) {
				// show PIN entry dialog
				view.showPINDialog(this);
			} else {
				// PIN is OK -> continue flow
				onSucceeded(true, pin);
			}
		} else if (listener != null) {
			listener.onOtpCancelled();
		}
	}

	/**
	 * <p>
	 * Called on PIN entry.
	 * </p>
	 * 
	 * @param purpose
	 *            true if the PIN was entered with OK or Enter
	 * @param pin
	 *            user defined PIN code as string
	 */
	public void onSucceeded(boolean purpose, String pin) {
		// store the entered PIN
		this.pin = pin;

		// check that the PIN was accepted, the user exists and the PIN is correct
		if (purpose && profileService.checkPassword(profileId, pin)) {
			System.out.println("checkChallenge()");
			AuthResult profile = profileService.getData(profileId, this.pin);
			if (profile instanceof UsernamePassword) {
				// show user defined challenge dialog for user password
				// profile
				view.showChallengeDialog(this);
			} else {
				// continue flow
				onNotified(true, challenge);
			}
		} else if (listener != null) {
			listener.onOtpCancelled();
		}
	}

	/**
	 * <p>
	 * Callback when OTP can be provided.
	 * </p>
	 * 
	 * @param success
	 *            Indicates that OTP can be provided or not
	 * @param challenge
	 *            user defined challenge as string
	 */
	public void onNotified(boolean success, String challenge) {
		if (success) {
			// store the entered Challenge
			this.challenge = challenge;

			// generate OTP
			String otp = "";
			AuthResult profile = profileService.getData(profileId, pin);
			if (profile != null) {
				if (profile instanceof HotpSpec)
					otp = HotpGenerator.generateHotp((HotpSpec) profile);
				else if (profile instanceof TotpSpec)
					otp = TotpGenerator.generateTotp((TotpSpec) profile);
				else if (profile instanceof UsernamePassword)
					otp = CodecUtils.formatOtp((UsernamePassword) profile,
							this.challenge);

				profileService.putData(profileId, pin, profile);
			}

			if (listener != null)
				listener.onOtpReady(otp);
		} else if (listener != null) {
			listener.onOtpCancelled();
		}
	}

	/**
	 * <p>
	 * Not used in this flow.
	 * </p>
	 * 
	 * @param s
	 * @param pin
	 *            user defined PIN code as string
	 */
	public void onFailed(boolean s, String pin) {

	}

	@Override
	public void onConfirmed(boolean purpose) {

	}

	@Override
	public void onMessage(String message) {

	}

	@Override
	public void onWarning(String warning) {

	}

	@Override
	public void onStatusChanged(Connection.ProxyProvider provider) {

	}
}
