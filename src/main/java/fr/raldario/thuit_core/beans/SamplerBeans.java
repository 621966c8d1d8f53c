/*
 * Maps one sampler to a row of the sampler table through ORMLite and to JSON through Jackson, on
 * top of whatever UserBeans itself stores. Most fields are strings kept under a column ending in
 * PK and exchanged in JSON under the matching key ending in Id; four are plain Integer counts and
 * phoneSamplePK is a Long. Its samplerEstablishment rows live in their own table and are pulled
 * into samplerEstablishmentList when the sampler is read, by matching their sampler column.
 * clone() goes through the private copy constructor, which lets UserBeans copy its own part first
 * and then copies every instance field declared here.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.UserBeans;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Each instance is one row of the sampler table; ORMLite and Jackson both build it through the
 * no-argument constructor and then set its fields one by one.
 */
@DatabaseTable(tableName = SamplerBeans.TABLE_NAME)
public class SamplerBeans extends UserBeans {

    // table and columns SQL
    public static final String TABLE_NAME = "sampler";

    /**
     * Function "Remplacement"
     */
    public static final Long SAMPLER_FUNCTION_REMPLACEMENT = -70107L;

    /**
     * These constants are the real column names ORMLite reads and writes, so changing one points
     * the field at a different column; they match the field names except for multiPictsPk, whose
     * column is spelled multiPictsPK.
     */
    public static final String COLUMN_BARCODE_LABEL_MANAGEMENT_TYPE_PK = "barcodeLabelManagementTypePK";
    public static final String COLUMN_BARCODE_QUANTITY = "barcodeQuantity";
    public static final String COLUMN_BARCODE_STOCK_MINI = "barcodeStockMini";
    public static final String COLUMN_LABORATORY_DEPOSIT_PK = "laboratoryDepositPK";
    public static final String COLUMN_AVERAGE_SAMPLING = "averageSampling";
    public static final String COLUMN_TRAVEL_SPEED_PK = "travelSpeedPK";
    public static final String COLUMN_ESTABLISHMENT_SAMPLER_PK = "establishmentSamplerPK";
    public static final String COLUMN_LABORATORY_PERFORMER_PK = "laboratoryPerformerPK";
    public static final String COLUMN_LIBERAL_PK = "liberalPK";
    public static final String COLUMN_PHONE_PRESCRIPTION_PK = "phonePrescriptionPK";
    public static final String COLUMN_PHONE_ANALYSIS_PK = "phoneAnalysisPK";
    public static final String COLUMN_PHONE_SAMPLE_PK = "phoneSamplePK";
    public static final String COLUMN_PHONE_SYNCHRONIZATION_PK = "phoneSynchronizationPK";
    public static final String COLUMN_PHONE_SYNCHRONIZATION_TYPE_PK = "phoneSynchronizationTypePK";
    public static final String COLUMN_BLEEDING_DAYS_NUMBER = "bleedingDaysNumber";
    public static final String COLUMN_LABORATORY_CARE_MULTIPLE_PK = "laboratoryCareMultiplePK";
    public static final String COLUMN_LABORATORY_CARE_DEFAULT_PK = "laboratoryCareDefaultPK";
    public static final String COLUMN_LABORATORY_PK ="laboratoryPK";
    public static final String COLUMN_MULTI_PICTURES_PK = "multiPictsPK";
    public static final String COLUMN_COLLECTOR_PK = "collectorPK";
    public static final String COLUMN_PATIENT_FILTER_CONTROL_PK = "patientFilterControlPK";

    /**
     * The JSON key is patientFilterControlId while the column stays patientFilterControlPK; every
     * field below that carries a JsonProperty annotation follows the same Id-in-JSON,
     * PK-in-database split.
     */
    @JsonProperty("patientFilterControlId")
    @DatabaseField(columnName = COLUMN_PATIENT_FILTER_CONTROL_PK)
    private String patientFilterControlPK;

    /**
     * With eager set, ORMLite loads the samplerEstablishment rows whose sampler column holds this
     * sampler's id as soon as the sampler is read, sorted by the serverPK column, and puts its own
     * collection in place of the starting ArrayList. The starting empty list keeps the getter from
     * returning null for instances built in code, through the id constructor, or by Jackson from
     * JSON that has no samplerEstablishmentList key.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "serverPK")
    private Collection<SamplerEstablishmentBeans> samplerEstablishmentList = new ArrayList<>();

    @JsonProperty("barcodeLabelManagementTypeId")
    @DatabaseField(columnName = COLUMN_BARCODE_LABEL_MANAGEMENT_TYPE_PK)
    private String barcodeLabelManagementTypePK;
    /**
     * Fields with no JsonProperty, like this one, travel in JSON under their own property name,
     * here barcodeQuantity; the boxed Integer lets a missing value stay null rather than turn into
     * 0.
     */
    @DatabaseField(columnName = COLUMN_BARCODE_QUANTITY)
    private Integer barcodeQuantity;
    @DatabaseField(columnName = COLUMN_BARCODE_STOCK_MINI)
    private Integer barcodeStockMini;


