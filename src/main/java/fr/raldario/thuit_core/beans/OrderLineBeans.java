package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * One line of an order: an article and the quantity ordered.
 */
@DatabaseTable(tableName = OrderLineBeans.TABLE_NAME)
public class OrderLineBeans extends AbstractBeans {

    static final String TABLE_NAME = "orderLine";

    public static final String COLUMN_ARTICLE_ID = "articleId";
    public static final String COLUMN_QUANTITY = "quantity";

    /**
     * Server key of the article.
     */
    @DatabaseField(columnName = COLUMN_ARTICLE_ID)
    @JsonProperty("articleId")
    private String articlePK;

    @DatabaseField(columnName = COLUMN_QUANTITY)
    private int quantity;

    /**
     * Set by the header DAO before saving. Kept out of JSON, since the lines travel inside their
     * header.
     */
    @DatabaseField(foreign = true, canBeNull = false)
    @JsonIgnore
    private OrderHeaderBeans orderHeader;

    public OrderLineBeans() {
    }

    /**
     * New line for the same article and quantity, with no key and no header yet.
     */
    public OrderLineBeans(OrderLineBeans source) {
        this.articlePK = source.getArticlePK();
        this.quantity = source.getQuantity();
    }

    public String getArticlePK() {
        return articlePK;
    }

    public void setArticlePK(String articlePK) {
        this.articlePK = articlePK;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public OrderHeaderBeans getOrderHeader() {
        return orderHeader;
    }

    public void setOrderHeader(OrderHeaderBeans orderHeader) {
        this.orderHeader = orderHeader;
    }
}
