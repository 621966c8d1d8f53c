package fr.raldario.core.beans.provider;

/**
 * Désérialisation des {@link java.util.Date} au format date du serveur, e.g. "1984-03-17" gives
 * 17/03/1984 at midnight UTC.
 */
public class DateDeserializer extends AbstractDateDeserializer {

    static final String FORMAT = "yyyy-MM-dd";

    @Override
    protected String getFormat() {
        return FORMAT;
    }
}
