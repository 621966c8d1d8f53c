package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.PasserelleParamsBeans;

/**
 * Access to the settings of the private-sales passerelle.
 */
public interface PasserelleParamsDao extends Dao<PasserelleParamsBeans> {

    /**
     * Returns the settings, which have no key: there is a single entry.
     */
    PasserelleParamsBeans find(Environment pEnvironment) throws DaoException;
}
