/*
 * Describes one biology analysis, both as a row of the biologyAnalysis table and as a JSON object.
 * It adds text attributes, a link to a colour record and a usage counter to the shared
 * AbstractBeans columns. Volumes, delays and temperature are all plain text, with no parsing or
 * checks, and every accessor just reads or writes its field. Three key fields use JSON names that
 * differ from their Java names, and useCount is left out of JSON entirely.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Only the default constructor exists, so each instance gets a fresh random uuid from the base
 * class and keeps id 0 until it is inserted.
 */
@DatabaseTable(tableName = BiologyAnalysisBeans.TABLE_NAME)
public class BiologyAnalysisBeans extends AbstractBeans {

    /**
     * Column names referenced by the field annotations below; with the base columns they make up
     * the table.
     */
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_CHAPTER = "chapter";
    public static final String COLUMN_LABORATORY_PK = "laboratoryPK";
    public static final String COLUMN_PREPARATION_COMMENT = "preparationComment";
    public static final String COLUMN_COLLECTED_VOLUME = "collectedVolume";
    public static final String COLUMN_SENT_VOLUME = "sentVolume";
    public static final String COLUMN_SENT_SAMPLE_NATURE = "sentSampleNature";
    public static final String COLUMN_SYNONYMOUS = "synonymous";
    public static final String COLUMN_STORAGE_TEMPERATURE = "storageTemperature";
    public static final String COLUMN_TECHNICAL_DELAY = "technicalDelay";
    public static final String COLUMN_COLLECTED_MODALITY = "collectedModality";
    public static final String COLUMN_REFUND_PK = "refundPK";
    public static final String COLUMN_SUBCONTRACTED_ANALYSIS_PK = "subcontractedAnalysisPK";
    /**
     * The name ends in _id because its field is a foreign reference, so the column holds the
     * referenced row's id rather than the object.
     */
    public static final String COLUMN_COLOR_CODED_TUBE = "colorCodedTube_id";
    @Deprecated
    public static final String COLUMN_PAID_ANALYSIS = "paidAnalysisPk";
    public static final String COLUMN_USE_COUNT = "useCount";
    public static final String COLUMN_RESULT_DELAY = "resultDelay";
    public static final String TABLE_NAME = "biologyAnalysis";

    @DatabaseField(columnName = COLUMN_LABEL)
    private String label;

    @DatabaseField(columnName = COLUMN_CODE)
    private String code;

    @DatabaseField(columnName = COLUMN_CHAPTER)
    private String chapter;

    /**
     * Serialized as laboratoryPk rather than laboratoryPK; changing this value changes the JSON
     * key, so both sides of the exchange must agree on it.
     */
    @JsonProperty(value = "laboratoryPk")
    @DatabaseField(columnName = COLUMN_LABORATORY_PK)
    private String laboratoryPK;

    @DatabaseField(columnName = COLUMN_PREPARATION_COMMENT)
    private String preparationComment;

    /**
     * Kept as text rather than a number, so a value is stored exactly as written and nothing here
     * converts it.
     */
    @DatabaseField(columnName = COLUMN_COLLECTED_VOLUME)
    private String collectedVolume;

    @DatabaseField(columnName = COLUMN_SENT_VOLUME)
    private String sentVolume;

    @DatabaseField(columnName = COLUMN_SENT_SAMPLE_NATURE)
    private String sentSampleNature;

    @DatabaseField(columnName = COLUMN_SYNONYMOUS)
    private String synonymous;

    @DatabaseField(columnName = COLUMN_STORAGE_TEMPERATURE)
    private String storageTemperature;

    @DatabaseField(columnName = COLUMN_TECHNICAL_DELAY)
    private String technicalDelay;

    @DatabaseField(columnName = COLUMN_COLLECTED_MODALITY)
    private String collectedModality;

    /**
     * The JSON key is refundId, while the field and column say PK; the same string backs both.
     */
    @JsonProperty(value = "refundId")
    @DatabaseField(columnName = COLUMN_REFUND_PK)
    private String refundPK;

    /**
     * Sent in JSON as subcontractedAnalysisId; the column keeps the PK spelling.
     */
    @JsonProperty(value = "subcontractedAnalysisId")
    @DatabaseField(columnName = COLUMN_SUBCONTRACTED_ANALYSIS_PK)
    private String subcontractedAnalysisPK;

