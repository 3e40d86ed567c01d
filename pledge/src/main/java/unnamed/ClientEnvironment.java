/*
 * Callback interface a dialog reports back to: confirm and dismiss choices, success, failure and
 * notice results with a message, plain messages, warnings and proxy status changes.
 */
package unnamed;

public interface ClientEnvironment {

    public void onDismissed(boolean state);

    public void onConfirmed(boolean state);

    public void onSucceeded(boolean state, String message);

    public void onFailed(boolean state, String message);

    public void onNotified(boolean state, String message);

    public void onMessage(String message);

    public void onWarning(String message);

    public void onStatusChanged(Connection.ProxyProvider status);


}
