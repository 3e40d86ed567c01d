/*
 * Lists the three IPT policy levels and parses their text form.
 */
package unnamed;

public enum PledgeIptPolicy
{
	NOT_SUPPORTED,
	SUPPORTED,
	REQUIRED;
	
	static
	{
		NOT_SUPPORTED.toString();
		SUPPORTED.toString();
		REQUIRED.toString();
	}
	
    public static PledgeIptPolicy parse(String value)
    {
    	PledgeIptPolicy policy = null;
    	try
    	{
    		if (value == null)
    		{
    			throw new ProfileException("Invalid PledgeIPTPolicy: must not be null");
    		}
        	// Names must match a constant exactly, so "REQUIRED" parses but "required" does not;
        	// null or unknown text throws ProfileException.
        	policy = PledgeIptPolicy.valueOf(value);
		}
        catch (Exception e)
        {
            throw new ProfileException("Invalid PledgeIPTPolicy: " + value);
        }
        return policy;
    }
}
