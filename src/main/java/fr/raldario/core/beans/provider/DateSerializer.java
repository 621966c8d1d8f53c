package fr.raldario.core.beans.provider;

/**
 * Sérialisation des {@link java.util.Date} au format date du serveur, e.g. "1984-03-17".
 */
public class DateSerializer extends AbstractDateSerializer {

    @Override
    protected String getFormat() {
        return DateDeserializer.FORMAT;
    }
}
