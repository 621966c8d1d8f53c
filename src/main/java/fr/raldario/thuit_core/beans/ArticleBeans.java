package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.EnclosureBeans;

/**
 * An article that a sampler can order. Its picture is an enclosure stored in its own table.
 */
@DatabaseTable(tableName = ArticleBeans.TABLE_NAME)
public class ArticleBeans extends AbstractBeans {

    static final String TABLE_NAME = "article";

    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_FAMILY_ID = "familyId";
    public static final String COLUMN_QUANTITY_MAX = "quantityMax";
    public static final String COLUMN_ENCLOSURE = "enclosure";

    @DatabaseField(columnName = COLUMN_CODE)
    private String code;

    @DatabaseField(columnName = COLUMN_LABEL)
    private String label;

    /**
     * Server key of the family, a catalog entry of type CatalogDao.TYPE_ARTICLE_FAMILY. Numeric
     * text or null.
     */
    @DatabaseField(columnName = COLUMN_FAMILY_ID)
    @JsonProperty("familyId")
    private String familyPK;

    /**
     * Null means no limit on the quantity ordered.
     */
    @DatabaseField(columnName = COLUMN_QUANTITY_MAX)
    private Integer quantityMax;

    /**
     * The picture. Auto-refresh loads its file name and local link with the article.
     */
    @DatabaseField(columnName = COLUMN_ENCLOSURE, foreign = true, foreignAutoRefresh = true)
    private EnclosureBeans enclosure;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFamilyPK() {
        return familyPK;
    }

    public void setFamilyPK(String familyPK) {
        this.familyPK = familyPK;
    }

    public Integer getQuantityMax() {
        return quantityMax;
    }

    public void setQuantityMax(Integer quantityMax) {
        this.quantityMax = quantityMax;
    }

    public EnclosureBeans getEnclosure() {
        return enclosure;
    }

    public void setEnclosure(EnclosureBeans enclosure) {
        this.enclosure = enclosure;
    }
}
