/*
 * Abstract RecyclerView adapter base whose items use holder type VI and whose sticky section
 * headers use holder type VH.
 */
package fr.raldario.thuit.activities.utils;

import android.support.v7.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

public abstract class RecyclerSectionAdapter<VH extends RecyclerView.ViewHolder, VI extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VI> implements StickyRecyclerHeadersAdapter<VH> {

}
