package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.EnterpriseBeans;

/**
 * Les étapes de preleve.
 */
@DatabaseTable(tableName = RacingDepositBeans.TABLE_NAME)
public class RacingDepositBeans extends AbstractBeans {


    /**
     * le nom de la table SQL.
     */
    static final String TABLE_NAME = "racingDeposit";

    /**
     * le nom de la colonne.
     */
    public static final String COLUMN_TYPE_ID = "typeId";

    /**
     * le nom de la colonne.
     */
    public static final String COLUMN_ORDER = "order";

    /**
     * le nom de la colonne.
     */
    public static final String COLUMN_RACING_ID = "racingId";

    /**
     * le nom de la colonne.
     */
    public static final String COLUMN_SCHEDULE_TIME = "scheduleTime";

    /**
     * l'id du type de tube.
     */
    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private Long typeId;

    /**
     * le type de tube.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private EnterpriseBeans deposit;

    /**
     * l'id du racing.
     */
    @DatabaseField(columnName = COLUMN_RACING_ID)
    private Long racingId;

    /**
     * le numéro d'ordre.
     */
    @DatabaseField(columnName = COLUMN_ORDER)
    private Integer order;

    /**
     * le délai.
     */
    @DatabaseField(columnName = COLUMN_SCHEDULE_TIME)
    private Integer scheduleTime;

    /**
     * le racing associé.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    @JsonIgnore
    private RacingBeans racing;

    /**
     * A plain id column, separate from the deposit foreign field. Nothing here keeps the two
     * aligned.
     */
    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    /**
     * @return le dépot (type tube).
     */
    public EnterpriseBeans getDeposit() {
        // Filled on each query through foreignAutoRefresh, at the cost of one extra query per row.
        // Its column takes the ORMLite default name deposit_id.
        return deposit;
    }

    /**
     * @param deposit le dépot (type tube).
     */
    public void setDeposit(EnterpriseBeans deposit) {
        this.deposit = deposit;
    }

    /**
     * @return l'id du racing parent.
     */
    public Long getRacingId() {
        // Its own column, apart from the racing_id foreign column that links the row to
        // RacingBeans.depositList. Nothing here keeps the two equal.
        return racingId;
    }

    /**
     * @param racingId l'id du racing.
     */
    public void setRacingId(Long racingId) {
        this.racingId = racingId;
    }

    /**
     * @return le numéro d'ordre.
     */
    public Integer getOrder() {
        // Stored in a column named order, an SQL keyword, so raw SQL must quote it. Nothing here
        // sorts deposits by it.
        return order;
    }

    /**
     * @param order le numéro d'ordre.
     */
    public void setOrder(Integer order) {
        this.order = order;
    }

    /**
     * @return le délais.
     */
    public Integer getScheduleTime() {
        return scheduleTime;
    }

    /**
     * @param scheduleTime le délais.
     */
    public void setScheduleTime(Integer scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    /**
     * @return l'objet racing associé.
     */
    public RacingBeans getRacing() {
        // Null after JSON deserialization because of @JsonIgnore. The column is not nullable, so
        // it must be set before the row is created.
        return racing;
    }

    /**
     * @param racing l'objet racing associé.
     */
    public void setRacing(RacingBeans racing) {
        this.racing = racing;
    }

    @Override
    public String toString() {
        // Leaves out racing, so printing a RacingBeans with its deposits does not recurse.
        return "RacingDepositRestBeans{" +
                "typeId=" + typeId +
                ", deposit=" + deposit +
                ", racingId=" + racingId +
                ", order=" + order +
                ", scheduleTime=" + scheduleTime +
                '}';
    }
}
