/*
 * Reads vehicles from the local database, either one by local key through the base DAO or every
 * vehicle whose deletion date is unset.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.VehicleBeans;
import fr.raldario.thuit_core.dao.VehicleDao;

import java.sql.SQLException;
import java.util.List;

public class VehicleDaoImpl extends AbstractDao<VehicleBeans> implements VehicleDao {

    public VehicleDaoImpl(Context context) {
        super(context);
    }

    /**
     * Generic lookup by local key; the bean class tells the base class which table to use.
     */
    @Override
    public VehicleBeans find(Environment environment, String localPk) {
        return super.find(environment, localPk, VehicleBeans.class);
    }

    /**
     * Vehicles not deleted.
     */
    @Override
    public List<VehicleBeans> find(Environment environment) throws DaoException {
        try {
            QueryBuilder<VehicleBeans, Integer> vehicleQb = getDao(environment, VehicleBeans.class).queryBuilder();
            // A null dateO is what counts as not deleted here, so any row with dateO set is left
            // out; no ordering is requested.
            vehicleQb.where().isNull("dateO");
            return vehicleQb.query();
        } catch (SQLException e) {
            // Failures while building or running the query are rethrown as DaoException.
            throw new DaoException(e);
        }
    }
}
