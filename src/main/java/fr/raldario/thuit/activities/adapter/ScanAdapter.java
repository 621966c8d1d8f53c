/*
 * Shows one row per catalog entry of a scan list and fills each row with the barcode number that
 * the appointment already holds for that entry's type. Rows are matched to barcodes on every bind
 * by comparing the catalog server key with each barcode's type key. Taps on a row or on its clear
 * button go to the listener set through setSelectedListener, along with the context, environment,
 * row view and current position; with no listener set, taps do nothing. setScans swaps the list
 * and redraws every row, while the appointment stays the one given at construction.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;

import java.util.List;

public class ScanAdapter extends RecyclerView.Adapter<ScanAdapter.ScanViewHolder> {

    private final Context mContext;
    private final Environment mEnvironment;

    private List<CatalogBeans> mScans;
    private ScanSelectedListener mSelectedListener;

    private AppointmentBeans mAppointment;

    public ScanAdapter(final Context mContext, final Environment mEnvironment, final List<CatalogBeans> mScans, final AppointmentBeans mAppointment) {
        super();
        this.mContext = mContext;
        this.mEnvironment = mEnvironment;
        this.mScans = mScans;
        this.mAppointment = mAppointment;
    }

    /**
     * Replaces the whole list and redraws all rows. The list must not be null, since getItemCount
     * and binding read it directly.
     */
    public void setScans(final List<CatalogBeans> scans) {
        this.mScans = scans;
        notifyDataSetChanged();
    }

    public CatalogBeans getItem(final int position) {
        return mScans.get(position);
    }

    @Override
    public ScanAdapter.ScanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_scan, parent, false);

        return new ScanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ScanViewHolder holder, final int position) {

        final CatalogBeans beans = mScans.get(position);

        BarCodeBeans tmpBarCode = null;

        // Linear scan that keeps the first barcode whose type key equals this entry's server key.
        // For example, with barcodes of types 3 and 7 and an entry keyed 7, the second barcode's
        // number is shown.
        for (BarCodeBeans barCode : mAppointment.getBarcodeList()) {
            if (barCode.getTypePK().equals(beans.getServerPK())) {
                tmpBarCode = barCode;
                break;
            }
        }

        final BarCodeBeans barCode = tmpBarCode;


        holder.label.setText(beans.getLabel());

        // Holders are recycled, so both branches reset the value text and the clear button's
        // visibility. The clear button only appears for an entry that already has a barcode.
        if (barCode != null) {
            holder.value.setText(barCode.getNumber());
            holder.clear.setVisibility(View.VISIBLE);
            holder.clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectedListener != null) {
                        // getAdapterPosition is read at click time, so the position follows later
                        // changes to the list rather than the one at bind time.
                        mSelectedListener.onClearItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
                    }
                }
            });
        } else {
            holder.clear.setVisibility(View.GONE);
            holder.value.setText("");
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedListener != null) {
                    mSelectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mScans.size();
    }

    class ScanViewHolder extends RecyclerView.ViewHolder {

        TextView label;
        TextView value;
        TextView clear;

        public ScanViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.clinic_scan_label);
            value = (TextView) itemView.findViewById(R.id.row_scan_value);
            clear = (Button) itemView.findViewById(R.id.row_scan_clear);
        }
    }

    public ScanSelectedListener getSelectedListener() {
        return this.mSelectedListener;
    }

    public void setSelectedListener(ScanSelectedListener selectedListener) {
        this.mSelectedListener = selectedListener;
    }

    /**
     * Adds a clear action to the plain selection callback, with the same arguments as the row tap.
     */
    public interface ScanSelectedListener extends SelectedListener {
        public void onClearItem(final Context context,
                                final Environment env,
                                final View view,
                                int position);
    }
}
