/*
 * Tab listing the analyses of the sampler's most recent appointments, at most RECENT_MAX (3), with
 * one header per appointment. The adapter is built on the first getAdapter call. If loading fails,
 * the error is logged, a toast is shown and the list stays empty.
 */
package fr.raldario.thuit.activities.analysis;

import android.util.Log;
import android.widget.Toast;

import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.adapter.RecentBioAnalysisAdapter;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The analyses of the sampler's last appointments, one header per appointment.
 */
public class AnalysisRecentFragment extends AnalysisFragment {

    private static final String TAG = "fr.raldario";

    /**
     * Number of appointments looked up.
     */
    private static final int RECENT_MAX = 3;

    /**
     * Null until the first getAdapter call, then reused, so the lookup runs once per fragment
     * instance.
     */
    private RecentBioAnalysisAdapter mAdapter;

    @Override
    public RecentBioAnalysisAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new RecentBioAnalysisAdapter(getActivity(), mEnvironment, mSampleRecord.getAppointment());

            List<AppointmentBeans> appointments = new ArrayList<>();
            try {
                // Looks up the appointments by the sampler's server key, limited to RECENT_MAX, so
                // at most 3 appointments are asked for.
                appointments = new AppointmentDaoImpl(getActivity())
                        .findLast(mEnvironment, mEnvironment.getSampler().getServerPK(), RECENT_MAX);
            } catch (DaoException e) {
                Log.e(TAG, "Erreur lors du chargement des examens", e);
                Toast.makeText(getActivity(), R.string.analysis_pager_error_load_analysis, Toast.LENGTH_SHORT).show();
            }
            // Receives the empty list when the load failed.
            mAdapter.setPastAppointments(appointments);
        }
        return mAdapter;
    }
}
