/*
 * Lists articles grouped by family, with an editable quantity, plus and minus buttons on each row,
 * and reports each valid quantity change to an ArticlesSelectedListener. Families are read once
 * from the catalog store, and setArticles sorts the articles in the order of that family list.
 * getHeaderId and onBindHeaderViewHolder then turn each row's family key into a section header.
 * Current quantities are read from the order header's lines rather than from the rows, so every
 * comparison uses what the order holds. Each row keeps its own text watcher and input filter,
 * which are pointed at the row's position on every bind, and a search filter replaces the list
 * with results from the article store.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.RecyclerSectionAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.ArticleBeans;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.beans.OrderLineBeans;
import fr.raldario.thuit_core.dao.sql.ArticleDaoImpl;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * Un {@code RecyclerView.Adapter} qui gère l'affichage des
 * articles.
 */
public class ArticlesAdapter extends RecyclerSectionAdapter<ArticlesAdapter.ArticlesHeaderViewHolder, ArticlesAdapter.ArticlesViewHolder> implements Filterable {

    private static final String TAG = "fr.raldario";

    private final Context mContext;

    private final Environment mEnvironment;

    private List<ArticleBeans> mArticles;

    /**
     * Source of every quantity shown; while it is null each article reads as 0.
     */
    private OrderHeaderBeans mOrderHeader;

    private List<CatalogBeans> mFamilies;

    /**
     * QuantityTextWatcher calls it with no null check whenever a typed quantity differs from the
     * order, so it should be set before the user can edit quantities.
     */
    private ArticlesSelectedListener selectedListener;

    public ArticlesAdapter(Context context, Environment environment) {
        mContext = context;
        mEnvironment = environment;

        try {
            // Families are read once here, and their order in this list sets the order of sections
            // in setArticles. On a DAO error mFamilies is left empty.
            mFamilies = new CatalogDaoImpl(mContext).findByType(mEnvironment, CatalogDao.TYPE_ARTICLE_FAMILY);
        } catch (DaoException e) {
            Log.e(TAG, "Impossible de faire le select du catalogue", e);
            mFamilies = new LinkedList<>();
        }
    }


    public List<ArticleBeans> getArticles() {
        return mArticles;
    }

    /**
     * Defines the list of {@link ArticleBeans} to display, sorted by family.
     *
     * @param articles the new list of {@link ArticleBeans}
     */
    public void setArticles(List<ArticleBeans> articles) {
        // Sorts the given list itself rather than a copy, so the caller's list is reordered too.
        // With families [A, B] and articles B, none, A, the result is none, A, B. It does not
        // notify the adapter; publishResults does that after calling it.
        this.mArticles = articles;
        Collections.sort(this.mArticles, new ArticlesSorter(mFamilies));
    }

    public void setOrderHeader(OrderHeaderBeans orderHeader) {
        mOrderHeader = orderHeader;
    }

