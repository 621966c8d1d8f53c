package fr.raldario.core.dao;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.dao.environment.Environment;

/**
 * Accès commun à un type de bean, en base locale comme sur le web service. An implementation may
 * not serve every operation: it then throws UnsupportedOperationException or returns null / 0.
 *
 * @param <BEAN> type du bean
 */
public interface Dao<BEAN extends AbstractBeans> {

    /**
     * Lecture d'un bean
     *
     * @param environment environnement
     * @param id identifiant du bean (local or server one, as the implementation says)
     * @return le bean, null s'il n'existe pas
     */
    BEAN find(Environment environment, String id);

    /**
     * Création d'un bean
     *
     * @param environment environnement
     * @param bean le bean à créer
     * @return le bean créé
     */
    BEAN create(Environment environment, BEAN bean);

    /**
     * Mise à jour d'un bean
     *
     * @param environment environnement
     * @param bean le bean à mettre à jour
     * @return le bean mis à jour
     */
    BEAN update(Environment environment, BEAN bean);

    /**
     * Suppression d'un bean
     *
     * @param environment environnement
     * @param bean le bean à supprimer
     * @return le nombre de beans supprimés
     */
    int delete(Environment environment, BEAN bean);
}
