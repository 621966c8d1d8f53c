package fr.raldario.core.dao.rest.utils;

/**
 * The server asks the application to be reset (HTTP DESTINATION_LOCKED, or 499 on connection).
 *
 * @see fr.raldario.core.dao.rest.utils.Asynchronous#onResetException(ResetException)
 */
public class ResetException extends RuntimeException
{

    private static final long serialVersionUID = -1640912878225410370L;

    public ResetException(Throwable throwable)
    {
        super(throwable);
    }
}
