/*
 * Holds one enrolled one-time-password profile as a serializable record: the OATH secret and
 * counter, customer and user identity, support details and a branding zip. The secret and counter
 * are stored in the string forms OathHelper produces, and getProfileData turns them into a
 * HotpSpec, decrypting the key with a PIN when one is given. The branding bytes are unpacked on
 * demand by loadImages into four PNG byte arrays and four colour strings read from an embedded
 * plist. The image getters and getTheme trigger that unpacking when their field is still null. The
 * PIN lives only in memory and must be supplied through setPinCode or verifyPinCode before
 * encryptData uses it.
 */
package se.selvero;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Date;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ImageIcon;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import se.selvero.misc.Base64Decoder;
import se.selvero.misc.OathHelper;

import unnamed.AuthResult;
import unnamed.Branding;
import unnamed.HotpSpec;
import unnamed.TokenEntry;

public final class CustomerProfile implements Serializable{
	private String name;
	/**
	 * Holds either the plain secret or its PIN-encrypted form, and isEncrypted asks OathHelper
	 * which one it is.
	 */
	private String oathKey;
	/**
	 * Kept in OathHelper's encoded form, so read it through getOATHCounter rather than parsing it
	 * directly.
	 */
	private String oathCounter = "0";
	/**
	 * A zip archive and the only source of the image and colour fields, which are refilled from it
	 * whenever they are null.
	 */
	private byte[] brandingData;
	private String onlineURL;
	private String userID;
	private String customerID;
	private String supportURL;
	private String supportInfo;
	private String requiredVersion;
	// Not serialized, so a saved profile never holds the PIN its key is encrypted with.
	private transient String pinCode;
	private String fileName;
	private int pinCodePolicy = 0;

	/**
	 * Raw PNG bytes taken from the branding zip; they stay null until unpacked and become null
	 * again after resetImages.
	 */
	private byte[] icon;
	private byte[] background;
	private byte[] logotype;
	private byte[] button;

	/**
	 * Hex colour strings from theme.plist, with or without a leading '#'; null means the theme did
	 * not set them.
	 */
	private String textColor;
	private String backgroundColor;
	private String buttonTextColor;
	private String selectedTextColor = null;
	
	private Date used;
	
	private OTPType type;
	
	static final long serialVersionUID = 18375012486954839L;
	
	/**
	 * Exports the key exactly as stored, so an encrypted key is passed on still encrypted.
	 */
	public final AuthResult getProfileData(){
		return getProfileData(null, null);
	}
	
	/**
	 * The counter is decoded and then written back as a decimal string, so a stored counter of 5
	 * becomes "5". When a PIN is given, a null from decryptKey makes the whole export fail with
	 * null, which callers must check before use.
	 */
	public final AuthResult getProfileData(String pin, String salt){
		HotpSpec rv = new HotpSpec();
		rv.setCounter(String.valueOf(getOATHCounter()));
		
		String oathKey = this.oathKey;
		if(pin!=null) {
			oathKey = new OathHelper().decryptKey(oathKey, pin, salt);
			if(oathKey==null) {
				return null;
			}
		}
		rv.setSecret(oathKey);
		
		return rv;
	}
	
	/**
	 * Only a HotpSpec is accepted, since any other AuthResult fails the cast, and its counter
	 * string is stored without being re-encoded.
	 */
	public final void setProfileData(AuthResult profileData){
		this.oathKey = ((HotpSpec)profileData).getSecret();
		this.oathCounter = ((HotpSpec)profileData).getCounter();
	}
	
