package fr.raldario.core.dao;

import fr.raldario.core.beans.VideoSeenBeans;
import fr.raldario.core.dao.environment.Environment;

import java.util.List;

/**
 * Interface d'accés aux vidéos vues par l'utilisateur
 */
public interface VideoSeenDao extends Dao<VideoSeenBeans> {

    /**
     * Récupérer les vidéos vues par l'utilisateur
     */
    List<VideoSeenBeans> find(Environment environment);
}
