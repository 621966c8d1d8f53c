package fr.raldario.core.dao.rest.utils;

/**
 * The server no longer accepts this version of the application (HTTP 410 GONE): it must be updated.
 *
 * @see fr.raldario.core.dao.rest.utils.Asynchronous#onUpdateException(UpdateException)
 */
public class UpdateException extends RuntimeException
{

    private static final long serialVersionUID = 5387211306929151480L;

    public UpdateException(Throwable throwable)
    {
        super(throwable);
    }
}