	/**
	 * Null fields become "", and fields this profile has no data for are sent as "". The customer
	 * ID is passed in the profile-ID slot while the customer-ID slot stays blank.
	 */
	public final TokenEntry getProfile() {
		TokenEntry rv = new TokenEntry();
		rv.setCustomerID("");
		rv.setProfileID(this.customerID);
		rv.setKeyEnrollmentChallenge("");
		rv.setKeyEnrollmentKeyType("");
		rv.setKeyEnrollmentSubject("");
		rv.setKeyEnrollmentURL("");
		rv.setLockType(this.pinCodePolicy);
		rv.setName(this.name==null?"":this.name);
		rv.setValidBefore("");
		rv.setSignURL("");
		rv.setSupportEmail(this.supportURL==null?"":this.supportURL);
		rv.setSupportInfo(this.supportInfo==null?"":this.supportInfo);
		rv.setSupportPhone("");
		rv.setSupportURL(this.supportURL==null?"":this.supportURL);
		rv.setThemeURL("");
		rv.setUserId(this.userID==null?"":this.userID);
		
		return rv;
	}
	
	/**
	 * Unpacking runs only when the background is missing, so a zip without background.png is
	 * reread on each call. Colours are read as base-16 integers after the '#' is dropped; for
	 * example "#336699" gives 0x336699.
	 */
	public final Branding getTheme() {
		Branding rv = new Branding();
		
		if(this.background==null) {
			this.loadImages();
		}
		rv.setBackgroundImage(this.background);
		// A colour the theme lacks keeps the Branding default.
		if (this.textColor != null) rv.setTextColor(Integer.parseInt(this.parse(this.textColor), 16));
		rv.setBackgroundURL("");
		rv.setForegroundImage(this.button);
		rv.setButtonBackgroundURL("");
		if(this.selectedTextColor==null) {
			// Opaque grey is used when the theme names no selected-text colour.
			rv.setDisabledTextColor(0xff666666);
		}
		else {
			rv.setDisabledTextColor(Integer.parseInt(this.parse(this.selectedTextColor), 16));
		}
		if (this.buttonTextColor != null) rv.setButtonBackgroundColor(Integer.parseInt(this.parse(this.buttonTextColor), 16));
		// The icon image fills the button-background slot and the button image fills the
		// foreground slot.
		rv.setButtonBackgroundImage(this.icon);
		rv.setForegroundURL("");
		rv.setLogotypeImage(this.logotype);
		rv.setLogotypeURL("");
		if (this.backgroundColor != null) rv.setBackgroundColor(Integer.parseInt(this.parse(this.backgroundColor), 16));
		
		return rv;
	}

	/**
	 * Drops a single leading '#' so that Integer.parseInt sees only the hex digits.
	 */
	private String parse(String parse) {
		String rv = parse;
		if(parse.startsWith("#")) {
			rv = parse.substring(1);
		}
		return rv;
	}

	public CustomerProfile(){
		if (brandingData!=null)
			loadImages();
	}
	
	/**
	 * Only the images are cleared and the colours are kept; the next image getter unpacks them
	 * again from brandingData.
	 */
	public final void resetImages(){
		icon = null;
		background = null;
		logotype = null;
		button = null;
	}
	
	public final void setOATHKey(String key){
		this.oathKey = key;
	}
	
	public final void setOATHCounter(int c){
		OathHelper oh = new OathHelper();
		this.oathCounter = oh.encodeCounter(c);
	}
	
	/**
	 * A null or empty string clears the branding bytes but leaves the images and colours already
	 * unpacked. Otherwise the string is Base64-decoded and unpacked at once.
	 */
	public final void setBrandingDataFromString(String str){
		if (str==null || str.length()==0) {
			brandingData = null;
			return;
		}
		brandingData = Base64Decoder.decode(str.toCharArray());
		loadImages();
	}
	
	/**
	 * Nothing is unpacked here, and image fields that already hold data keep their old bytes until
	 * resetImages clears them.
	 */
	public final void setBrandingData(byte[] data){
		brandingData = data;
	}
	
	public final void setOnlineURL(String url){
		onlineURL = url;
	}
	
	public final int getOATHCounter(){
		OathHelper oh = new OathHelper();
		return oh.decodeCounter(this.oathCounter);
	}
	
