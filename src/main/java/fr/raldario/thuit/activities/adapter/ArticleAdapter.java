/*
 * Binds a read-only list of order lines into rows that show each article's quantity, label, code
 * and picture, with the quantity field disabled and the plus and minus buttons hidden. Each bind
 * looks the article up in the local store by the line's article key. A picture already stored
 * locally is loaded straight from the app's files directory, while a missing one is fetched by an
 * ArticleImageSync task. That task is kept as a tag on the row's ImageView, and both the bind and
 * the task check the tag so a recycled row does not show a picture meant for another line. Store
 * errors are sent to the analytics tracker as non-fatal exceptions.
 */
package fr.raldario.thuit.activities.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.ArticleBeans;
import fr.raldario.thuit_core.beans.OrderLineBeans;
import fr.raldario.thuit_core.dao.sql.ArticleDaoImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * {@link android.support.v7.widget.RecyclerView.Adapter} to display {@link OrderLineBeans} (read only).
 */
public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> {

    private static final String TAG = "fr.raldario";

    /**
     * Also cast to Activity in onBindViewHolder to reach the analytics tracker, so it has to be an
     * Activity whose application is ThuitApplication.
     */
    protected Context mContext;

    protected Environment mEnvironment;

    /**
     * Stays null until setOrderLines is called, and getItemCount reports 0 meanwhile.
     */
    private List<OrderLineBeans> orderLines;

    /**
     * Constructeur qui initialise les informations minimum.
     */
    public ArticleAdapter(Context context, Environment environment) {
        this.mContext = context;
        this.mEnvironment = environment;
    }

    public List<OrderLineBeans> getOrderLines() {
        return orderLines;
    }

    /**
     * Copies the given collection into a new ArrayList, so later changes to the caller's
     * collection do not change the rows.
     */
    public void setOrderLines(Collection<OrderLineBeans> orderLines) {
        this.orderLines = new ArrayList<>(orderLines);
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_article, parent, false);
        return new ArticleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ArticleViewHolder holder, int position) {
        OrderLineBeans bean = this.orderLines.get(position);

        holder.quantity.setText(String.valueOf(bean.getQuantity()));

        try {
            // On recherche l'article pour l'afficher
            ArticleBeans article = new ArticleDaoImpl(mContext).findByServerPK(mEnvironment, bean.getArticlePK());

            if (article != null) {
                holder.name.setText(article.getLabel());
                holder.code.setText(article.getCode());

                // On affiche l'image si besoin
                if (article.getEnclosure().getLink() != null) {
                    // On charge l'image
                    holder.image.setTag(R.id.row_article_image, null);
                    // Clearing the image tag just above detaches any download task still running
                    // for this view. Its isCurrent check then fails, so it cannot replace the
                    // local picture or hide the spinner.
                    holder.progress.setVisibility(View.GONE);
                    File file = new File(mContext.getFilesDir(), article.getEnclosure().getLink());
                    Glide.with(mContext).load(file).into(holder.image);
                } else {
                    // With no local file yet, the recycled image is cleared first so the previous
                    // row's picture does not show while the download runs, unless this article's
                    // download is already running for this view.
                    Object pending = holder.image.getTag(R.id.row_article_image);
                    if (!(pending instanceof ArticleImageSync)
                            || !((ArticleImageSync) pending).isLoading(bean.getArticlePK())) {
                        holder.image.setImageBitmap(null);
                        // The key is stored on the task before the task is tagged and started, so
                        // a later bind of the same line finds it through isLoading and does not
                        // start a second download. For example, a line with key 42 rebound while
                        // its task runs gets isLoading(42) true and keeps that task.
                        ArticleImageSync task = new ArticleImageSync(holder.image, holder.progress);
                        task.mArticlePK = bean.getArticlePK();
                        holder.image.setTag(R.id.row_article_image, task);
                        task.execute(article);
                    }
                }
            }
        } catch (DaoException e) {
            // A failed lookup is only reported, and the row's name, code and image keep whatever
            // they held before.
            Tracker t = ((ThuitApplication) ((Activity) mContext).getApplication()).getDefaultTracker();

            t.send(
                    new HitBuilders.ExceptionBuilder()
                            .setDescription(StackTraceUtils.print(e))
                            .setFatal(false)
                            .build()
            );
        }

        // Runs on every bind, including after a store error, so a recycled row is always read
        // only.
        holder.quantity.setEnabled(false);
        // On enleve les boutons inutiles
        holder.minus.setVisibility(View.GONE);
        holder.plus.setVisibility(View.GONE);
    }

    class ArticleViewHolder extends RecyclerView.ViewHolder {

        EditText quantity;
        ImageView image;
        ProgressBar progress;
        TextView name;
        TextView code;
        Button minus;
        Button plus;


        ArticleViewHolder(View itemView) {
            super(itemView);

            quantity = (EditText) itemView.findViewById(R.id.row_article_quantity);
            image = (ImageView) itemView.findViewById(R.id.row_article_image);
            progress = (ProgressBar) itemView.findViewById(R.id.row_article_progress);
            name = (TextView) itemView.findViewById(R.id.row_article_name);
            code = (TextView) itemView.findViewById(R.id.row_article_code);
            minus = (Button) itemView.findViewById(R.id.row_article_minus);
            plus = (Button) itemView.findViewById(R.id.row_article_plus);
        }
    }

    @Override
    public int getItemCount() {
        return this.orderLines == null ? 0 : this.orderLines.size();
    }

    /**
     * Fetches an article's picture off the UI thread and shows it in the view it was created for,
     * but only while that view still carries this task as its tag.
     */
    private class ArticleImageSync extends PadAsyncTask<ArticleBeans, Void, ArticleBeans> {

        private ImageView mImageView;

        private ProgressBar mProgressBar;

        private Object mArticlePK;

        /**
         * Set once the task has posted its result. After that isLoading returns false, so a new
         * bind of the same article starts a fresh task.
         */
        private boolean mDone;

        private boolean isLoading(Object articlePK) {
            // True only while the task is unfinished and was started for an equal key; a null key
            // never matches.
            return !mDone && articlePK != null && articlePK.equals(mArticlePK);
        }

        private boolean isCurrent() {
            // Identity check. A bind for another line, or a local-file load, replaces or clears
            // the tag and makes this task stale.
            return mImageView.getTag(R.id.row_article_image) == this;
        }

        ArticleImageSync(ImageView imageView, ProgressBar progressBar) {
            super(ArticleAdapter.this.mContext, ArticleAdapter.this.mEnvironment);
            mImageView = imageView;
            mProgressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArticleBeans doIt(ArticleBeans... beans) throws DaoException, LoginException {
            ArticleBeans article = beans[0];

            // Returns the article when it has a file name and either already has a local link or
            // the download finishes. Returns null when there is no file name or the server answers
            // with an HTTP error status.
            if (article.getEnclosure().getFileName() != null) {
                if (article.getEnclosure().getLink() != null) {
                    // On l'a déjà en local
                    return article;
                } else {
                    try {
                        // On va chercher la photo
                        new EnclosureDaoImpl(mContext).download(mEnvironment, article.getEnclosure());
                        return article;
                    } catch (HttpStatusCodeException e) {
                        return null;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<ArticleBeans> result) {
            super.onPostExecute(result);

            mDone = true;
            // The spinner is hidden here, whatever the result holds, if the view is still ours.
            if (isCurrent()) {
                mProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onSuccessExecute(ArticleBeans article) {
            if (!isCurrent()) {
                return;
            }
            // Shows the picture only if the enclosure has a local link by now. Otherwise the view
            // is cleared, so a line without a picture shows none.
            if (article != null && article.getEnclosure().getLink() != null) {
                File file = new File(mContext.getFilesDir(), article.getEnclosure().getLink());
                Glide.with(mContext).load(file).into(mImageView);
            } else {
                mImageView.setImageBitmap(null);
            }
        }
    }
}
