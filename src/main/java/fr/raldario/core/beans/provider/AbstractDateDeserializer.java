package fr.raldario.core.beans.provider;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Classe utilisée pour la désérialisation des {@link Date}, read in UTC like
 * {@link AbstractDateSerializer} writes them.
 */
public abstract class AbstractDateDeserializer extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(final JsonParser parser, final DeserializationContext context) throws IOException {
        final String text = parser.getValueAsString();
        // A new SimpleDateFormat on every call, since instances are not thread-safe.
        final SimpleDateFormat format = new SimpleDateFormat(getFormat());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw context.weirdStringException(text, Date.class, "expected format " + getFormat());
        }
    }

    /**
     * Format de la date
     *
     * @return chaine de caractère
     */
    protected abstract String getFormat();
}
