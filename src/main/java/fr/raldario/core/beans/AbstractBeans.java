/*
 * Base for beans that ORMLite stores locally and Jackson exchanges as JSON; it holds the identity,
 * audit and state columns that every subclass table shares. Each bean has a local id that the
 * database generates, a server key sent in JSON as stringPK, and a uuid that every constructor
 * draws at random. equals and hashCode rest on the local id alone. Dates are stored as
 * milliseconds and converted to JSON by custom serializers. The sync flag stays out of JSON.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public abstract class AbstractBeans implements Serializable, Cloneable {

    /**
     * Column names used by the field annotations below; every subclass table gets these columns in
     * addition to its own.
     */
    public static final String COLUMN_SERVERPK = "serverPK";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_DATEC = "dateC";
    public static final String COLUMN_DATEM = "dateM";
    public static final String COLUMN_DELETE = "del";
    public static final String COLUMN_MODIFY = "modify";
    public static final String COLUMN_SYNC = "sync";
    public static final String COLUMN_USERC = "userC";
    public static final String COLUMN_DATEO = "dateO";
    public static final String COLUMN_USERM = "userM";
    public static final String COLUMN_INTERNALPK = "internalPK";

    /**
     * Version UID
     */
    private static final long serialVersionUID = -5702759793633351277L;

    /**
     * Identifiant du bean sur le Serveur
     */
    @JsonProperty("stringPK")
    @DatabaseField(columnName = AbstractBeans.COLUMN_SERVERPK, index = true, unique = true)
    protected String serverPK;

    /**
     * identifiant local du bean
     */
    @JsonProperty("internalPK")
    @DatabaseField(columnName = AbstractBeans.COLUMN_INTERNALPK, generatedId = true)
    protected int id;

    /**
     * UUID généré lors de la création du bean.
     */
    @DatabaseField(columnName = AbstractBeans.COLUMN_UUID)
    private final String uuid;

    /**
     * Utilisateur à l'origine de la création de l'objet
     */
    @DatabaseField(columnName = AbstractBeans.COLUMN_USERC)
    private String userC;

    /**
     * Utilisateur à l'origine de la modification de l'objet
     */
    @DatabaseField(columnName = AbstractBeans.COLUMN_USERM)
    private String userM;

    /**
     * DATE_LONG makes ORMLite store the date as a millisecond count rather than formatted text,
     * while JSON goes through DateTimeSerializer and DateTimeDeserializer.
     */
    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @DatabaseField(columnName = AbstractBeans.COLUMN_DATEC, dataType=DataType.DATE_LONG)
    private Date dateC;

    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @DatabaseField(columnName = AbstractBeans.COLUMN_DATEM, dataType=DataType.DATE_LONG)
    private Date dateM;

    /**
     * Unlike dateC and dateM, this date is protected and is carried over by the copy constructor.
     */
    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @DatabaseField(columnName = AbstractBeans.COLUMN_DATEO, dataType=DataType.DATE_LONG)
    protected Date dateO;

    @DatabaseField(columnName = AbstractBeans.COLUMN_DELETE)
    protected boolean delete;

    @DatabaseField(columnName = AbstractBeans.COLUMN_MODIFY)
    protected boolean modify;

    @JsonIgnore
    @DatabaseField(columnName = AbstractBeans.COLUMN_SYNC)
    protected boolean sync = true;

    /* ----------------------------------------------------------------------- */
    /* -------------------------- metthode de bases  ------------------------- */
    /* ----------------------------------------------------------------------- */
    protected AbstractBeans(String s) {
        // Sets only the server key; the generated local id stays 0 until the row is inserted.
        this.serverPK = s;
        uuid = UUID.randomUUID().toString();
    }

    public AbstractBeans() {
        uuid = UUID.randomUUID().toString();
    }

    /**
     * Copies only the server key, local id, dateO and sync, and draws a new uuid. Audit users,
     * dateC, dateM, delete and modify keep their defaults, so copy and source are equal by id but
     * differ in uuid.
     */
    public AbstractBeans(AbstractBeans bean) {
        this.serverPK = bean.getServerPK();
        id = bean.getId();
        dateO = bean.getDateO();
        sync = bean.isSync();
        uuid = UUID.randomUUID().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractBeans)) return false;

        AbstractBeans that = (AbstractBeans) o;

        // Two unsaved beans (id 0) are never equal unless they are the same instance, a case the
        // first check handles. Otherwise beans match by id alone, whatever their subclass: an
        // EntityBeans and a CatalogBeans that both have id 5 are equal.
        if (id == 0 && that.id == 0) return false;
        if (id == that.id) return true;

        return false;
    }

    @Override
    public int hashCode() {
        // Uses identity hashing while id is 0, in line with equals. The hash changes once setId
        // assigns a non-zero id, which matters for a bean already held in a hash-based collection.
        return id == 0 ? super.hashCode() : id;
    }

    /* ----------------------------------------------------------------------- */
    /* ----------------------------- Methodes PK ---------------------------- */
    /* ----------------------------------------------------------------------- */
    public int getId() {
        return id;
    }

    @JsonIgnore
    public String getPK() {
        // Local id as text, for example "0" for an unsaved bean; it is kept out of JSON, where the
        // id already goes as internalPK.
        return String.valueOf(id);
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Its column is indexed and unique, so two stored rows cannot hold the same non-null server
     * key.
     */
    public String getServerPK() {
        return serverPK;
    }

    public void setServerPK(String serverPK) {
        this.serverPK = serverPK;
    }

    /* ----------------------------------------------------------------------- */
    /* ---------------------- Methodes Setters / Getters --------------------- */
    /* ----------------------------------------------------------------------- */
    public String getUuid() {
        // There is no setter; each constructor assigns a fresh random value.
        return uuid;
    }

    public String getUserC() {
        return userC;
    }

    public void setUserC(String userC) {
        this.userC = userC;
    }

    public String getUserM() {
        return userM;
    }

    public void setUserM(String userM) {
        this.userM = userM;
    }

    public Date getDateC() {
        return dateC;
    }

    public void setDateC(Date dateC) {
        this.dateC = dateC;
    }

    public Date getDateM() {
        return dateM;
    }

    public void setDateM(Date dateM) {
        this.dateM = dateM;
    }

    public Date getDateO() {
        return dateO;
    }

    public void setDateO(Date dateO) {
        this.dateO = dateO;
    }

    public boolean isModify() {
        return modify;
    }

    public void setModify(boolean modify) {
        this.modify = modify;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    @Override
    public String toString() {
        // Lists the base fields except delete and modify; EntityBeans embeds this text in its own
        // toString.
        return "AbstractBeans{" +
                "serverPK='" + serverPK + '\'' +
                ", id=" + id +
                ", uuid='" + uuid + '\'' +
                ", userC='" + userC + '\'' +
                ", userM='" + userM + '\'' +
                ", dateC=" + dateC +
                ", dateM=" + dateM +
                ", dateO=" + dateO +
                ", sync=" + sync +
                '}';
    }

}
