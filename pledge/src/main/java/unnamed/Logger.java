/*
 * Logging contract with error, info and debug levels, each taking a message alone or with a cause.
 */
package unnamed;

public interface Logger {

	public abstract void error(String message);

	public abstract void error(String message, Throwable cause);

	public abstract void info(String message);

	public abstract void info(String message, Throwable cause);

	public abstract void debug(String message);

	public abstract void debug(String message, Throwable cause);

}
