/*
 * Discards every message and cause; LoggerFactory hands it out while no LogSession is set, so code
 * that logs early needs no null checks.
 */
package unnamed;

final class NoOpLogger implements Logger {

	@Override
	public final void error(String message) {
		/*no-op.*/
	}

	@Override
	public final void error(String message, Throwable cause) {
		/*no-op.*/
	}

	@Override
	public final void info(String message) {
		/*no-op.*/
	}

	@Override
	public final void info(String message, Throwable cause) {
		/*no-op.*/
	}

	@Override
	public final void debug(String message) {
		/*no-op.*/
	}

	@Override
	public final void debug(String message, Throwable cause) {
		/*no-op.*/
	}
}
