/*
 * Sends one HTTP request on its own thread using Apache HttpClient. start spawns a thread that
 * runs run. run may ask the ProxyProvider for a proxy, then sends a GET when there is no body or a
 * POST that carries it. It hands the status code and the full response bytes to the listener's
 * onSuccess, and an Exception along the way leads to onFailure instead. Both callbacks run on the
 * worker thread, not on the caller's.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
        HTTP Connection.
 */
public final class HttpConnection implements Connection, Runnable
{
    private Logger logger = LoggerFactory.getLogger("HTTPConnection");
    
    private ResponseListener listener;
    private String url;
    private String contentType;
    private byte []body;
    private String []headers;
    /**
     * Set by run once the request has executed.
     */
    private HttpResponse response;
    private ProxyProvider proxyProvider;

    public HttpConnection(ConnectionFactory factory, ResponseListener listener, String url, String contentType, byte []body, String []headers, ProxyProvider pp)
    {
        this.listener = listener;
        this.url = url;
        this.contentType = contentType;
        this.body = body;
        this.headers = headers;
        this.proxyProvider = pp;
    }
    
    public void start()
    {
        // Each call starts a new thread, so calling start twice sends the request twice.
        new Thread(this).start();
    }
    
    public void run()
    {
        Proxy proxy = null;
        if (proxyProvider != null)
            proxy = proxyProvider.findProxy(url);
        
        logger.info("URL: " + url);
        logger.info("Proxy: " + proxy);
        
        try
        {
            HttpClient httpclient = new DefaultHttpClient();
            URI u = new URI(url);
            
            // The target host comes from the parsed URL. getPort returns -1 when the URL gives no
            // explicit port.
            HttpHost target = new HttpHost(u.getHost(), u.getPort(), u.getScheme());
            
            // Proxy.NO_PROXY has a null address, so a direct result skips this block. A found
            // proxy is always reached over plain http.
            if (proxy != null && proxy.address() != null)
            {
                InetSocketAddress proxyAddr = (InetSocketAddress)proxy.address();
                HttpHost proxyHost = new HttpHost(proxyAddr.getHostName(), proxyAddr.getPort(), "http");
                httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);            
            }
          
            HttpRequestBase request = null;
            if (body == null)
                request = new HttpGet(url);
            else
                request = new HttpPost(u.getQuery() == null ? u.getPath() : u.getPath() + "?" + u.getQuery());
            
            // Content-Type is added to GET requests as well.
            request.addHeader("Content-Type", contentType);
            
            if (headers != null)
            {
                // headers is a flat list of name/value pairs, and a trailing name with no value is
                // skipped. For example, {"A","1","B"} adds only A: 1.
                for (int i=0; i<headers.length; i+=2)
                {
                    if (i < headers.length - 1)
                        request.addHeader(headers[i], headers[i+1]);
                }
            }
            
            if (request instanceof HttpPost)
                ((HttpPost)request).setEntity(new ByteArrayEntity(body));
            
            response = httpclient.execute(target, request);
            
            StatusLine status = response.getStatusLine();
            int statusCode = status.getStatusCode();
            // The whole response entity is read into memory.
            byte [] data = EntityUtils.toByteArray(response.getEntity());
        
            // An Exception thrown inside onSuccess is caught below, and onFailure is then called
            // for the same connection.
            if (listener != null)
                listener.onSuccess(this, statusCode, data);

            return;
        }
        catch (Exception ex)
        {
            // Falls through to the onFailure call after the try block.
            logger.error("HTTPConnection Failed: " + ex);
        }
        catch (Throwable t)
        {
            logger.error("HTTPConnection Failed: " + t);
            // A Throwable that is not an Exception, such as an Error, ends the thread after
            // logging, and the listener is not notified.
            return;
        }
        
        if (listener != null)
            listener.onFailure(this);
    }
}
