/*
 * Represents a tour persisted in the "tour" table. It holds a mandatory, auto-refreshed driver and
 * three eagerly loaded child collections of containers, deposits and bags, each child keeping a
 * back-reference to its tour. The copy constructor behind clone deep-copies the driver and every
 * child and points the child copies at the new tour. merge reconciles this tour with another
 * instance that has the same local id, pairing children by position. removeNotEndDeposit prunes
 * deposits that have no end date, along with the bags tied to them by collect order.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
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
import java.util.LinkedList;
import java.util.List;

@DatabaseTable(tableName = TourBeans.TABLE_NAME)
public class TourBeans extends AbstractBeans implements Cloneable {

    static final String TABLE_NAME = "tour";
    public static final String COLUMN_BEGIN_DATE = "beginDate";
    public static final String COLUMN_END_DATE = "endDate";
    public static final String COLUMN_VEHICLE_PK = "vehiclePK";
    public static final String COLUMN_LAST_DEPOSIT_PK = "lastDepositPK";
    public static final String COLUMN_RACING_PK = "racingPK";
    public static final String COLUMN_BAD_NUMBER = "bagNumber";
    public static final String COLUMN_FINISH_ID = "finishId";
    public static final String COLUMN_LATE_ID = "lateId";
    public static final String COLUMN_UNKNOWN_BAG_NUMBER = "unknownBagNumber";
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    @DatabaseField(columnName = TourBeans.COLUMN_BEGIN_DATE)
    private Date beginDate;
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    @DatabaseField(columnName = TourBeans.COLUMN_END_DATE)
    private Date endDate;
    @JsonProperty("vehicleId")
    @DatabaseField(columnName = TourBeans.COLUMN_VEHICLE_PK)
    private String vehiclePK;
    @JsonProperty("lastDepositId")
    @DatabaseField(columnName = TourBeans.COLUMN_LAST_DEPOSIT_PK)
    private String lastDepositPK;
    @DatabaseField(columnName = TourBeans.COLUMN_BAD_NUMBER)
    private Integer bagNumber;
    @DatabaseField(columnName = TourBeans.COLUMN_FINISH_ID)
    private Long finishId;
    @DatabaseField(columnName = TourBeans.COLUMN_LATE_ID)
    private Long lateId;
    /**
     * Persisted locally but excluded from JSON; as a primitive it reads 0 when never set.
     */
    @DatabaseField(columnName = TourBeans.COLUMN_UNKNOWN_BAG_NUMBER)
    @JsonIgnore
    private int unknownBagNumber;


    /**
     * foreignAutoRefresh makes ORMLite load the whole driver row whenever a tour is read.
     * canBeNull = false requires a driver before saving.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private DriverBeans driver;
    @JsonProperty("racingId")
    @DatabaseField(columnName = TourBeans.COLUMN_RACING_PK)
    private String racingPK;
    /**
     * Eager collections are filled by ORMLite when a tour is read from the database. On a tour
     * built with the default constructor they stay null until set, and the copy constructor,
     * toString, merge and removeNotEndDeposit all iterate them and would throw
     * NullPointerException.
     */
    @ForeignCollectionField(eager = true)
    private Collection<TourContenerBeans> contenerList;
    @ForeignCollectionField(eager = true)
    private Collection<TourDepositBeans> depositList;
    @ForeignCollectionField(eager = true)
    private Collection<TourBagBeans> bagList;

    public TourBeans() {
    }

    /**
     * Deep copy: the driver and every child are cloned, so changes to the copy do not reach the
     * source tour's objects. A null driver throws NullPointerException at getDriver().clone().
     */
    public TourBeans(TourBeans beans) {
        super(beans);
        this.beginDate = beans.getBeginDate();
        this.endDate = beans.getEndDate();
        this.vehiclePK = beans.getVehiclePK();
        this.lastDepositPK = beans.getLastDepositPK();
        this.bagNumber = beans.getBagNumber();
        this.finishId = beans.getFinishId();
        this.lateId = beans.getLateId();
        this.driver = beans.getDriver().clone();
        this.racingPK = beans.getRacingPK();
        this.unknownBagNumber = beans.getUnknownBagNumber();

        // The copy holds plain LinkedLists rather than ORMLite's database-backed collections.
        Collection<TourContenerBeans> cloneList = new LinkedList<>();
        for (TourContenerBeans contener : beans.getContenerList()) {
            try {
                final TourContenerBeans cloneContener = contener.clone();
                // Re-points the child copy at this copy; otherwise it would still reference the
                // source tour.
                cloneContener.setTour(this);
                cloneList.add(cloneContener);
            } catch (CloneNotSupportedException ex) {
                // do nothing
            }
        }
        this.contenerList = cloneList;

        Collection<TourDepositBeans> cloneDepositCollection = new LinkedList<>();
        for (TourDepositBeans bags : beans.getDepositList()) {
            try {
                final TourDepositBeans cloneDeposit = bags.clone();
                cloneDeposit.setTour(this);
                cloneDepositCollection.add(cloneDeposit);
            } catch (CloneNotSupportedException ex) {
                // do nothing
            }
        }
        this.depositList = cloneDepositCollection;

        Collection<TourBagBeans> clonesTourBags = new LinkedList<>();
        for (TourBagBeans bags : beans.getBagList()) {
            try {
                final TourBagBeans tourBag = bags.clone();
                tourBag.setTour(this);
                clonesTourBags.add(tourBag);
            } catch (CloneNotSupportedException ex) {
                // do nothing
            }
        }
        this.bagList = clonesTourBags;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getVehiclePK() {
        return vehiclePK;
    }

    public void setVehiclePK(String vehiclePK) {
        this.vehiclePK = vehiclePK;
    }

    public String getLastDepositPK() {
        return lastDepositPK;
    }

    public void setLastDepositPK(String lastDepositPK) {
        this.lastDepositPK = lastDepositPK;
    }

    public String getRacingPK() {
        return racingPK;
    }

    public void setRacingPK(String racingPK) {
        this.racingPK = racingPK;
    }

    public Integer getBagNumber() {
        return bagNumber;
    }

    public void setBagNumber(Integer bagNumber) {
        this.bagNumber = bagNumber;
    }

    public Long getFinishId() {
        return finishId;
    }

    public void setFinishId(Long finishId) {
        this.finishId = finishId;
    }

    public Long getLateId() {
        return lateId;
    }

    public void setLateId(Long lateId) {
        this.lateId = lateId;
    }

    public DriverBeans getDriver() {
        return driver;
    }

    public void setDriver(DriverBeans driver) {
        this.driver = driver;
    }

    public Collection<TourContenerBeans> getContenerList() {
        return contenerList;
    }

    public void setContenerList(Collection<TourContenerBeans> contenerList) {
        this.contenerList = contenerList;
    }

    public Collection<TourDepositBeans> getDepositList() {
        return depositList;
    }

    public void setDepositList(Collection<TourDepositBeans> depositList) {
        this.depositList = depositList;
    }

    public Collection<TourBagBeans> getBagList() {
        return bagList;
    }

    public void setBagList(Collection<TourBagBeans> bagList) {
        this.bagList = bagList;
    }

    public int getUnknownBagNumber() {
        return unknownBagNumber;
    }

    public void setUnknownBagNumber(int unknownBagNumber) {
        this.unknownBagNumber = unknownBagNumber;
    }

    /**
     * Public override returning a deep copy through the copy constructor rather than Object.clone.
     */
    @Override
    public TourBeans clone() throws CloneNotSupportedException {
        return new TourBeans(this);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TourBeans{");
        sb.append("serverPK=").append(serverPK);
        sb.append(", beginDate=").append(beginDate);
        sb.append(", endDate=").append(endDate);
        sb.append(", bagNumber=").append(bagNumber);
        sb.append(", finishId=").append(finishId);
        sb.append(", lateId=").append(lateId);
        sb.append(", driver=").append(driver);
        // Children are appended back to back, with no separators between them.
        sb.append(", contenerList=");
        for (TourContenerBeans contener : contenerList) {
            sb.append(contener.toString());
        }
        sb.append(", depositList=");
        for (TourDepositBeans deposit : depositList) {
            sb.append(deposit.toString());
        }
        sb.append(", bagList=");
        for (TourBagBeans bag : bagList) {
            sb.append(bag.toString());
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Does nothing unless both tours have the same local id. Children are paired by index up to
     * the shorter list. For example, with 3 local deposits and 2 in beans, deposits 0 and 1 are
     * merged and deposit 2 is left untouched. Both lists must therefore be in the same order.
     */
    public void merge(TourBeans beans) {
        if (this.id == beans.id) {
            if (serverPK == null) {
                serverPK = beans.serverPK;
            }

            // Copied into an ArrayList for indexed access. The result is assigned back, so
            // afterwards the field holds a plain list rather than the collection ORMLite loaded.
            List<TourDepositBeans> mergeDepositCollection = new ArrayList<TourDepositBeans>(depositList);
            List<TourDepositBeans> deposits = new ArrayList<TourDepositBeans>(beans.getDepositList());
            for (int i = 0; i < deposits.size() && i < mergeDepositCollection.size(); i++) {
                // The other tour is passed in so a child missing its tourPK takes that tour's
                // serverPK.
                mergeDepositCollection.get(i).merge(beans, deposits.get(i));
            }
            depositList = mergeDepositCollection;

            List<TourContenerBeans> mergeContenerCollection = new ArrayList<TourContenerBeans>(contenerList);
            List<TourContenerBeans> contenerCollection = new ArrayList<TourContenerBeans>(beans.getContenerList());
            for (int i = 0; i < contenerCollection.size() && i < mergeContenerCollection.size(); i++) {
                mergeContenerCollection.get(i).merge(beans, contenerCollection.get(i));
            }
            contenerList = mergeContenerCollection;

            List<TourBagBeans> mergeBagList = new ArrayList<TourBagBeans>(bagList);
            List<TourBagBeans> mergeBagListOfbeans = new ArrayList<TourBagBeans>(beans.getBagList());
            for (int i = 0; i < mergeBagListOfbeans.size() && i < mergeBagList.size(); i++) {
                mergeBagList.get(i).merge(beans, mergeBagListOfbeans.get(i));
            }
            bagList = mergeBagList;
        }
    }

    /**
     * Keeps only the deposits that have an end date, and the bags belonging to them.
     */
    public void removeNotEndDeposit() {
        final List<TourDepositBeans> depositList = new ArrayList<TourDepositBeans>();
        // Collect orders of the deposits that are kept. Bags are matched against this list with
        // equals, so a bag whose depositCollectOrder is null survives only if a kept deposit also
        // has a null collect order.
        final List<Integer> collectOrder = new ArrayList<Integer>();
        for (TourDepositBeans deposit : this.depositList) {
            if (deposit.getEndDate() != null) {
                collectOrder.add(deposit.getCollectOrder());
                depositList.add(deposit);
            }
        }
        // The local variables shadow the fields, hence the this. prefix. For example, deposits
        // with orders 1 (ended) and 2 (not ended) and bags with orders 1, 1 and 2 leave one
        // deposit and the first two bags.
        this.depositList = depositList;

        final List<TourBagBeans> bagList = new ArrayList<TourBagBeans>();
        for (TourBagBeans bag : this.bagList) {
            if (collectOrder.contains(bag.getDepositCollectOrder())) {
                bagList.add(bag);
            }
        }
        this.bagList = bagList;
    }
}
