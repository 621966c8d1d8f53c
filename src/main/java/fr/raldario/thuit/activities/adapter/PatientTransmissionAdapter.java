/*
 * Supplies a spinner with the labels of a list of catalog entries, and maps a server key back to
 * the spinner position to preselect.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;

import java.util.ArrayList;
import java.util.List;

public class PatientTransmissionAdapter extends BaseAdapter {

    private static final String TAG = "fr.raldario";

    private Context mContext;
    private Environment mEnvironment;
    private List<CatalogBeans> mTransmissions;

    public PatientTransmissionAdapter(Context context, Environment environment) {
        mContext = context;
        mEnvironment = environment;
        mTransmissions = new ArrayList<>();
    }

    /**
     * Keeps the given list itself rather than a copy, then redraws the spinner.
     */
    public void setTransmissions(List<CatalogBeans> transmissions) {
        mTransmissions = transmissions;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTransmissions.size();
    }

    @Override
    public Object getItem(int position) {
        return mTransmissions.get(position);
    }

    /**
     * Returns the index of the first entry whose server key equals the argument, or 0 when none
     * matches, so an unknown key selects the first entry; every entry's server key must be
     * non-null.
     */
    public int getPosition(String transmission) {
        int position = 0;

        for (CatalogBeans t : mTransmissions) {
            if (t.getServerPK().equals(transmission)) {
                position = mTransmissions.indexOf(t);
                break;
            }
        }

        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row from convertView is reused and only a null one is inflated; either way
        // its label is overwritten with the entry at position.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup row = (ViewGroup) convertView;

        if (row == null)
            row = (ViewGroup) inflater.inflate(R.layout.spinner_right_align, parent, false);

        TextView label = (TextView) row.findViewById(R.id.spinner_label);
        CatalogBeans t = mTransmissions.get(position);

        label.setText(t.getLabel());

        return row;
    }
}
