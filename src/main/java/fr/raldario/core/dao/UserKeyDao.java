package fr.raldario.core.dao;

import fr.raldario.core.beans.UserKeyBeans;

/**
 * Interface d'accés aux clés des utilisateurs
 */
public interface UserKeyDao extends Dao<UserKeyBeans> {
}
