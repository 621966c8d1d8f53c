/*
 * Feeds a spinner-style list of EnterpriseBeans with an extra blank entry at position 0. Spinner
 * position p maps to collector index p - 1 in getItem, getView and getPosition. When there are no
 * collectors, the single row shows the "deposit empty" string instead of a blank.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.view.Gravity;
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

public class CollectorAdapter extends BaseAdapter {

    private static final String TAG = "fr.raldario";

    private Context mContext;

    private Environment mEnvironment;

    private List<EnterpriseBeans> mCollectors;

    private boolean mCenterText;

    public CollectorAdapter(Context context, Environment environment) {
        this.mContext = context;
        this.mEnvironment = environment;
        mCollectors = new ArrayList<EnterpriseBeans>();
    }

    public void setCenterText(boolean centerText) {
        mCenterText = centerText;
    }

    public List<EnterpriseBeans> getCollectors() {
        return mCollectors;
    }

    public void setCollectors(Collection<EnterpriseBeans> collectors) {
        // Copies the given collection into a new list, so later changes to the caller's collection
        // do not show here. It does not call notifyDataSetChanged.
        mCollectors = new LinkedList<EnterpriseBeans>(collectors);
    }

    /**
     * Reports whether the collector list is empty, not whether the adapter has rows, since
     * getCount is never 0.
     */
    public boolean isEmpty() {
        return mCollectors.isEmpty();
    }

    @Override
    public int getCount() {
        // Always at least one row: no collectors gives 1, and three collectors give 4 (blank plus
        // three).
        if (mCollectors.isEmpty()) {
            return 1;
        } else {
            return mCollectors.size() + 1;
        }
    }

    @Override
    public Object getItem(final int position) {
        // Position 0 is the blank entry; for example, position 2 returns collector index 1.
        if (position == 0) {
            return null;
        } else {
            return mCollectors.get(position - 1);
        }
    }

    /**
     * Linear search that returns the spinner position, so a key found at index 1 gives 2. An
     * unknown key returns 0, which selects the blank entry.
     */
    public int getPosition(String serverPk) {
        for (int i = 0; i < mCollectors.size(); i++) {
            if (mCollectors.get(i).getServerPK().equals(serverPk)) {
                return i + 1;
            }
        }

        return 0;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override

    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = convertView;
        // Reuses the recycled row when one is given and inflates only when none is.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.spinner_right_align, parent, false);
        }

        TextView label = (TextView) rowView.findViewById(R.id.spinner_label);

        // The empty check comes first, so position 0 shows the empty message rather than a blank.
        if (mCollectors.isEmpty()) {
            label.setText(R.string.appointment_label_deposit_empty);
        } else if (position == 0) {
            label.setText(null);
        } else {
            EnterpriseBeans value = mCollectors.get(position - 1);
            label.setText(value.getName());
        }

        // Gravity is changed only when centering is enabled; otherwise the layout's own gravity
        // applies.
        if (mCenterText) {
            label.setGravity(Gravity.CENTER);
        }
        return rowView;
    }
}
