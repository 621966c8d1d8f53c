package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;

/**
 * RecyclerView qui ouvre le menu contextuel d'une de ses lignes. Le menu reçoit la position de la
 * ligne dans un {@link RecyclerContextMenuInfo}.
 */
public class ContextMenuRecyclerView extends RecyclerView {

    private RecyclerContextMenuInfo mContextMenuInfo;

    public ContextMenuRecyclerView(Context context) {
        super(context);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Ouvre le menu contextuel (enregistré par registerForContextMenu) pour la ligne donnée.
     *
     * @param position La position de la ligne dans l'adapter.
     */
    public void openContextMenu(int position) {
        mContextMenuInfo = new RecyclerContextMenuInfo(position);
        showContextMenu();
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }

    /**
     * Informations du menu contextuel : la position de la ligne.
     */
    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {

        public final int position;

        public RecyclerContextMenuInfo(int position) {
            this.position = position;
        }
    }
}
