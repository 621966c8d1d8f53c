package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.DriverBeans;

/**
 * Access to the drivers.
 */
public interface DriverDao extends Dao<DriverBeans> {

    /**
     * Returns the driver matching the mnemonic and password of the environment's user.
     */
    DriverBeans connect(Environment pEnvironment) throws DaoException;
}
