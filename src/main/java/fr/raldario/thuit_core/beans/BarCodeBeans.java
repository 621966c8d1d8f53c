/*
 * Maps one barcode of an appointment to the barcode table: a type key, the number, and a required
 * foreign link to the AppointmentBeans whose eager barcodeList loads these rows.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

@DatabaseTable(tableName = BarCodeBeans.TABLE_NAME)
public class BarCodeBeans extends AbstractBeans {

    public static final String TABLE_NAME = "barcode";

    /**
     * Package-private, unlike TABLE_NAME, so only classes in this package can use these column
     * names.
     */
    static final String COLUMN_NUMBER = "number";
    static final String COLUMN_TYPE_PK = "typePK";

    @DatabaseField(columnName = COLUMN_TYPE_PK)
    @JsonProperty("typeId")
    private String typePK;

    @DatabaseField(columnName = COLUMN_NUMBER)
    private String number;

    /**
     * canBeNull = false makes the column NOT NULL, so a barcode cannot be stored without its
     * appointment. With no columnName given, ORMLite derives the column name from the field name.
     * JsonIgnore keeps the back-reference out of the appointment's JSON.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    @JsonIgnore
    private AppointmentBeans appointment;

    public String getTypePK() {
        return typePK;
    }

    public void setTypePK(String typePK) {
        this.typePK = typePK;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public AppointmentBeans getAppointment() {
        return appointment;
    }

    public void setAppointment(AppointmentBeans appointment) {
        this.appointment = appointment;
    }

    /**
     * Leaves out the appointment, so printing an appointment's barcode list does not print that
     * appointment again.
     */
    @Override
    public String toString() {
        return "BarCodeBeans{" +
                "typePK=" + typePK +
                ", number='" + number + '\'' +
                '}';
    }
}
