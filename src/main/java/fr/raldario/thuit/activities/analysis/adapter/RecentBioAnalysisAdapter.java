/*
 * Lists the biology analyses from a set of appointments, with one header per appointment showing
 * the patient's name, first name and the appointment date. setPastAppointments flattens the
 * analyses of all given appointments into one list. It loads any analysis not yet attached from
 * the local DAO, then refreshes the display. Rows and headers then read that list by position.
 */
package fr.raldario.thuit.activities.analysis.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RecentBioAnalysisAdapter extends BioAnalysisAdapter<RecentBioAnalysisAdapter.BiologyHeaderViewHolder> {
    /**
     * Flattened entries; null until setPastAppointments first runs.
     */
    private List<AnalysisBeans> mAnalysis;

    public RecentBioAnalysisAdapter(Context context, Environment env, AppointmentBeans appointment) {
        super(context, env, appointment);
    }

    public void setPastAppointments(List<AppointmentBeans> appointments) {
        mAnalysis = new ArrayList<>();
        for (AppointmentBeans appointment : appointments) {
            Collection<AnalysisBeans> analysisList = appointment.getAnalysisList();
            for(AnalysisBeans analysisBean : analysisList) {
                // A DaoException leaves the entry without its analysis but still listed, so
                // getItem returns null for that row.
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
        // Each label part is added only when present. With name N, first name F and a date, the
        // text is "N F - <long date>". With no first name it is "N <long date>". With a first name
        // but no date it ends in " - ".
        StringBuilder labelBuilder = new StringBuilder();
        if(appointment.getPatient().getName() != null) {
            labelBuilder.append(appointment.getPatient().getName()).append(" ");
        }
        if(appointment.getPatient().getFirstName() != null) {
            labelBuilder.append(appointment.getPatient().getFirstName()).append(" - ");
        }
        if(appointment.getDate() != null) {
            // The long date format follows the device's locale settings.
            java.text.DateFormat df = DateFormat.getLongDateFormat(mContext.getApplicationContext());
            labelBuilder.append(df.format(appointment.getDate()));
        }
        // The label is set even when it is empty, so a reused header view never keeps an older
        // label.
        holder.label.setText(labelBuilder.toString());
    }

    class BiologyHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        public BiologyHeaderViewHolder(View itemView) {
            super(itemView);
            label = ((TextView) itemView.findViewById(R.id.row_header_label));
        }
    }
}
