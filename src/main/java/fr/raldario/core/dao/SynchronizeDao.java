package fr.raldario.core.dao;

import fr.raldario.core.beans.Synchronize;
import fr.raldario.core.dao.environment.Environment;

/**
 * Interface d'accés aux dates de synchronisation
 */
public interface SynchronizeDao {

    /**
     * Lecture d'un synchronize par son identifiant
     */
    Synchronize find(Environment environment, int syncId);

    /**
     * Lecture du synchronize d'une url, null s'il n'existe pas
     */
    Synchronize findByUrl(Environment environment, String url);

    /**
     * Création ou mise à jour d'un synchronize
     */
    Synchronize save(Environment environment, Synchronize synchronize);
}
