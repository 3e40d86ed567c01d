/*
 * Lists the proxy selection methods. Each label equals its constant's name, so toString and name
 * give the same text.
 */
package unnamed;

/**
        What type of proxy selection methods are supported.
 */
public enum ProxyMethod
{
    SYSTEM ("SYSTEM"),
    MANUAL ("MANUAL"),
    MANUAL_AUTH ("MANUAL_AUTH"),
    WPAD ("WPAD"),
    DIRECT ("DIRECT");
    
    private String label;
    
    ProxyMethod(String label)
    {
        this.label = label;
    }

    /**
     * Compares against constant names case-sensitively. For example, "WPAD" gives true, while
     * "wpad" or null give false.
     */
    public static boolean isValidName(String name)
    {
        for (ProxyMethod m : ProxyMethod.values())
        {
            if (m.name().equals(name))
                return true;
        }
        return false;
    }
        
    @Override
    public String toString()
    {
        return label;
    }
}
