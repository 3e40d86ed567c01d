/*
 * Declares a connection that runs once start() is called, reports its result to a
 * ResponseListener, and can ask a ProxyProvider for a proxy for each URL.
 */
package unnamed;

import java.net.Proxy;

/**
  Base connection interface.
 */
public interface Connection
{
    void start();
    
    public static interface ResponseListener
    {
        void onSuccess(Connection conn, int status, byte []data);
        
        void onFailure(Connection conn);
    }

    public static interface ProxyProvider
    {
        Proxy findProxy(String url);        
    }
}
