/*
 * Maps one link between a sampler and an establishment value, with begin and end dates and two
 * laboratory care identifiers, to a row of the samplerEstablishment table and to JSON. The row
 * points back to its sampler through the foreign sampler column, which is what SamplerBeans
 * matches on to fill samplerEstablishmentList. The plain samplerId number is a separate value
 * carried in its own column and in JSON.
 */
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
 * Only the implicit no-argument constructor exists, which ORMLite and Jackson use before setting
 * each field.
 */
@DatabaseTable(tableName = SamplerEstablishmentBeans.TABLE_NAME)
public class SamplerEstablishmentBeans extends AbstractBeans {

    // table and columns SQL
    public static final String TABLE_NAME = "samplerEstablishment";

    public static final String COLUMN_SAMPLER_ESTABLISHMENT_ID = "samplerEstablishmentId";
    /**
     * beginDate is stored in the column named by this constant, beginId, not in a column called
     * beginDate, so database queries on the begin date must use this constant.
     */
    public static final String COLUMN_BEGIN_DATE = "beginId";
    public static final String COLUMN_END_DATE = "endDate";
    public static final String COLUMN_LABORATORTY_CARE_MULTIPLE_ID= "laboratoryCareMultipleId";
    public static final String COLUMN_LABORATORTY_CARE_DEFAULT_ID= "laboratoryCareDefaultId";
    public static final String COLUMN_SAMPLER_ID= "samplerId";
    public static final String COLUMN_ESTABLISHMENT_SAMPLE_ID= "establishmentSampleId";

    public static final String COLUMN_SAMPLER="sampler";


    /**
     * JSON exchanges this value under the key id, while the database column is
     * samplerEstablishmentId.
     */
    @JsonProperty("id")
    @DatabaseField(columnName = COLUMN_SAMPLER_ESTABLISHMENT_ID)
    private Long samplerEstablishmentId;

    /**
     * Reading and writing this date as JSON goes through DateTimeSerializer and
     * DateTimeDeserializer instead of Jackson's default millisecond number; endDate uses the same
     * pair.
     */
    @DatabaseField(columnName = COLUMN_BEGIN_DATE)
    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    private Date beginDate;

    @DatabaseField(columnName = COLUMN_END_DATE)
    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    private Date endDate;

    @DatabaseField(columnName = COLUMN_ESTABLISHMENT_SAMPLE_ID)
    private Long establishmentSampleId;

    @DatabaseField(columnName = COLUMN_LABORATORTY_CARE_DEFAULT_ID)
    private Long laboratoryCareDefaultId;


    @DatabaseField(columnName = COLUMN_LABORATORTY_CARE_MULTIPLE_ID)
    private Long laboratoryCareMultipleId;

    /**
     * Kept as a plain number in its own column and in JSON; the link ORMLite follows to fill a
     * sampler's list is the sampler field below, not this value.
     */
    @DatabaseField(columnName = COLUMN_SAMPLER_ID)
    private Long samplerId;

    /**
     * ORMLite stores the sampler's id in the sampler column, and when reading it fills in only
     * that id on the SamplerBeans object; canBeNull lets a row exist with no sampler. JsonIgnore
     * keeps the field out of JSON, so serializing a sampler does not recurse through its list back
     * into itself, and a row built from JSON has no sampler until setSampler is called.
     */
    @JsonIgnore
    @DatabaseField(columnName = COLUMN_SAMPLER, foreign = true, canBeNull = true)
    private SamplerBeans sampler;

    public Long getSamplerEstablishmentId() {
        return samplerEstablishmentId;
    }

    public void setSamplerEstablishmentId(Long samplerEstablishmentId) {
        this.samplerEstablishmentId = samplerEstablishmentId;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getEstablishmentSampleId() {
        return establishmentSampleId;
    }

    public void setEstablishmentSampleId(Long establishmentSampleId) {
        this.establishmentSampleId = establishmentSampleId;
    }

    public Long getLaboratoryCareDefaultId() {
        return laboratoryCareDefaultId;
    }

    public void setLaboratoryCareDefaultId(Long laboratoryCareDefaultId) {
        this.laboratoryCareDefaultId = laboratoryCareDefaultId;
    }

    public Long getLaboratoryCareMultipleId() {
        return laboratoryCareMultipleId;
    }

    public void setLaboratoryCareMultipleId(Long laboratoryCareMultipleId) {
        this.laboratoryCareMultipleId = laboratoryCareMultipleId;
    }

    public Long getSamplerId() {
        return samplerId;
    }

    public void setSamplerId(Long samplerId) {
        this.samplerId = samplerId;
    }

    public SamplerBeans getSampler() {
        return sampler;
    }

    public void setSampler(SamplerBeans sampler) {
        this.sampler = sampler;
    }

    /**
     * Leaves out sampler, so SamplerBeans.toString, which prints this object, is never called back
     * from here and the two cannot recurse without end.
     */
    @Override
    public String toString() {
        return "SamplerEstablishmentBeans{" +
                "samplerEstablishmentId=" + samplerEstablishmentId +
                ", beginDate=" + beginDate +
                ", endDate=" + endDate +
                ", establishmentSampleId=" + establishmentSampleId +
                ", laboratoryCareDefaultId=" + laboratoryCareDefaultId +
                ", laboratoryCareMultipleId=" + laboratoryCareMultipleId +
                ", samplerId=" + samplerId +
                '}';
    }
}