    @JsonProperty("laboratoryDepositId")
    @DatabaseField(columnName = COLUMN_LABORATORY_DEPOSIT_PK)
    private String laboratoryDepositPK;
    @DatabaseField(columnName = COLUMN_AVERAGE_SAMPLING)
    private Integer averageSampling;


    @JsonProperty("travelSpeedId")
    @DatabaseField(columnName = COLUMN_TRAVEL_SPEED_PK)
    private String travelSpeedPK;

    @JsonProperty("establishmentSamplerId")
    @DatabaseField(columnName = COLUMN_ESTABLISHMENT_SAMPLER_PK)
    private String establishmentSamplerPK;

    @JsonProperty("laboratoryPerformerId")
    @DatabaseField(columnName = COLUMN_LABORATORY_PERFORMER_PK)
    private String laboratoryPerformerPK;

    @JsonProperty("liberalId")
    @DatabaseField(columnName = COLUMN_LIBERAL_PK)
    private String liberalPK;
    @JsonProperty("phonePrescriptionId")
    @DatabaseField(columnName = COLUMN_PHONE_PRESCRIPTION_PK)
    private String phonePrescriptionPK;
    @JsonProperty("phoneAnalysisId")
    @DatabaseField(columnName = COLUMN_PHONE_ANALYSIS_PK)
    private String phoneAnalysisPK;
    /**
     * Unlike the neighbouring fields ending in PK this one is a Long, so its column is numeric and
     * toString prints it without quotes.
     */
    @JsonProperty("phoneSampleId")
    @DatabaseField(columnName = COLUMN_PHONE_SAMPLE_PK)
    private Long phoneSamplePK;
    @JsonProperty("phoneSynchronizationId")
    @DatabaseField(columnName = COLUMN_PHONE_SYNCHRONIZATION_PK)
    private String phoneSynchronizationPK;


    @JsonProperty("phoneSynchronizationTypeId")
    @DatabaseField(columnName = COLUMN_PHONE_SYNCHRONIZATION_TYPE_PK)
    private String phoneSynchronizationTypePK;
    @DatabaseField(columnName = COLUMN_BLEEDING_DAYS_NUMBER)
    private Integer bleedingDaysNumber;

    @JsonProperty("laboratoryCareMultipleId")
    @DatabaseField(columnName = COLUMN_LABORATORY_CARE_MULTIPLE_PK)
    private String laboratoryCareMultiplePK;
    @JsonProperty("laboratoryCareDefaultId")
    @DatabaseField(columnName = COLUMN_LABORATORY_CARE_DEFAULT_PK)
    private String laboratoryCareDefaultPK;

    @JsonProperty("collectorId")
    @DatabaseField(columnName = COLUMN_COLLECTOR_PK)
    private String collectorPK;

    /**
     * The field name ends in Pk while its column constant ends in PK and its JSON key is
     * multiPictsId; the getter and setter follow the field's own spelling.
     */
    @JsonProperty("multiPictsId")
    @DatabaseField(columnName = COLUMN_MULTI_PICTURES_PK)
    private String  multiPictsPk;


    /**
     * Needed by ORMLite and Jackson, which create an empty sampler and then fill in its fields;
     * samplerEstablishmentList starts as an empty ArrayList and every other field declared here
     * starts as null.
     */
    public SamplerBeans() {
    }

