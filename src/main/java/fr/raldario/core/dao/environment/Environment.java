package fr.raldario.core.dao.environment;

import fr.raldario.core.beans.ApplicationParamsBeans;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.log.LogLevel;

import java.io.Serializable;

/**
 * Interface commune pour tous les environments.
 */
public interface Environment extends Serializable {

    /**
     * L'url du webservice
     * 
     * @return l'url
     */
    public String getUrl();

    /**
     * L'url du webservice pour le chemin des Api
     * 
     * @return le chemin des Api
     */
    public String getApi();

    /**
     * La clé unique du client
     * 
     * @return le code identifiant le client
     */
    public String getClient();

    /**
     * L'utilisateur connecté
     * 
     * @return l'utilisateur
     */
    public UserBeans getUser();

    /**
     * La version
     * 
     * @return le numéro de version
     */
    public int getVersion();

    /**
     * Les paramètres de l'application
     * 
     * @return Les paramètres de l'application
     */
    public ApplicationParamsBeans getParams();

    /**
     * Le niveau de log à utiliser.
     * 
     * @return le niveau de log
     */
    public LogLevel getLogLevel();
}
