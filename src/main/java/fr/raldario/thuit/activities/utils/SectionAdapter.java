package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattens sections and rows into the single position range of a ListView. Subclasses supply the
 * counts, views, items and ids for each (section, row) pair.
 */
public abstract class SectionAdapter extends BaseAdapter {

    public enum Type {
        SECTION, ROW;
    }

    /**
     * Class pour définir les indices
     */
    public final class IndexPath {

        private int   section;
        private int   row;
        private Type  type;

        public IndexPath(int section) {
            this.section = section;
            // Header entries have no row, and MIN_VALUE marks that.
            row = Integer.MIN_VALUE;
            type = Type.SECTION;
        }

        public IndexPath(int section, int row) {
            this.section = section;
            this.row = row;
            type = Type.ROW;
        }

        public int getSection() {
            return section;
        }

        public int getRow() {
            return row;
        }

        public Type getType() {
            return type;
        }
    }

    private static final int TYPE_HEADER    = 0;
    private static final int TYPE_CELL      = 1;

    protected Context        mContext;
    private final List<IndexPath> indexPaths;

    public SectionAdapter(Context context) {
        mContext = context;
        indexPaths = new ArrayList<>();
    }

    @Override
    public final int getCount() {
        // The flat list is rebuilt on every call, so getView, getItemViewType, getItem and
        // getItemId only see the layout as of the last getCount. Each section adds one header
        // entry followed by its rows. Sections of 2 and 0 rows give header 0, (0,0), (0,1), header
        // 1, so a count of 4.
        indexPaths.clear();
        int countSections = getNumberOfSection();
        for (int i = 0; i < countSections; i++) {
            indexPaths.add(new IndexPath(i));
            int rows = getNumberOfRow(i);
            for (int j = 0; j < rows; j++) {
                indexPaths.add(new IndexPath(i, j));
            }
        }
        return indexPaths.size();
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        // The position must come from the list built by getCount. Headers map to type 0 and rows
        // to type 1, matching the two view types declared above.
        IndexPath index = indexPaths.get(position);
        return index.getType() == Type.SECTION ? TYPE_HEADER : TYPE_CELL;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View cell = null;
        IndexPath index = indexPaths.get(position);
        if (index.getType() == Type.SECTION) {
            // une section sans ligne n'affiche pas d'en-tête
            boolean lastSection = indexPaths.size() == position + 1 ? true : (indexPaths.get(position + 1).getType() == Type.SECTION ? true : false);
            // The next entry decides: a header that is last, or followed by another header, has no
            // rows and gets an empty View.
            if (!lastSection) {
                cell = getHeaderCell(parent, convertView != null && convertView.getClass() == View.class ? null : convertView, index.getSection());
            } else {
                cell = new View(mContext);
            }
        } else if (index.getType() == Type.ROW) {
            cell = getCell(parent, convertView, index.getSection(), index.getRow());
        }
        return cell;
    }

    @Override
    public final long getItemId(int position) {
        IndexPath index = getIndexPath(position);
        if(index.type == Type.SECTION) {
            // Headers have no data item, so their id is 0, and getItem returns null for them.
            return 0L;
        }
       return getItemId(index.section, index.row);
    }

    @Override
    public final Object getItem(int position) {
        IndexPath index = getIndexPath(position);
        if(index.type == Type.SECTION) {
            return null;
        }
        return getItem(index.section, index.row);
    }

    public final IndexPath getIndexPath(int position) {
        // -1 is ListView's INVALID_POSITION. It yields null instead of an index error, so callers
        // must handle null.
        if(position == -1) {
            return null;
        }
        return  indexPaths.get(position);
    }
    /**
     * Récupérer le nombre de section
     * @return le nombre de section
     */
    public abstract int getNumberOfSection();

    /**
     * Récupérer le nombre de ligne pour la section indiquée
     * @param section : la section pour laquelle le nombre de ligne est demandée
     * @return le nombre de ligne pour cette section
     */
    public abstract int getNumberOfRow(int section);

    /**
     * Récupérer l'objet pour la ligne indiqué
     * @param section : la section contenant la ligne
     * @param row     : la ligne pour laquelle l'objet est demandé
     * @return l'objet correspondant à partir du fournisseur de données
     */
    public abstract Object getItem(int section, int row);

    /**
     * Récupérer la vue à afficher pour le header
     * @param parent     : group view qui contiendra cette vue
     * @param convertView : vue à recycler si elle existe
     * @param section     : section pour laquelle la vue est demandée
     * @return la vue à afficher
     */
    public abstract View getHeaderCell(ViewGroup parent, View convertView, int section);

    /**
     * Récupérer la vue à afficher pour l'élément de la ligne à la section indiquée
     * @param parent     : group view qui contiendra cette vue
     * @param convertView : vue à recycler si elle existe
     * @param section     : section pour laquelle la vue est demandée
     * @param row         : ligne pour laquelle la vue est demandée
     * @return la vue à afficher
     */
    public abstract View getCell(ViewGroup parent, View convertView, int section, int row);

    /**
     * Récupérer l'id de l'élément
     * @param section
     *            section à la position indiquée.
     * @param row
     *            ligne à la position indiquée
     * @return l'id de l'élément
     */
    public abstract long getItemId(int section, int row);
}
