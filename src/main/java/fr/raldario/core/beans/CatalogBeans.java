/*
 * Maps one entry of the catalog table: a typed list item with a mnemonic, three labels, an
 * ordering value and a default value, added to the shared AbstractBeans columns. The fields are
 * plain values with pass-through accessors and no validation.
 */
package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CatalogBeans.TABLE_NAME)
public class CatalogBeans extends AbstractBeans {

    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_MNEMO = "mnemo";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_SHORT_LABEL = "shortLabel";
    public static final String COLUMN_UPPER_LABEL = "upperLabel";
    public static final String COLUMN_ORDER_NUMBER = "orderNumber";
    public static final String COLUMN_DEFAULT_VALUE = "defaultValue";
    public static final String TABLE_NAME = "catalog";

    private static final long serialVersionUID = -8451379452511543135L;

    /**
     * A boxed Long, so an unset type stays null in the row instead of becoming 0.
     */
    @DatabaseField(columnName = COLUMN_TYPE)
    private Long type;

    @DatabaseField(columnName = COLUMN_MNEMO)
    private String mnemo;

    @DatabaseField(columnName = COLUMN_LABEL)
    private String label;

    @DatabaseField(columnName = COLUMN_SHORT_LABEL)
    private String shortLabel;

    /**
     * Set on its own; setLabel does not update it, so both must be written to keep them aligned.
     */
    @DatabaseField(columnName = COLUMN_UPPER_LABEL)
    private String upperLabel;

    /**
     * Stored as text, so sorting on this column compares characters: "10" comes before "9".
     */
    @DatabaseField(columnName = COLUMN_ORDER_NUMBER)
    private String orderNumber;

    @DatabaseField(columnName = COLUMN_DEFAULT_VALUE)
    private String defaultValue;

    /***************************************************************************
     *                            Getter / Setter                              *
     ***************************************************************************/

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public String getMnemo() {
        return mnemo;
    }

    public void setMnemo(String mnemo) {
        this.mnemo = mnemo;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getShortLabel() {
        return shortLabel;
    }

    public void setShortLabel(String shortLabel) {
        this.shortLabel = shortLabel;
    }

    public String getUpperLabel() {
        return upperLabel;
    }

    public void setUpperLabel(String upperLabel) {
        this.upperLabel = upperLabel;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        // Leaves out the base identity and audit fields.
        return "CatalogBeans{" +
               "type=" + type +
               ", mnemo='" + mnemo + '\'' +
               ", label='" + label + '\'' +
               ", shortLabel='" + shortLabel + '\'' +
               ", upperLabel='" + upperLabel + '\'' +
               ", orderNumber='" + orderNumber + '\'' +
               ", defaultValue='" + defaultValue + '\'' +
               '}';
    }
}
