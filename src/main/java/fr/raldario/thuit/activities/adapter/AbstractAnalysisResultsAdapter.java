/*
 * Abstract base for sectioned RecyclerView adapters that show a list of analysis result headers.
 * It stores the context, the environment and the result list, which may be null. Subclasses must
 * provide their own storage for the selection listener through the two abstract accessors.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import fr.raldario.thuit.activities.utils.RecyclerSectionAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;

import java.util.List;

/**
 * Abstract list adapter to display analysis results
 */
public abstract class AbstractAnalysisResultsAdapter<H extends RecyclerView.ViewHolder, C extends RecyclerView.ViewHolder> extends RecyclerSectionAdapter<H, C> {

    /** Debug cat */
    private static final String TAG = "fr.raldario";

    /** Context */
    private final Context mContext;

    /** Current environment */
    private final Environment mEnvironment;

    /** List of analysis results */
    private List<AnalysisResultHeaderBeans> mAnalysisResults;

    /** Listener for selected items */
    private SelectedListener mSelectedListener;

    /**
     * Context and environment are fixed for the adapter's lifetime; the result list is set later
     * through setAnalysisResults.
     */
    public AbstractAnalysisResultsAdapter(@NonNull Context context, @NonNull Environment environment) {
        mContext = context;
        mEnvironment = environment;
    }

    /**
     * May return null until setAnalysisResults has been called, so subclasses must check for null
     * before using the list, as getItemCount does.
     */
    @Nullable
    public List<AnalysisResultHeaderBeans> getAnalysisResults() {
        return mAnalysisResults;
    }

    public void setAnalysisResults(@Nullable List<AnalysisResultHeaderBeans> mAnalysisResults) {
        this.mAnalysisResults = mAnalysisResults;
    }

    /**
     * Left abstract, so each subclass decides where the listener is stored and how it is used.
     */
    public abstract void setSelectedListener(SelectedListener listener);

    public abstract SelectedListener getSelectedListener();
}
