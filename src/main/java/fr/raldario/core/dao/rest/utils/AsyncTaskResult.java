package fr.raldario.core.dao.rest.utils;

/**
 * Wrap the result of an {@link android.os.AsyncTask}.
 *
 * @param <T> Return of the {@link android.os.AsyncTask}
 */
public class AsyncTaskResult<T>
{
    private final T result;
    private final Exception error;
    /**
     * Failure is decided by type alone, not by error: isFail reads only type, so an error built
     * with NO_ERROR counts as success.
     */
    private final ERROR_TYPE type;

    public T getResult()
    {
        return result;
    }

    public Exception getError()
    {
        return error;
    }

    /**
     * Result only if the {@link android.os.AsyncTask} has been doing without any error.
     *
     * @param result The result of the {@link android.os.AsyncTask}
     */
    public AsyncTaskResult(T result)
    {
        this.result = result;
        this.error = null;
        this.type = ERROR_TYPE.NO_ERROR;
    }

    /**
     * Exception only if an error append.
     *
     * @param error The {@link java.lang.Exception} throw by the {@link android.os.AsyncTask}s
     * @param type  The type of the error
     */
    public AsyncTaskResult(Exception error, ERROR_TYPE type)
    {
        // On failure result is always null, so read getResult only after isFail returns false.
        this.result = null;
        this.error = error;
        this.type = type;
    }

    /**
     * true if an error append.
     *
     * @return do we have an error
     */
    public boolean isFail()
    {
        return type != ERROR_TYPE.NO_ERROR;
    }

    /**
     * Get the type of the error.
     *
     * @return The type of the error
     */
    public ERROR_TYPE getType()
    {
        return type;
    }

    /**
     * Kinds of error the task can end with.
     */
    public enum ERROR_TYPE
    {
        NO_ERROR, LOGIN, HOUR, UPDATE, RESET, OTHER, RESOURCE_ACCESS
    }
}
