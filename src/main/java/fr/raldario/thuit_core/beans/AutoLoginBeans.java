package fr.raldario.thuit_core.beans;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Answer of the server to an auto-login request on the private-sales site. Read from JSON only,
 * never stored.
 */
public class AutoLoginBeans extends AbstractBeans {

    /**
     * Address that opens the site already logged in.
     */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
