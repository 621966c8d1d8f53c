package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Date de la dernière synchronisation d'une url du web service, sent back as If-Modified-Since.
 */
@DatabaseTable(tableName = Synchronize.TABLE_NAME)
public class Synchronize implements Cloneable {

    public static final String TABLE_NAME = "synchronize";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_DATE = "date";

    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int id;

    @DatabaseField(columnName = COLUMN_URL)
    private String url;

    @DatabaseField(columnName = COLUMN_DATE)
    private Date date;

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Shallow copy: the copy shares the Date instance, which is only ever replaced, never changed.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return "Synchronize{" +
                "id=" + id +
                ", url='" + url + '\'' +
                ", date=" + date +
                '}';
    }
}
