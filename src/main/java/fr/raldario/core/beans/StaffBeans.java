/*
 * Maps one row of the staff table to a Java object through ORMLite annotations, and lets Jackson
 * read and write the same fields, with the two Date fields going through the custom
 * DateTimeSerializer and DateTimeDeserializer classes. Each column name lives in a public constant
 * that the matching @DatabaseField annotation refers to, so the annotation and any code using the
 * constant name the same column. The copy constructor first passes the source to the superclass
 * copy constructor and then copies every field declared here through the getters and setters.
 * clone() is built on that constructor, and toString() prints only the fields declared in this
 * class.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

/**
 * The suppression covers the whole class, including accessors that are not called from inside it
 * and are reached by reflection through ORMLite and Jackson.
 */
@SuppressWarnings("unused")
@DatabaseTable(tableName = StaffBeans.TABLE_NAME)
public class StaffBeans extends EntityBeans implements Cloneable {

    public static final String TABLE_NAME = "staff";
    /**
     * Each value equals its Java field name. Changing a value changes the database column that
     * field maps to, while the Java field name stays the same.
     */
    public static final String COLUMN_FIRSTNAME = "firstName";
    public static final String COLUMN_ADR1 = "adr1";
    public static final String COLUMN_ADR2 = "adr2";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_PHONEPORTABLE = "phonePortable";
    public static final String COLUMN_MAIL = "mail";
    public static final String COLUMN_FONCTIONID = "fonctionId";
    public static final String COLUMN_SEX = "sex";
    public static final String COLUMN_BIRTHDAY = "birthday";
    public static final String COLUMN_PREFIXID = "prefixId";
    public static final String COLUMN_MARITALSTATUSID = "maritalStatusId";
    public static final String COLUMN_NATIONALITY = "nationality";
    public static final String COLUMN_ROOTAPPLICATIONID = "rootApplicationId";
    public static final String COLUMN_EXTERNALID = "externalId";
    public static final String COLUMN_POSTCODE = "postCode";
    public static final String COLUMN_POSTCODEBIRTHPLACE = "postCodeBirthPlace";
    public static final String COLUMN_PHONEPERSONAL = "phonePersonal";
    public static final String COLUMN_MAILPERSONAL = "mailPersonal";
    public static final String COLUMN_MARITALSTATUSBEGINDATE = "maritalStatusBeginDate";
    public static final String COLUMN_FAX = "fax";
    public static final String COLUMN_BIRTHTOWN = "birthTown";
    public static final String COLUMN_NATIONALNUMBER = "nationalNumber";
    public static final String COLUMN_QUALIFICATIONLINE1 = "qualificationLine1";
    public static final String COLUMN_QUALIFICATIONLINE2 = "qualificationLine2";
    public static final String COLUMN_QUALIFICATIONLINE3 = "qualificationLine3";
    public static final String COLUMN_QUALIFICATIONLINE4 = "qualificationLine4";
    public static final String COLUMN_TOWN = "town";

    @DatabaseField(columnName = COLUMN_FIRSTNAME)
    protected String firstName;

    @DatabaseField(columnName = COLUMN_ADR1)
    protected String adr1;

    @DatabaseField(columnName = COLUMN_ADR2)
    protected String adr2;

    @DatabaseField(columnName = COLUMN_PHONE)
    protected String phone;

    @DatabaseField(columnName = COLUMN_PHONEPORTABLE)
    protected String phonePortable;

    @DatabaseField(columnName = COLUMN_MAIL)
    protected String mail;

    /**
     * Boxed Long rather than long, so an absent id is stored and read back as null instead of 0.
     * The same holds for prefixId and maritalStatusId.
     */
    @DatabaseField(columnName = COLUMN_FONCTIONID)
    protected Long fonctionId;

    @DatabaseField(columnName = COLUMN_SEX)
    protected String sex;

    /**
     * Jackson converts this Date with the project's serializer and deserializer instead of its
     * default Date handling. ORMLite persists it with its default Date type because no dataType is
     * given. maritalStatusBeginDate is handled the same way.
     */
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    @DatabaseField(columnName = COLUMN_BIRTHDAY)
    protected Date birthday;

    @DatabaseField(columnName = COLUMN_PREFIXID)
    protected Long prefixId;

    @DatabaseField(columnName = COLUMN_MARITALSTATUSID)
    protected Long maritalStatusId;

    @DatabaseField(columnName = COLUMN_NATIONALITY)
    protected String nationality;

