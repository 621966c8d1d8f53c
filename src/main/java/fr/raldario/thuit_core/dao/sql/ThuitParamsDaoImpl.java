/*
 * Reads the app's parameters from the local database, by local key or as the first row of the
 * parameters table, through the base DAO.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.dao.ThuitParamsDao;

import java.sql.SQLException;

public class ThuitParamsDaoImpl extends AbstractDao<ThuitParamsBeans> implements ThuitParamsDao {

    public ThuitParamsDaoImpl(Context context) {
        super(context);
    }

    /**
     * Lookup by local key, delegated to the base class, which takes the table from the bean class.
     */
    @Override
    public ThuitParamsBeans find(Environment environment, String localPk) {
        return super.find(environment, localPk, ThuitParamsBeans.class);
    }

    /**
     * The parameters stored from the server, or null before the first online login.
     */
    @Override
    public ThuitParamsBeans find(Environment environment) throws DaoException {
        try {
            // No where clause and no ordering, so the first row is taken; the result is determined
            // only while the table holds a single parameters row.
            return (ThuitParamsBeans) getDao(environment, ThuitParamsBeans.class).queryBuilder().queryForFirst();
        } catch (SQLException e) {
            // Any SQLException from building or running the query reaches the caller as
            // DaoException.
            throw new DaoException(e);
        }
    }
}
