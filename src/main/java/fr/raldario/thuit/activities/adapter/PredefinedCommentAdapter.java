/*
 * Lists predefined comments in a RecyclerView, each with a checkbox icon that is ticked when the
 * appointment already has a sentence pointing at that comment. Taps on the row or on the icon are
 * passed to an optional SelectedListener with the bound position; the adapter itself never changes
 * the appointment, and an icon changes only when its row is bound again.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.SentenceBeans;

import java.util.List;

public class PredefinedCommentAdapter extends RecyclerView.Adapter<PredefinedCommentAdapter.CommentViewHolder> {

    private final Environment mEnvironment;
    private final Context mContext;

    private List<CatalogBeans> mComments;
    /**
     * Read on every bind to work out which comments are checked.
     */
    private AppointmentBeans mAppointment;

    private SelectedListener mSelectedListener;

    /**
     * The list passed as comments becomes the comment list and is not copied.
     */
    public PredefinedCommentAdapter(Context context, Environment environment, List<CatalogBeans> comments, AppointmentBeans appointment) {
        mContext = context;
        mEnvironment = environment;
        mComments = comments;
        mAppointment = appointment;
    }

    /**
     * Replaces the list by reference and redraws every row.
     */
    public void setComments(List<CatalogBeans> comments) {
        mComments = comments;
        notifyDataSetChanged();
    }

    public CatalogBeans getItem(int position) {
        return mComments.get(position);
    }


    class CommentViewHolder extends RecyclerView.ViewHolder {
        ImageView checkBox;
        TextView label;

        public CommentViewHolder(View itemView) {
            super(itemView);

            checkBox = (ImageView) itemView.findViewById(R.id.row_comment_checkbox);
            label = (TextView) itemView.findViewById(R.id.row_comment_label);
        }
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_predefined_comment, parent, false);

        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CommentViewHolder holder, final int position) {
        final CatalogBeans comment = mComments.get(position);

        holder.label.setText(comment.getLabel());

        // A comment is checked when any sentence's catalog key equals its server key; the scan
        // stops at the first match, and each sentence needs a non-null catalog key.
        boolean isChecked = false;

        for (SentenceBeans sentence : mAppointment.getSentenceList()) {
            if (sentence.getCatalogPK().equals(comment.getServerPK())) {
                isChecked = true;
                break;
            }
        }

        if (isChecked)
            holder.checkBox.setImageResource(R.drawable.ic_checkbox_checked);
        else
            holder.checkBox.setImageResource(R.drawable.ic_checkbox_uncheck);

        // One listener is set on both the row and the checkbox view, so a tap on either reports
        // the same item. It captures the position given at bind time rather than reading
        // getAdapterPosition at click time.
        View.OnClickListener checkListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedListener != null)
                    mSelectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, position);
            }
        };

        holder.itemView.setOnClickListener(checkListener);
        holder.checkBox.setOnClickListener(checkListener);
    }

    @Override
    public int getItemCount() {
        // Sized by the comment list alone; the appointment's sentences add no rows.
        return mComments.size();
    }

    public SelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    public void setSelectedListener(SelectedListener selectedListener) {
        mSelectedListener = selectedListener;
    }
}
