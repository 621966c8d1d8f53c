package fr.raldario.core.dao;

import fr.raldario.core.beans.ColorBeans;
import fr.raldario.core.dao.environment.Environment;

import java.util.List;

/**
 * Interface d'accés aux couleurs des tubes
 */
public interface ColorDao extends Dao<ColorBeans> {

    /**
     * Récupérer toutes les couleurs
     */
    List<ColorBeans> find(Environment environment);
}
