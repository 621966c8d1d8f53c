/*
 * Shows one row per date from a map of date to count, newest date first. The constructor copies
 * the map's keys into a list and sorts them in reverse order. Binding then looks up each date's
 * count in the same map and highlights today's date. Row clicks go to the SelectedListener with
 * the current adapter position. The key list is a snapshot taken at construction, so dates added
 * to the map later get no row.
 */
package fr.raldario.thuit.activities.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.CalendarViewHolder> {

    private static final String TAG = "fr.raldario";

    private SelectedListener mSelectedListener;

    protected Activity mContext;

    protected Environment mEnvironment;

    /**
     * Read at bind time to get each date's count; it is kept by reference, not copied.
     */
    protected Map<Date, Integer> mCountsMap;

    /**
     * The sorted dates that define row order; position n shows mCounts.get(n).
     */
    protected List<Date> mCounts;

    public CalendarAdapter(Activity context, Environment environment, Map<Date, Integer> counts) {
        this.mContext = context;
        this.mEnvironment = environment;
        this.mCountsMap = counts;
        mCounts = new ArrayList<>();
        // Keys of a map are unique, so each date appears once in the list.
        Iterator it = counts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            mCounts.add((Date) entry.getKey());
        }

        // Sorts newest first: Jan 1, Jan 3, Jan 2 become Jan 3, Jan 2, Jan 1.
        Collections.sort(mCounts, Collections.reverseOrder());
    }

    public Date getItem(int position) {
        return mCounts.get(position);
    }

    @Override
    public CalendarViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_calendar_detail, parent, false);

        return new CalendarViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CalendarViewHolder holder, final int position) {

        final Date calendarDate = mCounts.get(position);
        // The Integer is unboxed to int, so every listed date must still be a key of the map when
        // bound.
        int count = mCountsMap.get(calendarDate);

        // Uses the device's locale-dependent long date format.
        DateFormat df = android.text.format.DateFormat.getLongDateFormat(mContext.getApplicationContext());
        holder.textCalendarDate.setText(df.format(calendarDate));
        // Today's date is shown in blue bold italic. The else branch restores black normal text,
        // which is needed because a recycled holder may have shown today before.
        if (DateUtils.isToday(calendarDate.getTime())) {
            holder.textCalendarDate.setTextColor(mContext.getResources().getColor(R.color.holo_blue_light));
            holder.textCalendarDate.setTypeface(null, Typeface.BOLD_ITALIC);
        } else {
            holder.textCalendarDate.setTextColor(mContext.getResources().getColor(android.R.color.black));
            holder.textCalendarDate.setTypeface(null, Typeface.NORMAL);
        }

        holder.textCalendarCount.setText(Integer.toString(count));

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
        return mCounts.size();
    }

    public SelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    public void setSelectedListener(SelectedListener listener) {
        mSelectedListener = listener;
    }

    class CalendarViewHolder extends RecyclerView.ViewHolder {

        TextView textCalendarDate;

        TextView textCalendarCount;

        public CalendarViewHolder(View v) {
            super(v);
            textCalendarDate = (TextView) v.findViewById(R.id.row_calendar_date);
            textCalendarCount = (TextView) v.findViewById(R.id.row_calendar_count);
        }

    }

}
