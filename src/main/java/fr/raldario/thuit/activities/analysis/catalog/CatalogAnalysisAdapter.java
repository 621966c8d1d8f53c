/*
 * Binds the analysis catalogue to a RecyclerView with sticky section headers and supports text
 * search. It keeps two lists: mOriginAnalysis holds the full list last supplied, and mAnalysis
 * holds what is displayed. Both point to the same list until ArrayFilter publishes a filtered
 * copy. Each row shows a label, a refund icon, volume, delay and temperature, plus a detail button
 * that reports the row's position to the SelectedListener. Headers group rows by sample nature and
 * tint a tube icon with the item's colour. getItem, binding and header ids all index mAnalysis, so
 * every position refers to the displayed, possibly filtered, list.
 */
package fr.raldario.thuit.activities.analysis.catalog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.core.beans.ColorBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.RecyclerSectionAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for catalog analysis
 */
public class CatalogAnalysisAdapter extends RecyclerSectionAdapter<CatalogAnalysisAdapter.BiologyHeaderViewHolder, CatalogAnalysisAdapter.BiologyViewHolder> implements Filterable {

    private static final String TAG = "fr.raldario";

    // Activity
    private Activity mActivity;
    // Environment
    private Environment mEnvironment;

    //Analysis list
    private List<BiologyAnalysisBeans> mAnalysis;
    //Liste d'origine des analyses, avant filtre
    private List<BiologyAnalysisBeans> mOriginAnalysis;

    // Attach listener
    private SelectedListener mSelectedListener;

    // Filtre pour la recherche
    private ArrayFilter mFilter;

    /**
     * Adapter
     *
     * @param activity activity hosting the list
     * @param environment current environment
     * @param biologyAnalysisBeanses analysis to display
     */
    public CatalogAnalysisAdapter(Activity activity, Environment environment, List<BiologyAnalysisBeans> biologyAnalysisBeanses) {
        mActivity = activity;
        mEnvironment = environment;
        mAnalysis = biologyAnalysisBeanses;
        // Both fields share the caller's list rather than a copy. The filter only ever builds new
        // lists, so nothing here modifies the caller's list.
        mOriginAnalysis = biologyAnalysisBeanses;
    }

    /**
     * set analysis
     * @param analysis analysis to display
     */
    public void setAnalysis(List<BiologyAnalysisBeans> analysis) {
        mAnalysis = analysis;
        // Replacing the source also drops any active search filter until the query next changes.
        mOriginAnalysis = analysis;
        notifyDataSetChanged();
    }

    /**
     * Return items a postion
     * @param pos position in the displayed list
     * @return analysis at this position
     */
    public BiologyAnalysisBeans getItem(int pos) {
        // pos is an index into the displayed list, not the full one.
        return mAnalysis.get(pos);
    }

