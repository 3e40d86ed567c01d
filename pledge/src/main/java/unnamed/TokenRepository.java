package unnamed;

import java.util.Vector;

/**
 * Interface for accessing token repositories.
 */
public interface TokenRepository {

	/** Lists names of all available token profiles. */
	public Vector<String> listNames() throws ProfileException;

	/** Gets the saved store data. */
	public PledgeClientData getStore() throws ProfileException;

	/** Sets the entire store data. */
	public void setStore(PledgeClientData storeData) throws ProfileException;

	/** Gets a lock profile by name. */
	public TokenEntry getEntry(String name) throws ProfileException;

	/** Sets a lock profile by name. */
	public void putEntry(String name, TokenEntry entry) throws ProfileException;

	/** Sets the attributes for a selected lock. */
	public void setAttributes(String target, Branding attributes) throws ProfileException;

	/** Checks a password for a named entry. */
	public boolean checkPassword(String name, String password) throws ProfileException;

	/** Gets the data of a type for the selected lock. */
	public AuthResult getData(String name, String type) throws ProfileException;

	/** Puts the data of a type for the selected lock. */
	public void putData(String name, String type, AuthResult data) throws ProfileException;
}
