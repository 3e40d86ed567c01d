/*
 * Chooses a working proxy for a URL by trying proxy methods in the order held by ProxyPriority. It
 * returns the first candidate whose test request to the URL's root gets HTTP 200. The constructor
 * takes that order from AppConfig. It uses the default order when AutomaticProxy is true or
 * ManualProxyMethod is not a valid method name; otherwise it uses the forced method followed by
 * DIRECT. Candidates come from the JVM's default ProxySelector, from the ProxyHost and ProxyPort
 * settings, or from a PAC script found through the PACURL setting or a WPAD search. findPacUrl may
 * write a WPAD-discovered PAC URL back to the user settings.
 */
package unnamed;

import com.github.markusbernhardt.proxy.search.wpad.WpadProxySearchStrategy;
import com.github.markusbernhardt.proxy.selector.pac.PacProxySelector;
import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Properties;

import se.selvero.misc.AppConfig;

/**
        Used to find the correct Proxy to be used for a given
        URL connection.
 */
public final class ProxyFinder
{    
    private Logger logger = LoggerFactory.getLogger("InternetAccess");
    private ProxyPriority proxyPriority;    
    private AppConfig settings;

    public ProxyFinder(AppConfig settings)
    {
        this.logger.info("AutomaticProxy: " + settings.getProperty("AutomaticProxy"));
        this.settings = settings;
        this.proxyPriority = new ProxyPriority();

        String lastForcedProxy = settings.getProperty("ManualProxyMethod");
        
        // For example, AutomaticProxy false with ManualProxyMethod WPAD gives WPAD then DIRECT.
        // AutomaticProxy true ignores the forced method and loads the default order.
        if (settings.getProperty("AutomaticProxy").equalsIgnoreCase("true") || !ProxyMethod.isValidName(lastForcedProxy))
            proxyPriority.reset();
        else // We have set a forced proxy
            proxyPriority.load(lastForcedProxy);
    }
    
    private URL formatUrl(URL url)
    {
        String urlS = url.getFile(); // /file/index.html

        if (urlS.equals("/"))
            urlS = "";

        String newS = url.toString().replace(urlS, "");
        logger.info("Format url: " + url + " to url: " + newS);
        try
        {
            return new URL(newS);
        }
        catch (MalformedURLException ex)
        {            
        }
        // A string that cannot be rebuilt into a URL leaves the original URL in use.
        return url;
    }
    
