/*
 * Reads containers from the local database through the shared AbstractDao. It can fetch one
 * container by local key or list every container that is not deleted, sorted by code.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ContenerBeans;
import fr.raldario.thuit_core.dao.ContenerDao;

import java.sql.SQLException;
import java.util.List;

public class ContenerDaoImpl extends AbstractDao<ContenerBeans> implements ContenerDao {

    public ContenerDaoImpl(Context context) {
        super(context);
    }

    @Override
    public ContenerBeans find(Environment environment, String localPk) {
        // Passes the bean class so the base class can pick the ORMLite DAO for the container
        // table.
        return super.find(environment, localPk, ContenerBeans.class);
    }

    /**
     * Containers not deleted, sorted by code.
     */
    @Override
    public List<ContenerBeans> find(Environment environment) throws DaoException {
        try {
            QueryBuilder<ContenerBeans, Integer> contenerQb = getDao(environment, ContenerBeans.class).queryBuilder();
            // A row whose dateO is set counts as deleted, so only rows where it is null come back.
            contenerQb.where().isNull("dateO");
            contenerQb.orderBy("code", true);
            return contenerQb.query();
        } catch (SQLException e) {
            // ORMLite's checked SQLException is wrapped, so callers handle only DaoException.
            throw new DaoException(e);
        }
    }
}
