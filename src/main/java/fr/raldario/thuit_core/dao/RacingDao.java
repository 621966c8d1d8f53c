/*
 * Declares the racing data-access contract, adding to the generic Dao operations a listing of all
 * records and a lookup by server key, each able to throw DaoException.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.RacingBeans;

import java.util.List;

public interface RacingDao extends Dao<RacingBeans> {

    List<RacingBeans> find(Environment pEnvironment) throws DaoException;
    RacingBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException;
}