	/**
	 * OathHelper signals with "-1" that the counter cannot advance; the stored counter is then
	 * left unchanged and false is returned.
	 */
	public final boolean increaseOATHCounter(){
		String _s;
		
		OathHelper oh = new OathHelper();
		_s = oh.incrementCounter(this.oathCounter);
		if (_s.equals("-1"))
			return false;
		this.oathCounter = _s;
		return true;
	}
	
	public final byte[] getBrandingData(){
		return brandingData;
	}
	
	public final String getOnlineURL(){
		return onlineURL;
	}
	
	public final void setName(String n){
		name = n;
	}
	
	public final String getName(){
		return name;
	}
	
	public final void setSupportURL(String s){
		supportURL = s;
	}
	
	public final String getSupportURL(){
		return supportURL;
	}
	
	public final void setSupportINFO(String s){
		supportInfo = s;
	}
	
	public final String getSupportINFO(){
		return supportInfo;
	}
	
	public final void setUserID(String id){
		userID = id;
	}
	
	public final String getUserID(){
		return userID;
	}
	
	public final void setCustomerID(String id){
		customerID = id;
	}
	
	public final String getCustomerID(){
		return customerID;
	}
	
	public final int getPinCodePolicy(){
		return pinCodePolicy;
	}
	
	public final void setPinCodePolicy(int c){
		pinCodePolicy = c;
	}
	
	public final String getRequiredVersion(){
		return requiredVersion;
	}
	
	public final void setRequiredVersion(String s){
		requiredVersion = s;
	}
	
	public final void setType(OTPType type){
		this.type = type;
	}
	
	public final OTPType getType(){
		return this.type;
	}
	
	public final boolean isType(OTPType type){
		return type.equals(this.type);
	}
	
