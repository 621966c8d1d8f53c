/*
 * Maps a standalone record to the contener table, holding a numeric type id, a finess value and a
 * code, with plain accessors and no link to other beans.
 */
package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

@DatabaseTable(tableName = ContenerBeans.TABLE_NAME)
public class ContenerBeans extends AbstractBeans {

    /**
     * Package-private while the column names are public, so code outside this package can query
     * the columns but must name the table some other way.
     */
    static final String TABLE_NAME = "contener";

    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_FINESS = "finess";
    public static final String COLUMN_CODE = "code";

    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private Long typeId;

    @DatabaseField(columnName = COLUMN_FINESS)
    private String finess;

    @DatabaseField(columnName = COLUMN_CODE)
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFiness() {
        return finess;
    }

    public void setFiness(String finess) {
        this.finess = finess;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    @Override
    public String toString() {
        return "ContenerBeans{" +
                "code='" + code + '\'' +
                ", finess='" + finess + '\'' +
                ", typeId=" + typeId +
                '}';
    }
}
