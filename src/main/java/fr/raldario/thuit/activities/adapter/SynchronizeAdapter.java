/*
 * Lists appointments as rows showing the patient's sex icon and name, a subtitle, a text color for
 * the sync state, and urgent and fasting markers. Each bind reads the appointment at that position
 * and the current user's keys from the environment, so the subtitle choice follows the user's
 * settings at bind time. setAppointments only swaps the list reference, so rows already on screen
 * change only when the adapter is told to rebind them.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.utils.GeocodingUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.text.DateFormat;
import java.util.LinkedList;
import java.util.List;

public class SynchronizeAdapter extends RecyclerView.Adapter<SynchronizeAdapter.AppointmentViewHolder> {

    protected Context mContext;
    protected Environment mEnvironment;
    protected List<AppointmentBeans> mAppointments;

    private static final String TAG = "fr.raldario";

    /**
     * Only replaces the reference and does not notify the view. The list must not be null, because
     * getItemCount reads its size.
     */
    public void setAppointments(List<AppointmentBeans> mAppointments) {
        this.mAppointments = mAppointments;
    }

    public SynchronizeAdapter(final Context mContext, final Environment mEnvironment, List<AppointmentBeans> mAppointments) {
        super();
        this.mContext = mContext;
        this.mEnvironment = mEnvironment;
        this.mAppointments = mAppointments;
    }

    @Override
    public AppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_appointments, parent, false);
        return new AppointmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppointmentViewHolder holder, final int position) {

        final AppointmentBeans appointment = mAppointments.get(position);
        final PatientBeans patient = appointment.getPatient();

        // The icon is cleared first so a recycled row never keeps the previous patient's icon. A
        // missing patient, or a sex other than M, F or I, leaves it empty.
        holder.sex.setImageDrawable(null);
        if (patient != null) {
            if ("M".equals(patient.getSex())) {
                holder.sex.setImageResource(R.drawable.ic_patient_sex_m);
            } else if ("F".equals(patient.getSex())) {
                holder.sex.setImageResource(R.drawable.ic_patient_sex_f);
            } else if ("I".equals(patient.getSex())) {
                holder.sex.setImageResource(R.drawable.ic_patient_sex_i);
            }
        }

        if (appointment.getPatient() != null) {
            // Name and first name are joined by one space. With no patient, the text is reset so a
            // recycled row shows nothing.
            holder.name.setText(patient.getName() + " " + patient.getFirstName());
        } else {
            holder.name.setText("");
        }

        // The first user key whose form field is APPOINTMENT_SUBTITLE decides what the subtitle
        // shows. The keys are copied into a new list before scanning.
        List<UserKeyBeans> keys = new LinkedList<>(mEnvironment.getUser().getKeys());

        UserKeyBeans key = null;
        for (UserKeyBeans bean : keys) {
            if (bean.getFormFieldId().equals(UserKeyBeans.APPOINTMENT_SUBTITLE)) {
                key = bean;
                break;
            }
        }

        // With no subtitle key, or with one whose data id is the hour option, the appointment time
        // is shown in the device's time format, which follows the system 12 or 24 hour setting.
        // Any other data id shows the patient's address.
        if (key == null || UserKeyBeans.APPOINTMENT_SUBTITLE_HOUR.equals(key.getDataId())) {
            final DateFormat df = android.text.format.DateFormat.getTimeFormat(mContext.getApplicationContext());
            holder.schedule.setText(df.format(appointment.getDate()));
        } else {
            holder.schedule.setText(GeocodingUtils.getAddress(appointment.getPatient()));
        }

        // Checks run in order, so an error wins over everything else. An appointment that is in
        // error, synced and over is red; one that is synced and over is green; one that is over
        // but not synced is blue; one that is neither over nor in error is black.
        if (appointment.isError()) {
            holder.name.setTextColor(mContext.getResources().getColor(R.color.holo_red_light));
            holder.schedule.setTextColor(mContext.getResources().getColor(R.color.holo_red_light));
        } else if (appointment.isSync() && appointment.isOver()) {
            holder.name.setTextColor(mContext.getResources().getColor(R.color.holo_green_light));
            holder.schedule.setTextColor(mContext.getResources().getColor(R.color.holo_green_light));
        } else if (!appointment.isSync() && appointment.isOver()) {
            holder.name.setTextColor(mContext.getResources().getColor(R.color.holo_blue_light));
            holder.schedule.setTextColor(mContext.getResources().getColor(R.color.holo_blue_light));
        } else {
            holder.name.setTextColor(mContext.getResources().getColor(android.R.color.black));
            holder.schedule.setTextColor(mContext.getResources().getColor(android.R.color.black));
        }

        // Gestion de l'élément "urgent"
        if (CatalogDao.APPOINTMENT_MODE_URGENT.equals(appointment.getModeId()) || CatalogDao.APPOINTMENT_MODE_URGENT_AND_FASTING.equals(appointment.getModeId())) {
            holder.urgent.setVisibility(View.VISIBLE);
        } else {
            holder.urgent.setVisibility(View.INVISIBLE);
        }

        // Gestion de l'élément "à jeun"
        if (CatalogDao.APPOINTMENT_MODE_FASTING.equals(appointment.getModeId()) || CatalogDao.APPOINTMENT_MODE_URGENT_AND_FASTING.equals(appointment.getModeId())) {
            holder.fasting.setVisibility(View.VISIBLE);
        } else {
            holder.fasting.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mAppointments.size();
    }

    /**
     * Holds the five row views, looked up once per inflated row, so binding does not search the
     * view tree again.
     */
    class AppointmentViewHolder extends RecyclerView.ViewHolder {

        ImageView urgent;
        ImageView sex;
        TextView name;
        ImageView fasting;
        TextView schedule;

        public AppointmentViewHolder(View itemView) {
            super(itemView);

            urgent = (ImageView) itemView.findViewById(R.id.row_appointment_urgent);
            sex = (ImageView) itemView.findViewById(R.id.row_appointment_sex);
            name = (TextView) itemView.findViewById(R.id.row_appointment_name);
            fasting = (ImageView) itemView.findViewById(R.id.row_appointment_fasting);
            schedule = (TextView) itemView.findViewById(R.id.row_appointment_schedule);
        }
    }
}