	/* Load images from zip-file */
	private void loadImages(){
		if (brandingData==null)
			return;
		// Any failure while reading prints a stack trace and keeps whatever entries were read
		// before it.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(brandingData))) {
			
			ZipEntry entry;
			
			while ((entry=in.getNextEntry()) != null) {
				if (entry.isDirectory()) continue;
				
				long size = entry.getSize();
				// An unknown size (-1) or an oversized one caps the read at 1,000,000 bytes, so a
				// longer entry is cut off at that length.
				if (size < 0 || size > Integer.MAX_VALUE) size = 1000000;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];

				long remaining = size;
				int n;
				// The read for each chunk is limited to what remains, and read returns -1 at the
				// end of the current entry, so the loop never runs into the next entry.
				while (remaining > 0 &&
						(n = in.read(chunk, 0, (int)Math.min(chunk.length, remaining))) != -1) {
					out.write(chunk, 0, n);
					remaining -= n;
				}
				byte[] buf = out.toByteArray();
				
				String entryName = entry.getName();
				// Names are compared in lower case against the whole path, so "Icon.PNG" matches
				// and "img/icon.png" does not; a later duplicate entry overwrites an earlier one.
				if (entryName.toLowerCase().equals("icon.png")) {
					try{
						icon = buf;
					}
					catch (Exception e){
						e.printStackTrace();
					}
				}
				else if (entryName.toLowerCase().equals("background.png")) {
					try{
						background = buf;
					}
					catch (Exception e){
						e.printStackTrace();
					}
				}
				else if (entryName.toLowerCase().equals("logotype.png")) {
					try{
						logotype = buf;
					}
					catch (Exception e){
						e.printStackTrace();
					}
				}
				else if (entryName.toLowerCase().equals("button-background.png")) {
					try{
						button = buf;
					}
					catch (Exception e){
						e.printStackTrace();
					}
				}
				else if (entryName.toLowerCase().equals("theme.plist")) {
					// The bytes are decoded with the platform charset. Anything after the closing
					// tag is dropped before parsing, and without a closing tag the theme is
					// ignored.
					String str = new String(buf);
					
					String endTag = "</plist>";
					int index = str.indexOf(endTag);
					
					if (index>=0) {
						String xml = str.substring(0, index) + endTag;
						parseThemeXml(xml);
					}
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Any parse error is printed and leaves the colours as they were. A successful parse sets all
	 * four colours, and each key the plist lacks sets its colour to null.
	 */
	private void parseThemeXml(String xml) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Keep external entities and DTDs out of the parse
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			StringReader strReader = new StringReader(xml);
			Document doc = dBuilder.parse(new InputSource(strReader));
			doc.getDocumentElement().normalize();
			String rootName = doc.getDocumentElement().getNodeName();
			if (!rootName.equals("plist"))
				return;
			Element root = doc.getDocumentElement();
			if (root == null)
				return;
			this.backgroundColor = getNodeKeyValue(root, "backgroundColor");
			this.buttonTextColor = getNodeKeyValue(root, "buttonTextColor");
			this.textColor = getNodeKeyValue(root, "textColor");
			this.selectedTextColor = getNodeKeyValue(root, "buttonSelectedTextColor");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Looks through every <key> element under the root in document order and takes the first whose
	 * trimmed text equals key. It returns the text of the next element sibling, so
	 * <key>textColor</key><string>#333333</string> gives "#333333". A key or value element without
	 * text throws, and the catch then returns null.
	 */
	private String getNodeKeyValue(Element parent, String key){
		try{
			NodeList nodeList = parent.getElementsByTagName("key");
			if (nodeList == null)
				return null;
			String value = null;
			for(int i=0; i<nodeList.getLength(); i++){
				Element element = (Element)nodeList.item(i);
				NodeList children = element.getChildNodes();
				value = children.item(0).getNodeValue().trim();
				
				if (value!=null && value.equals(key)){
					Node node = nodeList.item(i);
					Node sib = node.getNextSibling();
					// Skips the whitespace between the key and its value in an indented plist.
					while (sib != null && sib.getNodeType() != Node.ELEMENT_NODE)
						sib = sib.getNextSibling();
					if (sib != null)
						return sib.getFirstChild().getNodeValue();
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}	
	
	/* Get branding-image */
	public final ImageIcon getIconImage(){
		// The image is unpacked on first use and wrapped in a new ImageIcon on each call. The
		// result is null when there is no branding data or no icon.png entry.
		if (icon==null)
			loadImages();
		
		if (icon==null)
			return null;
		
		return new ImageIcon(icon);
	}
	
	public final ImageIcon getBackgroundImage(){
		// Same lazy unpacking as getIconImage, using the background.png entry.
		if (background==null)
			loadImages();
		
		if (background==null)
			return null;
		
		return new ImageIcon(background);
	}
	
	/* Get branding-image */
	public final ImageIcon getLogoTypeImage(){
		// Same lazy unpacking, using the logotype.png entry.
		if (logotype==null)
			loadImages();
		
		if (logotype==null)
			return null;
		
		return new ImageIcon(logotype);
	}
	
	public final ImageIcon getButtonImage(){
		// Same lazy unpacking, using the button-background.png entry.
		if (button==null)
			loadImages();
		
		if (button==null)
			return null;
		
		return new ImageIcon(button);
	}
	
	/* Convert a hex string to bytes, two digits per byte */
	private byte[] convertHexStringtoByteArray(String hexString){
		if (hexString==null)
			return null;
		
		try{
			Vector<Byte> vect = new Vector<Byte>() ;
			hexString = hexString.trim();
			int i = 0;
			while (i < hexString.length()){
				String str = hexString.substring(i, i+2);
				i = i + 2;
				int cu = Integer.parseInt(str, 16);
				vect.add(new Byte((byte)cu));
			}
			
			if (vect.size()>0){
				byte[] b = new byte[vect.size()];
				for (int ii=0; ii<vect.size();ii++)
					b[ii] = vect.elementAt(ii).byteValue();
				return b;
			}
		}catch (NumberFormatException e){
			// not a valid hex string
		}
		return null;
	}
	
	public final void setPinCode(String pin){
		pinCode = pin;
	}
	
	/**
	 * Replaces the stored key with OathHelper's encryption of it under the PIN currently held in
	 * memory.
	 */
	public final void encryptData(){
		OathHelper oh = new OathHelper();
		oathKey = oh.encryptKey(pinCode, oathKey);
	}
	
	public final boolean isEncrypted() {
		OathHelper oh = new OathHelper();
		return oh.isEncryptedKey(oathKey);
	}
	
	/**
	 * With no PIN held it returns true for any code, and it keeps that code as the PIN only when
	 * the key is encrypted. Once a PIN is held, later calls need an exact string match.
	 */
	public final boolean verifyPinCode(String code){
		if (pinCode==null) {
			if(this.isEncrypted()) {
				pinCode = code;
			}
			return true;
		}
		return code.equals(pinCode);
	}
	
	@Override
	public final boolean equals(Object o) {
		if (o instanceof CustomerProfile) {
			CustomerProfile profile = (CustomerProfile) o;
			if (profile.getCustomerID().equals(this.getCustomerID())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each colour getter falls back to "000000" when its colour is unset and returns the hex
	 * digits without '#'.
	 */
	public final String getTextColor(){
		if (textColor==null)
			return "000000";
		if (textColor.startsWith("#"))
			return textColor.substring(1);
		return textColor;
	}
	
	public final String getBackgroundColor(){
		if (backgroundColor==null)
			return "000000";
		if (backgroundColor.startsWith("#"))
			return backgroundColor.substring(1);
		return backgroundColor;
	}
	
	public final String getButtonTextColor(){
		if (buttonTextColor==null)
			return "000000";
		if (buttonTextColor.startsWith("#"))
			return buttonTextColor.substring(1);
		return buttonTextColor;
	}
	
	public final String getSelectedTextColor(){
		if (selectedTextColor==null)
			return "000000";
		if (selectedTextColor.startsWith("#"))
			return selectedTextColor.substring(1);
		return selectedTextColor;
	}
	
	public final String getFileName(){
		return fileName;
	}
	
	public final void setFileName(String filename){
		fileName = filename;
	}
	
	public final void setUsed(Date date){
		used = date;
	}
	
	public final Date getUsed(){
		return used;
	}
	
	@Override
	public final String toString(){
		StringBuilder b = new StringBuilder();
		b.append("name = ").append(name).append("\n");
		b.append("oathKey = ").append(oathKey).append("\n");
		b.append("oathCounter = ").append(oathCounter).append("\n");
		b.append("brandingData = ").append(brandingData).append("\n");
		b.append("onlineURL = ").append(onlineURL).append("\n");
		b.append("userID = ").append(userID).append("\n");
		b.append("customerID = ").append(customerID).append("\n");
		b.append("supportURL = ").append(supportURL).append("\n");
		b.append("supportInfo = ").append(supportInfo).append("\n");
		b.append("requiredVersion = ").append(requiredVersion).append("\n");
		b.append("pinCode = ").append(pinCode).append("\n");
		b.append("fileName = ").append(fileName).append("\n");
		b.append("pinCodePolicy = ").append(pinCodePolicy).append("\n");
		b.append("iconImage = ").append(icon).append("\n");
		b.append("backgroundImage = ").append(background).append("\n");
		b.append("logoTypeImage = ").append(logotype).append("\n");
		b.append("buttonImage = ").append(button).append("\n");
		b.append("textColor = ").append(textColor).append("\n");
		b.append("backgroundColor = ").append(backgroundColor).append("\n");
		b.append("buttonTextColor = ").append(buttonTextColor).append("\n");
		b.append("selectedTextColor = ").append(selectedTextColor).append("\n");
		b.append("used = ").append(used).append("\n");
		return b.toString();
	}
}
