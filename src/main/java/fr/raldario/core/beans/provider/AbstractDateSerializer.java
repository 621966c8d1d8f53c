/*
 * Jackson serializer that writes a Date as a JSON string in the pattern the subclass returns from
 * getFormat. A new SimpleDateFormat is built on each call, because that class is not thread-safe
 * and one serializer may be used concurrently.
 */
package fr.raldario.core.beans.provider;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Classe utilisée pour la sérialisation des {@link Date} format
 */
public abstract class AbstractDateSerializer extends JsonSerializer<Date> {

    @Override
    public void serialize(final Date value, final JsonGenerator gen, final SerializerProvider serializers) throws IOException, JsonProcessingException {
        final SimpleDateFormat format = new SimpleDateFormat(getFormat());
        // UTC makes the written text the same whatever the device time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        gen.writeString(format.format(value));
    }

    /**
     * Format de la date
     * 
     * @return chaine de caractère
     */
    protected abstract String getFormat();
}
