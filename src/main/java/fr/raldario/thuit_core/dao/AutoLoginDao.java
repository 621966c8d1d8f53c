package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.AutoLoginBeans;

/**
 * Access to the auto-login addresses of the private-sales site.
 */
public interface AutoLoginDao extends Dao<AutoLoginBeans> {
}
