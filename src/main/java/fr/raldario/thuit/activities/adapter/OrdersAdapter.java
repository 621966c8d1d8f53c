package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;

import java.text.DateFormat;
import java.util.List;

/**
 * Adapter utilisé pour afficher la liste des demandes de soins
 */
public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.OrdersViewHolder> {

    private static final String TAG = "fr.raldario";

    /**
     * Listener sur les évenements sur des cellules
     */
    private SelectedListener mSelectedListener;

    /**
     * Liste des ordres
     */
    private List<OrderHeaderBeans> mOrders;

    /**
     * Context de l'application
     */
    private final Context mContext;

    /**
     * Environnement de l'application
     */
    private final Environment mEnvironment;

    /**
     * @param context Contexte de l'application
     * @param environment Environnement de l'application
     */
    public OrdersAdapter(Context context, Environment environment){
        mContext = context;
        mEnvironment = environment;
    }

    public List<OrderHeaderBeans> getOrders() {
        return mOrders;
    }

    /**
     * Keeps the given list and notifies nothing, so the caller must refresh the view. A null list
     * shows no rows.
     */
    public void setOrders(List<OrderHeaderBeans> mOrders) {
        this.mOrders = mOrders;
    }

    @Override
    public OrdersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A partir du XML ayant comme id row_orders, récupération de la vue correspondante
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowView = inflater.inflate(R.layout.row_orders, parent, false);

        return new OrdersViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(final OrdersViewHolder holder, final int position) {
        // Récupérer les données de l'ordre
        OrderHeaderBeans order = mOrders.get(position);

        // Affichage de la date de l'ordre
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // Short date and time in the default locale. getOrderDate() must not be null here.
        holder.date.setText(dateFormat.format(order.getOrderDate()));

        // Affichage du libellé du status à partir de son identifiant
        holder.status.setText("");
        try {
            CatalogDaoImpl catalogDao = new CatalogDaoImpl(mContext);
            // A missing status or a DaoException leaves the status text empty.
            CatalogBeans status = catalogDao.findByServerPK(mEnvironment, order.getStatusPK());
            if(status != null) {
                holder.status.setText(status.getLabel());
            }
        } catch (DaoException e) {
            Log.e(TAG, "Erreur select catalog", e);
        }

        // Affiche la couleur
        if(order.isSync()){
            // Both branches set colours because holders are recycled. Synchronised orders show in
            // green, and all others in black.
            holder.date.setTextColor(mContext.getResources().getColor(R.color.holo_green_light));
            holder.status.setTextColor(mContext.getResources().getColor(R.color.holo_green_light));
        }
        else {
            holder.date.setTextColor(mContext.getResources().getColor(android.R.color.black));
            holder.status.setTextColor(mContext.getResources().getColor(android.R.color.black));
        }

        // activer le listener
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedListener != null) {
                    // The position is read at click time, so it follows moves since binding. It is
                    // RecyclerView.NO_POSITION (-1) while the row is being removed.
                    mSelectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView,
                            holder.getAdapterPosition());
                }
            }
        };
        holder.itemView.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        // Before setOrders is called the list is null, and it counts as empty.
        if(mOrders == null) {
            return 0;
        }
        return mOrders.size();
    }

    public void setSelectedListener(SelectedListener selectedListener) {
        this.mSelectedListener = selectedListener;
    }

    /**
     * Classe intermédiaire permettant de stocker les vues d'une ligne de la liste
     */
    class OrdersViewHolder extends RecyclerView.ViewHolder {

        TextView date;
        TextView status;

        public OrdersViewHolder(View itemView) {
            super(itemView);

            date = (TextView) itemView.findViewById(R.id.row_orders_date);
            status = (TextView) itemView.findViewById(R.id.row_orders_status);
        }
    }
}
