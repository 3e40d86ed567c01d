package unnamed;

/** The store could not be opened, for example with a wrong master password. */
public final class PledgeException extends Exception
{
    public PledgeException(String message)
    {
        super(message);
    }
}
