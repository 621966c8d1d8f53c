/*
 * Stores one catalogPK value, exchanged in JSON as catalogId, per row of the sentence table, each
 * row tied to an appointment through a required foreign column.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

@DatabaseTable(tableName = SentenceBeans.TABLE_NAME)
public class SentenceBeans extends AbstractBeans {

    // table and columns SQL
    public static final String TABLE_NAME = "sentence";
    static final String COLUMN_CATALOG_PK = "catalogPK";


    @JsonProperty("catalogId")
    @DatabaseField(columnName = COLUMN_CATALOG_PK)
    protected String catalogPK;

    /**
     * canBeNull false makes the column NOT NULL, so saving a sentence without an appointment
     * fails; ORMLite keeps only the appointment's id here, and JsonIgnore leaves the field out of
     * JSON.
     */
    @JsonIgnore
    @DatabaseField(foreign = true, canBeNull = false)
    private AppointmentBeans appointment;


    public String getCatalogPK() {
        return catalogPK;
    }

    public void setCatalogPK(String catalogPK) {
        this.catalogPK = catalogPK;
    }

    public AppointmentBeans getAppointment() {
        return appointment;
    }

    public void setAppointment(AppointmentBeans appointment) {
        this.appointment = appointment;
    }



    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SentenceBeans{");
        sb.append("catalogPK=").append(catalogPK);
        // Prints only the appointment's id, or the text null when no appointment is set, so an
        // unset appointment raises no NullPointerException.
        sb.append(", appointment='").append((appointment != null) ? appointment.getId() : "null").append('\'');
        sb.append('}');
        return sb.toString();
    }

}
