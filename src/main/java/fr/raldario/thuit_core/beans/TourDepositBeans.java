/*
 * Holds one deposit stop of a tour, stored by ORMLite in the tourDeposit table and exchanged as
 * JSON with a server. Identity and timing fields travel in both forms, while the parent tour, the
 * coordinates and the unknown bag count are kept only in the local database. Coordinates convert
 * to and from Android Location objects. merge reconciles keys and sync state with a server copy,
 * and isLate derives lateId from the begin date, the end date and the scheduled minutes.
 */
package fr.raldario.thuit_core.beans;

import android.location.Location;
import android.location.LocationManager;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Calendar;
import java.util.Date;

@DatabaseTable(tableName = TourDepositBeans.TABLE_NAME)
public class TourDepositBeans extends AbstractBeans {

    /**
     * Column names are shared constants, so the ORMLite mappings and any queries on this table use
     * the same strings; the table name stays package-private.
     */
    static final String TABLE_NAME = "tourDeposit";
    public static final String COLUMN_DEPOSIT_PK = "depositPK";
    public static final String COLUMN_TOUR_PK = "tourPK";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_COLLECT_ORDER = "collectOrder";
    public static final String COLUMN_BEGIN_DATE = "beginDate";
    public static final String COLUMN_END_DATE = "endDate";
    public static final String COLUMN_SCHEDULE_TIME = "scheduleTime";
    public static final String COLUMN_COMMENT = "comment";
    public static final String COLUMN_LATE_ID = "lateId";
    public static final String COLUMN_UNKNOWN_BAG_NUMBER = "unknownBagNumber";

    /**
     * Serialized under the JSON name depositId while the column keeps depositPK; tourPK below is
     * likewise exchanged as tourId.
     */
    @JsonProperty("depositId")
    @DatabaseField(columnName = COLUMN_DEPOSIT_PK)
    private String depositPK;

    @JsonProperty("tourId")
    @DatabaseField(columnName = COLUMN_TOUR_PK)
    private String tourPK;

    @DatabaseField(columnName = COLUMN_COLLECT_ORDER)
    private Integer collectOrder;

    @DatabaseField(columnName = COLUMN_SCHEDULE_TIME)
    private Integer scheduleTime;  // durée escomptée en minutes

    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    @DatabaseField(columnName = COLUMN_BEGIN_DATE)
    private Date beginDate;

    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    @DatabaseField(columnName = COLUMN_END_DATE)
    private Date endDate;

    @DatabaseField(columnName = COLUMN_COMMENT)
    private String comment;

    @DatabaseField(columnName = COLUMN_LATE_ID)
    private Long lateId;

    /**
     * Required foreign reference to the owning tour, whose id ORMLite stores in this row. It is
     * excluded from JSON, so server payloads link a deposit to its tour through tourId instead.
     */
    @DatabaseField(foreign = true, canBeNull = false)
    @JsonIgnore
    private TourBeans tour;

    /**
     * Primitive coordinates default to 0, which makeLocation treats as no recorded position.
     */
    @DatabaseField(columnName = COLUMN_LONGITUDE)
    @JsonIgnore
    private double longitude;

    @DatabaseField(columnName = COLUMN_LATITUDE)
    @JsonIgnore
    private double latitude;

    @DatabaseField(columnName = COLUMN_UNKNOWN_BAG_NUMBER)
    @JsonIgnore
    private int unknownBagNumber;

    public TourDepositBeans() {

    }

    /**
     * Takes each field from pSource after the base class has copied its own fields; the Date and
     * String values are shared references.
     */
    public TourDepositBeans(TourDepositBeans pSource) {
        super(pSource);
        depositPK = pSource.getDepositPK();
        tourPK = pSource.getTourPK();
        collectOrder = pSource.getCollectOrder();
        scheduleTime = pSource.getScheduleTime();
        beginDate = pSource.getBeginDate();
        endDate = pSource.getEndDate();
        comment = pSource.getComment();
        lateId = pSource.getLateId();
        longitude = pSource.getLongitude();
        latitude = pSource.getLatitude();
    }

