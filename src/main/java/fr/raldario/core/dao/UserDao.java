/*
 * Adds to the generic Dao a connect call returning the user for an environment.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.dao.environment.Environment;

/**
 * Interface d'accés au user
 */
public interface UserDao extends Dao<UserBeans> {
    public UserBeans connect(Environment environment);
}