    @DatabaseField(columnName = COLUMN_ROOTAPPLICATIONID)
    protected String rootApplicationId;

    @DatabaseField(columnName = COLUMN_EXTERNALID)
    protected String externalId;

    @DatabaseField(columnName = COLUMN_POSTCODE)
    protected String postCode;

    @DatabaseField(columnName = COLUMN_POSTCODEBIRTHPLACE)
    protected String postCodeBirthPlace;

    @DatabaseField(columnName = COLUMN_PHONEPERSONAL)
    protected String phonePersonal;

    @DatabaseField(columnName = COLUMN_MAILPERSONAL)
    protected String mailPersonal;

    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    @DatabaseField(columnName = COLUMN_MARITALSTATUSBEGINDATE)
    protected Date maritalStatusBeginDate;

    @DatabaseField(columnName = COLUMN_FAX)
    protected String fax;

    @DatabaseField(columnName = COLUMN_BIRTHTOWN)
    protected String birthTown;

    @DatabaseField(columnName = COLUMN_NATIONALNUMBER)
    protected String nationalNumber;

    /**
     * Four separate columns rather than a collection; the copy constructor and toString list each
     * of the four by hand.
     */
    @DatabaseField(columnName = COLUMN_QUALIFICATIONLINE1)
    protected String qualificationLine1;

    @DatabaseField(columnName = COLUMN_QUALIFICATIONLINE2)
    protected String qualificationLine2;

    @DatabaseField(columnName = COLUMN_QUALIFICATIONLINE3)
    protected String qualificationLine3;

    @DatabaseField(columnName = COLUMN_QUALIFICATIONLINE4)
    protected String qualificationLine4;

    @DatabaseField(columnName = COLUMN_TOWN)
    protected String town;

    /**
     * No-argument constructor, which ORMLite needs to create instances by reflection before
     * filling the columns. It leaves every field declared here null.
     */
    public StaffBeans() {

    }

    /**
     * Passes the name to the matching superclass constructor and leaves every field declared here
     * null.
     */
    public StaffBeans(String name) {
        super(name);
    }

