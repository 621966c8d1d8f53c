package fr.raldario.thuit.activities.analysis.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisBeans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An adapater to manage a list of analysis.
 *
 */
public class AnalysisAdapter extends RecyclerView.Adapter<AnalysisAdapter.AnalysisViewHolder> {

    /**
     * The list of analysis to display
     */
    private List<AnalysisBeans> mAnalysises;

    /**
     * Adapter's context
     */
    private Context mContext;

    /**
     * Environment
     */
    private Environment mEnvironment;

    /**
     * Look the cells the sampler has selected.
     */
    private Set<Integer> mSelectedIndexes;

    /**
     * To know when a row is selected
     */
    private AnalysisSelectedListerner mSelectedListener;

    /**
     * A constructor with its context.
     *
     * @param context Adapter's context
     * @param environment Environment
     */
    public AnalysisAdapter(Context context, Environment environment) {
        this.mContext = context;
        this.mEnvironment = environment;

        // The selection is stored by row position, so it refers to rows and not to particular
        // analyses.
        mSelectedIndexes = new HashSet<>();
    }

    /**
     * Initialiser the list of analysis the adapter can present.
     *
     * @param analysises Collection of analysis present in the appointment
     */
    public void setAnalysises(Collection<AnalysisBeans> analysises) {
        // Copies the collection, so later changes to the caller's collection do not alter the
        // rows; a null collection throws. This must be called before the list is shown, because
        // getItemCount reads this list.
        mAnalysises = new ArrayList<>(analysises);
        notifyDataSetChanged();
    }

    /**
     * Retrieve the analysis at the selected row.
     *
     * @param position The position of the row
     * @return The considered analysis
     */
    public AnalysisBeans getItem(int position) {
        return mAnalysises.get(position);
    }

    /**
     * Toggle the selection of the cell at the given index.
     *
     * @param index index of the cell
     */
    public void cellSelected(int index) {
        // The int is boxed to an Integer, so Set.remove removes that value. Nothing is redrawn
        // here; the highlight changes at the next bind of that row.
        if (mSelectedIndexes.contains(index)) {
            mSelectedIndexes.remove(index);
        } else {
            mSelectedIndexes.add(index);
        }
    }

    /**
     * Look if the user has selected a cell
     *
     * @return True if the user has selected a cell, False otherwise
     */
    public boolean hasRowSelected() {
        return !mSelectedIndexes.isEmpty();
    }

    /**
     * Retrieve all the indexes the sampler has selected.
     *
     * @return The list of all the selected rows
     */
    public Set<Integer> getSelectedIndexes() {
        // Returns the live set, so any change made by the caller changes the selection.
        return mSelectedIndexes;
    }

