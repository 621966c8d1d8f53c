/*
 * Tab listing the analyses of the patient's earlier appointments, with one header per appointment.
 * The adapter is built on the first getAdapter call from appointments looked up by the patient's
 * key. If loading fails, the error is logged, a toast is shown and the list stays empty.
 */
package fr.raldario.thuit.activities.analysis;

import android.util.Log;
import android.widget.Toast;

import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.adapter.PatientBioAnalysisAdapter;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The analyses of the patient's earlier appointments, one header per appointment.
 */
public class AnalysisPatientFragment extends AnalysisFragment {

    private static final String TAG = "fr.raldario";

    /**
     * Null until the first getAdapter call, then reused, so the appointments are loaded once per
     * fragment instance.
     */
    private PatientBioAnalysisAdapter mAdapter;

    @Override
    public PatientBioAnalysisAdapter getAdapter() {
        if (mAdapter == null) {
            AppointmentBeans appointment = mSampleRecord.getAppointment();
            // The adapter gets the current appointment, whose patient key also selects the past
            // appointments below.
            mAdapter = new PatientBioAnalysisAdapter(getActivity(), mEnvironment, appointment);

            List<AppointmentBeans> appointments = new ArrayList<>();
            try {
                // Needs the appointment to have a patient, since its key is read here.
                appointments = new AppointmentDaoImpl(getActivity())
                        .findByPatient(mEnvironment, appointment.getPatient().getPK());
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
