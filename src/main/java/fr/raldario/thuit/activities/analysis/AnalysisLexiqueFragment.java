/*
 * Tab listing every analysis of the sampler's performing laboratory, with a search field that
 * filters the list as the user types. The adapter is built on the first getAdapter call and filled
 * from the local database. If loading fails, the error is logged, a toast is shown and the list
 * stays empty. Adding and removing analyses is handled by AnalysisFragment.
 */
package fr.raldario.thuit.activities.analysis;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.adapter.LexiqueBioAnalysisAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * All the analyses of the laboratory, by sample nature, searched by label or synonym.
 */
public class AnalysisLexiqueFragment extends AnalysisFragment {

    private static final String TAG = "fr.raldario";

    /**
     * Null until the first getAdapter call. After that the same adapter is reused, so the analyses
     * are read from the database once per fragment instance.
     */
    private LexiqueBioAnalysisAdapter mAdapter;

    @Override
    public LexiqueBioAnalysisAdapter getAdapter() {
        if (mAdapter == null) {
            // Needs mEnvironment and mSampleRecord to be set. The base class first calls this from
            // onCreateView, after onCreate has read the record.
            mAdapter = new LexiqueBioAnalysisAdapter(getActivity(), mEnvironment, mSampleRecord.getAppointment());

            // Starts as an empty list so that the adapter still receives a list if the load fails.
            List<BiologyAnalysisBeans> biologies = new ArrayList<>();
            try {
                // Selects the analyses by the sampler's performing laboratory key.
                biologies = new BiologyAnalysisDaoImpl(getActivity())
                        .findByLaboratory(mEnvironment, mEnvironment.getSampler().getLaboratoryPerformerPK());
            } catch (DaoException e) {
                Log.e(TAG, "Erreur lors du chargement des examens", e);
                Toast.makeText(getActivity(), R.string.analysis_pager_error_load_analysis, Toast.LENGTH_SHORT).show();
            }
            // Also reached after a failure, with the empty list.
            mAdapter.setAnalysis(biologies);
        }
        return mAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the shared layout and attaches the adapter and the sticky
        // headers; this tab then shows the search field.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        EditText search = (EditText) view.findViewById(R.id.analysis_search);
        search.setVisibility(View.VISIBLE);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs again on each edit with the full current text; Android's Filter does the
                // filtering in the background and publishes the result to the adapter afterwards.
                getAdapter().getFilter().filter(s);
            }
        });

        return view;
    }
}
