package fr.raldario.core.beans;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import fr.raldario.core.log.LogLevel;

/**
 * Paramètres communs à toutes les applications, fixés par le laboratoire. Each application stores
 * them in the table of its own subclass.
 */
public abstract class ApplicationParamsBeans extends AbstractBeans {

    private static final long serialVersionUID = 3468219604318650982L;

    public static final String COLUMN_LOGIN_DELAY = "loginDelay";
    public static final String COLUMN_LOGIN_QUANTITY_MAX = "loginQuantityMax";
    public static final String COLUMN_LOG_LEVEL = "logLevel";

    /**
     * Durée en minutes du verrouillage de la connexion; 0 means no lock.
     */
    @DatabaseField(columnName = COLUMN_LOGIN_DELAY)
    private int loginDelay;

    /**
     * Nombre d'échecs de connexion avant le verrouillage; 0 means no lock.
     */
    @DatabaseField(columnName = COLUMN_LOGIN_QUANTITY_MAX)
    private int loginQuantityMax;

    /**
     * Niveau de log; stored by name, so the order of the constants may change.
     */
    @DatabaseField(columnName = COLUMN_LOG_LEVEL, dataType = DataType.ENUM_STRING)
    private LogLevel logLevel;

    public int getLoginDelay() {
        return loginDelay;
    }

    public void setLoginDelay(int loginDelay) {
        this.loginDelay = loginDelay;
    }

    public int getLoginQuantityMax() {
        return loginQuantityMax;
    }

    public void setLoginQuantityMax(int loginQuantityMax) {
        this.loginQuantityMax = loginQuantityMax;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
