package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.PatientBeans;

/**
 * Association patient - préleveur, ce bean va permettre de synchronisé l'association des résultats au patients lorsqu'ils sont sur une liste noire,
 * pour ne les prendre en compte.
 */
@DatabaseTable(tableName = PatientSamplerBeans.TABLE_NAME)
public class PatientSamplerBeans extends AbstractBeans {

    /**
     * Nom de la table.
     */
    public static final String TABLE_NAME = "patientSampler";

    /**
     * Colonne renseignant l'ID (serveur) de la liste noire.
     */
    public static final String COLUMN_BLACKLIST_ID = "blacklistId";

    /**
     * Colonne renseignant l'ID (client) d'une infirmière.
     */
    public static final String COLUMN_ESTABLISHMENT_SAMPLE_ID = "establishmentSampleId";

    /**
     * Colonne renseignant un patient.
     */
    public static final String COLUMN_PATIENT = "patient";

    /**
     * Colonne renseignant un préleveur.
     */
    public static final String COLUMN_SAMPLER = "sampler";

    /**
     * ID de la liste noire.
     */
    @JsonProperty("blacklistId")
    @DatabaseField(columnName = COLUMN_BLACKLIST_ID)
    private Long blacklistId;

    /**
     * ID des informations complémentaires d'une infirmière.
     */
    @JsonProperty("establishmentSampleId")
    @DatabaseField(columnName =  COLUMN_ESTABLISHMENT_SAMPLE_ID)
    private Long establishmentSampleId;


    /**
     * Patient associé à la liste noire.
     */
    @DatabaseField(columnName = COLUMN_PATIENT, foreign = true)
    @JsonProperty("patient")
    private PatientBeans patient;

    /**
     * Préleveur associé à la liste noire.
     */
    @DatabaseField(columnName = COLUMN_SAMPLER, foreign = true)
    @JsonProperty("sampler")
    private SamplerBeans sampler;

    /**
     * @return Identifient de la liste noire du serveur.
     */
    public Long getBlacklistId() {
        return blacklistId;
    }

    /**
     * @param blacklistId Identifient de la liste noire du serveur.
     */
    public void setBlacklistId(Long blacklistId) {
        // JSON keys are fixed by @JsonProperty, so renaming a field leaves the wire name
        // unchanged.
        this.blacklistId = blacklistId;
    }

    /**
     * @return Identifiant de l'infirmière.
     */
    public Long getEstablishmentSampleId() {
        return establishmentSampleId;
    }

    /**
     * @param establishmentSampleId Identifiant de l'infirmière.
     */
    public void setEstablishmentSampleId(Long establishmentSampleId) {
        this.establishmentSampleId = establishmentSampleId;
    }

    /**
     * @return Patient pour lequel l'infirmière est dans la liste noire.
     */
    public PatientBeans getPatient() {
        // The patient column is foreign without auto-refresh, so after a query this object holds
        // only its id until refreshed through its DAO.
        return patient;
    }

    /**
     * @param patient Patient pour lequel l'infirmière est dans la liste noire.
     */
    public void setPatient(PatientBeans patient) {
        // Only the patient's id is written, so the patient must already be created and hold an id
        // before this row is saved.
        this.patient = patient;
    }

    /**
     * @return Informations concernant le préleveur.
     */
    public SamplerBeans getSampler() {
        // As with the patient, only the id is populated after a query until the sampler is
        // refreshed.
        return sampler;
    }

    /**
     * @param sampler Informations concernant le préleveur.
     */
    public void setSampler(SamplerBeans sampler) {
        this.sampler = sampler;
    }

    /**
     * Nests the patient and sampler strings. Before a refresh, those nested objects carry only
     * their id.
     */
    @Override
    public String toString() {
        return "PatientSamplerBeans{" +
                "blacklistId=" + blacklistId +
                ", establishmentSampleId=" + establishmentSampleId +
                ", patient=" + patient +
                ", sampler=" + sampler +
                '}';
    }
}
