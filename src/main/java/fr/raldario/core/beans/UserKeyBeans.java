/*
 * Maps one row of the userkey table, which holds a user id, a type id, a data id, a form field id,
 * a date and a string. The user link is held twice: as the plain userId column, and as a foreign
 * UserBeans reference that ORMLite stores in the user column and Jackson skips. Nothing in this
 * class ties a type or key constant to the fields a row fills.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

@DatabaseTable(tableName = UserKeyBeans.TABLE_NAME)
public class UserKeyBeans extends AbstractBeans {

    public static final String TABLE_NAME = "userkey";
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_DATA_ID = "dataId";
    public static final String COLUMN_DATA_DATE = "dataDate";
    public static final String COLUMN_DATA_STR = "dataStr";
    public static final String COLUMN_FORM_FIELD_ID = "formFieldId";
    public static final String COLUMN_USER = "user";

    /**
     * These are boxed Long values outside the -128..127 Long cache, so compare them with equals.
     * For example, two Long objects both holding -70020 can be different instances, and == then
     * gives false.
     */
    public final static Long APPOINTMENT_SUBTITLE = -70020L;
    public final static Long APPOINTMENT_SUBTITLE_HOUR = -70086L;
    public final static Long APPOINTMENT_SUBTITLE_ADDRESS = -70087L;
    public final static Long SAMPLER_KEY_LABORATORYCARE = -210L;
    public final static Long SAMPLER_KEY_DEPOSITPLACE_PHARMACIE = -72401L;
    public final static Long SAMPLER_KEY_DEPOSITPLACE = -70501L;
    public final static Long REMPLACEMENT_SAMPLER_ESTABLISHMENT_SAMPLE = -70408L;

    public final static Long KEY_LAST_DOWNLOAD = 1L;
    public final static Long KEY_TYP_DATE = 2L;
    public final static Long KEY_TYP_ALPHA = 3L;
    public final static Long KEY_TYP_NUM_LONG = 5L;
    public final static Long KEY_TYP_DATE_TYPE = 6L;
    public final static Long KEY_LAST_UPLOAD = 7L;

    /**
     * Independent of the user foreign field: setUserId does not touch user, and setUser does not
     * touch userId.
     */
    @DatabaseField(columnName = COLUMN_USER_ID)
    private Long userId;

    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private Long typeId;

    @DatabaseField(columnName = COLUMN_DATA_ID)
    private Long dataId;

    @DatabaseField(columnName = COLUMN_FORM_FIELD_ID)
    private Long formFieldId;

    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    @DatabaseField(columnName = COLUMN_DATA_DATE)
    private Date dataDate;

    @DatabaseField(columnName = COLUMN_DATA_STR)
    private String dataStr;

    @JsonIgnore
    @DatabaseField(columnName = COLUMN_USER, foreign = true)
    private UserBeans user;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public Long getFormFieldId() {
        return formFieldId;
    }

    public void setFormFieldId(Long formFieldId) {
        this.formFieldId = formFieldId;
    }

    public Date getDataDate() {
        return dataDate;
    }

    public void setDataDate(Date dataDate) {
        this.dataDate = dataDate;
    }

    public String getDataStr() {
        return dataStr;
    }

    public void setDataStr(String dataStr) {
        this.dataStr = dataStr;
    }

    public UserBeans getUser() {
        return user;
    }

    public void setUser(UserBeans user) {
        this.user = user;
    }

    /**
     * Leaves out the user reference; printing it would recurse, because UserBeans.toString prints
     * its keys and each key would print its user again. dataStr is printed without quotes.
     */
    @Override
    public String toString() {
        return "UserKeyBeans{" +
                "userId=" + userId +
                ", typeId=" + typeId +
                ", dataId=" + dataId +
                ", formFieldId=" + formFieldId +
                ", dataDate=" + dataDate +
                ", dataStr=" + dataStr +
                '}';
    }

}
