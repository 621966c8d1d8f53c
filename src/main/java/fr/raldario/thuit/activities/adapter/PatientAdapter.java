/*
 * Backs a sectioned RecyclerView of patients, one row per entry of an in-memory list, grouped
 * under headers keyed by the uppercased first letter of each name. The list is filled through the
 * Filterable path: filtering reloads patients from the DAO using the environment and the patient
 * filter given at construction, and publishing replaces the list and refreshes the view. Row
 * clicks and long clicks go to an optional SelectedListener with the row's current adapter
 * position, so the listener can read the patient back through getItem.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.sql.PatientDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.RecyclerSectionAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.dao.sql.ThuitPatientDaoImpl;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class PatientAdapter
        extends RecyclerSectionAdapter<PatientAdapter.PatientHeaderViewHolder, PatientAdapter.PatientViewHolder>
        implements Filterable {

    private static final String TAG = "fr.raldario";

    private final Context mContext;

    private final Environment mEnvironment;

    /**
     * Criteria handed to the DAO on every filter run; the constraint text passed to the filter
     * plays no part in the query.
     */
    private final PatientDaoImpl.PatientFilter mPatientFilter;

    /**
     * Rows and section headers both index into this list, so its order is the display order.
     */
    private List<PatientBeans> mPatients;

    private SelectedListener selectedListener;

    private ArrayFilter mFilter;

    public PatientAdapter(Context context, Environment environment, PatientDaoImpl.PatientFilter patientFilter) {
        mContext = context;
        mEnvironment = environment;
        mPatients = new ArrayList<>();
        mPatientFilter = patientFilter;
    }

    /**
     * Appends rather than replaces; publishResults calls clear first so that a reload does not
     * duplicate rows.
     */
    public void addAll(Collection<PatientBeans> collection) {
        mPatients.addAll(collection);

        notifyDataSetChanged();
    }

    /**
     * Sends no change notification itself; in the filter path the view is refreshed by the addAll
     * that follows.
     */
    public void clear() {
        mPatients.clear();
    }

    public PatientBeans getItem(int position) {
        return mPatients.get(position);
    }

    class PatientViewHolder extends RecyclerView.ViewHolder {
        ImageView sex;
        TextView name;
        TextView birthdate;
        TextView address;

        PatientViewHolder(View itemView) {
            super(itemView);

            sex = (ImageView) itemView.findViewById(R.id.row_label);
            name = (TextView) itemView.findViewById(R.id.row_detail);
            birthdate = (TextView) itemView.findViewById(R.id.patient_row_birthdate);
            address = (TextView) itemView.findViewById(R.id.patient_row_address);
        }
    }

    @Override
    public PatientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_patient_detail, parent, false);

        return new PatientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PatientViewHolder holder, int position) {
        PatientBeans patient = mPatients.get(position);

        // Only "M", "F" and "I" set an icon. Any other value, null included, clears the image the
        // recycled row already had.
        if ("M".equals(patient.getSex())) {
            holder.sex.setImageResource(R.drawable.ic_patient_sex_m);
        } else if ("F".equals(patient.getSex())) {
            holder.sex.setImageResource(R.drawable.ic_patient_sex_f);
        } else if ("I".equals(patient.getSex())) {
            holder.sex.setImageResource(R.drawable.ic_patient_sex_i);
        } else {
            holder.sex.setImageDrawable(null);
        }
        holder.name.setText(patient.getName() + " " + patient.getFirstName());
        // The string form wins over the Date form and must hold at least eight characters laid out
        // year, month, day, so "19850312" shows as 12/03/1985.
        if (patient.getBirthdayString() != null) {
            String birthDate = patient.getBirthdayString();

            String year = birthDate.substring(0,4);
            String month = birthDate.substring(4,6);
            String day = birthDate.substring(6,8);

            holder.birthdate.setText(day + "/" + month + "/" + year);
            holder.birthdate.setVisibility(View.VISIBLE);
        } else if (patient.getBirthday() != null) {
            // The Date is formatted in UTC with the locale's medium date format, followed by the
            // age computed by DateUtils.
            java.text.DateFormat format = android.text.format.DateFormat.getMediumDateFormat(mContext);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            holder.birthdate.setText(format.format(patient.getBirthday()) + " - " + DateUtils.getAge(mContext, patient.getBirthday()));
            holder.birthdate.setVisibility(View.VISIBLE);
        } else {
            // With neither form the field is hidden, which also hides a date left over from a
            // recycled row.
            holder.birthdate.setVisibility(View.GONE);
        }
        holder.address.setText(address(patient));

        // The listener reads getAdapterPosition at click time instead of capturing position, so
        // the index stays right after rows move without a rebind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedListener != null)
                    selectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selectedListener != null)
                    return selectedListener.onLongPressItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
                else
                    return false;
            }
        });

    }

    /**
     * Joins the first address line, the second line and the town, each followed by a space, then
     * the post code, skipping null parts; parts "A", null, "T", "P" give "A T P", and with no post
     * code the result keeps a trailing space.
     */
    private String address(PatientBeans patient) {
        StringBuilder str = new StringBuilder();

        if (patient.getAdr1() != null) {
            str.append(patient.getAdr1());
            str.append(" ");
        }
        if (patient.getAdr2() != null) {
            str.append(patient.getAdr2());
            str.append(" ");
        }
        if (patient.getTown() != null) {
            str.append(patient.getTown());
            str.append(" ");
        }
        if (patient.getPostCodeNumber() != null) {
            str.append(patient.getPostCodeNumber());
        }

        return str.toString();
    }

    @Override
    public int getItemCount() {
        return mPatients.size();
    }

    /**
     * The id is the uppercased first char, so names starting with 'a' and 'A' share the one
     * section whose header displays "A". The name must be non-empty.
     */
    @Override
    public long getHeaderId(int i) {
        return Character.toUpperCase(mPatients.get(i).getName().charAt(0));
    }

    @Override
    public PatientHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_header_title, parent, false);

        return new PatientHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(fr.raldario.thuit.activities.adapter.PatientAdapter.PatientHeaderViewHolder headerViewHolder, int i) {
        // Uses the same expression as getHeaderId, so the header text is exactly the letter the
        // section is keyed on.
        char header = Character.toUpperCase(mPatients.get(i).getName().charAt(0));
        headerViewHolder.detail.setText(Character.toString(header));
    }

    class PatientHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView detail;

        public PatientHeaderViewHolder(View itemView) {
            super(itemView);

            detail = (TextView) itemView.findViewById(R.id.row_header_title_label);
        }
    }

    @Override
    public Filter getFilter() {
        // One ArrayFilter is created on first request and reused afterwards.
        if(mFilter == null){
            mFilter = new ArrayFilter();
        }

        return mFilter;
    }

    private class ArrayFilter extends Filter {

        /**
         * Runs on the Filter's worker thread. Any DaoException yields an empty list, so a failed
         * load shows no patients rather than keeping the old ones.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();

            List<PatientBeans> patientsList;
            try {
                patientsList = new ThuitPatientDaoImpl(mContext).findBySampler(mEnvironment, mPatientFilter);
            } catch (DaoException e) {
                patientsList = new LinkedList<>();
            }

            result.values = patientsList;
            result.count = patientsList.size();

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread: clear then addAll swaps the whole list, and the
            // notifyDataSetChanged inside addAll redraws it.
            clear();
            addAll((List<PatientBeans>) results.values);
        }
    }

    public SelectedListener getSelectedListener() {
        return selectedListener;
    }

    public void setSelectedListener(SelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

}
