package fr.raldario.core.dao;

import fr.raldario.core.beans.FactBeans;

/**
 * Interface d'accés aux fiches
 */
public interface FactDao extends Dao<FactBeans> {
}
