/*
 * Holds a username and password pair as plain strings without validation. The no-argument
 * constructor leaves both null, and the copy constructor takes both values from another instance.
 * The setters change either value afterwards.
 */
package unnamed;

public final class UsernamePassword implements AuthResult {

	static final long serialVersionUID = -725416811165370981L;

	private String username;
	private String password;

	public UsernamePassword() {

	}

	public UsernamePassword(final String username, final String password) {
		this.username = username;
		this.password = password;
	}

	public UsernamePassword(final UsernamePassword toCopy) {
		this.username = toCopy.username;
		this.password = toCopy.password;
	}

	public final String getUsername() {
		return username;
	}

	public final void setUsername(final String username) {
		this.username = username;
	}

	public final String getPassword() {
		return password;
	}

	public final void setPassword(final String password) {
		this.password = password;
	}

}
