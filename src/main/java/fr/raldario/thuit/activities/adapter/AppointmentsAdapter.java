/*
 * Shows the user's appointments as a list sorted and grouped by status. Each row gives the
 * patient's sex icon and name, a time or address subtitle, a colour for the status, and urgent or
 * fasting markers. The list is held in mAppointments and sorted in place by AppointmentComparator
 * whenever it is replaced or an item is refreshed. Each position's status ordinal becomes its
 * header id, so rows of the same status share an id and, thanks to the sort, sit next to each
 * other. Clicks and long clicks go to an optional SelectedListener with the holder's current
 * adapter position, and the subtitle type follows the current user's keys from the Environment.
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
import fr.raldario.thuit.activities.utils.RecyclerSectionAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans.Status;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Cette classe permet d'afficher l'ensemble des rendez-vous de l'utilisateur et leur statut.
 */
public class AppointmentsAdapter
        extends RecyclerSectionAdapter<AppointmentsAdapter.AppointmentHeaderViewHolder, AppointmentsAdapter.AppointmentViewHolder> {

    private static final String TAG = "fr.raldario";
    /**
     * Caches the row's views once per inflation so that binding only updates their content.
     */
    class AppointmentViewHolder extends RecyclerView.ViewHolder {

        ImageView urgent;
        ImageView sex;
        TextView name;
        ImageView fasting;
        TextView schedule;

        public AppointmentViewHolder(View itemView) {
            super(itemView);

            this.urgent = (ImageView) itemView.findViewById(R.id.row_appointment_urgent);
            this.sex = (ImageView) itemView.findViewById(R.id.row_appointment_sex);
            this.name = (TextView) itemView.findViewById(R.id.row_appointment_name);
            this.fasting = (ImageView) itemView.findViewById(R.id.row_appointment_fasting);
            this.schedule = (TextView) itemView.findViewById(R.id.row_appointment_schedule);
        }
    }

    /**
     * Holds the single title view of a status section header.
     */
    class AppointmentHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView detail;

        public AppointmentHeaderViewHolder(View itemView) {
            super(itemView);
            this.detail = (TextView) itemView.findViewById(R.id.row_header_title_label);
        }
    }

    private final Context mContext;

    private final Environment mEnvironment;
    /**
     * Kept sorted by AppointmentComparator; positions in this list are the adapter positions used
     * by binding, header ids and getItem.
     */
    private List<AppointmentBeans> mAppointments;

    /**
     * Optional: when null, clicks are ignored and long clicks report that they were not handled.
     */
    private SelectedListener selectedListener;

    /**
     * @param context Le contexte de l'application.
     * @param environment L'environnement.
     */
    public AppointmentsAdapter(Context context, Environment environment) {
        mContext = context;
        mEnvironment = environment;
        mAppointments = new ArrayList<>();
    }

    /**
     * Cette méthode permet d'envoyer une liste de rendez-vous à l'adapter.
     *
     * @param appointments La liste des rendez-vous de l'utilisateur.
     */
    public void setAppointments(List<AppointmentBeans> appointments) {
        // Keeps the caller's list itself and sorts it in place, so the caller's list order changes
        // too; this method does not call notifyDataSetChanged.
        mAppointments = appointments;
        Collections.sort(mAppointments, new AppointmentComparator());
    }

    /**
     * @param appointment Un rendez-vous dont il est necessaire de mettre à jour l'interface.
     */
    public void refresh(AppointmentBeans appointment) {
        // Replaces the appointment with the same id at its current index, then re-sorts, since a
        // changed status or date can move it to another section.
        for (AppointmentBeans appt : mAppointments) {
            if (appt.getId() == appointment.getId()) {
                int index = mAppointments.indexOf(appt);
                mAppointments.set(index, appointment);
                Collections.sort(mAppointments, new AppointmentComparator());
                notifyDataSetChanged();
                return;
            }
        }
        // No appointment with that id exists yet, so it is appended and the whole list is
        // re-sorted.
        mAppointments.add(appointment);
        Collections.sort(mAppointments, new AppointmentComparator());
        notifyDataSetChanged();
    }

    /**
     * @return La liste des rendez-vous de l'utilisateur.
     */
    public List<AppointmentBeans> getList() {
        return mAppointments;
    }

    @Override
    public AppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_appointments, parent, false);

        return new AppointmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AppointmentViewHolder holder, int position) {
        final AppointmentBeans appt = mAppointments.get(position);
        final PatientBeans patient = appt.getPatient();
        // Cleared first because holders are recycled; a patient with no sex or an unknown code
        // then shows no icon instead of the previous row's icon.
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
        // With no patient, the name is set to empty so that a recycled holder does not keep
        // another patient's name.
        if (appt.getPatient() != null) {
            holder.name.setText(patient.getName() + " " + patient.getFirstName());
        } else {
            holder.name.setText("");
        }

        // Looks for the user's APPOINTMENT_SUBTITLE key; the first match wins.
        List<UserKeyBeans> keys = new LinkedList<>(mEnvironment.getUser().getKeys());
        UserKeyBeans userKey = null;
        for (UserKeyBeans key : keys) {
            if (key.getFormFieldId().equals(UserKeyBeans.APPOINTMENT_SUBTITLE)) {
                userKey = key;
                break;
            }
        }

        // With no such key, or with the hour setting, the subtitle is a time in the device's 12 or
        // 24 hour format: the sample time once the appointment is over, otherwise the planned
        // time; any other setting shows the patient's address.
        if (userKey == null || userKey.getDataId().equals(UserKeyBeans.APPOINTMENT_SUBTITLE_HOUR)) {
            final DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(mContext.getApplicationContext());
            if (appt.isOver()) {
                holder.schedule.setText(dateFormat.format(appt.getDateSample()));
            } else {
                holder.schedule.setText(dateFormat.format(appt.getDate()));
            }
        } else {
            holder.schedule.setText(GeocodingUtils.getAddress(appt.getPatient()));
        }

        // DONE and COLLECTED share the blue colour. A status outside these branches leaves the
        // colours that the recycled holder had before.
        if (appt.getStatus() == AppointmentBeans.Status.ERROR) {
            holder.name.setTextColor(mContext.getResources().getColor(R.color.holo_red_light));
            holder.schedule.setTextColor(mContext.getResources().getColor(R.color.holo_red_light));
        } else if (appt.getStatus() == AppointmentBeans.Status.SYNCHRONIZED) {
            holder.name.setTextColor(mContext.getResources().getColor(R.color.holo_green_light));
            holder.schedule.setTextColor(mContext.getResources().getColor(R.color.holo_green_light));
        } else if (appt.getStatus() == AppointmentBeans.Status.DONE || appt.getStatus() == AppointmentBeans.Status.COLLECTED) {
            holder.name.setTextColor(mContext.getResources().getColor(R.color.holo_blue_light));
            holder.schedule.setTextColor(mContext.getResources().getColor(R.color.holo_blue_light));
        } else if (appt.getStatus() == AppointmentBeans.Status.TODO) {
            holder.name.setTextColor(mContext.getResources().getColor(android.R.color.black));
            holder.schedule.setTextColor(mContext.getResources().getColor(android.R.color.black));
        }

        // Reads getAdapterPosition when the click happens, so the reported position follows later
        // re-sorts.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedListener != null) {
                    selectedListener.onSelectedItem(mContext, mEnvironment, v, holder.getAdapterPosition());
                }
            }
        });

        // Returns the listener's result so the listener decides whether the long press is
        // consumed; without a listener, false lets the normal click handling proceed.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selectedListener != null) {
                    return selectedListener.onLongPressItem(mContext, mEnvironment, v, holder.getAdapterPosition());
                }
                return false;
            }
        });

        // The urgent-and-fasting mode turns on both markers. The urgent marker is hidden with
        // INVISIBLE, which keeps its space, while the fasting marker below uses GONE, which frees
        // its space.
        if (CatalogDao.APPOINTMENT_MODE_URGENT.equals(appt.getModeId()) || CatalogDao.APPOINTMENT_MODE_URGENT_AND_FASTING.equals(appt.getModeId())) {
            holder.urgent.setVisibility(View.VISIBLE);
        } else {
            holder.urgent.setVisibility(View.INVISIBLE);
        }
        if (CatalogDao.APPOINTMENT_MODE_FASTING.equals(appt.getModeId()) || CatalogDao.APPOINTMENT_MODE_URGENT_AND_FASTING.equals(appt.getModeId())) {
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
     * @param index L'index d'un rendez-vous.
     * @return Le rendez-vous.
     */
    public AppointmentBeans getItem(int index) {
        return mAppointments.get(index);
    }

    @Override
    public long getHeaderId(int position) {
        return mAppointments.get(position).getStatus().ordinal();
    }

    @Override
    public AppointmentHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header_title, parent, false);

        return new AppointmentHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(AppointmentHeaderViewHolder holder, int position) {
        // The header title is chosen from the status of the appointment at the given position;
        // each of the five statuses maps to its own string resource.
        final AppointmentBeans appt = mAppointments.get(position);
        int resourceId = 0;
        switch (appt.getStatus()) {
            case TODO:
                resourceId = R.string.appointments_label_appointment;
                break;
            case DONE:
                resourceId = R.string.appointments_label_done;
                break;
            case COLLECTED:
                resourceId = R.string.appointments_label_collected;
                break;
            case SYNCHRONIZED:
                resourceId = R.string.appointments_label_sync;
                break;
            case ERROR:
                resourceId = R.string.appointments_label_error;
                break;
        }
        holder.detail.setText(resourceId);
    }

    /**
     * @return L'interface permettant de sélectionner un item.
     */
    public SelectedListener getSelectedListener() {
        return selectedListener;
    }

    /**
     * @param selectedListener L'interface permettant de sélectionner un item.
     */
    public void setSelectedListener(SelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    class AppointmentComparator implements Comparator<AppointmentBeans> {
        @Override
        public int compare(AppointmentBeans a1, AppointmentBeans a2) {
            Status status1 = a1.getStatus();
            Status status2 = a2.getStatus();

            if (status1 == status2) {
                if (status1 == Status.TODO) {
                    return a1.getDate().compareTo(a2.getDate());
                } else {
                    return a2.getDateSample().compareTo(a1.getDateSample());
                }
            }

            // Each check runs only when the statuses differ, so whichever side holds the named
            // status goes first.
            if (status1 == Status.TODO || status2 == Status.TODO) {
                return (status1 == Status.TODO) ? -1 : 1;
            }

            if (status1 == Status.DONE || status2 == Status.DONE) {
                return (status1 == Status.DONE) ? -1 : 1;
            }

            if (status1 == Status.SYNCHRONIZED || status2 == Status.SYNCHRONIZED) {
                return (status1 == Status.SYNCHRONIZED) ? -1 : 1;
            }

            if (status1 == Status.ERROR || status2 == Status.ERROR) {
                return (status1 == Status.ERROR) ? -1 : 1;
            }

            return 0;
        }

    }
}
