package fr.raldario.core.dao;

import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.dao.environment.Environment;

import java.util.List;

/**
 * Interface d'accés aux vidéos
 */
public interface VideoDao extends Dao<VideoBeans> {

    /**
     * Récupérer toutes les vidéos
     */
    List<VideoBeans> find(Environment environment);
}
