/*
 * Reads the gateway settings from the local database through the shared DAO base class, either by
 * local key or as the first row of the settings table.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.PasserelleParamsBeans;
import fr.raldario.thuit_core.dao.PasserelleParamsDao;

import java.sql.SQLException;

public class PasserelleParamsDaoImpl extends AbstractDao<PasserelleParamsBeans> implements PasserelleParamsDao {

    public PasserelleParamsDaoImpl(Context context) {
        super(context);
    }

    /**
     * Lookup by local key, done by the base class, which picks the table from the bean class
     * passed in.
     */
    @Override
    public PasserelleParamsBeans find(Environment environment, String localPk) {
        return super.find(environment, localPk, PasserelleParamsBeans.class);
    }

    /**
     * The settings stored from the server, or null before the first load.
     */
    @Override
    public PasserelleParamsBeans find(Environment environment) throws DaoException {
        try {
            // The query has no filter and no ordering, so it takes the first row of the table; if
            // more than one row exists, this code does not fix which one is returned.
            return (PasserelleParamsBeans) getDao(environment, PasserelleParamsBeans.class).queryBuilder().queryForFirst();
        } catch (SQLException e) {
            // The ORM's checked SQLException is wrapped in DaoException, the only exception this
            // method declares.
            throw new DaoException(e);
        }
    }
}
