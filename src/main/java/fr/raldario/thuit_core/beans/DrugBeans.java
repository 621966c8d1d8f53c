/*
 * Maps one drug entry of an appointment to the drug table: a drug id, a type id, the date it was
 * last taken and a dosage string. It also holds a foreign link back to the owning
 * AppointmentBeans, whose eager drugList loads these rows. The link is persisted but kept out of
 * the JSON, and toString prints only the linked appointment's id.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

@DatabaseTable(tableName = DrugBeans.TABLE_NAME)
public class DrugBeans extends AbstractBeans {

    public static final String TABLE_NAME = "drug";

    // Fields

    public static final String COLUMN_DRUG_ID = "drugId";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_DATE_LAST_TAKEN = "dateLastTaken";
    public static final String COLUMN_DOSAGE = "dosage";
    public static final String COLUMN_APPOINTMENT = "appointment";

    @DatabaseField(columnName = COLUMN_DRUG_ID)
    private Long drugId;

    /**
     * Goes through DateTimeSerializer and DateTimeDeserializer like the appointment dates. With no
     * dataType given, it uses ORMLite's default date storage rather than DATE_LONG.
     */
    @DatabaseField(columnName = COLUMN_DATE_LAST_TAKEN)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private Date dateLastTaken;

    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private Long typeId;

    @DatabaseField(columnName = COLUMN_DOSAGE)
    private String dosage;

    public String getDosage() {
        return dosage;
    }

    public void setDosage(String dosage) {
        this.dosage = dosage;
    }

    public Long getDrugId() {
        return drugId;
    }

    public void setDrugId(Long drugId) {
        this.drugId = drugId;
    }

    public Date getDateLastTaken() {
        return dateLastTaken;
    }

    public void setDateLastTaken(Date dateLastTaken) {
        this.dateLastTaken = dateLastTaken;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    /**
     * foreignAutoRefresh makes ORMLite load the whole appointment row when a drug is queried, not
     * just its id. The column is named appointment and, unlike the barcode link, may be null.
     * JsonIgnore stops a drug inside the appointment's JSON from repeating its parent.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_APPOINTMENT)
    @JsonIgnore
    private AppointmentBeans appointment;

    public AppointmentBeans getAppointment() {
        return appointment;
    }

    public void setAppointment(AppointmentBeans appointment) {
        this.appointment = appointment;
    }

    /**
     * Prints the appointment's id instead of calling the appointment's toString, and prints null
     * when there is no link. Because of this, printing an appointment that lists its drugs does
     * not recurse back into the appointment.
     */
    @Override
    public String toString() {
        return new StringBuffer("DrugBeans{").append("dosage='").append(dosage).append('\'').append(", drugId=").append(drugId)
                .append(", dateLastTaken=").append(dateLastTaken).append(", typeId=").append(typeId).append(", appointment=")
                .append(appointment != null ? appointment.getId() : "null").append('}').toString();
    }
}
