/*
 * Shows appointments with their prescriptions, sorted and grouped under one header per patient
 * full name. Each row shows the prescription's renewal date and, once the appointment's enclosure
 * is uploaded, the prescription image loaded with Glide from the app's files directory, otherwise
 * a placeholder. Tapping a row hands its prescription to the callback for full-screen display.
 * setAppointments must run before the view asks for a count, since the list starts out null.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.RecyclerSectionAdapter;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;

import java.io.File;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RenewablesPrescriptionsAdapter
        extends RecyclerSectionAdapter<RenewablesPrescriptionsAdapter.RenewablePatientHeaderViewHolder, RenewablesPrescriptionsAdapter.RenewableViewHolder> {

    protected Context mContext;
    protected Environment mEnvironment;

    /**
     * Receives the tapped row's prescription; it is called without a null check, so it must be
     * non-null.
     */
    protected RenewablCallback mRenewableCallback;

    protected List<AppointmentBeans> mAppointments;

    public RenewablesPrescriptionsAdapter(Context context, Environment environment, RenewablCallback callback) {
        mContext = context;
        mEnvironment = environment;
        mRenewableCallback = callback;
    }

    /**
     * Sorts the given list in place by patient full name, so the caller's list order changes too;
     * the sort brings all rows of one patient together, which the per-patient headers rely on.
     */
    public void setAppointments(List<AppointmentBeans> appointments) {
        mAppointments = appointments;
        Collections.sort(mAppointments, new RenewableComparator());

        notifyDataSetChanged();
    }

    public AppointmentBeans getItem(int position) {
        return mAppointments.get(position);
    }

    @Override
    public int getItemCount() {
        return mAppointments.size();
    }

    class RenewableViewHolder extends RecyclerView.ViewHolder {
        ImageView renewable;
        TextView validity;

        RenewableViewHolder(View itemView) {
            super(itemView);

            renewable = (ImageView) itemView.findViewById(R.id.row_renewable);
            validity = (TextView) itemView.findViewById(R.id.row_validity);
        }
    }

    @Override
    public RenewableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_renewables_prescriptions, parent, false);

        return new RenewableViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RenewableViewHolder holder, int position) {
        AppointmentBeans appointment = mAppointments.get(position);
        final PrescriptionBeans prescription = appointment.getPrescription();

        // Uses the locale's short date format from the application context; each prescription
        // needs a non-null renewal date.
        java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(mContext.getApplicationContext());
        holder.validity.setText(mContext.getResources().getString(
                R.string.appointment_label_attachment_prescription_validity_date,
                format.format(prescription.getDateRenewal())));

        holder.renewable.layout(0, 0, 0, 0);     // TODO: attention, c'est codé en dur ici !!! Ne surtout pas faire ça !!!

        if (appointment.getEnclosure().isUploaded()) {
            // The image file is the prescription link resolved under the app's private files
            // directory.
            File imgFile = new File(mContext.getFilesDir(), prescription.getLink());

            Glide.with(mContext).load(imgFile).into(holder.renewable);
        } else {
            // A load still pending from the row's earlier bind is cancelled first.
            Glide.clear(holder.renewable);
            holder.renewable.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_placeholder));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRenewableCallback.fullScreen(prescription);
            }
        });
    }

    @Override
    public long getHeaderId(int i) {
        AppointmentBeans appointment = mAppointments.get(i);
        PatientBeans patient = appointment.getPatient();

        // The header id is the absolute hash of "Name FirstName", the same string the comparator
        // sorts on, so adjacent rows of one patient share an id; two patients with equal full
        // names fall under one header.
        return Math.abs((patient.getName() + " " + patient.getFirstName()).hashCode());
    }

    class RenewablePatientHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        RenewablePatientHeaderViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.row_renewables_header_sampler);
        }
    }

    @Override
    public RenewablePatientHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_renewables_patient_header, parent, false);

        return new RenewablePatientHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RenewablePatientHeaderViewHolder viewHolder, int position) {
        PatientBeans patient = mAppointments.get(position).getPatient();
        // Builds the same full name that the header id and the sort use.
        String name = patient.getName() + " " + patient.getFirstName();

        viewHolder.name.setText(name);
    }

    class RenewableComparator implements Comparator<AppointmentBeans> {

        @Override
        public int compare(AppointmentBeans a1, AppointmentBeans a2) {
            // Plain String comparison of "Name FirstName", which is case-sensitive: "Ab X" sorts
            // before "Ba X", and "Zz X" sorts before "aa X" because uppercase letters come first.
            return (a1.getPatient().getName() + " " + a1.getPatient().getFirstName())
                    .compareTo(a2.getPatient().getName() + " " + a2.getPatient().getFirstName());
        }
    }

    public interface RenewablCallback {
        /**
         * Called from a row's click listener, on the UI thread, with that row's prescription.
         */
        void fullScreen(PrescriptionBeans prescription);
    }
}
