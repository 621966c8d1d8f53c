/*
 * ORMLite and Jackson record for one result header in the analysisResultHeader table. It holds the
 * patient, sampler, appointment, establishment sample and laboratory care keys as strings, the
 * appointment and result dates, a comment, a read flag and the header's result lines. Fields with
 * a JSON name use the same text as their column constant, and both dates pass through the custom
 * DateTime serializer and deserializer. The read flag is JSON-ignored, so only local code and
 * stored rows ever set it. The result lines are an eager foreign collection, so loading a header
 * also loads its lines.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

@DatabaseTable(tableName = AnalysisResultHeaderBeans.TABLE_NAME)
public class AnalysisResultHeaderBeans extends AbstractBeans{

    public static final String TABLE_NAME = "analysisResultHeader";

    /**
     * Each column constant has the same text as the JSON property of its field, so the stored and
     * transmitted names match.
     */
    public static final String COLUMN_PATIENT_ID = "patientId";
    public static final String COLUMN_SAMPLER_ID = "samplerId";
    public static final String COLUMN_APPOINTMENT_ID = "appointmentId";
    public static final String COLUMN_ESTABLISHEMENT_SAMPLE_ID = "establishmentSampleId";
    public static final String COLUMN_APPOINTMENT_DATE = "appointmentDate";
    public static final String COLUMN_RESULT_DATE = "resultDate";
    public static final String COLUMN_RESULT_SGL_PK = "resultSglPk";
    public static final String COLUMN_COMMENT = "comment";
    public static final String COLUMN_LABORATORY_CARE_ID = "laboratoryCareId";
    public static final String COLUMN_READ = "read";

    @DatabaseField(columnName = COLUMN_PATIENT_ID)
    @JsonProperty("patientId")
    private String patientPK;

    @DatabaseField(columnName = COLUMN_SAMPLER_ID)
    @JsonProperty("samplerId")
    private String samplerPK;

    @DatabaseField(columnName = COLUMN_APPOINTMENT_ID)
    @JsonProperty("appointmentId")
    private String appointmentPK;

    @DatabaseField(columnName = COLUMN_ESTABLISHEMENT_SAMPLE_ID)
    @JsonProperty("establishmentSampleId")
    private String establishmentSamplePK;

    /**
     * Both dates share one serializer and deserializer pair, so their JSON format is whatever
     * those classes produce.
     */
    @DatabaseField(columnName = COLUMN_APPOINTMENT_DATE)
    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    private Date appointmentDate;

    @DatabaseField(columnName = COLUMN_RESULT_DATE)
    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    private Date resultDate;

    /**
     * Unlike its neighbours, this field and comment carry no explicit JSON property name.
     */
    @DatabaseField(columnName = COLUMN_RESULT_SGL_PK)
    private String resultSglPk;

    @DatabaseField(columnName = COLUMN_COMMENT)
    private String comment;

    @DatabaseField(columnName = COLUMN_LABORATORY_CARE_ID)
    @JsonProperty("laboratoryCareId")
    private String laboratoryCarePK;

    /**
     * ORMLite fills this from AnalysisResultBeans rows that point back to this header through a
     * foreign field, ordered by their serverPK column, and loads it eagerly with every header
     * query. The ArrayList is only the starting value for objects built in code or from JSON.
     * Lines added to such a plain list are not written when the header is saved; ORMLite stores
     * them only through its own collection or their own DAO.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "serverPK")
    private Collection<AnalysisResultBeans> resultLines = new ArrayList<AnalysisResultBeans>();

    /**
     * A primitive that defaults to false and is never filled from JSON, so server data cannot mark
     * a header as read.
     */
    @DatabaseField(columnName = COLUMN_READ)
    @JsonIgnore
    private boolean read;

    public String getPatientPK() {
        return patientPK;
    }

    public void setPatientPK(String patientPK) {
        this.patientPK = patientPK;
    }

    public String getSamplerPK() {
        return samplerPK;
    }

    public void setSamplerPK(String samplerPK) {
        this.samplerPK = samplerPK;
    }

    public String getAppointmentPK() {
        return appointmentPK;
    }

    public void setAppointmentPK(String appointmentPK) {
        this.appointmentPK = appointmentPK;
    }

    public String getEstablishmentSamplePK() {
        return establishmentSamplePK;
    }

    public void setEstablishmentSamplePK(String establishmentSamplePK) {
        this.establishmentSamplePK = establishmentSamplePK;
    }

    public Date getAppointmentDate() {
        return appointmentDate;
    }

    public void setAppointmentDate(Date appointmentDate) {
        this.appointmentDate = appointmentDate;
    }

    public Date getResultDate() {
        return resultDate;
    }

    public void setResultDate(Date resultDate) {
        this.resultDate = resultDate;
    }

    public String getResultSglPk() {
        return resultSglPk;
    }

    public void setResultSglPk(String resultSglPk) {
        this.resultSglPk = resultSglPk;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLaboratoryCarePK() {
        return laboratoryCarePK;
    }

    public void setLaboratoryCarePK(String laboratoryCarePK) {
        this.laboratoryCarePK = laboratoryCarePK;
    }

    /**
     * Returns the live collection rather than a copy, so changes made through it affect this
     * header directly.
     */
    public Collection<AnalysisResultBeans> getResultLines() {
        return resultLines;
    }

    public void setResultLines(Collection<AnalysisResultBeans> resultLines) {
        this.resultLines = resultLines;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
