package fr.raldario.thuit_core.beans;

import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.UserBeans;

/**
 * A driver who runs tours. Same columns as a user, in its own table.
 */
@DatabaseTable(tableName = DriverBeans.TABLE_NAME)
public class DriverBeans extends UserBeans {

    static final String TABLE_NAME = "driver";

    public DriverBeans() {
    }

    /**
     * Copy used by clone(). As in UserBeans, the keys and menus collections are shared with the
     * source.
     */
    private DriverBeans(DriverBeans driver) {
        super(driver);
    }

    /**
     * Covariant clone through the copy constructor, so no CloneNotSupportedException arises.
     */
    @Override
    public DriverBeans clone() {
        return new DriverBeans(this);
    }
}
