/*
 * Deletes local records that the DAOs' findOlder queries return for a cutoff date, which is the
 * current time moved back by the sampler's bleeding-days number. Work arrives as an intent on the
 * IntentService worker thread, and onHandleIntent stores the application environment in a field
 * that every later step reads. Appointments and their child rows are removed in one database
 * transaction. The prescription file names met along the way are gathered in a shared list, and
 * those files are deleted only after that transaction commits. Analysis result headers are then
 * removed in a second, separate transaction, which also refreshes the launcher badge count.
 */
package fr.raldario.thuit.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;

import fr.raldario.core.dao.sql.VideoDaoImpl;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.DrugBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.SampleBeans;
import fr.raldario.thuit_core.beans.SentenceBeans;
import fr.raldario.thuit_core.dao.sql.AnalysisDaoImpl;
import fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.BarCodeDaoImpl;
import fr.raldario.thuit_core.dao.sql.DrugDaoImpl;
import fr.raldario.thuit_core.dao.sql.PrescriptionDaoImpl;
import fr.raldario.thuit_core.dao.sql.SampleDaoImpl;
import fr.raldario.thuit_core.dao.sql.SentenceDaoImpl;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PurgeService extends IntentService {

    private static final String TAG = "fr.raldario";
    public static final String ACTION_PURGE = "fr.raldario.thuit.services.action.Purge";
    /**
     * Set from the application on each non-null intent, before any purge step runs; the purge
     * helpers and their anonymous callables read it without a null check.
     */
    private Environment mEnvironment;
    /**
     * Filled inside the appointment transaction and drained after it. IntentService handles one
     * intent at a time on its worker thread, so two runs never use this list at the same time.
     */
    private final List<String> mPurgedPrescriptionLinks = new ArrayList<String>();

    /**
     * Starts this service to perform action Purge. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionSync(Context context) {
        // Explicit intent carrying ACTION_PURGE, the only action onHandleIntent acts on;
        // IntentService queues it behind any intent already being handled.
        Intent intent = new Intent(context, PurgeService.class);
        intent.setAction(ACTION_PURGE);
        context.startService(intent);
    }

    public PurgeService() {
        super("PurgeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Read before the action check, so the field is refreshed for any non-null intent,
            // even one carrying another action.
            mEnvironment = ((ThuitApplication) getApplication()).getEnvironment();
            if (ACTION_PURGE.equals(action)) {
                handleActionPurge();
            }
        }
    }

    private void handleActionPurge() {
        int days = mEnvironment.getSampler().getBleedingDaysNumber();
        Calendar now = Calendar.getInstance();
        // Worked example: with a bleeding-days number of 15, the cutoff is 15 calendar days ago at
        // the current clock time; with 0 it is now, and a negative number moves it into the
        // future.
        now.add(Calendar.DATE, -days);
        final Date endOfPurge = now.getTime();
        // Each purge runs in its own transaction and catches its own SQLException. A failed
        // appointment purge still lets the analysis result purge run, and a failure in the second
        // purge does not undo the first commit.
        purgeAppointements(endOfPurge);
        purgeAnalysisResult(endOfPurge);
    }

    private void purgeAppointements(final Date pEndOfPurge) {
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(this, mEnvironment);
            ConnectionSource cs = helper.getConnectionSource();
            // Drops names left by an earlier run whose transaction threw before the file loop
            // below was reached.
            mPurgedPrescriptionLinks.clear();
            // callInTransaction commits when call returns. An exception from call, including a
            // DaoException from any delete, rolls back every deletion of this batch and reaches
            // the catch below as an SQLException.
            TransactionManager.callInTransaction(cs,
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            AppointmentDaoImpl appointmentDao = new AppointmentDaoImpl(PurgeService.this);
                            final Collection<AppointmentBeans> olders = appointmentDao.findOlder(mEnvironment, pEndOfPurge);
                            for (AppointmentBeans appt : olders) {
                                purgeAppointement(appointmentDao, appt);
                            }
                            return null;
                        }
                    });
            // Reached only after a commit, so files are never removed for rows that were rolled
            // back; each name is resolved inside the app's private files directory.
            for (String link : mPurgedPrescriptionLinks) {
                getFileStreamPath(link).delete();
            }
            mPurgedPrescriptionLinks.clear();
        } catch (SQLException e) {
            Log.e(TAG, "Erreur lors de la purgeAppointement", e);
        }
    }

    /**
     * Deletes the child rows first, then the prescription, then the appointment itself. It expects
     * non-null child collections and a non-null prescription; a NullPointerException or
     * DaoException here escapes the callable and rolls back the whole batch.
     */
    private void purgeAppointement(AppointmentDaoImpl appointmentDao, AppointmentBeans pAppointment) throws DaoException {
        Collection<DrugBeans> drugs = pAppointment.getDrugList();
        Collection<AnalysisBeans> analysis = pAppointment.getAnalysisList();
        Collection<SampleBeans> samples = pAppointment.getSampleList();
        Collection<BarCodeBeans> barcodes = pAppointment.getBarcodeList();
        Collection<SentenceBeans> sentenceList = pAppointment.getSentenceList();
        PrescriptionBeans prescription = pAppointment.getPrescription();

        DrugDaoImpl drugDao = new DrugDaoImpl(this);
        for (DrugBeans drug : drugs) {
            drugDao.delete(mEnvironment, drug);
        }

        AnalysisDaoImpl analysisDao = new AnalysisDaoImpl(this);
        for (AnalysisBeans analysi : analysis) {
            analysisDao.delete(mEnvironment, analysi);
        }

        SampleDaoImpl sampleDao = new SampleDaoImpl(this);
        for (SampleBeans sample : samples) {
            sampleDao.delete(mEnvironment, sample);
        }

        BarCodeDaoImpl barcodeDao = new BarCodeDaoImpl(this);
        for (BarCodeBeans barcode : barcodes) {
            barcodeDao.delete(mEnvironment, barcode);
        }

        SentenceDaoImpl sentenceDao = new SentenceDaoImpl(this);
        for (SentenceBeans sentence : sentenceList) {
            sentenceDao.delete(mEnvironment, sentence);
        }

        // The prescription file lives in the app's private files directory. Its deletion result is
        // ignored, and the file is only deleted once the transaction has committed.
        if (prescription.getLink() != null) {
            //remove file
            mPurgedPrescriptionLinks.add(prescription.getLink());
        }

        PrescriptionDaoImpl prescriptionDao = new PrescriptionDaoImpl(this);
        prescriptionDao.delete(mEnvironment, prescription);

        appointmentDao.delete(mEnvironment, pAppointment);
    }

    /**
     * Follows the same transaction pattern as the appointment purge, but is limited to the result
     * headers that findOlder returns for the current sampler's server key and the cutoff.
     */
    private void purgeAnalysisResult(final Date pEndOfPurge) {
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(this, mEnvironment);
            ConnectionSource cs = helper.getConnectionSource();
            TransactionManager.callInTransaction(cs,
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            AnalysisResultHeaderDaoImpl analysisResultDao = new AnalysisResultHeaderDaoImpl(PurgeService.this);
                            final Collection<AnalysisResultHeaderBeans> olders = analysisResultDao.findOlder(mEnvironment, mEnvironment.getSampler().getServerPK(), pEndOfPurge);
                            for (AnalysisResultHeaderBeans result : olders) {
                                analysisResultDao.delete(mEnvironment, result);
                            }
                            //update badge
                            AnalysisResultHeaderDaoImpl dao = new AnalysisResultHeaderDaoImpl(PurgeService.this);
                            // The count is taken after the deletions so the badge reflects the
                            // purge. Unseen videos are added, as ThuitApplication.updateBadge does.
                            // The long count is narrowed to int for the badge.
                            long count = dao.count(mEnvironment, mEnvironment.getSampler().getServerPK(), Boolean.FALSE)
                                    + new VideoDaoImpl(PurgeService.this).count(mEnvironment, Boolean.FALSE);
                            ShortcutBadger.applyCount(PurgeService.this, (int) count);
                            return null;
                        }
                    });
        } catch (SQLException e) {
            // Failure of this purge is only logged; the message text is shared with the
            // appointment purge, so only the stack trace tells the two apart.
            Log.e(TAG, "Erreur lors de la purgeAppointement", e);
        }
    }

}
