/*
 * Reorders list rows without moving the data. mDatas keeps insertion order, and mPosition maps
 * each displayed position to a data index. A drop permutes only mPosition. getItem, getItemId,
 * getItemViewType, isEnabled and getDropDownView translate positions through that map. addAll and
 * notifyDataSetChanged rebuild the map as identity, so any reordering is lost on either call.
 */
package fr.raldario.thuit.activities.utils.dragndrop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class DragNDropBaseAdapter<T> extends BaseAdapter implements DragNDropAdapter {

    private Context             mContext;
    private final List<T>       mDatas;
    /**
     * The drag-handle view id returned by getDragHandler; DragNDropListView refuses every drag
     * when it is 0.
     */
    private final int           mHandler;

    /**
     * mPosition[i] is the data index shown at row i, and its length is the data size as of the
     * last setup.
     */
    private int[]               mPosition;          // la position de mise à jour des données

    public DragNDropBaseAdapter(Context context, int handler) {
        mContext = context;
        mDatas = new ArrayList<>();
        mHandler = handler;
    }

    public void addAll(Collection<T> datas) {
        mDatas.addAll(datas);
        setup(mDatas.size());
    }

    protected void setup(int length) {
        // Example: length 3 gives {0, 1, 2}, the unreordered order.
        mPosition = new int[length];

        // Initialisation des champs à la valeur courante de l'indice de la valeur
        for (int i = 0; i < length; i++) {
            mPosition[i] = i;
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(mPosition[position], convertView, parent);
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(mPosition[position]);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(mPosition[position]);
    }

    @Override
    public long getItemId(int position) {
        // The id is the data index, so an item keeps its id when it is moved.
        return mPosition[position];
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(mPosition[position]);
    }

    @Override
    public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
    }

    @Override
    public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
        // décaler les positions intermédiaires puis placer l'élément déplacé
        int src = mPosition[startPosition];
        // Example: {0,1,2,3}, start 1, end 3: src is 1, shifting gives {0,2,3,3}, and the final
        // write gives {0,2,3,1}. When start equals end, nothing shifts and src is written back.
        if (startPosition < endPosition) {
            for (int i = startPosition; i < endPosition; i++)
                mPosition[i] = mPosition[i + 1];

        } else if (endPosition < startPosition) {
            for (int i = startPosition; i > endPosition; i--)
                mPosition[i] = mPosition[i - 1];

        }
        mPosition[endPosition] = src;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public void notifyDataSetChanged() {
        // Resets the order to identity before the list redraws.
        setup(mDatas.size());
        super.notifyDataSetChanged();
    }

    @Override
    public int getDragHandler() {
        return mHandler;
    }

    /**
     * @return the datas
     */
    public List<T> getDatas() {
        // Returns the live list; call notifyDataSetChanged after changing it so mPosition's length
        // matches getCount again.
        return mDatas;
    }

    /**
     * @return the position
     */
    public int[] getPosition() {
        return mPosition;
    }
}
