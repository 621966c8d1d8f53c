package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.DiscountBeans;

import java.util.List;

/**
 * Access to the private-sales discounts.
 */
public interface DiscountDao extends Dao<DiscountBeans> {

    /**
     * Lists the discounts of a private-sales account, given its key on that site.
     */
    List<DiscountBeans> findByVpPk(Environment pEnvironment, String pVpPk) throws DaoException;
}