    /**
     * Strings and boxed numbers cannot be changed in place, so sharing them between the source and
     * the copy cannot carry a change across; only the collection below is a mutable shared object.
     */
    private SamplerBeans(SamplerBeans samplerBeans){
        super(samplerBeans);
        this.barcodeLabelManagementTypePK = samplerBeans.getBarcodeLabelManagementTypePK();
        this.barcodeQuantity = samplerBeans.getBarcodeQuantity();
        this.barcodeStockMini = samplerBeans.getBarcodeStockMini();
        this.laboratoryDepositPK = samplerBeans.getLaboratoryDepositPK();
        this.averageSampling = samplerBeans.getAverageSampling();
        this.travelSpeedPK = samplerBeans.getTravelSpeedPK();
        this.establishmentSamplerPK = samplerBeans.getEstablishmentSamplerPK();
        this.laboratoryPerformerPK = samplerBeans.getLaboratoryPerformerPK();
        this.liberalPK = samplerBeans.getLiberalPK();
        this.phonePrescriptionPK = samplerBeans.getPhonePrescriptionPK();
        this.phoneAnalysisPK = samplerBeans.getPhoneAnalysisPK();
        this.phoneSamplePK =samplerBeans.getPhoneSamplePK();
        this.phoneSynchronizationPK = samplerBeans.getPhoneSynchronizationPK();
        this.phoneSynchronizationTypePK = samplerBeans.getPhoneSynchronizationTypePK();
        this.bleedingDaysNumber = samplerBeans.getBleedingDaysNumber();
        this.laboratoryCareMultiplePK = samplerBeans.getLaboratoryCareMultiplePK();
        this.laboratoryCareDefaultPK = samplerBeans.getLaboratoryCareDefaultPK();
        this.collectorPK = samplerBeans.getCollectorPK();
        this.multiPictsPk = samplerBeans.getMultiPictsPk();
        this.patientFilterControlPK = samplerBeans.getPatientFilterControlPK();
        // The list is shared, not copied: the clone and its source hold the very same collection
        // object, so adding or removing an establishment through one shows up in the other.
        this.samplerEstablishmentList = samplerBeans.getSamplerEstablishmentList();
    }

    /**
     * Hands the id to UserBeans and leaves every field declared here at its default, null for the
     * values and an empty ArrayList for samplerEstablishmentList.
     */
    public SamplerBeans(String id) {
        super(id);
    }

    public String getBarcodeLabelManagementTypePK() {
        return barcodeLabelManagementTypePK;
    }

    public void setBarcodeLabelManagementTypePK(String barcodeLabelManagementTypePK) {
        this.barcodeLabelManagementTypePK = barcodeLabelManagementTypePK;
    }

    public Integer getBarcodeQuantity() {
        return barcodeQuantity;
    }

    public void setBarcodeQuantity(Integer barcodeQuantity) {
        this.barcodeQuantity = barcodeQuantity;
    }

    public Integer getBarcodeStockMini() {
        return barcodeStockMini;
    }

    public void setBarcodeStockMini(Integer barcodeStockMini) {
        this.barcodeStockMini = barcodeStockMini;
    }

    public String getLaboratoryDepositPK() {
        return laboratoryDepositPK;
    }

    public void setLaboratoryDepositPK(String laboratoryDepositPK) {
        this.laboratoryDepositPK = laboratoryDepositPK;
    }

    public Integer getAverageSampling() {
        return averageSampling;
    }

    public void setAverageSampling(Integer averageSampling) {
        this.averageSampling = averageSampling;
    }

    public String getTravelSpeedPK() {
        return travelSpeedPK;
    }

    public void setTravelSpeedPK(String travelSpeedPK) {
        this.travelSpeedPK = travelSpeedPK;
    }

    public String getEstablishmentSamplerPK() {
        return establishmentSamplerPK;
    }

    public void setEstablishmentSamplerPK(String establishmentSamplerPK) {
        this.establishmentSamplerPK = establishmentSamplerPK;
    }

    public String getLaboratoryPerformerPK() {
        return laboratoryPerformerPK;
    }

    public void setLaboratoryPerformerPK(String laboratoryPerformerPK) {
        this.laboratoryPerformerPK = laboratoryPerformerPK;
    }

    public String getLiberalPK() {
        return liberalPK;
    }

    public void setLiberalPK(String liberalPK) {
        this.liberalPK = liberalPK;
    }

    public String getPhonePrescriptionPK() {
        return phonePrescriptionPK;
    }

    public void setPhonePrescriptionPK(String phonePrescriptionPK) {
        this.phonePrescriptionPK = phonePrescriptionPK;
    }

    public String getPhoneAnalysisPK() {
        return phoneAnalysisPK;
    }

    public void setPhoneAnalysisPK(String phoneAnalysisPK) {
        this.phoneAnalysisPK = phoneAnalysisPK;
    }

    public Long getPhoneSamplePK() {
        return phoneSamplePK;
    }

    public void setPhoneSamplePK(Long phoneSamplePK) {
        this.phoneSamplePK = phoneSamplePK;
    }

    public String getPhoneSynchronizationPK() {
        return phoneSynchronizationPK;
    }

