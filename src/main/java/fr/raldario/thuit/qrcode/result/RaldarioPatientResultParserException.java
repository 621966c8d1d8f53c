package fr.raldario.thuit.qrcode.result;

/**
 * Le contenu lu n'est pas un code patient valide.
 */
public class RaldarioPatientResultParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public RaldarioPatientResultParserException(String message) {
        super(message);
    }
}
