/*
 * Maps one tube colour to a row of the color table through ORMLite: four integer channels and a
 * text display rank, plus the fields inherited from AbstractBeans that toString shows through
 * super. The class only holds values; nothing here reads or writes the table.
 */
package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Couleur d'un tube de prélèvement, as ARGB components from 0 to 255.
 */
@DatabaseTable(tableName = ColorBeans.TABLE_NAME)
public class ColorBeans extends AbstractBeans {

    /**
     * Part of the Java serialization form of the bean; changing it makes previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = -2184066925341127604L;

    /**
     * Table and column names are constants so that the annotations and any query can share exactly
     * the same strings.
     */
    public static final String TABLE_NAME = "color";
    public static final String COLUMN_RED = "red";
    public static final String COLUMN_GREEN = "green";
    public static final String COLUMN_BLUE = "blue";
    public static final String COLUMN_ALPHA = "alpha";
    public static final String COLUMN_ORDER_NUMBER = "orderNumber";

    /**
     * Setters store any int as given, so keeping each channel within 0 to 255 is up to the caller.
     */
    @DatabaseField(columnName = COLUMN_RED)
    private int red;

    @DatabaseField(columnName = COLUMN_GREEN)
    private int green;

    @DatabaseField(columnName = COLUMN_BLUE)
    private int blue;

    @DatabaseField(columnName = COLUMN_ALPHA)
    private int alpha;

    /**
     * Rang d'affichage de la couleur. Text, so it sorts as text: "10" comes before "9".
     */
    @DatabaseField(columnName = COLUMN_ORDER_NUMBER)
    private String orderNumber;

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    @Override
    public String toString() {
        return "ColorBeans{" +
                "super=" + super.toString() +
                ", red=" + red +
                ", green=" + green +
                ", blue=" + blue +
                ", alpha=" + alpha +
                ", orderNumber='" + orderNumber + '\'' +
                '}';
    }
}
