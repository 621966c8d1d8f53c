package fr.raldario.core.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Corps JSON d'une réponse d'erreur du serveur. Only the message is read; other properties are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
