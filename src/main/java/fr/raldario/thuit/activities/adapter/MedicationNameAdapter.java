/*
 * Lists medications by label for spinners and maps a numeric medication id to a list position or a
 * medication. Lookups parse each medication's server key as a long and compare it with the id.
 * When no medication matches, the first entry is returned.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import fr.raldario.core.beans.MedicationBeans;
import fr.raldario.thuit.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter utilisé pour afficher le nom des médicaments dans des Spinners
 */
public class MedicationNameAdapter extends BaseAdapter implements Filterable {

    /**
     * Context de l'application
     */
    private Context mContext;

    /**
     * Starts empty so getCount returns 0 before setMedications is called.
     */
    private List<MedicationBeans> mMedications;


    public MedicationNameAdapter(Context context){
        mContext = context;

        mMedications = new ArrayList<>();
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, then triggers a refresh.
     */
    public void setMedications(List<MedicationBeans> medications){
        mMedications = medications;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMedications.size();
    }

    @Override
    public Object getItem(int position) {
        return mMedications.get(position);
    }

    /**
     * Returns the index of the first medication whose parsed server key equals the id, or 0 when
     * none matches. A server key that is not numeric makes Long.valueOf throw
     * NumberFormatException.
     */
    public int getPosition(long medicationId){
        for(MedicationBeans medication : mMedications){
            if(Long.valueOf(medication.getServerPK()) == medicationId){
                return mMedications.indexOf(medication);
            }
        }
        return 0;
    }

    /**
     * Uses the same search as getPosition. When nothing matches it returns the first medication,
     * and on an empty list get(0) throws IndexOutOfBoundsException.
     */
    public MedicationBeans getMedication(long medicationId){
        for(MedicationBeans medication : mMedications){
            if(Long.valueOf(medication.getServerPK()) == medicationId){
                return medication;
            }
        }
        return mMedications.get(0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);

        // A recycled view is reused as-is, so the root of row_spinner_label_left must be a
        // TextView.
        TextView rowView = (TextView) convertView;
        if (rowView == null) {
            rowView = (TextView) inflater.inflate(R.layout.row_spinner_label_left, parent, false);
        }

        MedicationBeans medication = mMedications.get(position);
        rowView.setText(medication.getLabel());

        return rowView;
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
