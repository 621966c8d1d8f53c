/*
 * Maps a patient row in the "patient" table through ORMLite, adding identity, contact, address,
 * civil status and position fields to those inherited from EntityBeans, and exchanges the same
 * object as JSON. Birth and death dates are kept as formatted text in the database and go through
 * DateSerializer and DateDeserializer in JSON. Equality and hashing build on EntityBeans and add
 * the id. A static helper turns three boolean flags into the bitmask defined by the SEX_
 * constants.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.provider.DateDeserializer;
import fr.raldario.core.beans.provider.DateSerializer;

import java.util.Date;

@DatabaseTable(tableName = PatientBeans.TABLE_NAME)
public class PatientBeans extends EntityBeans {

    public static final String TABLE_NAME = "patient";
    public static final String COLUMN_ADR1 = "adr1";
    public static final String COLUMN_ADR2 = "adr2";
    public static final String COLUMN_BIRTHDAY = "birthday";
    public static final String COLUMN_BIRTHDAY_STRING = "birthdayString";
    public static final String COLUMN_BIRTH_NAME = "birthName";
    public static final String COLUMN_DEATHDAY = "deathday";
    public static final String COLUMN_UPPER_FIRST_NAME = "upperFirstName";
    public static final String COLUMN_FIRSTNAME = "firstName";
    public static final String COLUMN_IPP = "ipp";
    public static final String COLUMN_MARITAL_STATUS = "maritalStatusPk";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_PORTABLE_PHONE = "portablePhone";
    public static final String COLUMN_MAIL = "mail";
    public static final String COLUMN_POST_CODE_NUMBER = "postCodeNumber";
    public static final String COLUMN_SEX = "sex";
    public static final String COLUMN_TOWN = "town";
    public static final String COLUMN_SOCIAL_SECURITY = "socialSecurity";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";

    /**
     * One bit per value, so a combination is their bitwise OR; SEX_ALL is 1|2|4 = 7, all three
     * set.
     */
    public static final int SEX_M = 1;
    public static final int SEX_F = 2;
    public static final int SEX_I = 4;
    public static final int SEX_ALL = 7;

    /**
     * Separate text column next to birthday; nothing here keeps the two in step, so each must be
     * set on its own.
     */
    @DatabaseField(columnName = COLUMN_BIRTHDAY_STRING)
    protected String birthdayString;

    /**
     * DATE_STRING with this pattern makes ORMLite write the date as yyyy-MM-dd HH:mm text, so
     * seconds and milliseconds are dropped on save and a reloaded Date can differ from the one
     * stored.
     */
    @DatabaseField(columnName = COLUMN_BIRTHDAY, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm")
    @JsonSerialize(using = DateSerializer.class)
    @JsonDeserialize(using = DateDeserializer.class)
    protected Date birthday;

    @DatabaseField(columnName = COLUMN_BIRTH_NAME)
    protected String birthName;

    /**
     * Same text storage and minute precision as birthday.
     */
    @DatabaseField(columnName = COLUMN_DEATHDAY, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm")
    @JsonSerialize(using = DateSerializer.class)
    @JsonDeserialize(using = DateDeserializer.class)
    protected Date deathday;

    @DatabaseField(columnName = COLUMN_UPPER_FIRST_NAME)
    protected String upperFirstName;

    @DatabaseField(columnName = COLUMN_FIRSTNAME)
    protected String firstName;

    @DatabaseField(columnName = COLUMN_MARITAL_STATUS)
    protected String maritalStatusPk;

    @DatabaseField(columnName = COLUMN_IPP)
    protected String ipp;

    @DatabaseField(columnName = COLUMN_ADR1)
    protected String adr1;

    @DatabaseField(columnName = COLUMN_ADR2)
    protected String adr2;

    @DatabaseField(columnName = COLUMN_PHONE)
    protected String phone;

    @DatabaseField(columnName = COLUMN_PORTABLE_PHONE)
    protected String portablePhone;

    @DatabaseField(columnName = COLUMN_MAIL)
    protected String mail;

    @DatabaseField(columnName = COLUMN_POST_CODE_NUMBER)
    protected String postCodeNumber;

    /**
     * Held as a String while the SEX_ constants are ints; getSex below returns an int and neither
     * reads nor writes this field.
     */
    @DatabaseField(columnName = COLUMN_SEX)
    protected String sex;

    @DatabaseField(columnName = COLUMN_TOWN)
    protected String town;

    @DatabaseField(columnName = COLUMN_SOCIAL_SECURITY)
    protected String socialSecurity;

    /**
     * Boxed Double, so an unknown position stays null instead of 0.0; latitude below behaves the
     * same.
     */
    @DatabaseField(columnName = COLUMN_LONGITUDE)
    protected Double longitude;

    @DatabaseField(columnName = COLUMN_LATITUDE)
    protected Double latitude;

    /**
     * No-arg constructor for reflective creation by ORMLite and Jackson.
     */
    public PatientBeans() {
        super();
    }

    public PatientBeans(String pk) {
        super(pk);
    }

    public String getAdr1() {
        return adr1;
    }

    public void setAdr1(final String adr1) {
        this.adr1 = adr1;
    }

    public String getAdr2() {
        return adr2;
    }

    public void setAdr2(final String adr2) {
        this.adr2 = adr2;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(final Date birthday) {
        this.birthday = birthday;
    }

    public String getBirthName() {
        return birthName;
    }

    public void setBirthName(final String birthName) {
        this.birthName = birthName;
    }

    public Date getDeathday() {
        return deathday;
    }

    public void setDeathday(final Date deathday) {
        this.deathday = deathday;
    }

    public String getUpperFirstName() {
        return upperFirstName;
    }

    public void setUpperFirstName(String upperFirstName) {
        this.upperFirstName = upperFirstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getIpp() {
        return ipp;
    }

    public void setIpp(final String ipp) {
        this.ipp = ipp;
    }

    public String getMaritalStatusPk() {
        return maritalStatusPk;
    }

    public void setMaritalStatusPk(final String maritalStatusPk) {
        this.maritalStatusPk = maritalStatusPk;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    public String getPortablePhone() {
        return portablePhone;
    }

    public void setPortablePhone(final String portablePhone) {
        this.portablePhone = portablePhone;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(final String mail) {
        this.mail = mail;
    }

    public String getPostCodeNumber() {
        return postCodeNumber;
    }

    public void setPostCodeNumber(final String postCodeNumber) {
        this.postCodeNumber = postCodeNumber;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(final String sex) {
        this.sex = sex;
    }

    public String getTown() {
        return town;
    }

    public void setTown(final String town) {
        this.town = town;
    }

    public String getSocialSecurity() {
        return socialSecurity;
    }

    public void setSocialSecurity(final String socialSecurity) {
        this.socialSecurity = socialSecurity;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public String getBirthdayString() {
        return birthdayString;
    }

    public void setBirthdayString(String birthdayString) {
        this.birthdayString = birthdayString;
    }

    @Override
    public String toString() {
        // Starts with the EntityBeans toString, so inherited fields are printed before the patient
        // fields.
        return "PatientBeans{" +
                "super='" + super.toString() + "'" +
                "adr1='" + adr1 + '\'' +
                ", adr2='" + adr2 + '\'' +
                ", birthday=" + birthday +
                ", birthName='" + birthName + '\'' +
                ", deathday=" + deathday +
                ", firstName='" + firstName + '\'' +
                ", ipp='" + ipp + '\'' +
                ", maritalStatusPk='" + maritalStatusPk + '\'' +
                ", phone='" + phone + '\'' +
                ", portablePhone='" + portablePhone + '\'' +
                ", mail='" + mail + '\'' +
                ", postCodeNumber='" + postCodeNumber + '\'' +
                ", sex='" + sex + '\'' +
                ", town='" + town + '\'' +
                ", socialSecurity='" + socialSecurity + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", birthdayString=" + birthdayString +
                '}';
    }

    /**
     * Two patients are equal only when they have the same runtime class, pass EntityBeans.equals
     * and share getId(); because of the getClass check a subclass instance never equals a plain
     * PatientBeans.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PatientBeans patientBeans = (PatientBeans) o;

        return getId() == patientBeans.getId();
    }

    @Override
    public int hashCode() {
        // Folds getId into the parent hash with the multiply-by-31 step, so objects equal under
        // equals above, which needs parent equality and the same id, get the same hash.
        int result = super.hashCode();
        result = 31 * result + getId();
        return result;
    }

    /**
     * Builds the sex bitmask from three flags: male and intersex give 1|4 = 5, female alone gives
     * 2. When no flag is set it returns SEX_ALL, 7, the same value as all three set, so selecting
     * nothing and selecting everything give the same result.
     */
    public static int getSex(boolean maleSex, boolean femaleSex, boolean intersexSex) {
        return (maleSex || femaleSex || intersexSex) ? ((maleSex ? PatientBeans.SEX_M : 0) | (femaleSex ? PatientBeans.SEX_F : 0)
                | (intersexSex ? PatientBeans.SEX_I : 0)) : PatientBeans.SEX_ALL;
    }
}
