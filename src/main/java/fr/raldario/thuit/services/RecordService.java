/*
 * Uploads the appointments that the local DAO reports as not yet synchronized, one record at a
 * time. onRunJob reads the environment from the application and starts a chain. Each
 * SampleRecordSync is given a callback whose success or fail method takes the next appointment
 * from a shared iterator and starts the next upload. When the iterator is exhausted and at least
 * one upload succeeded, a notification with the success count is posted, but only if the app is
 * not in the foreground.
 */
package fr.raldario.thuit.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evernote.android.job.Job;

import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordCallback;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.record.SampleRecordSync;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RecordService extends Job {

    public static final String TAG = "job_record_tag";
    /**
     * Fixed notification id, distinct from SyncService's -1, so each new summary replaces the
     * previous one instead of piling up.
     */
    private static final int RECORD_NOTIFICATION = -2;

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Job.Params params) {
        Log.wtf("SLC_SERVICE", "onStartJob RecordService");
        if (getContext().getApplicationContext() instanceof ThuitApplication) {
            final Environment environment = ((ThuitApplication) getContext().getApplicationContext()).getEnvironment();
            if (environment != null) {
                synchronizeRecords(environment);
            }
        }
        // Returned whatever happens to the individual uploads, and also when no environment is
        // available.
        return Job.Result.SUCCESS;
    }

    private void synchronizeRecords(final Environment pEnvironment) {
        List<AppointmentBeans> appts = null;
        try {
            AppointmentDaoImpl dao = new AppointmentDaoImpl(getContext());
            appts = dao.findNotSync(pEnvironment, Long.valueOf(pEnvironment.getSampler().getServerPK()));
        } catch (DaoException e) {
            // A DAO error is treated like an empty list, so nothing is uploaded this run.
            appts = null;
        }
        if (appts == null || appts.isEmpty()) {
            return;
        }
        // Shared by both callback methods; only success increments it.
        final AtomicInteger success = new AtomicInteger(0);
        final Iterator<AppointmentBeans> iterator = appts.iterator();
        SampleRecordCallback callback = new SampleRecordCallback() {
            @Override
            public void success(SampleRecord record) {
                success.incrementAndGet();
                // Worked example: with three appointments where only the second fails, the chain
                // runs success (count 1), fail, success (count 2), then finds no next appointment
                // and notifies with 2.
                if (iterator.hasNext()) {
                    AppointmentBeans appt = iterator.next();
                    SampleRecord localRecord = SampleRecordFactory.create(getContext(), pEnvironment, appt);
                    synchronizeRecord(pEnvironment, localRecord, this);
                } else if (success.get() > 0) { //succes ge 1
                    if (!ThuitActivity.isInForeground(getContext())) {
                        Notification notification = createAppointmentSyncNotification(success.get());
                        NotificationManager service = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        service.notify(RECORD_NOTIFICATION, notification);
                    }
                }
            }

            @Override
            public void fail(Exception e) {
                // A failure advances the chain without counting, so one bad record does not stop
                // the records after it.
                if (iterator.hasNext()) {
                    AppointmentBeans appt = iterator.next();
                    SampleRecord localRecord = SampleRecordFactory.create(getContext(), pEnvironment, appt);
                    synchronizeRecord(pEnvironment, localRecord, this);
                } else if (success.get() > 0) { //succes ge 1
                    if (!ThuitActivity.isInForeground(getContext())) {
                        Notification notification = createAppointmentSyncNotification(success.get());
                        NotificationManager service = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        service.notify(RECORD_NOTIFICATION, notification);
                    }
                }
            }
        };
        // The list is non-empty here, so this always starts the first upload.
        if (iterator.hasNext()) {
            AppointmentBeans appt = iterator.next();
            SampleRecord localRecord = SampleRecordFactory.create(getContext(), pEnvironment, appt);
            synchronizeRecord(pEnvironment, localRecord, callback);
        }
    }

    private Notification createAppointmentSyncNotification(int pNumber) {
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(getContext());
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(getContext().getString(R.string.notification_appointment_sync_title));
        // pNumber picks the plural form and is also passed as its format argument, so for example
        // 2 selects the plural text and shows the number 2.
        builder.setContentText(getContext().getResources().getQuantityString(R.plurals.notification_label_appointment_sync_number, pNumber, pNumber));
        builder.setNumber(pNumber);
        return builder.build();
    }

    private void synchronizeRecord(final Environment pEnvironment,
                                   SampleRecord pRecord,
                                   final SampleRecordCallback pCallback) {
        // Appointments flagged as errors are skipped by calling fail directly. This recurses
        // synchronously, so each consecutive error appointment adds one level to the call stack.
        if (!pRecord.getAppointment().isError()) {
            final SampleRecordSync task = new fr.raldario.thuit.record.SampleRecordSync(getContext(),
                    pEnvironment,
                    pRecord,
                    pCallback);
            task.execute();
        } else {
            pCallback.fail(null);
        }
    }
}
