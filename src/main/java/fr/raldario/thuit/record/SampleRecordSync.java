/*
 * Saves a sampling record to the local database, then pushes it to the server in a background
 * task. The order is patient, prescription enclosure, appointment, and finally each unsynchronized
 * attachment with its enclosure. The local saves come first, so the local PKs exist to link
 * attachments, and the server saves then supply the server PKs that later steps copy. A broadcast
 * carrying the record goes out when the work starts, again after success, and again after the
 * appointment is marked in error. An optional callback is told the outcome.
 */
package fr.raldario.thuit.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.FactDaoImpl;
import fr.raldario.core.dao.sql.PatientDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

public class SampleRecordSync extends PadAsyncTask<Void, Void, Void> {

    /**
     * Receivers of the sync broadcast read these action and extra keys.
     */
    public static final String ACTION_SYNCHRONIZE = "fr.raldario.thuit.record.RecordSync.Synchronize";
    public static final String NOTIFICATION_RESULT = "result";
    public static final String NOTIFICATION_APPOINTMENT = "fr.raldario.thuit.record.RecordSync.Appointment";
    private static final String TAG = "fr.raldario";
    private SampleRecord mSampleRecord;
    /**
     * Null when the three-argument constructor is used; every use checks for null first.
     */
    private SampleRecordCallback mCallback;

    public SampleRecordSync(Context pContext, Environment pEnvironment, SampleRecord pSampleRecord) {
        super(pContext, pEnvironment);
        mSampleRecord = pSampleRecord;
    }

    public SampleRecordSync(Context pContext, Environment pEnvironment, SampleRecord pSampleRecord, SampleRecordCallback pCallback) {
        this(pContext, pEnvironment, pSampleRecord);
        mCallback = pCallback;
    }

    @Override
    protected Void doIt(Void... pVoids) throws DaoException, LoginException, UpdateException, ResetException {
        // The first broadcast goes out before any save, so listeners learn of the attempt even if
        // saving then fails.
        sendBroadcast();
        AppointmentBeans appointment = mSampleRecord.getAppointment();
        try {
            // The patient is saved locally first because the attachment links below use its local
            // PK.
            appointment.setPatient(new PatientDaoImpl(getContext()).save(getEnvironment(), appointment.getPatient()));
            // From here on, appointment refers to the object returned by the local save, and its
            // PK is used to link each attachment.
            appointment = new AppointmentDaoImpl(getContext()).save(getEnvironment(), appointment);
            // Each attachment is tied to the local patient and appointment PKs and saved locally
            // before any network call.
            for (FactBeans attachment : mSampleRecord.getAttachments()) {
                attachment.setEntityInternalPk(appointment.getPatient().getPK());
                attachment.setFatherInternalId(appointment.getPK());
                new FactDaoImpl(getContext()).save(getEnvironment(), attachment);
            }

            Log.i(TAG, "Tentative de synchro pour le dossier du patient " + appointment.getPatient().getExternalPk() + " (" + appointment.getId() + ")");
            Logger.log(LogLevel.INFO, getContext(), getEnvironment(), "Tentative de synchro pour le dossier du patient " + appointment.getPatient().getExternalPk() + " (" + appointment.getId() + ")", getClass(), "doIt");

            // A patient without a server PK is saved on the server by its external PK before the
            // appointment is sent.
            if (appointment.getPatient().getServerPK() == null) {
                appointment.setPatient(new fr.raldario.core.dao.rest.PatientDaoImpl(getContext()).saveByExternalPK(getEnvironment(), appointment.getPatient()));
            }
            // The prescription enclosure is uploaded only when it has a link, and the returned
            // object replaces the prescription.
            if (appointment.getPrescription().getLink() != null) {
                appointment.setPrescription((PrescriptionBeans) new EnclosureDaoImpl(getContext()).upload(getEnvironment(), appointment.getPrescription()));
            }
            // The remote save runs after the patient and prescription steps, and its result
            // supplies the server PK copied into each attachment.
            appointment = new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(getContext()).save(getEnvironment(), appointment);

            for (FactBeans attachment : mSampleRecord.getAttachments()) {
                // Attachments flagged as synced are skipped. For each other attachment, the
                // enclosure is uploaded before the fact is created on the server.
                if (!attachment.isSync()) {
                    attachment.setFatherId(appointment.getServerPK());
                    attachment.setEntityPk(appointment.getPatient().getServerPK());
                    attachment.setEntityType(appointment.getPatient().getEntityType());
                    new EnclosureDaoImpl(getContext()).upload(getEnvironment(), attachment.getEnclosure());
                    new fr.raldario.core.dao.rest.FactDaoImpl(getContext()).create(getEnvironment(), attachment);
                }
            }
            // Only a finished appointment moves to SYNCHRONIZED; otherwise its status is
            // unchanged, but the local update still runs.
            if (appointment.isOver()) {
                appointment.setStatus(AppointmentBeans.Status.SYNCHRONIZED);
            }
            new AppointmentDaoImpl(getContext()).update(getEnvironment(), appointment);
        } catch (HttpStatusCodeException ex) {
            // Status 400 and 500 become a DaoException, and the appointment is then marked in
            // error. Any other status is logged first, then also becomes a DaoException.
            if (ex.getStatusCode() == HttpStatus.BAD_REQUEST || ex.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR) {
                throw new DaoException(ex);
            } else {
                Logger.log(LogLevel.WARNING, getContext(), getEnvironment(), "Synchro échoué pour le dossier du patient " + appointment.getPatient().getExternalPk() + " (" + appointment.getId() + ") / " + ex.getMessage(), getClass(), "doIt");
                throw new DaoException(ex);
            }
        }
        return null;
    }

