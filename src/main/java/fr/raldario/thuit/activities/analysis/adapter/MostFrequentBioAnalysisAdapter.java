/*
 * Lists biology analyses with no visible grouping: every row reports header id 0, so all rows
 * share one header, and nothing is bound to that header. setBiologies replaces the list and
 * refreshes the display.
 */
package fr.raldario.thuit.activities.analysis.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.util.ArrayList;
import java.util.List;

public class MostFrequentBioAnalysisAdapter extends BioAnalysisAdapter<RecyclerView.ViewHolder> {
    /**
     * Starts empty so the adapter reports zero rows before setBiologies is called.
     */
    private List<BiologyAnalysisBeans> mBiologies = new ArrayList<>();

    public MostFrequentBioAnalysisAdapter(Context context, Environment env, AppointmentBeans appointment) {
        super(context, env, appointment);
    }

    public void setBiologies(List<BiologyAnalysisBeans> biologies) {
        mBiologies = biologies;
        notifyDataSetChanged();
    }

    @Override
    public BiologyAnalysisBeans getItem(int position) {
        return mBiologies.get(position);
    }

    @Override
    public int getItemCount() {
        return mBiologies.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // The header is a bare View with no layout, so it shows nothing.
        View view = new View(mContext);
        return new RecyclerView.ViewHolder(view) {

        };
    }

    @Override
    public long getHeaderId(int position) {
        return 0;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
    }
}
