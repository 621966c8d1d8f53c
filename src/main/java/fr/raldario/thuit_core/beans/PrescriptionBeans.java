package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

/**
 * Prescription du TH UIT
 */
@DatabaseTable(tableName = PrescriptionBeans.TABLE_NAME)
public class PrescriptionBeans extends EnclosureBeans implements Cloneable {

    /**
     * le nom de la table.
     */
    public static final String TABLE_NAME = "prescription";

    /**
     * la colonne du coder du prescrivant.
     */
    public static final String COLUMN_DOCTOR_PRESCRIBING_ID = "doctorPrescribingId";


    /**
     * la colonne du renouvellement.
     */
    public static final String COLUMN_DATE_RENEWAL = "dateRenewal";

    /**
     * la colonne de la prescription originale.
     */
    public static final String COLUMN_ORIGINAL = "original";

    /**
     * la colonne du nombre de renouvellements.
     */
    public static final String COLUMN_NUMBER_RENEWABLE = "numberRenewal";
    /**
     * identifiant du prescripteur.
     */
    @DatabaseField(columnName = COLUMN_DOCTOR_PRESCRIBING_ID)
    private Long doctorPrescribingId;

    /**
     * date renouvellement.
     */
    @DatabaseField(columnName = COLUMN_DATE_RENEWAL)
    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    private Date dateRenewal;

    /**
     * la prescription originale.
     */
    @DatabaseField(columnName = COLUMN_ORIGINAL, foreign = true)
    private PrescriptionBeans original;

    /**
     * le nombre de prescriptions à renouveler.
     */
    @DatabaseField(columnName = COLUMN_NUMBER_RENEWABLE)
    private Integer numberRenewal;

    /**
     * @return l'id du prescripteur.
     */
    public Long getDoctorPrescribingId() {
        return doctorPrescribingId;
    }

    /**
     * @param doctorPrescribingId l'id du prescripteur.
     */
    public void setDoctorPrescribingId(final Long doctorPrescribingId) {
        this.doctorPrescribingId = doctorPrescribingId;
    }

    /**
     * @return la date de renouvellement.
     */
    public Date getDateRenewal() {
        return dateRenewal;
    }

    /**
     * @param dateRenewal la date de renouvellement.
     */
    public void setDateRenewal(final Date dateRenewal) {
        // The JSON form of this date is set by DateTimeSerializer and DateTimeDeserializer, while
        // the database form uses ORMLite's own Date handling.
        this.dateRenewal = dateRenewal;
    }

    /**
     * @return la prescription originale.
     */
    public PrescriptionBeans getOriginal() {
        // Points to another prescription row and is not auto-refreshed, so after a query only its
        // id is set.
        return original;
    }

    /**
     * @param original la prescription originale.
     */
    public void setOriginal(final PrescriptionBeans original) {
        // A chain of originals set in memory must not loop back to this object, or toString
        // recurses until StackOverflowError.
        this.original = original;
    }

    /**
     * @return le nombre de prescriptions à renouveller.
     */
    public Integer getNumberRenewal() {
        // Null when no count was given. Unboxing it unchecked throws NullPointerException.
        return numberRenewal;
    }

    /**
     * @param numberRenewal le nombre de prescriptions à renouveller.
     */
    public void setNumberRenewal(final Integer numberRenewal) {
        // Persisted in column numberRenewal, named by COLUMN_NUMBER_RENEWABLE.
        this.numberRenewal = numberRenewal;
    }

    @Override
    public String toString() {
        // Prints original through its own toString, one level per linked prescription.
        return "PrescriptionBeans{" +
                "doctorPrescribingId=" + doctorPrescribingId +
                ", dateRenewal=" + dateRenewal +
                ", original=" + original +
                ", numberRenewal=" + numberRenewal +
                '}';
    }
}