    @Override
    public AnalysisViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_analysis, parent, false);
        return new AnalysisViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AnalysisViewHolder holder, final int position) {
        AnalysisBeans analysisBeans = mAnalysises.get(position);

        // Try to find the analysis
        BiologyAnalysisBeans biologyAnalysisBeans = analysisBeans.getAnalysis();
        // The biology bean is loaded on the first bind and stored on the AnalysisBeans, so later
        // binds of the same row skip the query.
        if (analysisBeans.getAnalysis() == null) {
            try {
                BiologyAnalysisDaoImpl bioDAO = new BiologyAnalysisDaoImpl(mContext);
                biologyAnalysisBeans = bioDAO.findByServerPK(mEnvironment, analysisBeans.getAnalysisPK());
                analysisBeans.setAnalysis(biologyAnalysisBeans);
            } catch (DaoException e) {
                // The analysis could not be loaded: the row stays blank rather than showing stale data.
                holder.itemView.setVisibility(View.INVISIBLE);
                return;
            }
        }

        holder.itemView.setVisibility(View.VISIBLE);
        holder.label.setText(biologyAnalysisBeans.getLabel());
        // This adapter never shows the checkbox.
        holder.checkBox.setVisibility(View.GONE);

        // Display the refund or not
        if("0".equals(biologyAnalysisBeans.getRefundPK())){
            // A refund PK of "0" hides the icon but keeps its space; any other value, null
            // included, shows it.
            holder.imgRefund.setVisibility(View.INVISIBLE);
        } else {
            holder.imgRefund.setVisibility(View.VISIBLE);
        }

        // Collected volume.
        if (biologyAnalysisBeans.getCollectedVolume() == null) {
            holder.volume.setText("");
        } else {
            // Values of up to 6 characters are shown as they are, and longer ones become "+". For
            // example "12.5 mL" has 7 characters and shows "+". The delay and temperature columns
            // below follow the same rule.
            if (biologyAnalysisBeans.getCollectedVolume().length() < 7) {
                holder.volume.setText(biologyAnalysisBeans.getCollectedVolume());
            } else {
                holder.volume.setText("+"); // 6 char max
            }
        }

        // Technical delay.
        if (biologyAnalysisBeans.getTechnicalDelay() == null) {
            holder.delay.setText("");
        } else {
            if (biologyAnalysisBeans.getTechnicalDelay().length() < 7) {
                holder.delay.setText(biologyAnalysisBeans.getTechnicalDelay());
            } else {
                holder.delay.setText("+"); // 6 char max
            }
        }

        // Temperature.
        if (biologyAnalysisBeans.getStorageTemperature() == null) {
            holder.temperature.setText("");
        } else {
            if (biologyAnalysisBeans.getStorageTemperature().length() < 7) {
                holder.temperature.setText(biologyAnalysisBeans.getStorageTemperature());
            } else {
                holder.temperature.setText("+"); // 6 char max
            }
        }

        // Define the color.
        if (biologyAnalysisBeans.getPreparationComment() == null) {
            // The detail button is blue when there is no preparation comment and red when there is
            // one.
            holder.detail.getDrawable().setColorFilter(
                    Color.argb(255, 0, 157, 239),
                    PorterDuff.Mode.SRC_ATOP
            );
        } else {
            holder.detail.getDrawable().setColorFilter(
                    Color.argb(255, 255, 0, 0),
                    PorterDuff.Mode.SRC_ATOP
            );
        }

        // The listeners capture the position at bind time and are replaced on every bind.
        holder.detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedListener != null) {
                    mSelectedListener.onSelectedDetailItem(mContext, mEnvironment, holder.itemView, position);
                }
            }
        });

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectedListener != null) {
                    mSelectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, position);
                }
            }
        };

        // The checkbox and the whole row share one listener, so both report the same selection.
        holder.checkBox.setOnClickListener(clickListener);
        holder.itemView.setOnClickListener(clickListener);

        // Highlight the row if the user has selected it.
        if (mSelectedIndexes.contains(position)) {
            // Both branches set a background because a recycled row would otherwise keep its
            // previous one.
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_blue_light));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
        }
    }

    @Override
    public int getItemCount() {
        // This throws until setAnalysises has been called.
        return mAnalysises.size();
    }

    /**
     * Return the listener which want to be notified when an analysis has been selected.
     *
     * @return Listener
     */
    public AnalysisSelectedListerner getSelectedListener() {
        return mSelectedListener;
    }

    /**
     * set the listener to know when an analysis has been selected.
     *
     * @param selectedListener Listener
     */
    public void setSelectedListener(AnalysisSelectedListerner selectedListener) {
        this.mSelectedListener = selectedListener;
    }

    class AnalysisViewHolder extends RecyclerView.ViewHolder {

        /**
         * The row elements.
         */
        TextView label;
        ImageView checkBox;
        ImageView imgRefund;
        TextView volume;
        TextView delay;
        TextView temperature;
        ImageButton detail;

        public AnalysisViewHolder(View itemView) {
            super(itemView);
            this.label = (TextView) itemView.findViewById(R.id.row_analysis_label);
            this.checkBox = (ImageView) itemView.findViewById(R.id.row_analysis_checkbox);
            this.imgRefund = (ImageView) itemView.findViewById(R.id.row_analysis_refund);
            this.volume = (TextView) itemView.findViewById(R.id.row_analysis_volume);
            this.delay = (TextView) itemView.findViewById(R.id.row_analysis_delay);
            this.temperature = (TextView) itemView.findViewById(R.id.row_analysis_temperature);
            this.detail = (ImageButton) itemView.findViewById(R.id.row_analysis_detail);
        }
    }

    /**
     * Adds the detail-button callback to the base selection callbacks.
     */
    public static interface AnalysisSelectedListerner extends SelectedListener {
        void onSelectedDetailItem(Context context, Environment environment, View view, int index);
    }
}