    @Override
    protected void onSuccessExecute(Void pVoid) {
        // The callback runs before the success broadcast and the log entry.
        if (mCallback != null) {
            mCallback.success(mSampleRecord);
        }
        sendBroadcast();

        Logger.log(LogLevel.INFO, getContext(), getEnvironment(), "Synchro réussi pour le dossier du patient " + mSampleRecord.getAppointment().getPatient().getExternalPk() + " (" + mSampleRecord.getAppointment().getId() + ")", getClass(), "doIt");
    }

    @Override
    protected void onResourceAccessException(ResourceAccessException pException) {
        // A network access failure is logged as a warning and reported to the callback. Unlike
        // onFailExecute, this handler neither marks the appointment in error nor broadcasts.
        Logger.log(LogLevel.WARNING, getContext(), getEnvironment(), "Synchro échoué pour le dossier du patient " + mSampleRecord.getAppointment().getPatient().getExternalPk() + " (" + mSampleRecord.getAppointment().getId() + ") / " + pException.getMessage(), getClass(), "doIt");

        if (mCallback != null) {
            mCallback.fail(pException);
        }
    }

    @Override
    protected void onFailExecute(Exception pException) {
        super.onFailExecute(pException);
        AppointmentBeans appointment = mSampleRecord.getAppointment();
        Logger.log(LogLevel.ERROR, getContext(), getEnvironment(), "Synchro échoué pour le dossier du patient " + mSampleRecord.getAppointment().getPatient().getExternalPk() + " (" + mSampleRecord.getAppointment().getId() + ") / " + pException.getMessage(), getClass(), "doIt");
        // The appointment is marked ERROR with the exception message and stored locally. If that
        // local update fails, the broadcast is skipped but the callback below is still told.
        try {
            String reason = pException.getMessage();
            appointment.setStatus(AppointmentBeans.Status.ERROR);
            appointment.setError(true);
            appointment.setErrorMessage(reason);
            new AppointmentDaoImpl(getContext()).update(getEnvironment(), appointment);
            sendBroadcast();
        } catch (DaoException e) {
            Log.wtf(TAG, e);
        }
        if (mCallback != null) {
            mCallback.fail(pException);
        }
    }

    public void sendBroadcast() {
        Intent intent = new Intent(ACTION_SYNCHRONIZE);
        // The result is RESULT_OK even after a failure, so this extra alone does not tell success
        // from failure. The record is carried through the Serializable overload of putExtra.
        intent.putExtra(NOTIFICATION_RESULT, Activity.RESULT_OK);
        intent.putExtra(NOTIFICATION_APPOINTMENT, mSampleRecord);
        getContext().sendBroadcast(intent);
    }

}
