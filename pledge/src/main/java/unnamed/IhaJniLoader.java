package unnamed;

import com.intel.host.ipt.iha.IhaJni;
import com.intel.host.ipt.iha.IhaJniException;

import java.io.File;

/**
 * Loads the native IHA library once and keeps one shared IhaJni across callers; getInstance
 * returns null whenever loading or setup fails.
 */
public final class IhaJniLoader {
	private static final Logger log = LoggerFactory.getLogger("IhaJniFactory");
	private static IhaJni ihaJni = null;
	private static boolean libraryLoaded = false;

	/**
	 * The library named by the iha.library setting, when given, is the only one tried. Otherwise
	 * an os.arch containing "86" tries iha.dll first and then iha64.dll. One containing only "64"
	 * tries iha64.dll first. Any other tries iha.dll first. Each order falls back to the other
	 * DLL.
	 */
	public static IhaJni getInstance() {
		boolean lLoaded = false;
		if (libraryLoaded) {
			lLoaded = true;
		} else if (System.getProperty("iha.library") != null) {
			// The iha.library setting names the library to load instead of the Windows ones.
			loadConfiguredLibrary();
			lLoaded = libraryLoaded;
		} else if (System.getProperty("os.arch").contains("86")) {
			
			loadIhaDll();
			
			if (libraryLoaded) {
				lLoaded = true;
			} else {
				loadIha64Dll();
				lLoaded = libraryLoaded;
			}
		} else if (System.getProperty("os.arch").contains("64")) {
			loadIha64Dll();
			if (libraryLoaded) {
				lLoaded = true;
			}
			else{
				loadIhaDll();
				lLoaded = libraryLoaded;
			}
		} else {
			loadIhaDll();
			if (libraryLoaded) {
				lLoaded = true;
			} else {
				loadIha64Dll();
				lLoaded = libraryLoaded;
			}
		}

		if (!lLoaded) {
			return null;
		}

		// Init, version logging and the OTPS install run only when no instance exists yet, that is
		// on the first call after a load, after deInit or after a failed setup.
		if (ihaJni != null) {
			return ihaJni;
		} else {
			ihaJni = new IhaJni();
			try {
				log.info("Init IhaJni...");
				ihaJni.IHAInit();
				log.info("Init done");

				// The version is packed low byte first. For example, 0x030201 gives major 1, minor
				// 2 and rev 3, logged as "1.2.3".
				int verNmb = ihaJni.IHAGetVersion();
				int major  = (verNmb >> 0) & 0xFF;
				int minor  = (verNmb >> 8) & 0xFF;
				int rev    = (verNmb >> 16) & 0xFF;
				log.info(new StringBuilder().append("IhaJni Version: ").append(major).append(".").append(minor).append(".")
						.append(rev).toString());

				// The plain Program Files location is checked before the x86 one. If oath.dalp is
				// in neither, null is returned.
				// The iha.otps setting, when given, names the OTPS file instead.
				File installedOtps;
				String filePath = System.getProperty("iha.otps");
				if (filePath == null && (installedOtps = new File(
						"C:\\Program Files\\Intel\\Intel(R) Management Engine Components\\IPT\\oath.dalp"))
						.exists()) {
					filePath = "C:\\Program Files\\Intel\\Intel(R) Management Engine Components\\IPT\\oath.dalp";
				} else if (filePath == null && (installedOtps = new File(
						"C:\\Program Files (x86)\\Intel\\Intel(R) Management Engine Components\\IPT\\oath.dalp"))
						.exists()) {
					filePath = "C:\\Program Files (x86)\\Intel\\Intel(R) Management Engine Components\\IPT\\oath.dalp";
				}

				if (filePath != null) {
					log.info(new StringBuilder().append("Iha install OTPS ").append(filePath).toString());
					ihaJni.IHAInstallOTPS("8D67D9DD2AF54717AFF2FF7EF19DFADB", filePath);
				} else {
					log.error("Could not find oath.dalp");
					ihaJni = null;
					return null;
				}
			} catch (IhaJniException e) {
				log.error("Could not init IhaJni", e);
				ihaJni = null;
				return null;
			}
			return ihaJni;
		}
	}

	/**
	 * Clears both fields even when IHADeInit throws, so the next getInstance loads and initialises
	 * again.
	 */
	public static void deInit() {
		if (ihaJni != null) {
			try {
				ihaJni.IHADeInit();
			} catch (IhaJniException e) {
				log.error("Failed to deInit ihaJni", e);
			}
			ihaJni = null;
			libraryLoaded = false;
		}
	}

	private static void loadConfiguredLibrary() {
		String library = System.getProperty("iha.library");
		try {
			System.load(library);
			log.info("Loaded lib: " + library);
			libraryLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			log.info("Could not load " + library);
		}
	}

	/**
	 * Tries the x86 Program Files location, then the plain one. libraryLoaded is set by the first
	 * that loads and is left unchanged if neither loads.
	 */
	private static void loadIhaDll() {

		try {
			System.load("C:\\Program Files (x86)\\Intel\\Intel(R) Management Engine Components\\IPT\\iha.dll");
			log.info("Loaded lib: C:\\Program Files (x86)\\Intel\\Intel(R) Management Engine Components\\IPT\\iha.dll");
			libraryLoaded = true;
			return;
		} catch (UnsatisfiedLinkError e) {
			log.info("Could not load C:\\Program Files (x86)\\Intel\\Intel(R) Management Engine Components\\IPT\\iha.dll");
		}

		try {
			System.load("C:\\Program Files\\Intel\\Intel(R) Management Engine Components\\IPT\\iha.dll");
			log.info("Loaded lib: C:\\Program Files\\Intel\\Intel(R) Management Engine Components\\IPT\\iha.dll");
			libraryLoaded = true;
			return;
		} catch (UnsatisfiedLinkError e) {
			log.info("Could not load C:\\Program Files\\Intel\\Intel(R) Management Engine Components\\IPT\\iha.dll");
		}
	}

	/**
	 * iha64.dll is looked for only under the plain Program Files location.
	 */
	private static void loadIha64Dll() {

		try {
			System.load("C:\\Program Files\\Intel\\Intel(R) Management Engine Components\\IPT\\iha64.dll");
			log.info("Loaded lib: C:\\Program Files\\Intel\\Intel(R) Management Engine Components\\IPT\\iha64.dll");
			libraryLoaded = true;
			return;
		} catch (UnsatisfiedLinkError e) {
			log.info("Could not load C:\\Program Files\\Intel\\Intel(R) Management Engine Components\\IPT\\iha64.dll");
		}
	}
}
