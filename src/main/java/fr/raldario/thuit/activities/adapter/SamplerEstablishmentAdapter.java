/*
 * Supplies a spinner from two parallel lists: the sampler establishments decide the row count, the
 * selection lookup and getItem, while the establishment samples supply the names shown. Entry i of
 * each list must describe the same row, and the sample list must be set, with at least as many
 * entries, before any row is drawn.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;

import java.util.ArrayList;
import java.util.List;

public class SamplerEstablishmentAdapter extends BaseAdapter {

    private static final String TAG = "fr.raldario";

    private Context mContext;
    private Environment mEnvironment;
    private List<SamplerEstablishmentBeans> mSamplerEstablishments;
    private List<EstablishmentSampleBeans> mEstablishmentSamples;

    public SamplerEstablishmentAdapter(Context context, Environment environment) {
        mContext = context;
        mEnvironment = environment;
        mSamplerEstablishments = new ArrayList<>();
    }

    /**
     * Both setters keep the lists by reference and send no change notification.
     */
    public void setSamplerEstablishments(List<SamplerEstablishmentBeans> samplerEstablishments) {
        mSamplerEstablishments = samplerEstablishments;
    }

    public void setEstablishmentSamples(List<EstablishmentSampleBeans> establishmentSamples) {
        mEstablishmentSamples = establishmentSamples;
    }

    @Override
    public int getCount() {
        return mSamplerEstablishments.size();
    }

    @Override
    public Object getItem(int position) {
       return mSamplerEstablishments.get(position);
    }

    /**
     * Returns the index of the first sampler establishment whose establishment sample id, written
     * as a decimal string, equals the argument, or 0 when none matches; "42" matches id 42. The
     * argument must be non-null.
     */
    public int getPosition(String establishmentSample){
        int position = 0;

        for (SamplerEstablishmentBeans se : mSamplerEstablishments) {
            if (establishmentSample.equals(Long.toString(se.getEstablishmentSampleId()))) {
                position = mSamplerEstablishments.indexOf(se);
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
        // The name comes from the second list at the same position, not from the item getItem
        // returns.
        EstablishmentSampleBeans se = mEstablishmentSamples.get(position);

        label.setText(se.getName());

        return row;
    }
}
