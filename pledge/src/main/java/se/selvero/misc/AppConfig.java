package se.selvero.misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import unnamed.Logger;
import unnamed.LoggerFactory;

/**
 * Application configuration <br>
 * 
 * 
 */
public final class AppConfig {
	/**
	 * Enumeration of the configuration scope<br>
	 * The scope can be set to
	 * <ul>
	 * <li>User
	 * User specific configuration settings are stored in a user specific file in dedicated directory.
	 * {@code Path vary depending on operativ system}
	 * <br>
	 * For example: LINUX <tt>"<i>user.home</i>/.<i>vendor</i>/<i>product</i>/</tt>"<br>
	 * <li>System
	 * System specific configuration settings are stored in a file under main folder
	 * </ul>
	 * <b>Note:</b><br>
	 * Both system and user settings can currently be set through this class. When settings are read from the configuration with
	 * scope set to both (user & system) the highest priority is given to the settings that comes from the user scope file!
	 * 
	 * 
	 */
	public static enum Scope {
		/**
		 * USER specific configuration settings<br>
		 * Stored in a user specific file in dedicated directory.<br>
		 * <code>user.home/.vendor/product/settings.file</code>
		 */
		USER,
		/**
		 * SYSTEM specific configuration settings<br>
		 * Stored in a file under main folder<br>
		 * <code>system.file</code>
		 */
		SYSTEM, 
		
		/**
		 * Combination of both system and user settings. 
		 * When settings are read from the configuration with scope set to 
		 * both (user & system) the highest priority is given to the settings 
		 * that comes from the user scope file!
		 * <br>
		 * See scope system and user.
		 */
		SYSTEM_AND_USER
	};
	
	private static String systemFile = "contents" +File.separator+"pledge.config";
	private String userFile; 
	private Properties userProperties = new Properties();
	private Properties systemProperties= new Properties();
	private DataPaths paths = new DataPaths();

	Logger log = LoggerFactory.getLogger("Configuration");
	
	/**
	 * Default constructor.<br>
	 * A configuration file where both system settings and user specific
	 * settings can be read from and written to. Default file name
	 * "pledge.config"
	 */
	public AppConfig() {
		this(Scope.SYSTEM_AND_USER);
	}

	/**
	 * Constructor.<br>
	 * A configuration file where both system settings and user specific
	 * settings can be read from and written to. Default file name
	 * "pledge.config"
	 * @param systemConfigFile
	 */
	public AppConfig(File systemConfigFile) {
		this(Scope.SYSTEM_AND_USER, systemConfigFile);
	}


	
	/**
	 * Alternative constructor<br>
	 * 
	 * <p>
	 * The default file name "pledge.config" is used<br>
	 * 
	 * @param scope
	 *            Scope (System, User or both) for the configuration file to load and use
	 */
	public AppConfig(Scope scope) {
		this(scope, null);
	}
	
	/**
	 * Constructor 
	 * @param scope scope
	 * @param systemConfigFile system configuration file, may be null
	 */
	private AppConfig(Scope scope, File systemConfigFile){
		if(scope == Scope.SYSTEM_AND_USER){
			this.loadSystemProperties(systemConfigFile);
			this.loadUserProperties();
			return;
		}
		else if (scope == Scope.SYSTEM){
			this.loadSystemProperties(systemConfigFile);
			return;
		}
		else if (scope == Scope.USER){
			this.loadUserProperties();
			return;
		}
	}

	/**
	 * Set a property to the configuration File
	 * 
	 * @param key
	 *            Key of the property
	 * @param value
	 *            Value of the property
	 * @param scope
	 *            Scope of a property. The property will first be added to a
	 *             Properties object according to the scope set. The
	 *            Then the property object will be saved to the configuration
	 *            file
	 */
	public final void setProperty(final String key, final String value,
			final Scope scope) {
		if (scope == Scope.USER) {
			this.userProperties.setProperty(key, value);
		}else if(scope == Scope.SYSTEM){
			this.systemProperties.setProperty(key, value);
		}
		
		if (scope == Scope.USER) {
			this.saveUserProperties();
		}else if(scope == Scope.SYSTEM){
			this.saveSystemProperties();
		}
	}

