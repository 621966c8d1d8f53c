package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

/**
 * One line of an analysis result: the value of one analysis, with its unit, norm and validation.
 * Lines are stored in their own table and point back to their header.
 */
@DatabaseTable(tableName = AnalysisResultBeans.TABLE_NAME)
public class AnalysisResultBeans extends AbstractBeans {

    public static final String TABLE_NAME = "analysisResult";

    public static final String COLUMN_ANALYSIS_CODE = "analysisCode";
    public static final String COLUMN_ANALYSIS_LABEL = "analysisLabel";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_UNITY = "unity";
    public static final String COLUMN_NORMAL_VALUE = "normalValue";
    public static final String COLUMN_BIOLOGIST_NAME = "biologistName";
    public static final String COLUMN_RESULT_DATE = "resultDate";
    public static final String COLUMN_STATUS_ID = "statusId";

    @DatabaseField(columnName = COLUMN_ANALYSIS_CODE)
    private String analysisCode;

    /**
     * May be null, in which case the code is shown instead.
     */
    @DatabaseField(columnName = COLUMN_ANALYSIS_LABEL)
    private String analysisLabel;

    @DatabaseField(columnName = COLUMN_VALUE)
    private String value;

    @DatabaseField(columnName = COLUMN_UNITY)
    private String unity;

    @DatabaseField(columnName = COLUMN_NORMAL_VALUE)
    private String normalValue;

    @DatabaseField(columnName = COLUMN_BIOLOGIST_NAME)
    private String biologistName;

    @DatabaseField(columnName = COLUMN_RESULT_DATE)
    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    private Date resultDate;

    /**
     * Catalog id of the message type, e.g. CatalogDao.ANALYSIS_RESULT_CORRECTED for a corrected
     * result. A Long, so it can be compared with the catalog constants.
     */
    @DatabaseField(columnName = COLUMN_STATUS_ID)
    @JsonProperty("statusId")
    private Long statusPK;

    /**
     * Set by the header DAO before saving. Kept out of JSON, since the lines arrive inside their
     * header.
     */
    @DatabaseField(foreign = true, canBeNull = false)
    @JsonIgnore
    private AnalysisResultHeaderBeans header;

    public String getAnalysisCode() {
        return analysisCode;
    }

    public void setAnalysisCode(String analysisCode) {
        this.analysisCode = analysisCode;
    }

    public String getAnalysisLabel() {
        return analysisLabel;
    }

    public void setAnalysisLabel(String analysisLabel) {
        this.analysisLabel = analysisLabel;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUnity() {
        return unity;
    }

    public void setUnity(String unity) {
        this.unity = unity;
    }

    public String getNormalValue() {
        return normalValue;
    }

    public void setNormalValue(String normalValue) {
        this.normalValue = normalValue;
    }

    public String getBiologistName() {
        return biologistName;
    }

    public void setBiologistName(String biologistName) {
        this.biologistName = biologistName;
    }

    public Date getResultDate() {
        return resultDate;
    }

    public void setResultDate(Date resultDate) {
        this.resultDate = resultDate;
    }

    public Long getStatusPK() {
        return statusPK;
    }

    public void setStatusPK(Long statusPK) {
        this.statusPK = statusPK;
    }

    public AnalysisResultHeaderBeans getHeader() {
        return header;
    }

    public void setHeader(AnalysisResultHeaderBeans header) {
        this.header = header;
    }
}