    @Override
    public BiologyViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_catalog_analysis, parent, false);
        return new BiologyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BiologyViewHolder holder, final int position) {
        BiologyAnalysisBeans item = mAnalysis.get(position);
        holder.label.setText(item.getLabel());
        // The refund key is compared with the string "0", which hides the icon while keeping its
        // space. Any other key, null included, shows the icon.
        if ("0".equals(item.getRefundPK())) {
            holder.imgRefund.setVisibility(View.INVISIBLE);
        } else {
            holder.imgRefund.setVisibility(View.VISIBLE);
        }

        // Pour le volume
        if (item.getCollectedVolume() == null) {
            // Volume, delay and temperature follow one rule: null shows nothing, six characters or
            // fewer are shown as they are, and anything longer becomes "+". For example, "5 mL" is
            // shown as is, while "10 to 20 mL" (11 characters) shows "+".
            holder.volume.setText("");
        } else if (item.getCollectedVolume().length() < 7) {
            holder.volume.setText(item.getCollectedVolume());
        } else {
            holder.volume.setText("+");
        }

        // Pour le delay
        if (item.getTechnicalDelay() == null) {
            // Same length rule as volume.
            holder.delay.setText("");
        } else if (item.getTechnicalDelay().length() < 7) {
            holder.delay.setText(item.getTechnicalDelay());
        } else {
            holder.delay.setText("+");
        }

        // Pour la T°
        if (item.getStorageTemperature() == null) {
            // Same length rule as volume.
            holder.temperature.setText("");
        } else if (item.getStorageTemperature().length() < 7) {
            holder.temperature.setText(item.getStorageTemperature());
        } else {
            holder.temperature.setText("+");
        }

        // Couleur fonction du commentaire de préparation
        if (item.getPreparationComment() == null) {
            // mutate() gives this row's drawable its own state, so clearing or tinting it does not
            // change the same icon in other rows.
            holder.detail.getDrawable().mutate().setColorFilter(null);
        } else {
            // Any non-null preparation comment, even an empty one, tints the button opaque red.
            holder.detail.getDrawable().mutate().setColorFilter(Color.argb(255, 255, 0, 0), PorterDuff.Mode.SRC_ATOP);
        }

        // A new listener is set on each bind and captures this bind's position. Only the index is
        // reported; the listener looks up the item itself.
        holder.detail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mSelectedListener != null) {
                    mSelectedListener.onSelectedItem(mActivity, mEnvironment, holder.itemView, position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mAnalysis.size();
    }

    @Override
    public long getHeaderId(int pos) {
        // Rows whose header ids are equal sit under one header.
        String label = mAnalysis.get(pos).getSentSampleNature();
        if (label == null) {
            // Every row without a sample nature shares id -1. All other rows get the absolute hash
            // of their nature text, so identical texts share a header.
            return -1;
        }
        return Math.abs(label.hashCode());
    }

    @Override
    public BiologyHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_catalog_analysis_header, parent, false);
        return new BiologyHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(BiologyHeaderViewHolder holder, int pos) {
        // The header label and tube colour are taken from the row at pos.
        BiologyAnalysisBeans item = mAnalysis.get(pos);
        holder.label.setText(item.getSentSampleNature());

        ColorBeans tubeColorScheme = item.getColorCodedTube();
        // getColorCodedTube must not return null here. A colour whose server key is "0" hides the
        // tube icon. Any other colour tints the icon with its own alpha, red, green and blue
        // values.
        if (tubeColorScheme.getServerPK().equals("0")) {
            holder.imgView.setVisibility(View.GONE);
        } else {
            holder.imgView.setColorFilter(Color.argb(tubeColorScheme.getAlpha(),
                    tubeColorScheme.getRed(), tubeColorScheme.getGreen(), tubeColorScheme.getBlue()));
            holder.imgView.setVisibility(View.VISIBLE);
        }
    }

    public SelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    public void setSelectedListener(SelectedListener selectedListener) {
        mSelectedListener = selectedListener;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            // Created lazily; one filter instance serves all queries.
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    /**
     * Caches the row's child views so binding does not look them up again.
     */
    class BiologyViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView imgRefund;

        TextView volume;

        TextView delay;

        TextView temperature;

        ImageButton detail;

        public BiologyViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.row_analysis_label);
            imgRefund = (ImageView) itemView.findViewById(R.id.row_analysis_refund);

            volume = (TextView) itemView.findViewById(R.id.row_analysis_volume);
            delay = (TextView) itemView.findViewById(R.id.row_analysis_delay);
            temperature = (TextView) itemView.findViewById(R.id.row_analysis_temperature);

            detail = (ImageButton) itemView.findViewById(R.id.row_analysis_detail);
        }

    }

    class BiologyHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView imgView;

        public BiologyHeaderViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.row_analysis_header_label);
            imgView = (ImageView) itemView.findViewById(R.id.row_analysis_header_tube);
        }
    }

    private class ArrayFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefixSequece) {
            FilterResults results = new FilterResults();
            if (prefixSequece == null || prefixSequece.length() == 0) {
                // A null or empty query restores the full list as a fresh copy.
                ArrayList<BiologyAnalysisBeans> list = new ArrayList<BiologyAnalysisBeans>(mOriginAnalysis);
                results.values = list;
                results.count = list.size();
            } else {
                // Matching is case-insensitive and looks for the text anywhere, not only at the
                // start. "GLU" matches the label "Glucose". "hba" matches an item through its
                // synonym "HbA1c" even when its label lacks it. An item that matches both is added
                // once.
                String prefixString = prefixSequece.toString().toLowerCase();

                // The source is copied before iterating, because performFiltering runs on the
                // Filter's worker thread while setAnalysis may replace mOriginAnalysis on the UI
                // thread.
                final ArrayList<BiologyAnalysisBeans> values = new ArrayList<BiologyAnalysisBeans>(mOriginAnalysis);
                final int count = values.size();

                final ArrayList<BiologyAnalysisBeans> newValues = new ArrayList<BiologyAnalysisBeans>();

                // Algo de filtre
                for (int i = 0; i < count; i++) {
                    BiologyAnalysisBeans item = values.get(i);
                    String labelValue = item.getLabel();
                    String synonymousValue = item.getSynonymous();
                    if (labelValue != null && labelValue.toLowerCase().contains(prefixString)) {
                        newValues.add(item);
                    } else if (synonymousValue != null && synonymousValue.toLowerCase().contains(prefixString)) {
                        newValues.add(item);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread and swaps in the result. mOriginAnalysis is untouched, so
            // clearing the query restores every item.
            mAnalysis = (List<BiologyAnalysisBeans>) filterResults.values;
            notifyDataSetChanged();
        }
    }

}
