/*
 * Represents one container within a tour, persisted in the "tourContener" table with a mandatory
 * foreign key to its TourBeans, and carries its delivery date, delivery identifiers and delivery
 * status. In JSON, contenerPK and tourPK appear as "contenerId" and "tourId", and the tour
 * back-reference is left out. The copy constructor backs clone, which TourBeans uses when copying
 * its container list. merge fills missing identifiers like TourBagBeans.merge does, but it also
 * always takes the other instance's delivery status.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

@DatabaseTable(tableName = TourContenerBeans.TABLE_NAME)
public class TourContenerBeans extends AbstractBeans {

    static final String TABLE_NAME = "tourContener";
    public static final String COLUMN_CONTENER_PK = "contenerPK";
    public static final String COLUMN_TOUR_PK = "tourPK";
    public static final String COLUMN_DEPOSIT_DELIVERY_DATE = "deliveryDate";
    public static final String COLUMN_TOUR_DELIVERY_ID = "deliveryId";
    public static final String COLUMN_DELIVERY_TYPE_ID = "deliveryTypeId";
    public static final String COLUMN_DELIVERY = "delivery";

    public TourContenerBeans() {
    }

    /**
     * Copies every own field except tour, which stays null; the caller must attach the copy to a
     * tour before saving it.
     */
    public TourContenerBeans(TourContenerBeans beans) {
        super(beans);
        this.contenerPK = beans.getContenerPK();
        this.tourPK = beans.getTourPK();
        this.deliveryDate = beans.getDeliveryDate();
        this.deliveryId = beans.getDeliveryId();
        this.deliveryTypeId = beans.getDeliveryTypeId();
        this.delivery = beans.getDelivery();
    }

    /**
     * @param contenerPK contener unique identifier
     */
    public TourContenerBeans(String contenerPK) {
        this.contenerPK = contenerPK;
    }

    @JsonProperty("contenerId")
    @DatabaseField(columnName = TourContenerBeans.COLUMN_CONTENER_PK)
    private String contenerPK;
    @JsonProperty("tourId")
    @DatabaseField(columnName = TourContenerBeans.COLUMN_TOUR_PK)
    private String tourPK;
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    @DatabaseField(columnName = TourContenerBeans.COLUMN_DEPOSIT_DELIVERY_DATE)
    private Date deliveryDate;
    @DatabaseField(columnName = TourContenerBeans.COLUMN_TOUR_DELIVERY_ID)
    private String deliveryId;
    @DatabaseField(columnName = TourContenerBeans.COLUMN_DELIVERY_TYPE_ID)
    private Long deliveryTypeId;
    /**
     * ORMLite stores an enum by its constant name unless told otherwise, so renaming a
     * StatusOfDelivery constant breaks rows already saved.
     */
    @JsonProperty("delivery")
    @DatabaseField(columnName = TourContenerBeans.COLUMN_DELIVERY)
    private StatusOfDelivery delivery;

    /**
     * JsonIgnore keeps JSON output from looping tour -> contenerList -> tour.
     */
    @JsonIgnore
    @DatabaseField(canBeNull = false, foreign = true)
    private TourBeans tour;

    public String getContenerPK() {
        return contenerPK;
    }

    public void setContenerPK(String contenerPK) {
        this.contenerPK = contenerPK;
    }

    public String getTourPK() {
        return tourPK;
    }

    public void setTourPK(String tourPK) {
        this.tourPK = tourPK;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public String getDeliveryId() {
        return deliveryId;
    }

    public void setDeliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
    }

    public TourBeans getTour() {
        return tour;
    }

    public void setTour(TourBeans tour) {
        this.tour = tour;
    }

    public Long getDeliveryTypeId() {
        return deliveryTypeId;
    }

    public void setDeliveryTypeId(Long deliveryTypeId) {
        this.deliveryTypeId = deliveryTypeId;
    }

    public StatusOfDelivery getDelivery() {
        return delivery;
    }

    public void setDelivery(StatusOfDelivery delivery) {
        this.delivery = delivery;
    }

    /**
     * Builds a copy through the copy constructor, so it never actually throws; the copy has no
     * tour.
     */
    @Override
    protected TourContenerBeans clone() throws CloneNotSupportedException {
        return new TourContenerBeans(this);
    }

    /**
     * The tour is left out because TourBeans.toString prints its containers, and printing the tour
     * here would recurse.
     */
    @Override
    public String toString() {
        return "TourContenerBeans{" + "contenerPK='" + contenerPK + '\'' + ", tourPK='" + tourPK + '\'' + ", deliveryDate=" + deliveryDate
                + ", deliveryId=" + deliveryId + '}';
    }

    /**
     * tourPK and serverPK are filled only when missing. delivery is always replaced, even by null.
     * For example, a local DELIVERY paired with a NOT_DELIVERY from contenerBeans becomes
     * NOT_DELIVERY.
     */
    public void merge(TourBeans tourBeans, TourContenerBeans contenerBeans) {
        if (this.tourPK == null) {
            this.tourPK = tourBeans.getServerPK();
        }
        if (this.serverPK == null) {
            this.serverPK = contenerBeans.serverPK;
        }
        this.delivery = contenerBeans.delivery;
    }

    /**
     * Constants are stored by name, so their order can change but their names cannot.
     */
    public static enum StatusOfDelivery {
        NOT_DELIVERY, DELIVERY, DELIVERY_UPDATE_ON_SERVER
    }
}
