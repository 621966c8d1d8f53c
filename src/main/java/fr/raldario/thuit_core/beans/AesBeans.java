/*
 * ORMLite-mapped row of the aes table that also binds to JSON through Jackson, holding mail and
 * SMS content plus a url. Each field maps to a column named by one of the COLUMN_ constants, which
 * can also be used to build queries against this table. Every field except pdf and uploaded
 * carries a JSON property with the same name as its column. Those two are ignored by Jackson, so
 * they exist only in the local database and in memory.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

@DatabaseTable(tableName = AesBeans.TABLE_NAME)
public class AesBeans extends AbstractBeans {

    public static final String TABLE_NAME = "aes";

    public static final String COLUMN_AES_ID = "id";
    public static final String COLUMN_UPLOADED = "uploaded";
    public static final String COLUMN_MAIL_BODY = "mailBody";
    public static final String COLUMN_MAILS = "mails";
    public static final String COLUMN_MAIL_SUBJECT = "mailSubject";
    public static final String COLUMN_PHONE_NUMBERS = "phoneNumbers";
    public static final String COLUMN_SMS_BODY = "smsBody";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_PDF = "pdf";

    /**
     * Not declared as the table id here; it only holds the JSON "id" value in a plain column.
     */
    @DatabaseField(columnName = AesBeans.COLUMN_AES_ID)
    @JsonProperty("id")
    private Long aesId;

    @DatabaseField(columnName = AesBeans.COLUMN_MAIL_BODY)
    @JsonProperty("mailBody")
    private String mailBody;

    /**
     * A single String column despite the plural name; how several addresses share it is decided by
     * whoever fills it.
     */
    @DatabaseField(columnName = AesBeans.COLUMN_MAILS)
    @JsonProperty("mails")
    private String mails;

    @DatabaseField(columnName = AesBeans.COLUMN_MAIL_SUBJECT)
    @JsonProperty("mailSubject")
    private String mailSubject;

    @DatabaseField(columnName = AesBeans.COLUMN_PHONE_NUMBERS)
    @JsonProperty("phoneNumbers")
    private String phoneNumbers;

    @DatabaseField(columnName = AesBeans.COLUMN_SMS_BODY)
    @JsonProperty("smsBody")
    private String smsBody;

    @DatabaseField(columnName = AesBeans.COLUMN_URL)
    @JsonProperty("url")
    private String url;

    /**
     * Without a JSON binding, this value is never sent to or filled from the server and lives only
     * in the local row.
     */
    @DatabaseField(columnName = COLUMN_PDF)
    @JsonIgnore
    private String pdf;

    /**
     * Starts false on every new instance and is ignored by Jackson, so it changes only through
     * setUploaded or a loaded row; as a boxed Boolean it can be set to null, and a caller unboxing
     * isUploaded would then throw.
     */
    @DatabaseField(columnName = AesBeans.COLUMN_UPLOADED)
    @JsonIgnore
    private Boolean uploaded = false;

    public Long getAesId() {
        return aesId;
    }

    public void setAesId(Long aesId) {
        this.aesId = aesId;
    }

    public String getMailBody() {
        return mailBody;
    }

    public void setMailBody(String mailBody) {
        this.mailBody = mailBody;
    }

    public String getMails() {
        return mails;
    }

    public void setMails(String mails) {
        this.mails = mails;
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }

    public String getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(String phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public String getSmsBody() {
        return smsBody;
    }

    public void setSmsBody(String smsBody) {
        this.smsBody = smsBody;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public Boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(Boolean uploaded) {
        this.uploaded = uploaded;
    }
}
