/*
 * Lists DiscountBeans rows. Binding builds a type label from the discount's type code, an optional
 * end-date text and a percent text. A tap opens the discount's URL with an ACTION_VIEW intent when
 * some app can handle it, and shows a toast otherwise. setmDiscounts replaces the list without
 * notifying, so callers must refresh the view.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.DiscountBeans;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DiscountAdapter extends RecyclerView.Adapter<DiscountAdapter.DiscountViewHolder> {

    protected Context mContext;

    protected Environment mEnvironment;

    /**
     * Starts empty, so the adapter shows zero rows before a list is set.
     */
    private List<DiscountBeans> mDiscounts = new ArrayList<>();

    public DiscountAdapter(Context context, Environment environment) {
        this.mContext = context;
        this.mEnvironment = environment;
    }

    public List<DiscountBeans> getmDiscounts() {
        return mDiscounts;
    }

    public void setmDiscounts(List<DiscountBeans> mDiscounts) {
        this.mDiscounts = mDiscounts;
    }

    @Override
    public DiscountViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view =
                LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_discount, viewGroup, false);
        return new DiscountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DiscountViewHolder holder, int position) {
        final DiscountBeans discount = mDiscounts.get(position);
        holder.title.setText(discount.getTitle());

        // Traitement du type
        String typeStr = "";
        // Only the two codes RDCTN and DSCNT get a label, and any other type leaves it empty.
        // getType must not be null.
        if (discount.getType().equals("RDCTN")) {
            typeStr = mContext.getString(R.string.account_private_sales_discount_rdctn);
        } else if (discount.getType().equals("DSCNT")) {
            typeStr = mContext.getString(R.string.account_private_sales_success_dscnt);
        }

        // Traitement de la date
        String dateStr = "";
        if (discount.getEndDate() != null) {
            // Formats as day/month/year, and the date is appended directly after the "until"
            // string with no space added.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            dateStr = mContext.getString(R.string.account_private_sales_until) + sdf
                    .format(discount.getEndDate());
        }

        // Traitement du %
        Double double_pc = Double.parseDouble(discount.getPercent());
        String pcStr = "";
        if (double_pc.longValue() == double_pc) {
            pcStr = double_pc.longValue() + "%";
        } else {
            pcStr = double_pc + "%";
        }
        holder.percent.setText(pcStr);

        // The two parts are always joined with a space, so a discount with no end date shows its
        // type followed by a trailing space.
        holder.info.setText(typeStr + " " + dateStr);

        holder.description.setText(discount.getDescription());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A discount with no URL ignores taps.
                if (discount.getUrl() != null) {
                    Intent implicitIntent = new Intent(Intent.ACTION_VIEW);
                    implicitIntent.setData(Uri.parse(discount.getUrl()));
                    // Checking resolveActivity first avoids the ActivityNotFoundException that
                    // startActivity throws when no app can open the URL.
                    if (implicitIntent.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(implicitIntent);
                    } else {
                        Toast.makeText(mContext, "Impossible d'ouvrir l'url", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDiscounts.size();
    }

    class DiscountViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        TextView percent;

        TextView info;

        TextView description;

        DiscountViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.row_discount_title);
            this.percent = (TextView) itemView.findViewById(R.id.row_discount_percent);
            this.info = (TextView) itemView.findViewById(R.id.row_discount_info);
            this.description = (TextView) itemView.findViewById(R.id.row_discount_description);
        }
    }
}
