package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ContenerBeans;

import java.util.List;

/**
 * Access to the containers.
 */
public interface ContenerDao extends Dao<ContenerBeans> {

    /**
     * Lists every container.
     */
    List<ContenerBeans> find(Environment pEnvironment) throws DaoException;
}
