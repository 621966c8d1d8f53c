package fr.raldario.core.beans.provider;

/**
 * Sérialisation des {@link java.util.Date} au format date-heure du serveur, e.g.
 * "2024-03-17T08:30:00.000Z".
 */
public class DateTimeSerializer extends AbstractDateSerializer {

    @Override
    protected String getFormat() {
        return DateTimeDeserializer.FORMAT;
    }
}
