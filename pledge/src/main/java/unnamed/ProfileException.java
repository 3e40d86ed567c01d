package unnamed;

/** A profile or its data could not be read, stored or understood. */
public final class ProfileException extends RuntimeException
{
    public ProfileException(String message)
    {
        super(message);
    }
}
