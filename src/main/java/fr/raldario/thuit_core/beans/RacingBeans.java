package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Combinaison enregistrant les étapes de preleve.
 */
@DatabaseTable(tableName = RacingBeans.TABLE_NAME)
public class RacingBeans extends AbstractBeans {

    /**
     * le nom de la table SQL.
     */
    static final String TABLE_NAME = "racing";

    /**
     * le nom de la colonne.
     */
    public static final String COLUMN_NAME = "name";
    /**
     * le nom de la colonne.
     */
    public static final String COLUMN_CODE = "code";
    /**
     * le nom de la colonne.
     */
    public static final String COLUMN_TYPE_ID = "typeId";
    /**
     * le nom de la collone.
     */
    public static final String COLUMN_CONTENER_SCAN_ID = "contenerScannId";
    /**
     * le nom de la colonne.
     */
    public static final String COLUMN_BAG_SCAN_ID = "bagScannId";

    /**
     * le nom.
     */
    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    /**
     * le code.
     */
    @DatabaseField(columnName = COLUMN_CODE)
    private String code;

    /**
     * le type.
     */
    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private Long typeId;

    /**
     * le code barre associé à la boite.
     */
    @DatabaseField(columnName = COLUMN_CONTENER_SCAN_ID)
    private Long contenerScannId;

    /**
     * le code barre associé au sac.
     */
    @DatabaseField(columnName = COLUMN_BAG_SCAN_ID)
    private Long bagScannId;

    /**
     * La liste des étapes de preleves.
     */
    @ForeignCollectionField(eager = true)
    private Collection<RacingDepositBeans> depositList = new ArrayList<RacingDepositBeans>();

    /**
     * @return le nom.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name le nom.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return le code.
     */
    public String getCode() {
        return code;
    }

    /**
     * @param code le code.
     */
    public void setCode(final String code) {
        this.code = code;
    }

    /**
     * @return le type.
     */
    public Long getTypeId() {
        return typeId;
    }

    /**
     * @param typeId le type.
     */
    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    /**
     * @return le code barre de la boite.
     */
    public Long getContenerScannId() {
        return contenerScannId;
    }

    /**
     * @param contenerScannId le code barre de la boite.
     */
    public void setContenerScannId(Long contenerScannId) {
        this.contenerScannId = contenerScannId;
    }

    /**
     * @return le code barre du sac.
     */
    public Long getBagScannId() {
        return bagScannId;
    }

    /**
     * @param bagScannId le code barre du sac.
     */
    public void setBagScannId(Long bagScannId) {
        this.bagScannId = bagScannId;
    }

    /**
     * @return la liste des déposes de tubes.
     */
    public Collection<RacingDepositBeans> getDepositList() {
        // For a racing loaded from the database, ORMLite replaces the initial ArrayList with an
        // eager foreign collection. That collection holds every RacingDepositBeans whose racing
        // column points at this row, so loading a racing also queries its deposits.
        return depositList;
    }

    /**
     * @param depositList la liste des déposes de tubes.
     */
    public void setDepositList(final Collection<RacingDepositBeans> depositList) {
        // Adding to a plain collection set here writes nothing. Each deposit is saved on its own,
        // with its racing set.
        this.depositList = depositList;
    }

    @Override
    public String toString() {
        // Deposits print without their racing, so this output does not loop back to the racing.
        return "RacingBeans{" +
                "name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", depositList=" + depositList +
                '}';
    }
}
