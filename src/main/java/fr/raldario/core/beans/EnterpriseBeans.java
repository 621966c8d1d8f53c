package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Etablissement (laboratoire, site de prélèvement, dépôt, pharmacie...). Its kind is given by the
 * entity type, refined by the nature.
 */
@DatabaseTable(tableName = EnterpriseBeans.TABLE_NAME)
public class EnterpriseBeans extends EntityBeans {

    private static final long serialVersionUID = -1957244384315452077L;

    public static final String TABLE_NAME = "entreprise";
    public static final String COLUMN_NATURE_ID = "natureId";
    public static final String COLUMN_FINESS = "finess";
    public static final String COLUMN_TEL = "tel";

    /**
     * Type d'entité des établissements internes au laboratoire.
     */
    public static final Long ENTITY_TYPE_ETAB_INTERN = ESTABLISHMENT;

    /**
     * Nature de l'établissement, e.g. pharmacie parmi les collecteurs.
     */
    @DatabaseField(columnName = COLUMN_NATURE_ID)
    protected Long natureId;

    /**
     * Numéro FINESS de l'établissement.
     */
    @DatabaseField(columnName = COLUMN_FINESS)
    protected String finess;

    /**
     * Téléphone de l'établissement.
     */
    @DatabaseField(columnName = COLUMN_TEL)
    protected String tel;

    public Long getNatureId() {
        return natureId;
    }

    public void setNatureId(Long natureId) {
        this.natureId = natureId;
    }

    public String getFiness() {
        return finess;
    }

    public void setFiness(String finess) {
        this.finess = finess;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    @Override
    public String toString() {
        return "EnterpriseBeans{" +
                "super=" + super.toString() +
                ", natureId=" + natureId +
                ", finess='" + finess + '\'' +
                ", tel='" + tel + '\'' +
                '}';
    }
}