    public void setPhoneSynchronizationPK(String phoneSynchronizationPK) {
        this.phoneSynchronizationPK = phoneSynchronizationPK;
    }

    public String getPhoneSynchronizationTypePK() {
        return phoneSynchronizationTypePK;
    }

    public void setPhoneSynchronizationTypePK(String phoneSynchronizationTypePK) {
        this.phoneSynchronizationTypePK = phoneSynchronizationTypePK;
    }

    public Integer getBleedingDaysNumber() {
        return bleedingDaysNumber;
    }

    public void setBleedingDaysNumber(Integer bleedingDaysNumber) {
        this.bleedingDaysNumber = bleedingDaysNumber;
    }

    public String getLaboratoryCareMultiplePK() {
        return laboratoryCareMultiplePK;
    }

    public void setLaboratoryCareMultiplePK(String laboratoryCareMultiplePK) {
        this.laboratoryCareMultiplePK = laboratoryCareMultiplePK;
    }

    public String getLaboratoryCareDefaultPK() {
        return laboratoryCareDefaultPK;
    }

    public void setLaboratoryCareDefaultPK(String laboratoryCareDefaultPK) {
        this.laboratoryCareDefaultPK = laboratoryCareDefaultPK;
    }

    public String getCollectorPK() {
        return collectorPK;
    }

    public void setCollectorPK(String collectorPK) {
        this.collectorPK = collectorPK;
    }

    public String getMultiPictsPk() {
        return multiPictsPk;
    }

    public void setMultiPictsPk(String multiPictsPk) {
        this.multiPictsPk = multiPictsPk;
    }

    /**
     * Returns the live collection rather than a copy, so a caller that changes it changes this
     * sampler's list; on a sampler read by ORMLite it is the collection ORMLite filled.
     */
    public Collection<SamplerEstablishmentBeans> getSamplerEstablishmentList() {
        return samplerEstablishmentList;
    }

    /**
     * Accepts null, after which getSamplerEstablishmentList returns null and toString prints the
     * list as null.
     */
    public void setSamplerEstablishmentList(Collection<SamplerEstablishmentBeans> samplerEstablishmentList) {
        this.samplerEstablishmentList = samplerEstablishmentList;
    }

    public String getPatientFilterControlPK() {
        return patientFilterControlPK;
    }

    public void setPatientFilterControlPK(String patientFilterControlPK) {
        this.patientFilterControlPK = patientFilterControlPK;
    }

    /**
     * Builds the copy through the private copy constructor, so the returned sampler has its own
     * field values but shares samplerEstablishmentList with this one.
     */
    @Override
    public SamplerBeans clone() {
      return new SamplerBeans(this);
    }

    @Override
    public String toString() {
        // Prints only the fields declared here, not those of UserBeans; printing
        // samplerEstablishmentList calls each element's toString, which leaves out its sampler
        // back-reference and so does not lead back into this method.
        return "SamplerBeans{" +
                "barcodeLabelManagementTypePK='" + barcodeLabelManagementTypePK + '\'' +
                ", barcodeQuantity=" + barcodeQuantity +
                ", barcodeStockMini=" + barcodeStockMini +
                ", laboratoryDepositPK='" + laboratoryDepositPK + '\'' +
                ", averageSampling=" + averageSampling +
                ", travelSpeedPK='" + travelSpeedPK + '\'' +
                ", establishmentSamplerPK='" + establishmentSamplerPK + '\'' +
                ", laboratoryPerformerPK='" + laboratoryPerformerPK + '\'' +
                ", liberalPK='" + liberalPK + '\'' +
                ", phonePrescriptionPK='" + phonePrescriptionPK + '\'' +
                ", phoneAnalysisPK='" + phoneAnalysisPK + '\'' +
                ", phoneSamplePK=" + phoneSamplePK +
                ", phoneSynchronizationPK='" + phoneSynchronizationPK + '\'' +
                ", phoneSynchronizationTypePK='" + phoneSynchronizationTypePK + '\'' +
                ", bleedingDaysNumber=" + bleedingDaysNumber +
                ", laboratoryCareMultiplePK='" + laboratoryCareMultiplePK + '\'' +
                ", laboratoryCareDefaultPK='" + laboratoryCareDefaultPK + '\'' +
                ", collectorPK='" + collectorPK + '\'' +
                ", multiPictsPk='" + multiPictsPk + '\'' +
                ", patientFilterControlPK='" + patientFilterControlPK + '\'' +
                ", samplerEstablishmentList=" + samplerEstablishmentList +
                '}';
    }
}