	/**
	 * Get a property from the configuration file.<br>
	 * A user specific property has priority over a system
	 * property with the same property key.
	 * 
	 * @param key
	 *            Key of the property
	 * @return Value of the property. Returns {@code null} if property does not
	 *         exist.
	 */
	public final String getProperty(final String key) {
		return getProperty(key, null);
	}

	/**
	 * Get a property from the configuration file. The user specific property
	 * is read first; if it is missing or empty the system property is used.
	 * If neither is found the default value is returned.
	 * 
	 * @param key
	 *            Key of the property
	 * @param def
	 *            Default value to use if no property can be found for given key
	 * @return Value of the property. Returns {@code def} if property does not
	 *         exist.
	 */
	public final String getProperty(final String key, final String def) {
		String value = null;
		
		value = this.userProperties.getProperty(key);
		// If user property value is null or empty load system property
		if(value != null && !value.isEmpty()){
			return value;
		}else if(value == null || value.isEmpty()){
			value = this.systemProperties.getProperty(key);
		}
		
		//If both the user and system property value are either null or empty return value set by caller
		if(value != null && !value.isEmpty())
			return value;
		else
			return def;
	}


	/**
	 * Saves the user properties to the user configuration file
	 * 
	 * @return true if the properties were saved
	 */
	private boolean saveUserProperties() {
		try (FileOutputStream out = new FileOutputStream(this.userFile)) {

			this.userProperties.store(out, "ExampleCorp - Pledge User Configuration file");

		} catch (IOException e) {
			log.error("Pledge [saveProperties] ERROR saving user configuration: ",e);
			return false;
		}
		return true;
	}
	
	/**
	 * Saves the system properties to the system configuration file
	 * 
	 * @return true if the properties were saved
	 */
	private boolean saveSystemProperties(){
		try (FileOutputStream out = new FileOutputStream(systemFile)) {
			systemProperties.store(out,"ExampleCorp - Pledge System Configuration file");
		} catch (IOException e) {
			log.error("Pledge [saveProperties] ERROR saving system configuration: ",e);
			return false;
		}
		return true;
	}
	
	

