/*
 * Binds a list of FactBeans to rows that show an attachment preview and a document-type button.
 * Each bind starts an AttachmentFileSync task that downloads the enclosure when it has no link
 * yet, then loads the local file into the preview with Glide. The holder keeps a reference to its
 * latest task, so results from older tasks on a recycled row are dropped. Type labels are looked
 * up by server key through CatalogDaoImpl and cached for the adapter's lifetime. Taps on the
 * preview and the type button go to the AttachmentSelectedListerner with the row's current adapter
 * position.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.AttachmentsActivity;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.dao.sql.ThuitCatalogDaoImpl;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.client.HttpStatusCodeException;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

    private static final String TAG = "fr.raldario";

    private AttachmentSelectedListerner mSelectedListener;

    private Context mContext;

    private Environment mEnvironment;

    private List<FactBeans> mAttachments;

    /**
     * Only stored and returned by the accessors below; onBindViewHolder does not read it.
     */
    private Integer mSelectedItem;

    /**
     * When false, onBindViewHolder attaches no click listener to the type button.
     */
    private boolean mEditable;

    /**
     * Maps a document type server key to its catalog label. It is filled lazily during binding,
     * and only when a catalog was found, so a missing type is queried again on every bind.
     */
    private Map<String, String> mCataloguesType;

    public AttachmentAdapter(Context context, Environment environment, boolean editable) {
        this.mContext = context;
        this.mEnvironment = environment;
        mCataloguesType = new HashMap<>();
        this.mEditable = editable;
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_attachment, parent, false);
        return new AttachmentViewHolder(v);
    }

    /**
     * Replaces the list reference without calling notifyDataSetChanged, so the caller must refresh
     * the view after setting it.
     */
    public void setAttachments(List<FactBeans> attachments) {
        mAttachments = attachments;
    }

    public void setSelectedItem(Integer item) {
        mSelectedItem = item;
    }

    public Integer getSelectedItem() {
        return mSelectedItem;
    }

    @Override
    public void onBindViewHolder(final AttachmentViewHolder holder, int position) {

        final FactBeans fact = mAttachments.get(position);
        final EnclosureBeans enclosure = fact.getEnclosure();

        // A new task is started for every bind, and it writes into this holder's preview and
        // progress views when it finishes, only if it is still the holder's latest task.
        AttachmentFileSync sync = new AttachmentFileSync(holder.preview, holder.progress);
        // The back-link must be set before execute, because isCurrent compares the holder's
        // syncTask with the task. Storing the new task on the holder makes any earlier task for
        // this holder non-current, so its results are ignored rather than cancelled.
        sync.mHolder = holder;
        holder.syncTask = sync;
        sync.execute(fact);

        holder.preview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The listener is reached only when the enclosure has a link and that file exists
                // in the app's private files directory. Rows with no file yet do nothing on tap.
                String filePath = enclosure.getLink();
                if (filePath != null) {
                    File file = mContext.getFileStreamPath(filePath);
                    if (file != null && file.exists()) {
                        if (mSelectedListener != null) {
                            mSelectedListener
                                    .onSelectedPreview(mContext, mEnvironment, holder.itemView,
                                            holder.getAdapterPosition());
                        }
                    }
                }

            }
        });

        // The label comes from the cache first, then from the catalog table. If the lookup finds
        // nothing or throws DaoException, label stays null and setText clears the button text. For
        // example, two rows of the same type cause one query, and the second row reuses the cached
        // label.
        String type = fact.getDocumentTypePk();
        String label = mCataloguesType.get(type);
        if (label == null) {
            try {
                CatalogBeans catalogBeans = new CatalogDaoImpl(mContext)
                        .findByServerPK(mEnvironment, type, CatalogBeans.class);
                if (catalogBeans != null) {
                    label = catalogBeans.getLabel();
                    mCataloguesType.put(type, label);
                }
            } catch (DaoException ex) {
                // the label stays empty
            }
        }
        holder.type.setText(label);
        // A synced fact whose type is a patient attachment type shows a lock icon and loses its
        // click listener, so its type cannot be picked. Both branches reset the icon because
        // holders are recycled.
        if (fact.isSync() && isPatientAttachment(type)) {
            holder.type.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_black_24dp, 0, 0, 0);
            holder.type.setOnClickListener(null);
        } else {
            holder.type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if (mEditable) {
                holder.type.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSelectedListener != null) {
                            mSelectedListener
                                    .onSelectedType(mContext, mEnvironment, holder.itemView,
                                            holder.getAdapterPosition());
                        }
                    }
                });
            }
        }

        // The text is white when getDateO is null and opaque red when it is set.
        if (fact.getDateO() == null) {
            holder.type.setTextColor(Color.WHITE);
        } else {
            holder.type.setTextColor(Color.argb(255, 240, 51, 51));
        }

    }

    /**
     * Returns true when typeId equals the server key of a catalog returned for the environment's
     * appointment document type id list. The query runs again on each call, with no cache. A
     * DaoException is logged and the type is treated as not matching.
     */
    private boolean isPatientAttachment(String typeId) {
        try {
            List<CatalogBeans> catalogs = new ThuitCatalogDaoImpl(mContext)
                    .findPatientAttachmentDocumentType(mEnvironment, mEnvironment.getParams().getAppointmentDocumentTypeIdList());
            for (CatalogBeans catalog : catalogs) {
                if (catalog.getServerPK().equals(typeId)) {
                    return true;
                }
            }
        } catch (DaoException daoEx) {
            Log.e(TAG, "Erreur lors du select", daoEx);
        }

        return false;
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so the adapter can be attached before setAttachments is
        // called.
        if (mAttachments == null) {
            return 0;

        } else {
            return mAttachments.size();
        }
    }

    /**
     * Returns null when no list has been set. Otherwise the position must be within the list's
     * range.
     */
    public FactBeans getItem(int position) {
        if (mAttachments == null) {
            return null;
        } else {
            return mAttachments.get(position);
        }
    }

    public AttachmentSelectedListerner getSelectedListener() {
        return mSelectedListener;
    }

    public void setSelectedListener(AttachmentSelectedListerner listener) {
        mSelectedListener = listener;
    }

    class AttachmentViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout contentView;

        ImageView preview;

        Button type;

        ProgressBar progress;

        /**
         * The most recent task started for this holder, which is the only one allowed to update
         * its views.
         */
        AttachmentFileSync syncTask;

        public AttachmentViewHolder(View v) {
            super(v);

            contentView = (RelativeLayout) v.findViewById(R.id.row_attachment_contentView);
            preview = (ImageView) v.findViewById(R.id.row_attachment_preview);
            type = (Button) v.findViewById(R.id.row_attachment_type);
            progress = (ProgressBar) v.findViewById(R.id.row_attachment_progress);
        }

    }

    /**
     * Loads one row's attachment. onPreExecute hides the preview and shows the progress bar, and
     * doIt downloads the file if needed. onSuccessExecute receives doIt's result and draws the
     * image, while onPostExecute hides the progress bar.
     */
    class AttachmentFileSync extends PadAsyncTask<FactBeans, Void, FactBeans> {

        private ImageView mImageView;

        private ProgressBar mProgressBar;

        private AttachmentViewHolder mHolder;

        private boolean isCurrent() {
            return mHolder.syncTask == this;
        }

        AttachmentFileSync(ImageView imageView, ProgressBar progressBar) {
            super(mContext, mEnvironment);
            this.mImageView = imageView;
            this.mProgressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // INVISIBLE rather than GONE keeps the preview's space, so the row does not change
            // size while loading.
            mImageView.setVisibility(View.INVISIBLE);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected FactBeans doIt(FactBeans... params)
                throws DaoException, LoginException, ResetException, UpdateException {

            FactBeans fact = params[0];
            EnclosureBeans enclosure = fact.getEnclosure();
            // A download is attempted only when the enclosure has no link. An HTTP error status
            // returns null, which onSuccessExecute skips, so the preview stays hidden. The
            // declared DAO and login exceptions are left to PadAsyncTask.
            if (enclosure.getLink() == null) {
                // On essaie de telecharger la piece jointe si elle n'est pas encore presente
                try {
                    EnclosureDaoImpl enclosureDao = new EnclosureDaoImpl(mContext);
                    enclosureDao.download(mEnvironment, fact);
                } catch (HttpStatusCodeException httpError) {
                    return null;

                }
            }

            return fact;
        }

        @Override
        protected void onSuccessExecute(FactBeans fact) {
            // Drawing happens only for a non-null result from the holder's current task, and only
            // while AttachmentsActivity.isActive() is true.
            if (fact != null && isCurrent()) {
                if (AttachmentsActivity.isActive()) {

                    mImageView.setVisibility(View.VISIBLE);

                    // The link is a file name relative to getFilesDir, the same directory that
                    // getFileStreamPath uses in the preview click check.
                    File file = new File(mContext.getFilesDir(), fact.getEnclosure().getLink());

                    Glide.with(mContext).load(file)
                            .placeholder(R.drawable.progress_horizontal_thuit).crossFade()
                            .into(mImageView);

                }
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<FactBeans> result) {
            super.onPostExecute(result);
            // The progress bar is hidden after every run of the holder's latest task, whether it
            // succeeded, returned null or failed.
            if (mProgressBar != null && isCurrent()) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both callbacks receive holder.getAdapterPosition(), which is RecyclerView.NO_POSITION (-1)
     * if the row is no longer in the adapter.
     */
    public interface AttachmentSelectedListerner extends SelectedListener {

        public void onSelectedType(Context context, Environment environment, View view,
                int position);

        public void onSelectedPreview(Context context, Environment environment, View view,
                int position);
    }

}
