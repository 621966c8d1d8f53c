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

/**
 * Adapter utilisé pour remplir le Spinner qui permet de sélectionner le laboratoire
 * pour lequel l'utilisateur veut afficher la liste des soins proposés
 */
public class LaboratoryCareAdapter extends BaseAdapter {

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
     * Liste des laboratoires à afficher
     */
    private List<EnterpriseBeans> mLaboratories;

    /**
     * Drapeau indiquant si le text doit être centrée (<code>true</code>)
     * ou aligné sur la droite (<code>false</code>)
     */
    private boolean mCenterText;

    /**
     * @param context Context de l'application
     * @param environment Environment de l'application
     */
    public LaboratoryCareAdapter(Context context, Environment environment){
        mContext = context;
        mEnvironment = environment;
        mLaboratories = new ArrayList<EnterpriseBeans>();
    }

    /**
     * @return Retourne la liste de laboratoire considérée par cet adapter
     */
    public List<EnterpriseBeans> getLaboratories(){
        return mLaboratories;
    }

    /**
     * Positionne la liste des laboratoires à afficher
     * @param laboratories Liste des laboratoires
     */
    public void setLaboratories(Collection<EnterpriseBeans> laboratories){
        // Copies into a new list, so later changes to the caller's collection are not seen. No
        // change is notified, so the caller must refresh the spinner. get(position) and indexOf on
        // a LinkedList walk the list.
        mLaboratories = new LinkedList<EnterpriseBeans>(laboratories);
    }

    /**
     * Cette méthode permet d'indiquer si le text des items doit être centré
     * dans la vue, ou aligné sur la droite.
     *
     * @param value indique si le centrage doit être effectué (<code>true</code>)
     *              ou non (<code>false</code>).
     */
    public void setCenterText(boolean value){
        mCenterText = value;
    }

    @Override
    public int getCount() {
        return mLaboratories.size();
    }

    @Override
    public Object getItem(int position) {
        return mLaboratories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable across setLaboratories.
        return position;
    }

    /**
     * Retourne la position de l'élément qui correspond au laboratoire
     * représenté par son identifiant serveur (<code>serverPk</code>)
     *
     * @param serverPk Identifiant serveur du laboratoire pour lequel on cherche la position
     * @return Retourne la position de l'élément correspondant
     */
    public int getPosition(String serverPk){
        // Returns the index of the first laboratory whose server key equals serverPk. An unknown
        // key returns 0, the same as the first item, so callers cannot tell the two apart. A
        // laboratory with a null server key throws.
        for(EnterpriseBeans laboratory : mLaboratories){
            if(laboratory.getServerPK().equals(serverPk)){
                return mLaboratories.indexOf(laboratory);
            }
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);

        // Reuses convertView when given. Gravity is only changed when centring is on, and
        // otherwise the layout's alignment applies.
        ViewGroup rowView = (ViewGroup) convertView;

        if (rowView == null) {
            rowView = (ViewGroup) inflater.inflate(R.layout.spinner_right_align, parent, false);
        }

        TextView label = (TextView) rowView.findViewById(R.id.spinner_label);
        label.setText(mLaboratories.get(position).getName());

        if(mCenterText){
            label.setGravity(Gravity.CENTER);
        }

        return rowView;
    }
}