	/**
	 * Loads the user specific properties if a user file was created when running this application.
	 * 
	 */
	private boolean loadUserProperties() {
		
		//If roaming is enabled use the roaming data directory
		String value = this.systemProperties.getProperty("Roaming", "false");
		if(value != null && value.equalsIgnoreCase("true")){
			log.info("Switch to roaming...");
			this.userFile =  paths.getContentsDir(true) +"pledge.config";
		}
		else{
			this.userFile = paths.getContentsDir()+"pledge.config";
		}

		File ufile = new File(this.userFile);

		// load the user property
		if (ufile.exists()) {
			try (FileInputStream in = new FileInputStream(this.userFile)) {
				log.info("Loading user configuration from: " +ufile.getAbsolutePath());
				this.userProperties.load(in);
			} catch (IOException e) {
				log.error("Error: Pledge User Configuration: [load file]",e);
				// The file stays as it is rather than being overwritten with the defaults.
				return false;
			}
		}
		
		// Create a default properties
		if (userProperties == null || userProperties.isEmpty()) {
			userProperties = new Properties();


			userProperties.put("LastProfile", "");

			try (FileOutputStream out = new FileOutputStream(this.userFile)) {
				this.userProperties.store(out, "ExampleCorp - Pledge User Configuration file");

			} catch (IOException e) {
				log.error("Pledge [saveProperties] ERROR saving user configuration: ",e);
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Loads the system specific properties if a system file was created when running this application.
	 * 
	 */
	private boolean loadSystemProperties(File systemConfigFile) {
		
		if(systemConfigFile != null && systemConfigFile.exists()){
			systemFile = systemConfigFile.getAbsolutePath();
		}
		else{
			//try to create the system configuration dir...
			File dir = new File("contents");
			if(dir.mkdirs()){
				log.info("Successfully created system configuration dir at: "+dir);
			}
		}
		File systemfile = new File(systemFile);

		// load the system property
		if (systemfile.exists()) {
			try (FileInputStream in = new FileInputStream(systemFile)) {
				log.info("Loading system configuration from: " +systemfile.getAbsolutePath());
				systemProperties.load(in);
			} catch (IOException e) {
				log.error("Error: Pledge System Configuration: [load file]",e);
				// The file stays as it is rather than being overwritten with the defaults.
				return false;
			}
		}
		
		// Create a default properties
		if (systemProperties == null || systemProperties.isEmpty()) {
			
			systemProperties = new Properties();

			systemProperties.put("HelpURL", "https://docs.example/document/help"); // default path to online help document
			systemProperties.put("AutomaticProxy", "TRUE");
			systemProperties.put("ManualProxyMethod", "");
			systemProperties.put("ProxyHost", "");
			systemProperties.put("ProxyPort", "");
			systemProperties.put("PACURL", "");
			
			
			try (FileOutputStream out = new FileOutputStream(systemFile)) {
				systemProperties.store(out,"ExampleCorp - Pledge System Configuration file");
			} catch (IOException e) {
				log.error("Pledge [saveProperties] ERROR saving system configuration: ",e);
				return false;
			}
		}
		return true;
	}
	
	
	public final String getLogsDir() {
		String roaming = this.systemProperties.getProperty("Roaming", "false");
		
		if(roaming != null && roaming.equalsIgnoreCase("true")){
			return paths.getLogsDir(true);
		}
		else
			return paths.getLogsDir(false);
	}
	
	
	public final String getProfilesDir() {
		String roaming = this.systemProperties.getProperty("Roaming", "false");
		
		if(roaming != null && roaming.equalsIgnoreCase("true")){
			return paths.getProfilesDir(true);
		}
		else
			return paths.getProfilesDir(false);
	}
	
	public final String getContentsDir() {
		String roaming = this.systemProperties.getProperty("Roaming", "false");
		
		if(roaming != null && roaming.equalsIgnoreCase("true")){
			return paths.getContentsDir(true);
		}
		else
			return paths.getContentsDir();
	}
	
	
	
	final class DataPaths {
	    private String resolveBaseDir(boolean roaming) {
	        String home = System.getProperty("user.home");

	        String os = System.getProperty("os.name").toLowerCase();
	        // --- Windows roaming layout ---
	        if (os.contains("win") && roaming) {
	        	String dir =  System.getenv("APPDATA")+File.separator+"ExampleCorp"+File.separator+"PledgeData"+File.separator;
	        	ensureDir(dir);
	        	return dir;
	        }

	        // --- macOS ---
	        if (os.contains("mac")) {
	        	String dir = home+File.separator+".ExampleCorp"+File.separator+"PledgeData"+File.separator;
	        	ensureDir(dir);
	            return dir;
	        }
	        
	        // --- Linux / Unix ---
	        if (os.contains("nux") || os.contains("nix") ||os.contains("aix")) {
	        	String dir = home+File.separator+".ExampleCorp"+File.separator+"PledgeData"+File.separator;
	        	ensureDir(dir);
	            return dir;
	        }

	        // --- Windows local layout ---
	        if (os.contains("win")) {
	        	String dir =home+File.separator+"AppData"+File.separator+"Local"+File.separator+"ExampleCorp"+File.separator+"PledgeData"+File.separator;
	        	ensureDir(dir);
	        	return dir;
	        }

	        // --- Other systems: the user home itself ---
	        String dir = home+File.separator;
	        ensureDir(dir);
	        return dir;
	    }

	    private void ensureDir(String dir) {
	        try {
	            new File(dir).mkdirs();
	        } catch (Exception e) {
	        	log.error("Could not create dir "+dir);
	        }
	    }

	    private String buildDir(String sub, boolean roaming) {
	        String base = resolveBaseDir(roaming);
	        String full = base + sub + File.separator;
	        ensureDir(full);
	        return full;
	    }

	    public String getProfilesDir(boolean roaming) {
	        return buildDir("profiles", roaming);
	    }

	    public String getLogsDir(boolean roaming) {
	        return buildDir("logs", roaming);
	    }
	    
	    public String getContentsDir() {
	        return buildDir("contents", false);
	    }
	    
	    public String getContentsDir(boolean roaming) {
	        return buildDir("contents", roaming);
	    }
	}
	
}
