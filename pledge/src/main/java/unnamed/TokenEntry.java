/*
 * Holds the settings of one token profile as a mutable, serializable bean. It covers identity
 * (profile, user and customer IDs, name), lock settings, support contacts, key-enrollment
 * parameters, theme, and IPT provisioning data. The constructor gives every field a non-null
 * default, after which each field changes only through its setter, which stores the value as
 * given. Equality and hashing look only at the profile ID, and toString renders an aligned,
 * multi-line text dump of most fields.
 */
package unnamed;

import java.io.Serializable;

public final class TokenEntry
  implements Serializable
{
  /**
   * Fixed version stamp for Java serialization; changing it makes previously serialized instances
   * fail to deserialize with an InvalidClassException.
   */
  static final long serialVersionUID = 18275012886974819L;
  private String profileID;
  private String userId;
  private String customerID;
  private String name;
  private int lockType;
  private String validBefore;
  private String signURL;
  private String supportURL;
  private String supportPhone;
  private String supportEmail;
  private String supportInfo;
  private String keyEnrollmentURL;
  private String keyEnrollmentChallenge;
  private String keyEnrollmentSubject;
  private String keyEnrollmentKeyType;
  private String themeURL;
  /**
   * Starts at 2 in the constructor; the setter checks no range, so any int, including zero or a
   * negative value, is kept as given.
   */
  private int lockAttempts;
  private String buttonText;
  private String iptProvisioningURL;
  private PledgeIptPolicy iptPolicy;
  
  /**
   * Starts every String field as an empty string rather than null, so a new entry can be printed
   * or compared without null checks. The setters store null if handed null, so this holds only
   * until then.
   */
  public TokenEntry()
  {
    profileID = "";
    userId = "";
    customerID = "";
    name = "";
    lockType = 0;
    validBefore = "";
    signURL = "";
    supportURL = "";
    supportPhone = "";
    supportEmail = "";
    supportInfo = "";
    keyEnrollmentURL = "";
    keyEnrollmentChallenge = "";
    keyEnrollmentSubject = "";
    keyEnrollmentKeyType = "";
    themeURL = "";
    lockAttempts = 2;
    buttonText = "";
    iptProvisioningURL = "";
    iptPolicy = PledgeIptPolicy.NOT_SUPPORTED;
  }
  
  public final String getProfileID()
  {
    return profileID;
  }
  
  /**
   * Changes the entry's identity for equals and hashCode. Calling it while the entry is in a
   * HashSet or is a HashMap key leaves it in the wrong bucket, and lookups then miss it.
   */
  public final void setProfileID(String profileID)
  {
    this.profileID = profileID;
  }
  
  public final String getUserId()
  {
    return userId;
  }
  
  public final void setUserId(String userId)
  {
    this.userId = userId;
  }
  
  public final String getName()
  {
    return name;
  }
  
  public final void setName(String name)
  {
    this.name = name;
  }
  
  public final String getCustomerID()
  {
    return customerID;
  }
  
  public final void setCustomerID(String customerID)
  {
    this.customerID = customerID;
  }
  
  public final int getLockType()
  {
    return lockType;
  }
  
  public final void setLockType(int lockType)
  {
    this.lockType = lockType;
  }
  
  public final String getValidBefore()
  {
    return validBefore;
  }
  
  public final void setValidBefore(String validBefore)
  {
    this.validBefore = validBefore;
  }
  
  public final String getSignURL()
  {
    return signURL;
  }
  
  public final void setSignURL(String signURL)
  {
    this.signURL = signURL;
  }
  
  public final String getSupportURL()
  {
    return supportURL;
  }
  
  public final void setSupportURL(String supportURL)
  {
    this.supportURL = supportURL;
  }
  
  public final String getSupportPhone()
  {
    return supportPhone;
  }
  
  public final void setSupportPhone(String supportPhone)
  {
    this.supportPhone = supportPhone;
  }
  
  public final String getSupportEmail()
  {
    return supportEmail;
  }
  
  public final void setSupportEmail(String supportEmail)
  {
    this.supportEmail = supportEmail;
  }
  
  public final String getSupportInfo()
  {
    return supportInfo;
  }
  
  public final void setSupportInfo(String supportInfo)
  {
    this.supportInfo = supportInfo;
  }
  
  public final String getKeyEnrollmentURL()
  {
    return keyEnrollmentURL;
  }
  
  public final void setKeyEnrollmentURL(String keyEnrollmentURL)
  {
    this.keyEnrollmentURL = keyEnrollmentURL;
  }
  
  public final String getKeyEnrollmentChallenge()
  {
    return keyEnrollmentChallenge;
  }
  
  public final void setKeyEnrollmentChallenge(String keyEnrollmentChallenge)
  {
    this.keyEnrollmentChallenge = keyEnrollmentChallenge;
  }
  
  public final String getKeyEnrollmentKeyType()
  {
    return keyEnrollmentKeyType;
  }
  
  public final void setKeyEnrollmentKeyType(String keyEnrollmentKeyType)
  {
    this.keyEnrollmentKeyType = keyEnrollmentKeyType;
  }
  
  public final String getKeyEnrollmentSubject()
  {
    return keyEnrollmentSubject;
  }
  
  public final void setKeyEnrollmentSubject(String keyEnrollmentSubject)
  {
    this.keyEnrollmentSubject = keyEnrollmentSubject;
  }
  
  public final String getThemeURL()
  {
    return themeURL;
  }
  
  public final void setThemeURL(String themeURL)
  {
    this.themeURL = themeURL;
  }
  
  public final void setLockAttempts(int lockAttempts)
  {
    this.lockAttempts = lockAttempts;
  }
  
  public final int getLockAttempts()
  {
    return lockAttempts;
  }
  
  public final String getButtonText()
  {
    return buttonText;
  }
  
  public final void setButtonText(String buttonText)
  {
    this.buttonText = buttonText;
  }
  
  public final void setIptProvisioningURL(String iptProvisioningURL)
  {
    this.iptProvisioningURL = iptProvisioningURL;
  }
  
  public final void setIptPolicy(PledgeIptPolicy iptPolicy)
  {
    this.iptPolicy = iptPolicy;
  }
  
  public final String getIptProvisioningURL()
  {
    return iptProvisioningURL;
  }
  
  public final PledgeIptPolicy getIptPolicy()
  {
    return iptPolicy;
  }
  
  @Override
  public final boolean equals(Object other)
  {
    // Two entries are equal when the other object is a TokenEntry and both profile IDs match,
    // whatever the other fields hold. Objects.equals treats two null IDs as equal, and a null
    // argument fails instanceof and yields false.
    if ((other instanceof TokenEntry))
      if (java.util.Objects.equals(((TokenEntry)other).profileID, this.profileID)) {
        return true;
      }
    return false;
  }
  
  @Override
  public final int hashCode()
  {
    // Hashes the same single field that equals compares, which keeps the equals/hashCode contract;
    // a null profile ID hashes to 0.
    return java.util.Objects.hashCode(profileID);
  }
  
  /**
   * Labels are padded so values start in one column. Values are appended unescaped, so a value
   * containing a newline spills onto extra lines, and the text suits logs rather than parsing.
   */
  @Override
  public final String toString()
  {
    // Lock type mapping: 1 is PIN, 2 is PASSWORD, 99 is DISABLED, and 0 or any other value is
    // NONE. User ID, valid-before date, enrollment subject, theme URL, lock attempts and button
    // text are not printed.
    return "Name:                   " + name + "\n" + "ProfileID:              " + profileID + "\n" + "CustomerID:             " + customerID + "\n" + "LockType:               " + (lockType != 0 ? 1 == lockType ? "PIN" : 2 == lockType ? "PASSWORD" : 99 == lockType ? "DISABLED" : "NONE" : "NONE") + "\n" + "SignURL:                " + signURL + "\n" + "SupportURL:             " + supportURL + "\n" + "SupportPhone:           " + supportPhone + "\n" + "SupportEmail:           " + supportEmail + "\n" + "SupportInfo:            " + supportInfo + "\n" + "KeyEnrollmentURL:       " + keyEnrollmentURL + "\n" + "KeyEnrollmentChallenge: " + keyEnrollmentChallenge + "\n" + "KeyEnrollmentKeyType:   " + keyEnrollmentKeyType + "\n" + "IptProvisoiningURL      " + iptProvisioningURL + "\n" + "IptPolicy               " + iptPolicy;
  }
}
