/*
 * Maps one blood sample to the ORMLite table "sample" and to a JSON form for exchange with the
 * server. Most references (patient, conformity, read acknowledgment, colour) are kept as plain
 * string ids, renamed in JSON by @JsonProperty. Only the appointment is a real foreign object: it
 * is loaded from the local database and left out of JSON, while its server id travels separately
 * in appointmentServerPK.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * None of the fields set columnName, so every column takes the Java field name; renaming a field
 * renames its column.
 */
@DatabaseTable(tableName = SampleBeans.TABLE_NAME)
public class SampleBeans extends AbstractBeans {

    public static final String TABLE_NAME = "sample";

    @DatabaseField
    private String sampleNumber;

    /**
     * L'id concernant l'objet <code>Appointment</code> enregistré sur le serveur (le rendez-vous de la prise de sang)
     */
    @DatabaseField
    @JsonProperty("appointmentId")
    private String appointmentServerPK;

    /**
     * Le rendez-vous.
     */
    @JsonIgnore
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private AppointmentBeans appointment;

    /**
     * JSON uses "patientId" while the column stays "patientPK", so JSON and database names can be
     * changed independently.
     */
    @DatabaseField
    @JsonProperty("patientId")
    private String patientPK;

    /**
     * Sent and received as "conformityId"; the label and code below are stored beside it with
     * nothing tying them to this id.
     */
    @DatabaseField
    @JsonProperty("conformityId")
    private String conformityPK;

    @DatabaseField
    private String conformityLabel;

    @DatabaseField
    private String conformityCode;


    /**
     * Exchanged in JSON as "readAcknowledgmentId".
     */
    @DatabaseField
    @JsonProperty("readAcknowledgmentId")
    private String readAcknowledgmentPK;

    @DatabaseField
    private String comment;

    /**
     * Exchanged in JSON as "colorId".
     */
    @DatabaseField
    @JsonProperty("colorId")
    private String colorPK;

    /**
     * Primitive int, so a new instance, or JSON without this key, yields 0 rather than null.
     */
    @DatabaseField
    private int colorSampleCount;

    public String getSampleNumber() {
        return sampleNumber;
    }

    public void setSampleNumber(String sampleNumber) {
        this.sampleNumber = sampleNumber;
    }

    public String getAppointmentServerPK() {
        return appointmentServerPK;
    }

    public void setAppointmentServerPK(String appointmentServerPK) {
        this.appointmentServerPK = appointmentServerPK;
    }

    public AppointmentBeans getAppointment() {
        return appointment;
    }

    /**
     * Does not touch appointmentServerPK; the local appointment and the server id must be kept in
     * step by the caller.
     */
    public void setAppointment(AppointmentBeans appointment) {
        this.appointment = appointment;
    }

    public String getPatientPK() {
        return patientPK;
    }

    public void setPatientPK(String patientPK) {
        this.patientPK = patientPK;
    }


    public String getConformityPK() {
        return conformityPK;
    }

    public void setConformityPK(String conformityPK) {
        this.conformityPK = conformityPK;
    }

    public String getConformityLabel() {
        return conformityLabel;
    }

    public void setConformityLabel(String conformityLabel) {
        this.conformityLabel = conformityLabel;
    }

    public String getConformityCode() {
        return conformityCode;
    }

    public void setConformityCode(String conformityCode) {
        this.conformityCode = conformityCode;
    }

    public String getReadAcknowledgmentPK() {
        return readAcknowledgmentPK;
    }

    public void setReadAcknowledgmentPK(String readAcknowledgmentPK) {
        this.readAcknowledgmentPK = readAcknowledgmentPK;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getColorPK() {
        return colorPK;
    }

    public void setColorPK(String colorPK) {
        this.colorPK = colorPK;
    }

    public int getColorSampleCount() {
        return colorSampleCount;
    }

    public void setColorSampleCount(int colorSampleCount) {
        this.colorSampleCount = colorSampleCount;
    }

    /**
     * Prints super.toString() first, then the scalar fields; the appointment object is left out,
     * so printing a sample never prints a loaded appointment.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("SampleBeans{");
        sb.append("super='").append(super.toString()).append('\'');
        sb.append(", sampleNumber='").append(sampleNumber).append('\'');
        sb.append(", appointmentServerPK='").append(appointmentServerPK).append('\'');
        sb.append(", patientPK='").append(patientPK).append('\'');
        sb.append(", conformityPK='").append(conformityPK).append('\'');
        sb.append(", conformityLabel='").append(conformityLabel).append('\'');
        sb.append(", conformityCode='").append(conformityCode).append('\'');
        sb.append(", readAcknowledgmentPK='").append(readAcknowledgmentPK).append('\'');
        sb.append(", comment='").append(comment).append('\'');
        sb.append(", colorPK='").append(colorPK).append('\'');
        sb.append(", colorSampleCount=").append(colorSampleCount);
        sb.append('}');
        return sb.toString();
    }
}
