package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

/**
 * Access to the application parameters.
 */
public interface ThuitParamsDao extends Dao<ThuitParamsBeans> {

    /**
     * Returns the parameters, which have no key: there is a single entry.
     */
    ThuitParamsBeans find(Environment pEnvironment) throws DaoException;
}
