/*
 * Represents one bag within a tour, persisted in the "tourBag" table with a mandatory foreign key
 * to its TourBeans. In JSON, contenerPK and tourPK appear as "contenerId" and "tourId", and the
 * back-reference to the tour is left out. The copy constructor backs clone, which TourBeans calls
 * when it copies its bag list and then re-attaches each copy. merge fills in server identifiers
 * missing on this instance when TourBeans.merge reconciles two versions of a tour.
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

@DatabaseTable(tableName = TourBagBeans.TABLE_NAME)
public class TourBagBeans extends AbstractBeans {

    static final String TABLE_NAME = "tourBag";
    public static final String COLUMN_CONTENER_PK = "contenerPK";
    public static final String COLUMN_TOUR_PK = "tourPK";
    /**
     * The stored column is "depositCollectOrder". It ties a bag to the deposit with the same
     * collect order; TourBeans.removeNotEndDeposit relies on this to decide which bags to keep.
     */
    public static final String COLUMN_DEPOSIT_COLLECTOR_ORDER = "depositCollectOrder";
    public static final String COLUMN_TOUR_DEPOSIT_ID = "tourDepositId";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_DELIVERY_DATE = "deliveryDate";
    public static final String COLUMN_DELIVERY_ID = "deliveryId";

    @JsonProperty("contenerId")
    @DatabaseField(columnName = TourBagBeans.COLUMN_CONTENER_PK)
    private String contenerPK;
    @JsonProperty("tourId")
    @DatabaseField(columnName = TourBagBeans.COLUMN_TOUR_PK)
    private String tourPK;
    @DatabaseField(columnName = TourBagBeans.COLUMN_DEPOSIT_COLLECTOR_ORDER)
    private Integer depositCollectOrder;
    @DatabaseField(columnName = TourBagBeans.COLUMN_TOUR_DEPOSIT_ID)
    private String tourDepositId;
    @DatabaseField(columnName = COLUMN_CODE)
    private String code;
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    @DatabaseField(columnName = TourBagBeans.COLUMN_DELIVERY_DATE)
    private Date deliveryDate;
    @DatabaseField(columnName = TourBagBeans.COLUMN_DELIVERY_ID)
    private Long deliveryId;

    /**
     * canBeNull = false means a bag cannot be saved until its tour is set. JsonIgnore keeps JSON
     * output from looping tour -> bagList -> tour.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    @JsonIgnore
    private TourBeans tour;

    /**
     * Copies every own field except tour, which stays null, so the caller must attach the copy to
     * a tour before saving it. The Date is shared, not copied, so mutating it affects both
     * instances.
     */
    public TourBagBeans(TourBagBeans beans) {
        super(beans);
        this.contenerPK = beans.getContenerPK();
        this.tourPK = beans.getTourPK();
        this.depositCollectOrder = beans.getDepositCollectOrder();
        this.tourDepositId = beans.getTourDepositId();
        this.code = beans.getCode();
        this.deliveryDate = beans.getDeliveryDate();
        this.deliveryId = beans.getDeliveryId();
    }

    public TourBagBeans() {
    }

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

    public Integer getDepositCollectOrder() {
        return depositCollectOrder;
    }

    public void setDepositCollectOrder(Integer depositCollectOrder) {
        this.depositCollectOrder = depositCollectOrder;
    }

    public String getTourDepositId() {
        return tourDepositId;
    }

    public void setTourDepositId(String tourDepositId) {
        this.tourDepositId = tourDepositId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public Long getDeliveryId() {
        return deliveryId;
    }

    public void setDeliveryId(Long deliveryId) {
        this.deliveryId = deliveryId;
    }

    public TourBeans getTour() {
        return tour;
    }

    public void setTour(TourBeans tour) {
        this.tour = tour;
    }

    /**
     * Builds a copy through the copy constructor instead of Object.clone, so it never actually
     * throws; the copy has no tour.
     */
    @Override
    protected TourBagBeans clone() throws CloneNotSupportedException {
        return new TourBagBeans(this);
    }

    /**
     * The tour is left out because TourBeans.toString prints its bags, and printing the tour here
     * would recurse.
     */
    @Override
    public String toString() {
        return "TourBagBeans{" + "contenerPK=" + contenerPK + ", tourPK=" + tourPK + ", depositCollectOrder=" + depositCollectOrder + ", tourDepositId="
                + tourDepositId + ", code='" + code + '\'' + ", deliveryDate=" + deliveryDate + ", deliveryId=" + deliveryId + '}';
    }

    /**
     * Only fills gaps and never overwrites values already set. For example, a bag with tourPK null
     * paired with a tour whose serverPK is "T1" gets tourPK "T1". serverPK is taken from the
     * paired bag only when this one has none. Every other field is left as it is.
     */
    public void merge(TourBeans tourBeans, TourBagBeans bagBeans) {
        if (this.tourPK == null) {
            this.tourPK = tourBeans.getServerPK();
        }
        if (this.serverPK == null) {
            this.serverPK = bagBeans.serverPK;
        }
    }
}
