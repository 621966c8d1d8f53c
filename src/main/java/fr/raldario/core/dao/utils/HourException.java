package fr.raldario.core.dao.utils;

/**
 * The clock of the device is too far behind the one of the server to log in.
 *
 * @see fr.raldario.core.dao.rest.utils.Asynchronous#onHourException(HourException)
 */
public class HourException extends RuntimeException {

    private static final long serialVersionUID = -3120468950472961347L;

    public HourException(String detailMessage) {
        super(detailMessage);
    }
}
