package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Vidéo proposée aux préleveurs; its date of creation is the date of publication.
 */
@DatabaseTable(tableName = VideoBeans.TABLE_NAME)
public class VideoBeans extends AbstractBeans {

    private static final long serialVersionUID = 6330318493262101647L;

    public static final String TABLE_NAME = "video";
    public static final String COLUMN_VIDEO_ID = "videoId";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_URL = "url";

    /**
     * Identifiant de la vidéo, the one that the seen videos refer to. Named "id" in JSON, like
     * the identifier of a seen video.
     */
    @JsonProperty("id")
    @DatabaseField(columnName = COLUMN_VIDEO_ID)
    private Long videoId;

    @DatabaseField(columnName = COLUMN_LABEL)
    private String label;

    /**
     * Chaîne de la vidéo: the server key of its catalog entry.
     */
    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private long typeId;

    @DatabaseField(columnName = COLUMN_URL)
    private String url;

    public Long getVideoId() {
        return videoId;
    }

    public void setVideoId(Long videoId) {
        this.videoId = videoId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getTypeId() {
        return typeId;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "VideoBeans{" +
                "super=" + super.toString() +
                ", videoId=" + videoId +
                ", label='" + label + '\'' +
                ", typeId=" + typeId +
                ", url='" + url + '\'' +
                '}';
    }
}
