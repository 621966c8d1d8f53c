/*
 * Maps one private-sales offer both to a row of the discount table, through the ORMLite
 * annotations, and to JSON, through Jackson, so the same object serves the server's answer and the
 * local copy. The column constants name the table columns for queries built elsewhere. Only the
 * end date goes through the custom date-time serializer and deserializer; every other field is
 * plain text. The accessors copy values in and out with no check.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

/**
 * A private-sales offer of the sampler's passerelle account.
 */
@DatabaseTable(tableName = DiscountBeans.TABLE_NAME)
public class DiscountBeans extends AbstractBeans {

    /**
     * Package-private, so only code in this package and the table annotation on this class read
     * it.
     */
    static final String TABLE_NAME = "discount";

    /**
     * Queries elsewhere can use these public names instead of repeating the literals, and renaming
     * one renames the stored column.
     */
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_PERCENT = "percent";
    public static final String COLUMN_END_DATE = "endDate";
    public static final String COLUMN_URL = "url";

    /**
     * With no JsonProperty, Jackson takes the JSON key from the accessor name, here "title", which
     * is the same text as the column name.
     */
    @DatabaseField(columnName = COLUMN_TITLE)
    private String title;

    @DatabaseField(columnName = COLUMN_DESCRIPTION)
    private String description;

    /**
     * "RDCTN" for a reduction, "DSCNT" for a discount.
     */
    @DatabaseField(columnName = COLUMN_TYPE)
    private String type;

    /**
     * The rate as decimal text, e.g. "15.5".
     */
    @DatabaseField(columnName = COLUMN_PERCENT)
    private String percent;

    /**
     * Null for an offer without end.
     */
    @DatabaseField(columnName = COLUMN_END_DATE)
    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    private Date endDate;

    /**
     * Page of the offer, or null when it has none.
     */
    @DatabaseField(columnName = COLUMN_URL)
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The rate is returned as stored text, so a caller that needs a number has to parse it, for
     * example "15.5" to 15.5.
     */
    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    /**
     * A null return means the offer has no end, so callers must test it before comparing it with
     * another date.
     */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
