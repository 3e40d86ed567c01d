/*
 * Asks IPT, through the instance from IhaJniLoader, for a code for the token in an IptTotpData.
 * Any exception, including one from a null instance or an undecodable tokenId, is logged and
 * yields null.
 */
package unnamed;

import com.intel.host.ipt.iha.IhaJni;

/**
 * OTP generation with Intel(r) IPT.
 */
public final class IptTotpGenerator {

	private static final Logger log = LoggerFactory.getLogger("IptTotpGeneratorImpl");

	public static String generateOtp(IptTotpData data) {
		String result = null;
		try {
			IhaJni iha = IhaJniLoader.getInstance();
			String serviceId = "8D67D9DD2AF54717AFF2FF7EF19DFADB";
			short flags = 0;
			// The returned text is cut to whatever element 0 of this array holds after the native
			// call.
			short[] otpLength = { 10 };
			short[] sigLength = { 2048 };
			byte[] tokenId = Base64Codec.decode(data.getTokenId());
			byte[] bytes = iha.IHAGetOTP(serviceId, flags, tokenId, null, otpLength, sigLength);
			result = new String(bytes);
			result = result.substring(0, otpLength[0]);
		} catch (Exception e) {
			log.error("Error while trying to get OTP from IPT token", e);
		}
		return result;
	}
}