    @Override
    public ArticlesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_article, parent, false);
        return new ArticlesViewHolder(view, new QuantityTextWatcher(), new QuantityFilter());
    }

    @Override
    public void onBindViewHolder(final ArticlesViewHolder holder, int position) {
        // The watcher and filter belong to the holder and are reused across binds. They have to
        // learn the new position before the setText below fires the watcher.
        holder.quantityTextWatcher.updatePosition(position);
        holder.quantityFilter.updatePosition(position);

        ArticleBeans bean = mArticles.get(position);

        holder.quantity.setEnabled(true);
        // A quantity of 0 shows an empty field rather than "0". The setText fires the watcher, but
        // the value equals the order's quantity, so no listener call follows.
        int quantityInt = getQuantity(bean);
        if (quantityInt > 0) {
            holder.quantity.setText(String.valueOf(quantityInt));
        } else {
            holder.quantity.setText(null);
        }

        if (bean != null) {
            holder.name.setText(bean.getLabel());
            holder.code.setText(bean.getCode());
            // The bean is stored as the image tag so the download task can tell, by identity,
            // whether the view still shows this article when it finishes. A new task is started on
            // every bind.
            holder.image.setTag(R.id.row_article_image, bean);
            new ArticleImageSync(holder.image, holder.progress).execute(bean);
        }

        ((GradientDrawable) holder.minus.getBackground()).setStroke(1, Color.BLUE);
        ((GradientDrawable) holder.plus.getBackground()).setStroke(1, Color.BLUE);

        holder.minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read from the holder at click time rather than captured at bind,
                // so moves since the last bind are respected.
                ArticleBeans articleBeans = mArticles.get(holder.getAdapterPosition());

                int quantity = getQuantity(articleBeans);

                // For example, an order quantity of 3 gives 2, while at 0 the result -1 fails the
                // check and nothing changes. The text passes through QuantityFilter and fires
                // QuantityTextWatcher. Going down to 0 leaves the field empty, because the filter
                // refuses a lone 0, and the watcher reads that as 0.
                int value = quantity - 1;

                if (value >= 0 && (articleBeans.getQuantityMax() == null || value <= articleBeans.getQuantityMax())) {
                    holder.quantity.setText(String.valueOf(value));
                }

            }
        });

        holder.plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArticleBeans articleBeans = mArticles.get(holder.getAdapterPosition());

                int quantity = getQuantity(articleBeans);

                int value = quantity + 1;

                // With quantityMax 5 and quantity 5 the value 6 fails and the field is left alone.
                // QuantityFilter's cap of 999 also applies to the new text.
                if (value >= 0 && (articleBeans.getQuantityMax() == null || value <= articleBeans.getQuantityMax())) {
                    holder.quantity.setText(String.valueOf(value));
                }
            }
        });
    }

    /**
     * Returns the quantity of the first order line whose article key equals the article's server
     * key. It returns 0 when there is no order header or no matching line.
     */
    private int getQuantity(ArticleBeans bean) {
        int quantity = 0;
        if (mOrderHeader != null) {
            for (OrderLineBeans line : mOrderHeader.getOrderLineList()) {
                if (bean.getServerPK().equals(line.getArticlePK())) {
                    quantity = line.getQuantity();
                    break;
                }
            }
        }
        return quantity;
    }

    @Override
    public int getItemCount() {
        return this.mArticles == null ? 0 : this.mArticles.size();
    }

    @Override
    public long getHeaderId(int i) {
        ArticleBeans beans = mArticles.get(i);

        // Family keys are numeric strings parsed to a long, and articles without a family share id
        // 0.
        return beans.getFamilyPK() == null ? 0 : Long.parseLong(beans.getFamilyPK());
    }

    @Override
    public ArticlesHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_header_title, parent, false);
        return new ArticlesHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(ArticlesHeaderViewHolder viewholder, int position) {
        ArticleBeans bean = mArticles.get(position);

        // The family label is shown only when the row's family key is found in mFamilies. The
        // header text is hidden for rows with no family or an unknown family.
        if (bean.getFamilyPK() != null) {
            boolean find = false;
            for (CatalogBeans family : mFamilies) {
                if (family.getServerPK().equals(bean.getFamilyPK())) {
                    viewholder.detail.setText(family.getLabel());
                    viewholder.detail.setVisibility(View.VISIBLE);
                    find = true;
                    break;
                }
            }

            if (!find) {
                viewholder.detail.setVisibility(View.GONE);
            }
        } else {
            viewholder.detail.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewDetachedFromWindow(ArticlesViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        // Disabling a focused quantity field as its row leaves the window makes it drop focus. The
        // next bind enables it again.
        if (holder.quantity.hasFocus()) {
            holder.quantity.setEnabled(false);
        }
    }

    public ArticlesSelectedListener getSelectedListener() {
        return selectedListener;
    }

    public void setSelectedListener(ArticlesSelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    @Override
    public Filter getFilter() {
        // Returns a new filter on each call, and its results replace mArticles.
        return new ArticlesFilter();
    }

    /**
     * Le {@code ViewHolder} utilisée par l'adapter.
     */
    public class ArticlesViewHolder extends RecyclerView.ViewHolder {

        EditText quantity;
        ImageView image;
        ProgressBar progress;
        TextView name;
        TextView code;
        Button minus;
        Button plus;

        /**
         * Created once per holder in onCreateViewHolder and attached to the quantity field by the
         * constructor, so one watcher and one filter serve every article this holder shows.
         */
        QuantityTextWatcher quantityTextWatcher;

        QuantityFilter quantityFilter;

        ArticlesViewHolder(View itemView, QuantityTextWatcher quantityTextWatcher, QuantityFilter quantityFilter) {
            super(itemView);

            this.quantity = (EditText) itemView.findViewById(R.id.row_article_quantity);
            this.quantity.addTextChangedListener(quantityTextWatcher);
            this.quantity.setFilters(new InputFilter[]{quantityFilter});

            this.image = (ImageView) itemView.findViewById(R.id.row_article_image);
            this.progress = (ProgressBar) itemView.findViewById(R.id.row_article_progress);
            this.name = (TextView) itemView.findViewById(R.id.row_article_name);
            this.code = (TextView) itemView.findViewById(R.id.row_article_code);
            this.minus = (Button) itemView.findViewById(R.id.row_article_minus);
            this.plus = (Button) itemView.findViewById(R.id.row_article_plus);

            this.quantityTextWatcher = quantityTextWatcher;
            this.quantityFilter = quantityFilter;
        }


    }

    class ArticlesHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView detail;

        public ArticlesHeaderViewHolder(View itemView) {
            super(itemView);
            this.detail = (TextView) itemView.findViewById(R.id.row_header_title_label);
        }
    }

    private class QuantityTextWatcher implements TextWatcher {

        /**
         * Index into mArticles of the row this watcher currently serves, set by onBindViewHolder.
         */
        private int position;

        private void updatePosition(int i) {
            position = i;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ArticleBeans articleBeans = mArticles.get(this.position);

            // Text that does not parse, such as an empty field, counts as 0. The listener is told
            // only when the value differs from the order's quantity and respects quantityMax. For
            // example, order quantity 2 and typed "5" with no max reports 2 to 5, with a null
            // view.
            int oldValue = getQuantity(articleBeans);

            int value = 0;
            try {
                value = Integer.parseInt(s.toString());
            } catch (NumberFormatException e) {
                //can't parse it
            }

            if (value >= 0 && oldValue != value && (articleBeans.getQuantityMax() == null || value <= articleBeans.getQuantityMax())) {
                selectedListener.onQuantityChanged(mContext, mEnvironment, null, this.position, articleBeans, oldValue, value);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }


    private class QuantityFilter implements InputFilter {

        private int position;

        private void updatePosition(int i) {
            position = i;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Builds the text the field would hold by inserting the new characters at dstart. For
            // example, dest "12" with source "5" at 2 gives "125"; with quantityMax 100 the cap is
            // 100, and since 125 > 100 the method returns "" and drops the keystroke.
            StringBuilder builder = new StringBuilder(dest);
            builder.insert(dstart, source);

            try {
                Integer input = Integer.valueOf(builder.toString());

                // A value of 0, or text that does not parse, falls through to return "", so a lone
                // 0 cannot be entered. The cap is 999, or quantityMax when that is smaller. For a
                // deletion the source is already empty, so returning "" changes nothing.
                if (input != 0) {
                    ArticleBeans articleBeans = mArticles.get(this.position);
                    // La quantité maximum qu'on peut commander
                    Integer max = 999;
                    if (articleBeans.getQuantityMax() != null && articleBeans.getQuantityMax() < max) {
                        max = articleBeans.getQuantityMax();
                    }

                    if (input <= max) {
                        //On ne peut pas commander plus que le max
                        return source;
                    }
                }

            } catch (NumberFormatException nfe) { }
            //cela est sans doute vide ou annulation. On est sur le 0
            return "";
        }
    }

    private class ArticlesSorter implements Comparator<ArticleBeans> {

        private final List<CatalogBeans> mFamilies;

        public ArticlesSorter(List<CatalogBeans> families) {
            mFamilies = families;
        }

        @Override
        public int compare(ArticleBeans beans, ArticleBeans beans2) {
            // Orders articles by the position of their family in the family list, and
            // Collections.sort keeps the original order within a family.
            int index1 = indexForFamily(beans.getFamilyPK());
            int index2 = indexForFamily(beans2.getFamilyPK());

            int result;

            if (index1 < index2) {
                result = -1;
            } else if (index1 == index2) {
                result = 0;
            } else {
                result = 1;
            }

            return result;
        }

        private int indexForFamily(String familyPK) {
            // A linear search by server key. Null or unknown keys get -1, which places those
            // articles before every known family.
            if (familyPK == null) {
                return -1;
            }

            int result = 0;
            for (CatalogBeans family : mFamilies) {
                if (family.getServerPK().equals(familyPK)) {
                    return result;
                }
                result++;
            }

            return -1;
        }
    }

    /**
     * Hides the image and shows the spinner, fetches the picture when it is missing, and then
     * shows it only if the view's tag is still the same bean object.
     */
    private class ArticleImageSync extends PadAsyncTask<ArticleBeans, Void, ArticleBeans> {

        private ImageView mImageView;

        private final ProgressBar mProgressBar;

        ArticleImageSync(ImageView imageView, ProgressBar progressBar) {
            super(ArticlesAdapter.this.mContext, ArticlesAdapter.this.mEnvironment);
            mImageView = imageView;
            mProgressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mImageView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArticleBeans doIt(ArticleBeans... beans) throws DaoException, LoginException {
            ArticleBeans article = beans[0];

            // Returns the article when it has a file name and either already has a local link or
            // the download finishes. Returns null when there is no file name or an HTTP error
            // status comes back.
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

            // The spinner is hidden whatever the result, even when the view has since been
            // rebound. The image stays invisible unless onSuccessExecute makes it visible.
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onSuccessExecute(ArticleBeans article) {
            // Compares by identity with the tag set in onBindViewHolder. If the view was rebound
            // to another bean meanwhile, the stale result is ignored.
            if (article != null && article == mImageView.getTag(R.id.row_article_image) && article.getEnclosure().getLink() != null) {
                mImageView.setVisibility(View.VISIBLE);
                File file = new File(mContext.getFilesDir(), article.getEnclosure().getLink());
                Glide.with(mContext).load(file).placeholder(R.drawable.progress_horizontal_thuit).crossFade().into(mImageView);
            }
        }
    }

    private class ArticlesFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<ArticleBeans> objects;
            try {
                // Filter runs this on a worker thread. A store error yields an empty list rather
                // than keeping the current one.
                objects = new ArticleDaoImpl(mContext).findBySearch(mEnvironment, constraint.toString());
            } catch (DaoException e) {
                objects = new LinkedList<>();
            }

            FilterResults results = new FilterResults();
            results.values = objects;
            results.count = objects.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, and setArticles sorts the results by family before the list
            // is redrawn.
            setArticles((List<ArticleBeans>) results.values);
            notifyDataSetChanged();
        }
    }

    /**
     * QuantityTextWatcher passes null for the view, so implementations get no holder through that
     * argument.
     */
    public interface ArticlesSelectedListener extends SelectedListener {
        /**
         * Permet de signaler que la quantité d'un {@link fr.raldario.thuit_core.beans.ArticleBeans} a changé.
         *
         * @param context     le {@code Context} à utiliser
         * @param environment l'environnement sélectionné
         * @param view        la vue qui vient de changer
         * @param position    la position de l'objet
         * @param article     l'objet qui a changé
         * @param oldQuantity l'ancienne quantité de cet article dans la commande
         * @param newQuantity la nouvelle quantité de cet article dans la commande
         */
        void onQuantityChanged(Context context, Environment environment, ArticlesViewHolder view, final int position, ArticleBeans article, int oldQuantity, int newQuantity);

    }

}