    /**
     * With foreign = true, ORMLite stores only the referenced object's id in colorCodedTube_id; on
     * load, unless that object is refreshed, only its id is filled in.
     */
    @DatabaseField(columnName = COLUMN_COLOR_CODED_TUBE, foreign = true)
    private ColorBeans colorCodedTube;

    /**
     * Excluded from JSON, so a bean read from JSON keeps 0 here and serializing never sends it;
     * the count lives only in the local column.
     */
    @JsonIgnore
    @DatabaseField(columnName = COLUMN_USE_COUNT)
    private int useCount;

    /**
     * Free text like technicalDelay; no duration type or conversion is applied.
     */
    @DatabaseField(columnName = COLUMN_RESULT_DELAY)
    private String resultDelay;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getLaboratoryPK() {
        return laboratoryPK;
    }

    public void setLaboratoryPK(String laboratoryPK) {
        this.laboratoryPK = laboratoryPK;
    }

    public String getPreparationComment() {
        return preparationComment;
    }

    public void setPreparationComment(String preparationComment) {
        this.preparationComment = preparationComment;
    }

    public String getCollectedVolume() {
        return collectedVolume;
    }

    public void setCollectedVolume(String collectedVolume) {
        this.collectedVolume = collectedVolume;
    }

    public String getSentVolume() {
        return sentVolume;
    }

    public void setSentVolume(String sentVolume) {
        this.sentVolume = sentVolume;
    }

    public String getSentSampleNature() {
        return sentSampleNature;
    }

    public void setSentSampleNature(String sentSampleNature) {
        this.sentSampleNature = sentSampleNature;
    }

    public String getSynonymous() {
        return synonymous;
    }

    public void setSynonymous(String synonymous) {
        this.synonymous = synonymous;
    }

    public String getStorageTemperature() {
        return storageTemperature;
    }

    public void setStorageTemperature(String storageTemperature) {
        this.storageTemperature = storageTemperature;
    }

    public String getTechnicalDelay() {
        return technicalDelay;
    }

    public void setTechnicalDelay(String technicalDelay) {
        this.technicalDelay = technicalDelay;
    }

    public String getCollectedModality() {
        return collectedModality;
    }

    public void setCollectedModality(String collectedModality) {
        this.collectedModality = collectedModality;
    }

    public String getRefundPK() {
        return refundPK;
    }

    public void setRefundPK(String refundPK) {
        this.refundPK = refundPK;
    }

    public String getSubcontractedAnalysisPK() {
        return subcontractedAnalysisPK;
    }

    public void setSubcontractedAnalysisPK(String subcontractedAnalysisPK) {
        this.subcontractedAnalysisPK = subcontractedAnalysisPK;
    }

    public ColorBeans getColorCodedTube() {
        return colorCodedTube;
    }

    /**
     * Null clears the link; a non-null object needs a database id, because that id is the value
     * written to the foreign column.
     */
    public void setColorCodedTube(ColorBeans colorCodedTube) {
        this.colorCodedTube = colorCodedTube;
    }

    public int getUseCount() {
        return useCount;
    }

    /**
     * Accepts any int, negatives included; there is no increment helper, so callers read, add and
     * set.
     */
    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    public String getResultDelay() {
        return resultDelay;
    }

    public void setResultDelay(String resultDelay) {
        this.resultDelay = resultDelay;
    }

    @Override
    public String toString() {
        // Prints only this class's fields, leaving out the base identity and audit values;
        // colorCodedTube appears through its own toString.
        return "BiologyAnalysisBeans{" +
                "label='" + label + '\'' +
                ", code='" + code + '\'' +
                ", chapter='" + chapter + '\'' +
                ", laboratoryPK='" + laboratoryPK + '\'' +
                ", preparationComment='" + preparationComment + '\'' +
                ", collectedVolume='" + collectedVolume + '\'' +
                ", sentVolume='" + sentVolume + '\'' +
                ", sentSampleNature='" + sentSampleNature + '\'' +
                ", synonymous='" + synonymous + '\'' +
                ", storageTemperature='" + storageTemperature + '\'' +
                ", technicalDelay='" + technicalDelay + '\'' +
                ", collectedModality='" + collectedModality + '\'' +
                ", refundPK='" + refundPK + '\'' +
                ", subcontractedAnalysisPK='" + subcontractedAnalysisPK + '\'' +
                ", colorCodedTube=" + colorCodedTube +
                ", useCount=" + useCount +
                ", resultDelay='" + resultDelay + '\'' +
                '}';
    }

}
