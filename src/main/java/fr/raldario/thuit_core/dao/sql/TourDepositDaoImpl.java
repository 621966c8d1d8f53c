package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;

import java.sql.SQLException;
import java.util.List;

/**
 * Stores the deposits of a tour. The tour DAO points each one at its tour first.
 */
public class TourDepositDaoImpl extends AbstractDao<TourDepositBeans> {

    public TourDepositDaoImpl(Context context) {
        super(context);
    }

    /**
     * Deposits not yet sent to the server, on the tours of the driver with this server key. Each
     * deposit's tour holds only its local id.
     */
    public List<TourDepositBeans> findUnsynchronized(Environment environment, String userPK) throws DaoException {
        try {
            QueryBuilder<TourDepositBeans, Integer> depositQb = getDao(environment, TourDepositBeans.class).queryBuilder();
            depositQb.where().eq("sync", false);
            QueryBuilder<TourBeans, Integer> tourQb = getDao(environment, TourBeans.class).queryBuilder();
            QueryBuilder<DriverBeans, Integer> driverQb = getDao(environment, DriverBeans.class).queryBuilder();
            driverQb.where().eq("serverPK", userPK);
            tourQb.join(driverQb);
            depositQb.join(tourQb);
            return depositQb.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
}
