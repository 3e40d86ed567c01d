/*
 * Runs the IPT token provisioning exchange in three calls on one instance. getM1 starts a session
 * and returns the first message, and processM2 takes the server's reply and returns the next one.
 * finishProvisioning takes the last reply and returns the token bytes. Messages are Base64 text on
 * the caller's side and raw bytes on the native side. The native instance, session handle and
 * length array are shared fields, so the calls must run in that order on the same object. Any
 * failure ends the session and deinitialises the loader through cancelProvisioning.
 */
package unnamed;

import com.intel.host.ipt.iha.IhaJni;

import org.apache.commons.codec.binary.Base64;

/**
 * Token provisioning with Intel(r) IPT.
 */
public class IptTotpProvisioner  {
	private Logger log = LoggerFactory.getLogger("IptTotpProvisioningImpl");

	private IhaJni ihaJni = null;
	/**
	 * Session handle from IHAStartProvisioning; 0 means no session was started, and
	 * cancelProvisioning then skips the native end call.
	 */
	private int provisioningHandle = 0;
	/**
	 * After each native call, element 0 holds how many bytes of the returned buffer are copied.
	 * getM1 resets it to 1024, processM2 and finishProvisioning to 2048 before their calls.
	 */
	private short[] responseLimit = { 1024 };

	public String getM1() {
		try {
			log.info("getM1");
			ihaJni = IhaJniLoader.getInstance();
			byte[] result = null;

			log.debug("IHAStartProvisioning");
			log.debug("8D67D9DD2AF54717AFF2FF7EF19DFADB");
			provisioningHandle = ihaJni.IHAStartProvisioning("8D67D9DD2AF54717AFF2FF7EF19DFADB");
			log.debug("IHASendData");
			ihaJni.IHASendData("8D67D9DD2AF54717AFF2FF7EF19DFADB", provisioningHandle, (short) 500, new byte[] { 1 });
			log.debug("IHAGetSVPMessage");
			responseLimit = new short[] { 1024 };
			result = ihaJni.IHAGetSVPMessage("8D67D9DD2AF54717AFF2FF7EF19DFADB", provisioningHandle, responseLimit);

			if (result == null) {
				log.error("Failed to get M1! Result=" + result);
				cancelProvisioning(provisioningHandle);
				return null;
			}
			// Only the first responseLimit[0] bytes of the returned buffer form M1; the rest of
			// the buffer is not encoded.
			byte[] m1 = new byte[responseLimit[0]];
			System.arraycopy(result, 0, m1, 0, responseLimit[0]);
			byte[] encodeBase64 = Base64.encodeBase64(m1);
			return new String(encodeBase64);

		} catch (Exception e) {
			log.error("Exception thrown while getting M1: ", e);
			// With a zero handle this catch neither ends a session nor deinitialises the loader.
			if (provisioningHandle != 0)
				cancelProvisioning(provisioningHandle);
		}
		return null;
	}

	public String processM2(String m2) {

		byte[] m2Raw = null;

		if (m2 != null && !m2.isEmpty()) {
			try {
				byte[] m2Bytes = m2.getBytes();
				m2Raw = Base64.decodeBase64(m2Bytes);
			} catch (Exception e) {
				log.error("Could not B64 decode M2 message from server");
				cancelProvisioning(provisioningHandle);
				return null;
			}
		}

		// A null or empty M2 also ends here, because the decode step is skipped and m2Raw stays
		// null.
		if (m2Raw == null) {
			log.error("Could not get M2 message from server");
			cancelProvisioning(provisioningHandle);
			return null;
		}

		// If the loader returns null, the next call throws and the catch cancels the session.
		ihaJni = IhaJniLoader.getInstance();

		try {
			ihaJni.IHAProcessSVPMessage("8D67D9DD2AF54717AFF2FF7EF19DFADB", provisioningHandle, m2Raw);
		} catch (Exception e) {
			log.error("Failed to process  M2!", e);
			cancelProvisioning(provisioningHandle);
			return null;
		}

		responseLimit = new short[] { 2048 };
		byte[] result = null;
		byte[] m3Raw;

		try {
			result = ihaJni.IHAGetSVPMessage("8D67D9DD2AF54717AFF2FF7EF19DFADB", provisioningHandle, responseLimit);

			// A null result makes arraycopy throw, which is handled as a failed M3.
			m3Raw = new byte[responseLimit[0]];
			System.arraycopy(result, 0, m3Raw, 0, responseLimit[0]);
		} catch (Exception e) {
			log.error("Failed to get M3!", e);
			cancelProvisioning(provisioningHandle);
			return null;
		}
		log.debug("IHA_GetSVPMessage_M3 ok");
		byte[] encodeBase64 = Base64.encodeBase64(m3Raw);
		return new String(encodeBase64);
	}

	/**
	 * Processes M4 and ends provisioning, returning the token.
	 */
	public byte[] finishProvisioning(String m4) {

		byte[] m4Raw = null;

		if (m4 != null && !m4.isEmpty()) {
			if (!m4.isEmpty()) {
				try {
					m4Raw = Base64.decodeBase64(m4.getBytes());
				} catch (Exception e) {
					log.error("Could not B64 decode M4", e);
					cancelProvisioning(provisioningHandle);
					return null;
				}
			}

			if (m4Raw == null) {
				log.error("Could not get M4 message from server");
				cancelProvisioning(provisioningHandle);
				return null;
			}

			try {
				// Uses the ihaJni set by the earlier getM1 or processM2 call; this method does not
				// fetch it again.
				ihaJni.IHAProcessSVPMessage("8D67D9DD2AF54717AFF2FF7EF19DFADB", provisioningHandle, m4Raw);
			} catch (Exception e) {
				log.error("Failed to process  M4!", e);
				cancelProvisioning(provisioningHandle);
				return null;
			}
			log.debug("IHA_ProcessSVPMessage_M4 ok!");

			responseLimit = new short[] { 2048 };
			byte[] response = null;
			try {
				response = ihaJni.IHAEndProvisioning("8D67D9DD2AF54717AFF2FF7EF19DFADB", provisioningHandle,
						responseLimit);
			} catch (Exception e) {
				log.error("Exception thrown while geting token: ", e);
				if (provisioningHandle != 0)
					cancelProvisioning(provisioningHandle);
				return null;
			}
			// A null response returns null without cancelling or deinitialising.
			if (response == null) {
				log.error("Failed to end provisioning! Result = " + response);
				return null;
			}
			byte[] token = new byte[responseLimit[0]];
			System.arraycopy(response, 0, token, 0, responseLimit[0]);
			return token;
		}
		else {
			log.error("Could not get M4 from server");
			cancelProvisioning(provisioningHandle);
			return null;
		}
	}

	/**
	 * Ends the session when the handle is nonzero and logs any failure instead of throwing. It
	 * then always calls IhaJniLoader.deInit, which clears a live loader instance so that the next
	 * getInstance loads and initialises it again.
	 */
	private void cancelProvisioning(int pHandle) {

		if (pHandle != 0) {
			try {
				short[] outLength = { 100 };
				byte[] endProv = ihaJni.IHAEndProvisioning("8D67D9DD2AF54717AFF2FF7EF19DFADB", pHandle, outLength);
				log.debug("IhaJni.IHAEndProvisioning() return " + endProv);
			} catch (Exception e) {
				log.error("End provisioning failed", e);
			}
		}
		IhaJniLoader.deInit();
	}
}
