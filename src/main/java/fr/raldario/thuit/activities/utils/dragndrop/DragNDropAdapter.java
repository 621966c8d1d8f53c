package fr.raldario.thuit.activities.utils.dragndrop;

import android.widget.ListAdapter;

/**
 * Adaptateur d'une {@link DragNDropListView} : il donne la vue de la poignée et suit les déplacements.
 */
public interface DragNDropAdapter extends ListAdapter, DragNDropListView.OnItemDragNDropListener {

    /**
     * @return l'identifiant de la vue servant de poignée dans chaque ligne
     */
    int getDragHandler();
}