    /**
     * Copies the superclass part first, then each of the 27 fields declared here one at a time, so
     * a field added to the class must also be added here or copies and clones will carry null for
     * it. Calls go through the setters, so a subclass that overrides a setter has its override run
     * during this constructor, before the subclass's own constructor body.
     */
    public StaffBeans(StaffBeans staff) {
        super(staff);
        this.setFirstName(staff.getFirstName());
        this.setAdr1(staff.getAdr1());
        this.setAdr2(staff.getAdr2());
        this.setPhone(staff.getPhone());
        this.setPhonePortable(staff.getPhonePortable());
        this.setMail(staff.getMail());
        this.setFonctionId(staff.getFonctionId());
        this.setSex(staff.getSex());
        // Copies the reference, not the Date, so the new object and the source share one mutable
        // Date; maritalStatusBeginDate below is copied the same way. Strings and Longs are
        // immutable, so sharing them has no such effect.
        this.setBirthday(staff.getBirthday());
        this.setPrefixId(staff.getPrefixId());
        this.setMaritalStatusId(staff.getMaritalStatusId());
        this.setNationality(staff.getNationality());
        this.setRootApplicationId(staff.getRootApplicationId());
        this.setExternalId(staff.getExternalId());
        this.setPostCode(staff.getPostCode());
        this.setPostCodeBirthPlace(staff.getPostCodeBirthPlace());
        this.setPhonePersonal(staff.getPhonePersonal());
        this.setMailPersonal(staff.getMailPersonal());
        this.setMaritalStatusBeginDate(staff.getMaritalStatusBeginDate());
        this.setFax(staff.getFax());
        this.setBirthTown(staff.getBirthTown());
        this.setNationalNumber(staff.getNationalNumber());
        this.setQualificationLine1(staff.getQualificationLine1());
        this.setQualificationLine2(staff.getQualificationLine2());
        this.setQualificationLine3(staff.getQualificationLine3());
        this.setQualificationLine4(staff.getQualificationLine4());
        this.setTown(staff.getTown());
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhonePortable() {
        return phonePortable;
    }

    public void setPhonePortable(String phonePortable) {
        this.phonePortable = phonePortable;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public Long getFonctionId() {
        return fonctionId;
    }

    public void setFonctionId(Long fonctionId) {
        this.fonctionId = fonctionId;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * Returns the stored Date itself, so a caller that mutates it changes this object without
     * calling the setter.
     */
    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public Long getPrefixId() {
        return prefixId;
    }

    public void setPrefixId(Long prefixId) {
        this.prefixId = prefixId;
    }

    public Long getMaritalStatusId() {
        return maritalStatusId;
    }

    public void setMaritalStatusId(Long maritalStatusId) {
        this.maritalStatusId = maritalStatusId;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getRootApplicationId() {
        return rootApplicationId;
    }

    public void setRootApplicationId(String rootApplicationId) {
        this.rootApplicationId = rootApplicationId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getPostCodeBirthPlace() {
        return postCodeBirthPlace;
    }

    public void setPostCodeBirthPlace(String postCodeBirthPlace) {
        this.postCodeBirthPlace = postCodeBirthPlace;
    }

    public String getPhonePersonal() {
        return phonePersonal;
    }

    public void setPhonePersonal(String phonePersonal) {
        this.phonePersonal = phonePersonal;
    }

    public String getMailPersonal() {
        return mailPersonal;
    }

    public void setMailPersonal(String mailPersonal) {
        this.mailPersonal = mailPersonal;
    }

    public Date getMaritalStatusBeginDate() {
        return maritalStatusBeginDate;
    }

    public void setMaritalStatusBeginDate(Date maritalStatusBeginDate) {
        this.maritalStatusBeginDate = maritalStatusBeginDate;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getBirthTown() {
        return birthTown;
    }

    public void setBirthTown(String birthTown) {
        this.birthTown = birthTown;
    }

    public String getNationalNumber() {
        return nationalNumber;
    }

    public void setNationalNumber(String nationalNumber) {
        this.nationalNumber = nationalNumber;
    }

    public String getQualificationLine1() {
        return qualificationLine1;
    }

    public void setQualificationLine1(String qualificationLine1) {
        this.qualificationLine1 = qualificationLine1;
    }

    public String getQualificationLine2() {
        return qualificationLine2;
    }

    public void setQualificationLine2(String qualificationLine2) {
        this.qualificationLine2 = qualificationLine2;
    }

    public String getQualificationLine3() {
        return qualificationLine3;
    }

    public void setQualificationLine3(String qualificationLine3) {
        this.qualificationLine3 = qualificationLine3;
    }

    public String getQualificationLine4() {
        return qualificationLine4;
    }

    public void setQualificationLine4(String qualificationLine4) {
        this.qualificationLine4 = qualificationLine4;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    /**
     * Does not call Object.clone(). It builds a fresh instance through the copy constructor, so it
     * never throws CloneNotSupportedException and shares the Date fields with the source. A
     * subclass that does not override it gets back a plain StaffBeans without its own fields;
     * UserBeans overrides it to return a UserBeans.
     */
    @Override
    public StaffBeans clone() {
        return new StaffBeans(this);
    }

    /**
     * Lists only the fields declared here, not the superclass state. String fields are wrapped in
     * single quotes, so a null firstName prints as firstName='null'. Long and Date fields print
     * unquoted through their own toString, for example birthday=null.
     */
    @Override
    public String toString() {
        return "StaffBeans{" +
                "firstName='" + firstName + '\'' +
                ", adr1='" + adr1 + '\'' +
                ", adr2='" + adr2 + '\'' +
                ", phone='" + phone + '\'' +
                ", phonePortable='" + phonePortable + '\'' +
                ", mail='" + mail + '\'' +
                ", fonctionId=" + fonctionId +
                ", sex='" + sex + '\'' +
                ", birthday=" + birthday +
                ", prefixId=" + prefixId +
                ", maritalStatusId=" + maritalStatusId +
                ", nationality='" + nationality + '\'' +
                ", rootApplicationId='" + rootApplicationId + '\'' +
                ", externalId='" + externalId + '\'' +
                ", postCode='" + postCode + '\'' +
                ", postCodeBirthPlace='" + postCodeBirthPlace + '\'' +
                ", phonePersonal='" + phonePersonal + '\'' +
                ", mailPersonal='" + mailPersonal + '\'' +
                ", maritalStatusBeginDate=" + maritalStatusBeginDate +
                ", fax='" + fax + '\'' +
                ", birthTown='" + birthTown + '\'' +
                ", nationalNumber='" + nationalNumber + '\'' +
                ", qualificationLine1='" + qualificationLine1 + '\'' +
                ", qualificationLine2='" + qualificationLine2 + '\'' +
                ", qualificationLine3='" + qualificationLine3 + '\'' +
                ", qualificationLine4='" + qualificationLine4 + '\'' +
                ", town='" + town + '\'' +
                '}';
    }

}