    public Proxy findProxy(URL url)
    {
        // A null URL is rejected up front rather than failing later inside formatUrl.
        if (url == null)
            throw new NullPointerException();

        Proxy foundProxy = null;
        url = formatUrl(url);

        logger.info("Searching proxy for url: " + url);
        
        // Stops at the first method that yields a tested proxy. If no method does, the result is
        // null.
        for (ProxyMethod proxy : proxyPriority.getProxies())
        {
            switch (proxy)
            {
                case SYSTEM:
                    foundProxy = findSystemProxy(url);
                    break;

                case MANUAL:
                    // MANUAL is skipped when either the host or the port setting is missing or
                    // empty.
                    String host = settings.getProperty("ProxyHost");
                    String port = settings.getProperty("ProxyPort");

                    if (host != null && !host.equals("") && port != null && !port.equals(""))
                    {
                        int portNumber = 0;

                        try
                        {
                            portNumber = Integer.parseInt(port);
                        }
                        catch (NumberFormatException ex)
                        {
                            logger.error("Could not format value: " + port, ex);
                            // A non-numeric port ends the whole search with null, so later methods
                            // in the list are not tried.
                            return null;
                        }

                        logger.info("Testing MANUAL proxy...");
                        // The manual proxy is always treated as an HTTP proxy.
                        Proxy manualProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, portNumber));
                        foundProxy = testProxy(url, manualProxy);            
                        if (foundProxy != null)
                            logger.info("Using MANUAL proxy");                        
                    }
                    break;

                case WPAD:
                    foundProxy = findWpadProxy(url);
                    break;

                case DIRECT:
                    logger.info("Testing DIRECT proxy...");
                    // DIRECT succeeds only if the URL answers 200 without a proxy. Its result is
                    // Proxy.NO_PROXY rather than null, so the search stops there.
                    foundProxy = testProxy(url, Proxy.NO_PROXY);            
                    if (foundProxy != null)
                        logger.info("Using DIRECT proxy...");
            }
            if (foundProxy != null)
                break;
        }
        return foundProxy;
    }
    
    /** Test the proxy given by the proxy method. */
    private Proxy testProxy(URL url, Proxy proxy)
    {
        // Starts at -1, so any exception, including a failed connect or a timeout, leaves it
        // different from 200 and yields null.
        int responseCode = -1;
        try
        {
            URLConnection conn = url.openConnection(proxy);            
            // Casting to HttpURLConnection assumes an http or https URL. Any other scheme throws
            // ClassCastException, which the catch below counts as a failed test.
            HttpURLConnection httpConn = (HttpURLConnection)conn;            
            // Connecting and waiting for the reply are each limited to 3 s.
            httpConn.setConnectTimeout(3000);
            httpConn.setReadTimeout(3000);
            httpConn.connect();            
            responseCode = httpConn.getResponseCode();
            logger.info("Testing proxy. Response " + httpConn.getResponseCode() + " on URL: " + url + ", and proxy: " + proxy);
        }
        catch (Exception ex)
        {
            logger.info("No Connection with " + proxy);
        }
        // Only a final status of 200 accepts the proxy; for example, a 204 or 407 rejects it.
        if (responseCode == HttpURLConnection.HTTP_OK)
            return proxy;        
        return null;
    }

    /**
     * Prefers the configured PACURL when it answers 200 when fetched without a proxy. Otherwise it
     * uses a URL found by a WPAD search and saves it as the user's PACURL. It returns null when
     * neither gives one.
     */
    private String findPacUrl()
    {
        String pacUrl = settings.getProperty("PACURL");

        if (pacUrl != null && !pacUrl.equals(""))
        {
            try
            {
                URL url = new URL(pacUrl);
                logger.info("Found PACURL and try " + pacUrl);
                
                HttpURLConnection conn = (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
                // Redirects are followed, so a moved PAC file still counts if the final response
                // is 200.
                conn.setInstanceFollowRedirects(true);                
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                    return pacUrl;                                    

                logger.info(pacUrl + " is not available");
                conn.disconnect();
            }
            catch (Exception ex)
            {
                logger.info(pacUrl + " is not available", ex);
            }
        }
        else
        {
            logger.info("Could not find PACURL: " + pacUrl);
        }
        
        // Clearing the value here means a configured but unreachable PACURL is neither returned
        // nor saved again.
        pacUrl = null;
        
        // Automatically detect PAC-file (WPAD Search Strategy)
        logger.info("Testing auto-detect proxy settings with WPAD...");
        WpadProxySearchStrategy wpadSearch = new WpadProxySearchStrategy();
        Properties props = wpadSearch.readSettings();
        // The WPAD search reports the PAC location in its url property, and an empty value counts
        // as not found.
        if (props != null && props.getProperty("url") != null && !props.getProperty("url").equals(""))
        {
            logger.info(ProxyMethod.WPAD + ", DNS search result: " + props.toString());
            pacUrl = props.getProperty("url");
        }

        if (pacUrl != null && !pacUrl.equals("")) // PACURL found, save url to app settings.
        {
            // Stored in user scope, so later runs try this URL first as the configured PACURL.
            settings.setProperty("PACURL", pacUrl, AppConfig.Scope.USER);
            return pacUrl;
        }
        return null;
    }

    /**
     * Evaluates the PAC script for the URL and tests each proxy it returns, in order. Returns the
     * first one that passes, or null if none does or no PAC URL is found.
     */
    private Proxy findWpadProxy(URL url)
    {
        Proxy foundProxy = null;
        String pacUrl = findPacUrl();

        if (pacUrl != null && !pacUrl.equals(""))
        {
            logger.info(ProxyMethod.WPAD + ", Downloading and executing PAC file...");

            // The selector fetches the PAC script from pacUrl and evaluates it to pick proxies.
            final ProxySelector sunSelector = new PacProxySelector(new UrlPacScriptSource(pacUrl));

            List<Proxy> sunProxies = null;
            try
            {
                sunProxies = sunSelector.select(url.toURI());
            }
            catch (URISyntaxException ex)
            {
                logger.error("Bad syntax", ex);
                // A URL that is not a valid URI ends the WPAD attempt with null.
                return null;
            }

            for (Proxy proxy : sunProxies)
            {
                logger.info(ProxyMethod.WPAD + ", Found proxy type : " + proxy.type());

                // An entry without an address is a direct one. It is only logged differently and
                // is still tested, so a direct entry can be the result.
                InetSocketAddress addr = (InetSocketAddress)proxy.address();
                if (addr == null)
                {
                    logger.info(ProxyMethod.WPAD + ", No Proxy found");
                }
                else
                {
                    logger.info(ProxyMethod.WPAD + ", Found proxy hostname: " + addr.getHostName());
                    logger.info(ProxyMethod.WPAD + ", Found proxy port: " + addr.getPort());
                }

                if (proxy != null)
                {
                    foundProxy = testProxy(url, proxy);
                    if (foundProxy != null)
                    {
                        logger.info(ProxyMethod.WPAD + ", Using WPAD proxy");
                        return foundProxy;
                    }
                }
            }
        }
        else
        {
            logger.info(ProxyMethod.WPAD + ", Could not find PAC url");
        }
        return null;
    }
  
    /**
     * Enables java.net.useSystemProxies before asking the default ProxySelector, then tests each
     * proxy it returns, in order.
     */
    private Proxy findSystemProxy(URL url)
    {
        Proxy foundProxy = null;
        logger.info("Testing SYSTEM proxy...");
        
        System.setProperty("java.net.useSystemProxies", "true");
        
        List<Proxy> sunProxies = null;
        try
        {
            sunProxies = ProxySelector.getDefault().select(url.toURI());
        }
        catch (URISyntaxException ex)
        {
            // Leaves the list null, so no candidate is tested and the method returns null.
            logger.error("Bad syntax", ex);
        }

        if (sunProxies != null)
        {
            for (Proxy proxy : sunProxies)
            {
                logger.info("Proxy type : " + proxy.type());

                InetSocketAddress addr = (InetSocketAddress)proxy.address();

                if (addr == null)
                {
                    logger.info(ProxyMethod.SYSTEM + ", No SYSTEM Proxy found");
                }
                else
                {
                    logger.info(ProxyMethod.SYSTEM +  ", Found SYSTEM proxy hostname: " + addr.getHostName());
                    logger.info(ProxyMethod.SYSTEM +  ", Found SYSTEM proxy port: " + addr.getPort());
                }

                if (proxy != null)
                {
                    foundProxy = testProxy(url, proxy);
                    if (foundProxy != null)
                    {
                        logger.info("Using SYSTEM proxy");
                        // Returning here leaves useSystemProxies set to true. It is reset to false
                        // only when no system proxy passes.
                        return foundProxy; // Test ok!
                    }
                }
            }
        }
        System.setProperty("java.net.useSystemProxies", "false"); // Disable automatic proxy discovery
        return null;
    }
}
