/*
 * Lists enterprises with a checkbox that shows whether the current user holds a key linked to each
 * enterprise. For each row, binding scans the user's keys for one whose form field id matches the
 * field derived from the enterprise's entity type and whose data id equals the enterprise's server
 * key. setEnterprises replaces the list and refreshes the view, and row clicks go to the
 * SelectedListener with the current adapter position.
 */
package fr.raldario.thuit.activities.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.sql.UserKeyDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DepositAdapter extends RecyclerView.Adapter<DepositAdapter.DepositViewHolder> {

    private static final String TAG = "fr.raldario";

    private SelectedListener mSelectedListener;

    protected Activity mContext;

    protected Environment mEnvironment;

    private List<EnterpriseBeans> mEnterprises;

    public DepositAdapter(Activity context, Environment environment) {
        this.mContext = context;
        this.mEnvironment = environment;
        mEnterprises = new ArrayList<EnterpriseBeans>();
    }

    /**
     * Keeps the given list by reference and refreshes every row.
     */
    public void setEnterprises(List<EnterpriseBeans> entreprises) {
        mEnterprises = entreprises;
        notifyDataSetChanged();
    }

    @Override
    public DepositViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_deposit, parent, false);

        return new DepositViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final DepositViewHolder holder, final int position) {

        final EnterpriseBeans enterprise = mEnterprises.get(position);

        // Resets to unchecked first, because a recycled holder may still show a checked box.
        holder.checkbox.setImageResource(R.drawable.ic_checkbox_uncheck);

        holder.name.setText(enterprise.getName());

        Collection<UserKeyBeans> userKeys = mEnvironment.getUser().getKeys();
        for (UserKeyBeans key : userKeys) {
            // The key must belong to the form field that UserKeyDaoImpl.recoverFormField returns
            // for this enterprise's entity type.
            if (key.getFormFieldId().equals(UserKeyDaoImpl.recoverFormField(enterprise.getEntityType()))) {
                // The server key is parsed as a Long, so it must be numeric. For example, "42"
                // matches a data id of 42. The loop stops at the first match.
                if (key.getDataId() != null && key.getDataId().equals(Long.valueOf(enterprise.getServerPK()))) {
                    holder.checkbox.setImageResource(R.drawable.ic_checkbox_checked);
                    break;
                }
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks are ignored until a listener is set.
                if (mSelectedListener != null) {
                    mSelectedListener
                            .onSelectedItem(mContext, mEnvironment, holder.itemView,
                                    holder.getAdapterPosition());
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mEnterprises.size();
    }

    public EnterpriseBeans getItem(int position) {
        return mEnterprises.get(position);
    }

    public SelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    public void setSelectedListener(SelectedListener listener) {
        mSelectedListener = listener;
    }

    class DepositViewHolder extends RecyclerView.ViewHolder {

        ImageView checkbox;

        TextView name;

        public DepositViewHolder(View v) {
            super(v);
            checkbox = (ImageView) v.findViewById(R.id.row_deposit_checkbox);
            name = (TextView) v.findViewById(R.id.row_deposit_name);
        }

    }

}
