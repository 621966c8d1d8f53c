package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Settings of the passerelle to the private-sales site. The server sends a single entry.
 */
@DatabaseTable(tableName = PasserelleParamsBeans.TABLE_NAME)
public class PasserelleParamsBeans extends AbstractBeans {

    static final String TABLE_NAME = "passerelleParams";

    public static final String COLUMN_VP_WS_URL = "vpWsUrl";

    /**
     * Address of the private-sales site.
     */
    @DatabaseField(columnName = COLUMN_VP_WS_URL)
    private String vpWsUrl;

    public String getVpWsUrl() {
        return vpWsUrl;
    }

    public void setVpWsUrl(String vpWsUrl) {
        this.vpWsUrl = vpWsUrl;
    }
}
