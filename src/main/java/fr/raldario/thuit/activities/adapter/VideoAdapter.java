/*
 * Lists videos with their title, channel label, relative time, and a background that tells whether
 * the user has seen them. Both setVideos and setVideosSeen must be called before the adapter is
 * bound, since the item count reads the video list and every bind scans the seen list. The channel
 * label is looked up in the catalog on each bind from the video's type id. A tap opens the video
 * URL in whatever app handles it and, only when such an app exists, reports the selection to the
 * listener.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.beans.VideoSeenBeans;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;

import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    protected Context mContext;
    protected Environment mEnvironment;

    private SelectedListener mSelectedListener;
    private List<VideoBeans> mVideos;
    private List<VideoSeenBeans> mVideosSeen;

    public VideoAdapter(final Context mContext, final Environment mEnvironment) {
        super();
        this.mContext = mContext;
        this.mEnvironment = mEnvironment;
    }

    public void setSelectedListener(final SelectedListener selectedListener) {
        this.mSelectedListener = selectedListener;
    }

    public SelectedListener getSelectedListener() {
        return this.mSelectedListener;
    }

    /**
     * Neither setter notifies the view, so changes show only once the adapter is told to rebind.
     */
    public void setVideos(List<VideoBeans> videos) {
        this.mVideos = videos;
    }

    public List<VideoBeans> getVideos() {
        return this.mVideos;
    }

    public void setVideosSeen(List<VideoSeenBeans> videos) {
        this.mVideosSeen = videos;
    }

    @Override
    public int getItemCount() {
        return mVideos.size();
    }

    @Override
    public VideoAdapter.VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_video, parent, false);

        return new VideoAdapter.VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, int position) {
        final VideoBeans video = mVideos.get(position);

        holder.title.setText((video.getLabel()));

        try {
            // findByServerPK takes a string key, so the numeric type id is converted first. If the
            // lookup throws a DaoException, the channel text is cleared instead.
            String typeId = Long.toString(video.getTypeId());
            final CatalogBeans channel = new CatalogDaoImpl(mContext).findByServerPK(mEnvironment, typeId, CatalogBeans.class);
            holder.chanel.setText(channel.getLabel());
        } catch (DaoException ignored){
            holder.chanel.setText("");
        }

        // Read and unread rows get different backgrounds. Both branches set a color because rows
        // are recycled.
        if (isRead(video)) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.read));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.unread));
        }

        holder.time.setText(DateUtils.getInOrAgoString(mContext, video.getDateC()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent (Intent.ACTION_VIEW);
                intent.setData(Uri.parse(video.getUrl()));
                // resolveActivity returns null when no installed app can handle the URL. In that
                // case a short toast is shown and the listener is not called.
                if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                    mContext.startActivity(intent);

                    if (mSelectedListener != null) {
                        mSelectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
                    }
                } else {
                    Toast.makeText(mContext, "Impossible d'ouvrir l'url", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Linear scan of the seen list by video id. A video counts as read as soon as one entry
     * matches, and as unread when the list is empty.
     */
    private Boolean isRead(VideoBeans video) {
        for (VideoSeenBeans videoSeen: mVideosSeen) {
            if (video.getVideoId().equals(videoSeen.getVideoId())) {
                return true;
            }
        }

        return false;
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView chanel;
        TextView time;

        VideoViewHolder (View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_video_title);
            chanel = (TextView) itemView.findViewById(R.id.row_video_chanel);
            time = (TextView) itemView.findViewById(R.id.row_video_time);
        }
    }
}
