package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;

import java.util.List;

/**
 * Access to the orders of articles.
 */
public interface OrderHeaderDao extends Dao<OrderHeaderBeans> {

    /**
     * Lists the orders of a sampler, given its server key.
     */
    List<OrderHeaderBeans> findBySampler(Environment pEnvironment, String pSamplerPK) throws DaoException;
}
