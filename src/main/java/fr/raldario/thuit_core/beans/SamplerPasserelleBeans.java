/*
 * Holds the sampler's private-sales account both as a row of its own table and as the JSON the
 * server exchanges. Every field except vpPassword carries a column annotation. The password still
 * travels in JSON through its getter and setter but never reaches the table. The column constants
 * name the stored columns for queries built elsewhere. The accessors are plain, and this class
 * applies no check or format to names, addresses, post codes or phone numbers.
 */
package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * The sampler's account on the private-sales site. It shares its id with the sampler: a new
 * account takes the sampler's server key as samplerPasserelleId.
 */
@DatabaseTable(tableName = SamplerPasserelleBeans.TABLE_NAME)
public class SamplerPasserelleBeans extends AbstractBeans {

    /**
     * Package-private, so only code in this package and the table annotation on this class read
     * it.
     */
    static final String TABLE_NAME = "samplerPasserelle";

    /**
     * Queries elsewhere can match these public names without repeating the literals, and renaming
     * one changes the stored schema.
     */
    public static final String COLUMN_SAMPLER_PASSERELLE_ID = "samplerPasserelleId";
    public static final String COLUMN_VP_PK = "vpPk";
    public static final String COLUMN_LOGIN = "login";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_FIRST_NAME = "firstName";
    public static final String COLUMN_ADR1 = "adr1";
    public static final String COLUMN_ADR2 = "adr2";
    public static final String COLUMN_POST_CODE = "postCode";
    public static final String COLUMN_TOWN = "town";
    public static final String COLUMN_PHONE_PERSONAL = "phonePersonal";
    public static final String COLUMN_PHONE_PORTABLE = "phonePortable";

    /**
     * A Long object, so it can be null while the account is not tied to a sampler. It is a plain
     * column, not the key of this table, so several rows could hold the same value unless the
     * saving code prevents it.
     */
    @DatabaseField(columnName = COLUMN_SAMPLER_PASSERELLE_ID)
    private Long samplerPasserelleId;

    /**
     * Key of the account on the private-sales site, used to fetch its discounts.
     */
    @DatabaseField(columnName = COLUMN_VP_PK)
    private String vpPk;

    /**
     * The mail address the account logs in with.
     */
    @DatabaseField(columnName = COLUMN_LOGIN)
    private String login;

    /**
     * Only sent to the server when creating the account or changing its password; never stored.
     */
    private String vpPassword;

    /**
     * The identity and postal fields below are free text that this class neither trims nor
     * validates.
     */
    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    @DatabaseField(columnName = COLUMN_FIRST_NAME)
    private String firstName;

    @DatabaseField(columnName = COLUMN_ADR1)
    private String adr1;

    @DatabaseField(columnName = COLUMN_ADR2)
    private String adr2;

    @DatabaseField(columnName = COLUMN_POST_CODE)
    private String postCode;

    @DatabaseField(columnName = COLUMN_TOWN)
    private String town;

    @DatabaseField(columnName = COLUMN_PHONE_PERSONAL)
    private String phonePersonal;

    @DatabaseField(columnName = COLUMN_PHONE_PORTABLE)
    private String phonePortable;

    /**
     * Returns the sampler's server key as a number, whereas other beans keep server keys as text,
     * so comparisons between them need a conversion.
     */
    public Long getSamplerPasserelleId() {
        return samplerPasserelleId;
    }

    public void setSamplerPasserelleId(Long samplerPasserelleId) {
        this.samplerPasserelleId = samplerPasserelleId;
    }

    public String getVpPk() {
        return vpPk;
    }

    public void setVpPk(String vpPk) {
        this.vpPk = vpPk;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * The password has no column, so an account read back from the table always has it null. It
     * has to be set again before a create or a password change is sent.
     */
    public String getVpPassword() {
        return vpPassword;
    }

    public void setVpPassword(String vpPassword) {
        this.vpPassword = vpPassword;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getAdr1() {
        return adr1;
    }

    public void setAdr1(String adr1) {
        this.adr1 = adr1;
    }

    public String getAdr2() {
        return adr2;
    }

    public void setAdr2(String adr2) {
        this.adr2 = adr2;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getPhonePersonal() {
        return phonePersonal;
    }

    public void setPhonePersonal(String phonePersonal) {
        this.phonePersonal = phonePersonal;
    }

    public String getPhonePortable() {
        return phonePortable;
    }

    public void setPhonePortable(String phonePortable) {
        this.phonePortable = phonePortable;
    }
}
