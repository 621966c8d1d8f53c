/*
 * Unchecked exception that Asynchronous catches during the background step and passes to
 * onLoginFailExecute. Besides its message it can carry an HTTP status and a body text. Each
 * constructor fills these two fields differently, and the setters can change them later.
 */
package fr.raldario.core.dao.rest.utils;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * If the user has a problem to log in.
 *
 * @see fr.raldario.core.dao.rest.utils.Asynchronous#onLoginFailExecute(LoginException)
 */
public class LoginException extends RuntimeException
{

    private static final long serialVersionUID = -6943256858676141708L;
    private HttpStatus statusCode;
    private String body;

    /**
     * Leaves both statusCode and body null.
     */
    public LoginException(String detailMessage)
    {
        super(detailMessage);
    }

    public LoginException(HttpStatus statusCode, String body, String detailMessage)
    {
        super(detailMessage);
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * body takes the cause's message, which may be null; statusCode stays null.
     */
    public LoginException(Throwable throwable)
    {
        super(throwable);
        this.body = throwable.getMessage();
    }

    /**
     * Chosen over the Throwable overload when the argument's static type is
     * HttpClientErrorException; body holds the HTTP status text rather than the response content.
     */
    public LoginException(HttpClientErrorException throwable)
    {
        super(throwable);
        this.body = throwable.getStatusText();
        this.statusCode = throwable.getStatusCode();
    }

    public LoginException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
        this.body = detailMessage;
    }

    public HttpStatus getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(HttpStatus statusCode)
    {
        this.statusCode = statusCode;
    }

    public String getBody()
    {
        return body;
    }

    public void setBody(String body)
    {
        this.body = body;
    }
}
