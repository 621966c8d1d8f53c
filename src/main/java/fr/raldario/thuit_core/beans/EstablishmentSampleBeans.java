package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.EnterpriseBeans;

/**
 * Informations complémentaire concernant un site de prélèvement pour une TH UIT.
 */
@DatabaseTable(tableName = EstablishmentSampleBeans.TABLE_NAME)
public class EstablishmentSampleBeans extends EnterpriseBeans {


    /**
     * le nom de la table.
     */
    public static final String TABLE_NAME = "establishmentSample";
    /**
     * la colonne du rendez-vous.
     */
    public static final String COLUMN_APPOINTMENT_ID = "appointmentId";
    /**
     * la colonne du site de rendez-vous.
     */
    public static final String COLUMN_APPOINTMENT_PLACE_ID = "appointmentPlaceId";
    /**
     * la colonne du collecteur.
     */
    public static final String COLUMN_COLLECTOR_ID = "collectorId";
    /**
     * la colonne de tél assitant medical.
     */
    public static final String COLUMN_PHONE_SUPPORTING_MEDICAL = "phoneSupportingMedical";
    /**
     * la colonne du téléphone mobile.
     */
    public static final String COLUMN_PHONE_MOBILE = "phoneMobile";
    /**
     * la colonne du document de mention légale.
     */
    public static final String COLUMN_LEGAL_REQUIREMENT_ID = "legalRequirementId";
    /**
     * la colonne de la combinaison de racing.
     */
    public static final String COLUMN_DEPOSIT_RACING_ID = "depositRacingId";

    /**
     * l'id de rendez-vous du prélèvement.
     */
    @DatabaseField(columnName = COLUMN_APPOINTMENT_ID)
    private Long appointmentId;

    /**
     * l'id du lieu où se passe un rendez-vous.
     */
    @DatabaseField(columnName = COLUMN_APPOINTMENT_PLACE_ID)
    private Long appointmentPlaceId;

    /**
     * l'id du collecteur.
     */
    @DatabaseField(columnName = COLUMN_COLLECTOR_ID)
    private Long collectorId;


    /**
     * le numéro de téléphone mobile pour joindre l'assistant médical.
     */
    @DatabaseField(columnName = COLUMN_PHONE_SUPPORTING_MEDICAL)
    private String phoneSupportingMedical;

    /**
     * le numéro de téléphone mobile pour joindre le préleveur.
     */
    @DatabaseField(columnName = COLUMN_PHONE_MOBILE)
    private String phoneMobile;

    /**
     * l'id du document contenant les mentions légales.
     */
    @DatabaseField(columnName = COLUMN_LEGAL_REQUIREMENT_ID)
    private Long legalRequirementId;

    /**
     * l'id de la combinaison de racing.
     */
    @DatabaseField(columnName = COLUMN_DEPOSIT_RACING_ID)
    private Long depositRacingId;


    /**
     * @return l'id de rendez-vous.
     */
    public Long getAppointmentId() {
        // Returns null until an appointment id is set or loaded, so check it before unboxing.
        return appointmentId;
    }

    /**
     * @param appointmentId l'id de rendez-vous.
     */
    public void setAppointmentId(Long appointmentId) {
        // Null is accepted and persisted as SQL NULL in the appointmentId column, not as 0.
        this.appointmentId = appointmentId;
    }

    /**
     * @return l'id du lieu où se passe un rendez-vous.
     */
    public Long getAppointmentPlaceId() {
        return appointmentPlaceId;
    }

    /**
     * @param appointmentPlaceId l'id du lieu où se passe un rendez-vous.
     */
    public void setAppointmentPlaceId(Long appointmentPlaceId) {
        this.appointmentPlaceId = appointmentPlaceId;
    }

    /**
     * @return ID du collecteur.
     */
    public Long getCollectorId() {
        return collectorId;
    }

    /**
     * @param collectorId ID du collecteur.
     */
    public void setCollectorId(Long collectorId) {
        // Only the id is stored, so no collector row is loaded or checked here.
        this.collectorId = collectorId;
    }

    /**
     * @return le numéro de téléphone mobile pour joindre l'assistant médical.
     */
    public String getPhoneSupportingMedical() {
        return phoneSupportingMedical;
    }

    /**
     * @param phoneSupportingMedical le numéro de téléphone mobile pour joindre l'assistant médical.
     */
    public void setPhoneSupportingMedical(String phoneSupportingMedical) {
        // Stored as given, with no format check. Queries on this column should name it through
        // COLUMN_PHONE_SUPPORTING_MEDICAL rather than a literal.
        this.phoneSupportingMedical = phoneSupportingMedical;
    }

    /**
     * @return le numéro de téléphone mobile pour joindre le préleveur.
     */
    public String getPhoneMobile() {
        return phoneMobile;
    }

    /**
     * @param phoneMobile le numéro de téléphone mobile pour joindre le préleveur.
     */
    public void setPhoneMobile(String phoneMobile) {
        this.phoneMobile = phoneMobile;
    }

    /**
     * @return l'id du document contenant les mentions légales.
     */
    public Long getLegalRequirementId() {
        return legalRequirementId;
    }

    /**
     * @param legalRequirementId l'id du document contenant les mentions légales.
     */
    public void setLegalRequirementId(Long legalRequirementId) {
        this.legalRequirementId = legalRequirementId;
    }

    /**
     * @return l'id de la combinaison de racing.
     */
    public Long getDepositRacingId() {
        return depositRacingId;
    }

    /**
     * @param depositRacingId l'id de la combinaison de racing.
     */
    public void setDepositRacingId(final Long depositRacingId) {
        // A plain Long column rather than a foreign field, so changing it never loads or verifies
        // the racing combination. Callers resolve it by id.
        this.depositRacingId = depositRacingId;
    }

    /**
     * This class has no JSON annotations, so Jackson names properties from the getters and
     * setters. Renaming one changes the JSON key.
     */
    @Override
    public String toString() {
        // Phone numbers appear here in full, and unset fields print as the text null.
        return "EstablishmentSampleBeans{" +
                "appointmentId=" + appointmentId +
                ", appointmentPlaceId=" + appointmentPlaceId +
                ", collectorId=" + collectorId +
                ", phoneSupportingMedical='" + phoneSupportingMedical + '\'' +
                ", phoneMobile='" + phoneMobile + '\'' +
                ", legalRequirementId=" + legalRequirementId +
                '}';
    }
}
