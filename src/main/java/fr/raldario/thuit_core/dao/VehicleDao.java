package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.VehicleBeans;

import java.util.List;

/**
 * Access to the vehicles.
 */
public interface VehicleDao extends Dao<VehicleBeans> {

    /**
     * Lists every vehicle.
     */
    List<VehicleBeans> find(Environment pEnvironment) throws DaoException;
}
