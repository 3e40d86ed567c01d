/*
 * An unchecked exception whose message is built with String.format from a pattern and its
 * arguments, with an optional cause.
 */
package unnamed;

/** An exception with a formatted message. */
public final class FormattedException extends RuntimeException
{
    /**
     * With a single string argument, this constructor is chosen over the varargs one, so the
     * message is kept as is and never formatted.
     */
    public FormattedException(String message)
    {
        super(message);
    }
    
    public FormattedException(String message, Object... args)
    {
        super(String.format(message, args));
    }

    public FormattedException(String message, Throwable cause, Object... args)
    {
        super(String.format(message, args), cause);
    }
}
