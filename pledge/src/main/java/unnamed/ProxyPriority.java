/*
 * Holds the ordered list of proxy methods that the proxy search tries in turn. The list is either
 * the default order DIRECT, MANUAL, WPAD, SYSTEM, or one forced method followed by DIRECT.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
    Used to set what proxy method to use, and in what order.
 */
public final class ProxyPriority
{    
    private List<ProxyMethod> proxies;
    private Logger logger;
    
    public ProxyPriority()
    {
        logger = LoggerFactory.getLogger("ProxyPriorityList");
        proxies = new ArrayList<ProxyMethod>(); 
    }

    public void reset()
    {
        loadDefaults();
    }
    
    /**
     * Replaces the whole list. The name is trimmed and compared ignoring case, so " wpad " gives
     * WPAD then DIRECT. A name that matches none of SYSTEM, MANUAL or WPAD, such as MANUAL_AUTH or
     * DIRECT, gives DIRECT alone.
     */
    public void load(String m)
    {
        if (m == null)
            throw new NullPointerException();
        
        logger.info("Trying to load proxy method: " + m);
        proxies = new ArrayList<ProxyMethod>();
        
        if (m.trim().equalsIgnoreCase(ProxyMethod.SYSTEM.toString()))
            proxies.add(ProxyMethod.SYSTEM);
        else if (m.trim().equalsIgnoreCase(ProxyMethod.MANUAL.toString()))
            proxies.add(ProxyMethod.MANUAL);
        else if (m.trim().equalsIgnoreCase(ProxyMethod.WPAD.toString()))
            proxies.add(ProxyMethod.WPAD);
        
        // DIRECT is always appended last, as the final fallback.
        proxies.add(ProxyMethod.DIRECT);
        logger.info("Loaded list: " + proxies);
    }
    
    public List<ProxyMethod> getProxies()
    {
        if (proxies == null)
            loadDefaults();
        
        return proxies;
    }

    /** Create the default proxy list */
    private void loadDefaults()
    {
        // A fresh list replaces any earlier one instead of appending to it.
        proxies = new ArrayList<ProxyMethod>();
        proxies.add(ProxyMethod.DIRECT);
        proxies.add(ProxyMethod.MANUAL);
        proxies.add(ProxyMethod.WPAD);
        proxies.add(ProxyMethod.SYSTEM);
        logger.info("Loading default ProxyPriorityList: " + proxies);
    }

    @Override
    public String toString()
    {
        return proxies.toString();
    }    
}
