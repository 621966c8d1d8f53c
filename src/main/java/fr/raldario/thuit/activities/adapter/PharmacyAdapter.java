/*
 * Supplies a spinner whose first row is blank, followed by one row per pharmacy name; when there
 * are no pharmacies the only row shows an "empty" message instead.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class PharmacyAdapter extends BaseAdapter {

    private static final String TAG = "fr.raldario";

    private Context mContext;
    private Environment mEnvironment;
    private List<EnterpriseBeans> mPharmacies;

    public PharmacyAdapter(Context context, Environment environment) {
        mContext = context;
        mEnvironment = environment;
        mPharmacies = new ArrayList<>();
    }

    public List<EnterpriseBeans> getPharmacies() {
        return mPharmacies;
    }

    /**
     * Copies the collection into a new list, so later changes to the argument do not show; no
     * change notification is sent from here.
     */
    public void setPharmacies(Collection<EnterpriseBeans> enterprises) {
        mPharmacies = new LinkedList<>(enterprises);
    }

    /**
     * Reports empty when there are no pharmacies even though getCount still returns 1 for the
     * message row.
     */
    @Override
    public boolean isEmpty() {
        return mPharmacies.isEmpty();
    }

    @Override
    public int getCount() {
        if (mPharmacies.isEmpty())
            return 1;
        else
            return mPharmacies.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the blank row and maps to null; position n maps to pharmacy n - 1.
        if (position == 0)
            return null;
        else
            return mPharmacies.get(position - 1);
    }

    /**
     * Returns the spinner position of the first pharmacy whose server key matches, that is its
     * list index plus one, or 0 (the blank row) when none matches; a match at list index 2 gives
     * 3.
     */
    public int getPosition(String pharmacy) {
        int position = 0;

        for (EnterpriseBeans e : mPharmacies) {
            if (e.getServerPK().equals(pharmacy)) {
                position = mPharmacies.indexOf(e) + 1;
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
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup row = (ViewGroup) convertView;

        if (row == null)
            row = (ViewGroup) inflater.inflate(R.layout.spinner_right_align, parent, false);

        TextView label = (TextView) row.findViewById(R.id.spinner_label);

        // The empty check comes first, so with no pharmacies row 0 shows the message rather than a
        // blank.
        if (mPharmacies.isEmpty())
            label.setText(R.string.appointment_label_pharmacy_empty);
        else if (position == 0)
            label.setText(null);
        else
            label.setText(mPharmacies.get(position -1).getName());

        return row;
    }
}
