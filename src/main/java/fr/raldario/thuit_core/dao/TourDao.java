package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.TourBeans;

import java.util.List;

/**
 * Access to the tours of the drivers.
 */
public interface TourDao extends Dao<TourBeans> {

    /**
     * Lists every tour.
     */
    List<TourBeans> find(Environment pEnvironment) throws DaoException;
}
