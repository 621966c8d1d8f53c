package fr.raldario.core.beans.provider;

/**
 * Désérialisation des {@link java.util.Date} au format date-heure du serveur, in UTC, e.g.
 * "2024-03-17T08:30:00.000Z".
 */
public class DateTimeDeserializer extends AbstractDateDeserializer {

    static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    @Override
    protected String getFormat() {
        return FORMAT;
    }
}
