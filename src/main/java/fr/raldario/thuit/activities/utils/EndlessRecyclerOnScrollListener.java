package fr.raldario.thuit.activities.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Demande la page suivante d'une liste quand il reste au plus {@code visibleThreshold} lignes
 * sous les lignes visibles. La liste affichée au départ est la page 1. Une liste qui raccourcit
 * (remplacée par un rafraîchissement ou un filtre) repart de la page 1.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    private final LinearLayoutManager mLayoutManager;
    private final int mVisibleThreshold;

    private int mCurrentPage = 1;
    private int mPreviousTotal = 0;
    /**
     * Vrai tant que la page demandée n'a pas agrandi la liste.
     */
    private boolean mLoading = true;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager, int visibleThreshold) {
        mLayoutManager = layoutManager;
        mVisibleThreshold = visibleThreshold;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = mLayoutManager.getItemCount();
        int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

        if (totalItemCount < mPreviousTotal) {
            mCurrentPage = 1;
            mPreviousTotal = totalItemCount;
            mLoading = false;
        }
        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
        }
        if (!mLoading && totalItemCount - visibleItemCount <= firstVisibleItem + mVisibleThreshold) {
            mCurrentPage++;
            mLoading = true;
            onLoadMore(mCurrentPage);
        }
    }

    /**
     * @param current_page Le numéro de la page à charger (2 pour la première demande).
     */
    public abstract void onLoadMore(int current_page);
}
