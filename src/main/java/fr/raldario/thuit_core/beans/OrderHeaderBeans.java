package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Header of an order of articles by a sampler. Its lines are stored in their own table and point
 * back to it.
 */
@DatabaseTable(tableName = OrderHeaderBeans.TABLE_NAME)
public class OrderHeaderBeans extends AbstractBeans {

    static final String TABLE_NAME = "orderHeader";

    public static final String COLUMN_ORDER_DATE = "orderDate";
    public static final String COLUMN_STATUS_ID = "statusId";
    public static final String COLUMN_SAMPLER_ID = "samplerId";
    public static final String COLUMN_LABORATORY_CARE_ID = "laboratoryCareId";
    public static final String COLUMN_COLLECTOR_ID = "collectorId";
    public static final String COLUMN_COMMENT = "comment";

    @DatabaseField(columnName = COLUMN_ORDER_DATE)
    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    private Date orderDate;

    /**
     * Catalog key of the status (type CatalogDao.TYPE_ORDER_STATUS). Null until the order is
     * validated.
     */
    @DatabaseField(columnName = COLUMN_STATUS_ID)
    @JsonProperty("statusId")
    private String statusPK;

    @DatabaseField(columnName = COLUMN_SAMPLER_ID)
    @JsonProperty("samplerId")
    private String samplerPK;

    @DatabaseField(columnName = COLUMN_LABORATORY_CARE_ID)
    @JsonProperty("laboratoryCareId")
    private String laboratoryCarePK;

    /**
     * Null when the order goes to no collector.
     */
    @DatabaseField(columnName = COLUMN_COLLECTOR_ID)
    @JsonProperty("collectorId")
    private String collectorPK;

    @DatabaseField(columnName = COLUMN_COMMENT)
    private String comment;

    /**
     * Eager, so the lines come with every header read. The empty list serves headers built in
     * code or read from JSON without lines.
     */
    @ForeignCollectionField(eager = true)
    private Collection<OrderLineBeans> orderLineList = new ArrayList<OrderLineBeans>();

    /**
     * A new order has not been sent yet. The DAOs that store the server's copies mark them synced.
     */
    public OrderHeaderBeans() {
        this.sync = false;
    }

    /**
     * Duplicate of an order, as a new order: no local or server key, not yet sent, and new lines
     * with the same articles and quantities. The date and status are copied and left to the caller.
     */
    public OrderHeaderBeans(OrderHeaderBeans source) {
        this();
        this.orderDate = source.getOrderDate();
        this.statusPK = source.getStatusPK();
        this.samplerPK = source.getSamplerPK();
        this.laboratoryCarePK = source.getLaboratoryCarePK();
        this.collectorPK = source.getCollectorPK();
        this.comment = source.getComment();
        for (OrderLineBeans line : source.getOrderLineList()) {
            this.orderLineList.add(new OrderLineBeans(line));
        }
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public String getStatusPK() {
        return statusPK;
    }

    public void setStatusPK(String statusPK) {
        this.statusPK = statusPK;
    }

    public String getSamplerPK() {
        return samplerPK;
    }

    public void setSamplerPK(String samplerPK) {
        this.samplerPK = samplerPK;
    }

    public String getLaboratoryCarePK() {
        return laboratoryCarePK;
    }

    public void setLaboratoryCarePK(String laboratoryCarePK) {
        this.laboratoryCarePK = laboratoryCarePK;
    }

    public String getCollectorPK() {
        return collectorPK;
    }

    public void setCollectorPK(String collectorPK) {
        this.collectorPK = collectorPK;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Collection<OrderLineBeans> getOrderLineList() {
        return orderLineList;
    }

    public void setOrderLineList(Collection<OrderLineBeans> orderLineList) {
        this.orderLineList = orderLineList;
    }
}
