/*
 * Returns loggers from the LogSession set through setFactory, or a new NoOpLogger on each call
 * while none is set.
 */
package unnamed;

public final class LoggerFactory {

	private static LogSession factory = null;

	public static void setFactory(LogSession factory) {
		LoggerFactory.factory = factory;
	}

	public static Logger getLogger(String name) {
		if (factory != null) {
			return factory.createLogger(name);
		} else {
			return new NoOpLogger();
		}
	}
}
