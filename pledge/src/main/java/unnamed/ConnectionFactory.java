/*
 * Builds HttpConnection objects that all share the ProxyProvider given at construction, so each
 * call only supplies the listener, URL, content type, body and headers for one request.
 */
package unnamed;

import unnamed.Connection.ProxyProvider;
import unnamed.Connection.ResponseListener;

/**
    Factory for creating Connections.
*/
public class ConnectionFactory
{
    private ProxyProvider proxyProvider;
    
    public ConnectionFactory(ProxyProvider proxyProvider)
    {
        this.proxyProvider = proxyProvider;
    }
    
    /**
     * The returned connection does nothing until start() is called on it.
     */
    public Connection createConnection(ResponseListener listener, String url, String contentType, byte []body, String []headers)
    {
        return new HttpConnection(this, listener, url, contentType, body, headers, proxyProvider);
    }
}
