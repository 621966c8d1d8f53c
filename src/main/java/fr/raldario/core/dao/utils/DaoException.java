package fr.raldario.core.dao.utils;

/**
 * Erreur d'accès aux données (base locale ou web service).<br>
 * Unchecked, so the DAOs throw it from methods that declare nothing.
 */
public class DaoException extends RuntimeException {

    private static final long serialVersionUID = 2417950345217064125L;

    public DaoException(String detailMessage) {
        super(detailMessage);
    }

    public DaoException(Throwable throwable) {
        super(throwable);
    }
}
