package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.SamplerBeans;

/**
 * Access to the samplers.
 */
public interface SamplerDao extends Dao<SamplerBeans> {

    /**
     * Returns the sampler matching the mnemonic and password of the environment's user.
     */
    SamplerBeans connect(Environment pEnvironment) throws DaoException;
    /**
     * Looks up by the server-side key, not the local one.
     */
    SamplerBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException;
}
