/*
 * Maps one row of the "medication" table through ORMLite, holding a medication's code, date,
 * dosage, label and ordering data as plain fields with getters and setters. It declares its own id
 * column and overrides the AbstractBeans id accessors so that id reads and writes go to that
 * field.
 */
package fr.raldario.core.beans;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = MedicationBeans.TABLE_NAME)
public class MedicationBeans extends AbstractBeans {

    static final String TABLE_NAME = "medication";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_DATE= "date";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_DOSAGE = "dosge";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_ORDER_NUMBER = "orderNumber";
    public static final String COLUMN_UPPER_LABEL = "upperLabel";

    @DatabaseField(columnName = COLUMN_CODE)
    private String code;

    /**
     * DATE_LONG makes ORMLite store the date as epoch milliseconds in a numeric column rather than
     * as a SQL date or timestamp.
     */
    @DatabaseField(columnName = COLUMN_DATE, dataType = DataType.DATE_LONG)
    private Date date;

    @DatabaseField(columnName = COLUMN_DOSAGE)
    private String dosage;

    /**
     * These overrides read and write the private id field declared below, mapped to the explicit
     * id column, so code calling getId through AbstractBeans gets this class's value.
     */
    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Primitive int, so an unset id reads as 0 rather than null; typeId below behaves the same.
     */
    @DatabaseField(columnName = COLUMN_ID)
    private int id;

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private int typeId;

    @DatabaseField(columnName = COLUMN_LABEL)
    private String label;

    @DatabaseField(columnName = COLUMN_ORDER_NUMBER)
    private String orderNumber;

    @DatabaseField(columnName = COLUMN_UPPER_LABEL)
    private String upperLabel;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDosage() {
        return dosage;
    }

    public void setDosage(String dosage) {
        this.dosage = dosage;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getUpperLabel() {
        return upperLabel;
    }

    public void setUpperLabel(String upperLabel) {
        this.upperLabel = upperLabel;
    }

    @Override
    public String toString() {
        // Reads fields directly rather than through the overridden accessors, and prints both id
        // and typeId.
        return "MedicationBeans{" +
                "code='" + code + '\'' +
                ", date=" + date +
                ", dosage='" + dosage + '\'' +
                ", typeId=" + typeId +
                ", id=" + id +
                ", label='" + label + '\'' +
                ", orderNumber='" + orderNumber + '\'' +
                ", upperLabel='" + upperLabel + '\'' +
                '}';
    }
}
