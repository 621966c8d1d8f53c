package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Fichier joint (photo d'ordonnance, document d'une fiche...). The file itself lives in the
 * application's private folder under the name held by link.
 */
@DatabaseTable(tableName = EnclosureBeans.TABLE_NAME)
public class EnclosureBeans extends AbstractBeans {

    private static final long serialVersionUID = 8210350926483317216L;

    public static final String TABLE_NAME = "enclosure";
    public static final String COLUMN_LINK = "link";
    public static final String COLUMN_UPLOADED = "uploaded";
    public static final String COLUMN_FILE_NAME = "fileName";
    public static final String COLUMN_ORIGINAL_FILE_NAME = "originalFileName";

    /**
     * Nom du fichier local, relative to the application's files folder; null when there is no
     * local file.
     */
    @DatabaseField(columnName = COLUMN_LINK)
    private String link;

    /**
     * Vrai quand le fichier local et celui du serveur sont les mêmes. Local state only, so it is
     * never read from nor sent to the server.
     */
    @JsonIgnore
    @DatabaseField(columnName = COLUMN_UPLOADED)
    private boolean uploaded;

    /**
     * Nom du fichier sur le serveur; null while the server holds no file.
     */
    @DatabaseField(columnName = COLUMN_FILE_NAME)
    private String fileName;

    /**
     * Nom d'origine du fichier envoyé.
     */
    @DatabaseField(columnName = COLUMN_ORIGINAL_FILE_NAME)
    private String originalFileName;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    @Override
    public String toString() {
        return "EnclosureBeans{" +
                "super=" + super.toString() +
                ", link='" + link + '\'' +
                ", uploaded=" + uploaded +
                ", fileName='" + fileName + '\'' +
                ", originalFileName='" + originalFileName + '\'' +
                '}';
    }
}
