package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.raldario.core.beans.MedicationBeans;
import fr.raldario.core.dao.sql.MedicationDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.DrugBeans;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter utilisé pour afficher la liste des traitements en cours
 */
public class DrugAdapter extends RecyclerView.Adapter<DrugAdapter.DrugViewHolder> {

    private static final String TAG = "fr.raldario";

    /**
     * Context de l'application
     */
    private Context mContext;

    /**
     * Environnement de l'application
     */
    private Environment mEnvironment;

    /**
     * Identifiant du type de médicaments
     * Cette identifiant est utilisé pour sélectionner la liste des médicaments que l'utilisateur veut afficher
     */
    private long mTypeId;

    /**
     * Liste des index des cellules selectionnées.
     */
    private Set<Integer> mSelectedIndexes;

    /**
     * Listener sur les évenements sur des cellules
     */
    private SelectedListener selectedListener;

    /**
     * Liste contenant les traitement à afficher
     */
    private List<DrugBeans> mDrugs;

    /**
     * The type id is fixed for the adapter's life. mDrugs stays null until setDrugs is called, and
     * getItemCount reads it, so setDrugs must run before the list is shown.
     */
    public DrugAdapter(Context context, Environment environment, long typeId) {
        mContext = context;
        mEnvironment = environment;
        mTypeId = typeId;
        mSelectedIndexes = new HashSet<Integer>();
    }

    /**
     * Keeps only drugs whose type id equals mTypeId, in the collection's iteration order, in a new
     * list. getTypeId() is compared with equals, so a drug with a null type id throws. Selected
     * indexes are kept and then refer to positions in the new list.
     */
    public void setDrugs(Collection<DrugBeans> drugs){
        List<DrugBeans> sublist = new ArrayList<DrugBeans>();

        for(DrugBeans drug : drugs){
            if(drug.getTypeId().equals(mTypeId)){
                sublist.add(drug);
            }
        }

        mDrugs = sublist;
        notifyDataSetChanged();
    }

    /**
     * Permet de selectionner/deselectionner une cellule
     * @param position index de la cellule à sélectionner
     */
    public void cellSelected(int position) {
        // On a Set, remove takes the boxed position as a value, so this removes that index from
        // the selection. Nothing is notified here, so the caller must refresh the row for the
        // highlight to change.
        if (mSelectedIndexes.contains(position)) {
            mSelectedIndexes.remove(position);
        } else {
            mSelectedIndexes.add(position);
        }
    }

    /**
     * @return <code>true</code> si au moins un cellule est selectionnée
     *         <code>false</code> si aucune cellule n'est selectionnée
     */
    public boolean hasRowSelected() {
        return !mSelectedIndexes.isEmpty();
    }

    /**
     * Returns the live set, so changes made by the caller change what onBindViewHolder highlights.
     */
    public Set<Integer> getSelectedIndexes() {
        return mSelectedIndexes;
    }

    @Override
    public DrugViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View rowView = inflater.inflate(R.layout.row_drug, viewGroup, false);
        return new DrugViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(final DrugViewHolder holder, final int position) {
        DrugBeans drug = mDrugs.get(position);

        // Récupérer le nom du médicament via son identifiant
        try {
            // A new DAO is built for each bind. On DaoException the name view keeps whatever text
            // it already had.
            MedicationDaoImpl medicationDao = new MedicationDaoImpl(mContext);
            MedicationBeans medication = medicationDao.findByServerPK(mEnvironment, String.valueOf(drug.getDrugId()), MedicationBeans.class);
            holder.name.setText(medication.getLabel());
        } catch (DaoException e) {
            Log.e(TAG, "", e);
        }

        // Afficher le dosage
        holder.dosage.setText(drug.getDosage());

        // Afficher la date de dernière prise
        if (drug.getDateLastTaken() != null) {
            // Uses the device's long date and time formats, joined by one space. With no date the
            // view is cleared.
            DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(mContext.getApplicationContext());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext.getApplicationContext());
            holder.date.setText(dateFormat.format(drug.getDateLastTaken()) + " " + timeFormat.format(drug.getDateLastTaken()));
        } else {
            holder.date.setText("");
        }

        // Mettre en surbillance la row si elle est selectionnée
        if (mSelectedIndexes.contains(position)) {
            // Both branches set a colour because recycled holders would otherwise keep the
            // previous row's background.
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(android.R.color.holo_blue_light));
        } else {
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
        }

        // activer le listener sur l'élément de la liste
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedListener != null) {
                    selectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(selectedListener != null){
                    // The listener's return value says whether the long press was consumed.
                    // Returning false with no listener lets normal handling continue.
                    return selectedListener.onLongPressItem(mContext, mEnvironment, holder.itemView, position);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDrugs.size();
    }

    public SelectedListener getSelectedListener() {
        return selectedListener;
    }

    public void setSelectedListener(SelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    class DrugViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView dosage;
        TextView date;

        public DrugViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.row_drug_name);
            dosage = (TextView) itemView.findViewById(R.id.row_drug_dosage);
            date = (TextView) itemView.findViewById(R.id.row_drug_date);
        }
    }
}
