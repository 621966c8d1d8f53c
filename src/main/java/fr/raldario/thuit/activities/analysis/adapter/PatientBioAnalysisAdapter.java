/*
 * Lists the biology analyses of a patient's past appointments, grouped under headers keyed by
 * appointment and labelled with that appointment's date. setPastAppointments flattens the analyses
 * of every appointment into one list, in the given order. It loads from the local DAO any analysis
 * not yet attached to its entry, then refreshes the display. Rows and headers read that list by
 * position.
 */
package fr.raldario.thuit.activities.analysis.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PatientBioAnalysisAdapter extends BioAnalysisAdapter<PatientBioAnalysisAdapter.BiologyHeaderViewHolder> {
    /**
     * Flattened entries from all appointments; null until setPastAppointments first runs.
     */
    private List<AnalysisBeans> mAnalysis;

    public PatientBioAnalysisAdapter(Context context, Environment env, AppointmentBeans appointment) {
        super(context, env, appointment);
    }

    public void setPastAppointments(List<AppointmentBeans> appointments) {
        mAnalysis = new ArrayList<>();
        for (AppointmentBeans appointment : appointments) {
            Collection<AnalysisBeans> analysisList = appointment.getAnalysisList();
            for(AnalysisBeans analysisBean : analysisList) {
                // Only entries that lack their analysis reach the DAO, and a new DAO is created
                // for each lookup. If the lookup throws DaoException the entry is still added
                // without an analysis, so getItem returns null for that row.
                if(analysisBean.getAnalysis() == null) {
                    try {
                        BiologyAnalysisBeans bioAnalysis = new BiologyAnalysisDaoImpl(mContext)
                                .findByServerPK(mEnvironment, analysisBean.getAnalysisPK());
                        analysisBean.setAnalysis(bioAnalysis);
                    } catch (DaoException e) {}
                }

                mAnalysis.add(analysisBean);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public BiologyAnalysisBeans getItem(int position) {
        return mAnalysis.get(position).getAnalysis();
    }

    @Override
    public int getItemCount() {
        return mAnalysis.size();
    }

    @Override
    public long getHeaderId(int position) {
        // The id of the entry's own appointment is the header key, so the entries of one
        // appointment share one header.
        return mAnalysis.get(position).getAppointment().getId();
    }

    @Override
    public BiologyHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_header, parent, false);
        return new BiologyHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(BiologyHeaderViewHolder holder, int position) {
        AppointmentBeans appointment = mAnalysis.get(position).getAppointment();
        // The label shows a date only when there is an appointment with a date.
        if(appointment != null && appointment.getDate() != null) {
            // The long date format follows the device's locale settings and is taken through the
            // application context.
            DateFormat df = android.text.format.DateFormat.getLongDateFormat(mContext.getApplicationContext());
            holder.label.setText(df.format(appointment.getDate()));
        } else {
            // Clearing the text keeps a reused header view from showing an earlier appointment's
            // date.
            holder.label.setText("");
        }
    }

    class BiologyHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        public BiologyHeaderViewHolder(View itemView) {
            super(itemView);
            label = ((TextView) itemView.findViewById(R.id.row_header_label));
        }
    }
}