    public String getDepositPK() {
        return depositPK;
    }

    public void setDepositPK(String depositPK) {
        this.depositPK = depositPK;
    }

    public String getTourPK() {
        return tourPK;
    }

    public void setTourPK(String tourPK) {
        this.tourPK = tourPK;
    }

    public Integer getCollectOrder() {
        return collectOrder;
    }

    public void setCollectOrder(Integer collectOrder) {
        this.collectOrder = collectOrder;
    }

    public Integer getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(Integer scheduleTime) {
        this.scheduleTime = scheduleTime;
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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Long getLateId() {
        return lateId;
    }

    public void setLateId(Long lateId) {
        this.lateId = lateId;
    }

    public TourBeans getTour() {
        return tour;
    }

    public void setTour(TourBeans tour) {
        this.tour = tour;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public int getUnknownBagNumber() {
        return unknownBagNumber;
    }

    public void setUnknownBagNumber(int unknownBagNumber) {
        this.unknownBagNumber = unknownBagNumber;
    }

    /**
     * Builds a GPS-provider Location from the stored coordinates, or returns null when either one
     * is exactly 0; for example, latitude 48.85 with longitude 0 yields null.
     */
    public Location makeLocation() {
        if (longitude == 0 || latitude == 0) {
            return null;
        }
        Location result = new Location(LocationManager.GPS_PROVIDER);
        result.setLongitude(longitude);
        result.setLatitude(latitude);
        return result;
    }

    /**
     * A null location leaves the stored coordinates unchanged rather than clearing them.
     */
    public void changeLocation(Location location) {
        if (location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }
    }

    /**
     * Builds the copy through the copy constructor instead of Object.clone, so no Cloneable
     * support is needed.
     */
    @Override
    protected TourDepositBeans clone() throws CloneNotSupportedException {
        return new TourDepositBeans(this);
    }

    @Override
    public String toString() {
        return "TourDepositBeans{" +
                "serverPK=" + serverPK +
                ", depositPK=" + depositPK +
                ", tourPK='" + tourPK + '\'' +
                ", collectOrder=" + collectOrder +
                ", scheduleTime=" + scheduleTime +
                ", beginDate=" + beginDate +
                ", endDate=" + endDate +
                ", comment='" + comment + '\'' +
                ", lateId=" + lateId +
                '}';
    }

    /**
     * Reconciles this local deposit with the server copy tourDeposit. tourPK is filled from the
     * tour's server key, and serverPK from the other deposit, only when each is still null, so
     * keys already set are kept; sync is always overwritten.
     */
    public void merge(TourBeans bean, TourDepositBeans tourDeposit) {
        if (tourPK == null) {
            this.tourPK = bean.getServerPK();
        }
        if (this.serverPK == null) {
            this.serverPK = tourDeposit.serverPK;
        }
        this.sync = tourDeposit.sync;
    }

    /**
     * Returns nothing and records the outcome in lateId. The limit is beginDate plus scheduleTime
     * minutes, and lateId becomes 0 when endDate is strictly after that limit, otherwise -1.
     * Example: a begin of 10:00 with 30 minutes gives 10:30, so an end at 10:31 yields 0 and an
     * end at exactly 10:30 yields -1. beginDate, scheduleTime and endDate must all be set, because
     * scheduleTime is unboxed and both dates are dereferenced.
     */
    public void isLate() {
        Calendar c = Calendar.getInstance();
        c.setTime(this.beginDate);
        c.add(Calendar.MINUTE, this.scheduleTime);
        Date dateLimite = c.getTime();
        if (endDate.after(dateLimite)) {
            lateId = Long.valueOf("0");
        } else {
            lateId = Long.valueOf("-1");
        }

    }

}
