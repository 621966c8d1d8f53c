package fr.raldario.core.dao;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.environment.Environment;

import java.util.List;

/**
 * Interface d'accés aux établissements
 */
public interface EnterpriseDao extends Dao<EnterpriseBeans> {

    /**
     * Récupérer les établissements d'un type d'entité
     *
     * @param environment environnement
     * @param entityType type d'entité (see {@link fr.raldario.core.beans.EntityBeans})
     */
    List<EnterpriseBeans> findByEntityType(Environment environment, long entityType);
}
