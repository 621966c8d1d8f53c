/*
 * Builds, on first request only, the list adapter for the most frequent analyses tab, and reuses
 * it on later calls. The adapter is created with the appointment from the inherited sample record.
 * The DAO then fills it with the analyses it ranks as most frequent for the current sampler's
 * laboratory performer. If loading fails, the user sees a short message and the adapter is still
 * returned, holding a null list.
 */
package fr.raldario.thuit.activities.analysis;

import android.util.Log;
import android.widget.Toast;

import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.adapter.MostFrequentBioAnalysisAdapter;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.util.List;

/**
 * The activity showing the most frequent analysis the sampler use.
 *
 */
public class AnalysisMostFrequentFragment extends AnalysisFragment {

    /**
     * Tag for the log
     */
    private static final String TAG = "fr.raldario";

    /**
     * The list of all the analysis done by the sampler.
     */
    private List<BiologyAnalysisBeans> mBiologies;

    /**
     * The internal reference for the list adapter.
     */
    private MostFrequentBioAnalysisAdapter mAdapter;

    @Override
    public MostFrequentBioAnalysisAdapter getAdapter() {
        // Once built, the same adapter is returned without touching the database again.
        if (mAdapter == null) {
            AppointmentBeans appointment = mSampleRecord.getAppointment();
            mAdapter = new MostFrequentBioAnalysisAdapter(getActivity(), mEnvironment, appointment);

            // The query runs only while no list has been loaded yet.
            if (mBiologies == null) {
                try {
                    BiologyAnalysisDaoImpl bioDao = new BiologyAnalysisDaoImpl(getActivity());
                    mBiologies = bioDao.findByMostFrequent(mEnvironment, mEnvironment.getSampler().getLaboratoryPerformerPK());
                } catch (DaoException e) {
                    // On a DaoException, mBiologies stays null. The adapter is still created below
                    // and receives that null.
                    Log.e(TAG, "Erreur lors du chargement des examens", e);
                    Toast.makeText(getActivity(), R.string.analysis_pager_error_load_analysis, Toast.LENGTH_SHORT).show();
                }
            }

            mAdapter.setBiologies(mBiologies);
        }
        return mAdapter;
    }
}
