/*
 * Shows a searchable list of biology analyses, grouped under headers by the nature of the sample
 * they are sent in, each header showing that nature and a tinted tube image. setAnalysis stores
 * the full list, and the filter from getFilter narrows it by label or synonym. The filter's result
 * replaces the displayed list, while the stored full list stays the base of every later search.
 * All row and header lookups read the displayed list, so positions refer to filtered entries.
 */
package fr.raldario.thuit.activities.analysis.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.core.beans.ColorBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.util.ArrayList;
import java.util.List;

public class LexiqueBioAnalysisAdapter extends BioAnalysisAdapter<LexiqueBioAnalysisAdapter.BiologyHeaderViewHolder>
        implements Filterable {
    /**
     * Entries currently displayed; each filter result replaces this list.
     */
    private List<BiologyAnalysisBeans> mAnalysis;
    /**
     * Full list given to setAnalysis; filtering reads it but never replaces it, so an empty query
     * brings every entry back.
     */
    private List<BiologyAnalysisBeans> mOriginAnalysis;
    private Filter mFilter;

    public LexiqueBioAnalysisAdapter(Context context, Environment env, AppointmentBeans appointment) {
        super(context, env, appointment);
    }

    public void setAnalysis(List<BiologyAnalysisBeans> analysis) {
        // Both fields point at the same list until a filter publishes a narrower one.
        mAnalysis = analysis;
        mOriginAnalysis = analysis;
        notifyDataSetChanged();
    }

    @Override
    public BiologyAnalysisBeans getItem(int position) {
        return mAnalysis.get(position);
    }

    @Override
    public int getItemCount() {
        return mAnalysis.size();
    }

    @Override
    public long getHeaderId(int position) {
        // The header key comes from the sample nature text, so rows with equal natures get equal
        // ids; a missing nature gives -1.
        String nature = mAnalysis.get(position).getSentSampleNature();
        if(nature == null)
            return -1;
        return Math.abs(nature.hashCode());
    }

    @Override
    public BiologyHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_analysis_lexique_header, parent, false);
        return new BiologyHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(BiologyHeaderViewHolder holder, int position) {
        BiologyAnalysisBeans bioAnalysis = mAnalysis.get(position);
        holder.label.setText(bioAnalysis.getSentSampleNature());

        ColorBeans colorTube = bioAnalysis.getColorCodedTube();
        // Server PK "0" means no tube color to display
        if(colorTube.getServerPK().equals("0")) {
            holder.imgView.setVisibility(View.GONE);
        } else {
            // Tints the tube image with the tube color's four channels, which Color.argb packs
            // into one int.
            holder.imgView.setColorFilter(Color.argb(colorTube.getAlpha(), colorTube.getRed(),
                    colorTube.getGreen(), colorTube.getBlue()));
            holder.imgView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Filter getFilter() {
        // The filter is built on the first call and the same one is returned afterwards.
        if(mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence s) {
                    FilterResults result = new FilterResults();
                    // Works on a copy of the full list so filtering never changes mOriginAnalysis.
                    List<BiologyAnalysisBeans> dataFiltered = new ArrayList<>(mOriginAnalysis);
                    if(s == null || s.length() == 0) {
                        result.values = dataFiltered;
                        result.count = dataFiltered.size();
                    } else {
                        // Matching ignores case because the query and each label or synonym are
                        // lowercased before the substring test: for query "Glu", an entry labelled
                        // "GLUCOSE" matches, and an entry with a null label is tested on its
                        // synonym instead.
                        String filter = s.toString().toLowerCase();
                        int l = dataFiltered.size();
                        List<BiologyAnalysisBeans> newValues = new ArrayList<>();
                        for(int i=0; i<l; i++) {
                            BiologyAnalysisBeans data = dataFiltered.get(i);
                            String dataLabel = data.getLabel();
                            String dataSynonymous = data.getSynonymous();
                            // The else-if keeps an entry from being added twice when both its
                            // label and its synonym match.
                            if(dataLabel != null && dataLabel.toLowerCase().contains(filter)) {
                                newValues.add(data);
                            } else if(dataSynonymous != null && dataSynonymous.toLowerCase().contains(filter)) {
                                newValues.add(data);
                            }
                        }
                        result.values = newValues;
                        result.count = newValues.size();
                    }

                    return result;
                }

                @Override
                protected void publishResults(CharSequence s, FilterResults filterResults) {
                    // Receives the list made in performFiltering, so the cast matches the type put
                    // there.
                    mAnalysis = (List<BiologyAnalysisBeans>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }

        return mFilter;
    }

    /**
     * Looks up the label and tube views once, when the header view is created, so binding only
     * sets their content.
     */
    class BiologyHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView imgView;

        public BiologyHeaderViewHolder(View itemView) {
            super(itemView);
            label = ((TextView) itemView.findViewById(R.id.row_analysis_header_label));
            imgView = ((ImageView) itemView.findViewById(R.id.row_analysis_header_tube));
        }
    }
}
