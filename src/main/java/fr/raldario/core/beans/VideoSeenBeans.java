/*
 * Maps a row of the videoSeen table holding a video seen id and a video id, stored through ORMLite
 * and exchanged as JSON through Jackson.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = VideoSeenBeans.TABLE_NAME)
public class VideoSeenBeans extends AbstractBeans {

    public static final String TABLE_NAME = "videoSeen";

    public static final String COLUMN_VIDEO_SEEN_ID = "videoSeenId";
    public static final String COLUMN_VIDEO_ID = "videoId";

    /**
     * Appears in JSON under the name id while the column keeps the name videoSeenId. It is a plain
     * column, not marked as an ORMLite id.
     */
    @JsonProperty("id")
    @DatabaseField(columnName = COLUMN_VIDEO_SEEN_ID)
    private Long videoSeenId;

    @DatabaseField(columnName = COLUMN_VIDEO_ID)
    private Long videoId;

    public Long getVideoSeenId() {
        return videoSeenId;
    }

    public void setVideoSeenId(Long videoSeenId) {
        this.videoSeenId = videoSeenId;
    }

    public Long getVideoId() {
        return videoId;
    }

    public void setVideoId(Long videoId) {
        this.videoId = videoId;
    }

}
