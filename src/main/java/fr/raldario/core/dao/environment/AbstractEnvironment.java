/*
 * Mutable holder for the connection settings an Environment exposes: base URL, API path, client
 * code, connected user, version number and application parameters. Each is set through a plain
 * setter and returned as stored. The log level is the only derived value, read from the parameters
 * with a fallback. Subclasses inherit all of this state.
 */
package fr.raldario.core.dao.environment;

import fr.raldario.core.beans.ApplicationParamsBeans;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.log.LogLevel;

/**
 * Environnement commun permettant de récupérer :
 * <ul>
 * <li>Utilsateur</li>
 * <li>URL</li>
 * </ul>
 */
public abstract class AbstractEnvironment implements Environment {

    /**
     * Utilisateur connecte
     */
    private UserBeans mUser;
    /**
     * REST API
     */
    private String mApi;
    /**
     * URL
     */
    private String mUrl;
    /**
     * Code du client
     */
    private String mClient;
    /**
     * Version
     */
    private int mVersion;

    private ApplicationParamsBeans params;

    @Override
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    @Override
    public String getApi() {
        return mApi;
    }

    public void setApi(String api) {
        this.mApi = api;
    }

    @Override
    public String getClient() {
        return mClient;
    }

    public void setClient(String client) {
        this.mClient = client;
    }

    @Override
    public UserBeans getUser() {
        return mUser;
    }

    public void setUser(UserBeans user) {
        this.mUser = user;
    }

    @Override
    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }

    @Override
    public ApplicationParamsBeans getParams() {
        return params;
    }

    public void setParams(ApplicationParamsBeans params) {
        this.params = params;
    }

    @Override
    public LogLevel getLogLevel() {
        // Falls back to INFO when no parameters are set or they carry no log level, so this method
        // never returns null.
        if ((params != null) && (params.getLogLevel() != null)) {
            return params.getLogLevel();
        } else {
            return LogLevel.INFO;
        }
    }

    @Override
    public String toString() {
        // Only user and version are printed; URL, API path, client and parameters stay out of the
        // text.
        final StringBuffer sb = new StringBuffer("AbstractEnvironment{");
        sb.append("user=").append(mUser);
        sb.append(", version=").append(mVersion);
        sb.append('}');
        return sb.toString();
    }
}
