package fr.raldario.core.dao;

import fr.raldario.core.beans.MedicationBeans;
import fr.raldario.core.dao.environment.Environment;

import java.util.List;

/**
 * Interface d'accés à MedicationDao
 */
public interface MedicationDao extends Dao<MedicationBeans> {

    /**
     * Récupérer la liste des MedicationBeans
     * 
     * @param environment
     * @return
     */
    List<MedicationBeans> find(Environment environment);

    /**
     * Récupérer une liste de MedicationBeans en fonction de son type
     * 
     * @param environment
     *            environment
     * @param type
     *            type
     * @return
     */
    List<MedicationBeans> findByType(final Environment environment, long type);
}
