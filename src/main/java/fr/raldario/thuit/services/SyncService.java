/*
 * Periodic background job that pushes local changes to the server and pulls server data in a fixed
 * order: a pending sampler, patients, analysis results, videos, orders, the log file, then the
 * last-sync timestamp. Other code hands over a sampler to upload through the static sampler
 * method, and it stays in a volatile field until an upload of that same object succeeds. A
 * ResourceAccessException from any step skips the remaining steps and makes the job report
 * failure, so the last-sync timestamp is written only when every earlier step got through. Most
 * steps swallow their DAO errors, and several of them refresh notifications or the launcher badge
 * or send a broadcast.
 */
package fr.raldario.thuit.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evernote.android.job.Job;
import com.google.android.gms.analytics.HitBuilders;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.dao.rest.VideoDaoImpl;
import fr.raldario.core.dao.rest.VideoSeenDaoImpl;
import fr.raldario.core.dao.sql.PatientDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.Logger;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.rest.AnalysisResultHeaderDaoImpl;
import fr.raldario.thuit_core.dao.rest.SamplerDaoImpl;
import fr.raldario.thuit_core.dao.sql.OrderHeaderDaoImpl;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.web.client.ResourceAccessException;

public class SyncService extends Job {

    /**
     * Pending sampler upload, written by sampler and cleared by synchronizeSampler, both under the
     * class lock; the first read in synchronizeSampler takes no lock.
     */
    private static volatile SamplerBeans mSampler;
    /**
     * Used both as the broadcast action and as the extra key inside that broadcast.
     */
    public static final String SYNC_ORDER = "SYNC_ORDER";
    public static final String TAG = "job_sync_tag";
    /**
     * SharedPreferences key of the counter that getNextNotificationId reads and advances.
     */
    private static final String NOTIFICATION_ID = "notificationId";
    private static final int ANALYSIS_RESULT_NOTIFICATION = -1;

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        Log.wtf("SLC_SERVICE", "onStartJob SyncService");
        if (getContext().getApplicationContext() instanceof ThuitApplication) {
            final Environment environment = ((ThuitApplication) getContext().getApplicationContext()).getEnvironment();
            if (environment != null) {
                // ResourceAccessException is unchecked, so it passes through the DaoException
                // handlers inside the steps and is caught here. The order also puts the sampler
                // upload before everything else.
                try {
                    synchronizeSampler(environment);
                    synchronizePatient(environment);
                    synchronizeAnalysiseResult(environment);
                    synchronizeVideo(environment);
                    synchronizeOrder(environment);
                    Logger.uploadLogFile(getContext(), environment);
                    updateLastSync(environment);
                } catch (ResourceAccessException e) {
                    return Result.FAILURE;
                }
            }
        }

        return Result.SUCCESS;
    }

    /**
     * Replaces any sampler not yet uploaded, so the next run sends only the latest one.
     */
    public static synchronized void sampler(SamplerBeans pSampler) {
        mSampler = pSampler;
    }

    private void synchronizePatient(final Environment environment) {
        try {
            PatientDaoImpl dao = new PatientDaoImpl(getContext());
            List<PatientBeans> patients = dao.findNotSync(environment);
            for (PatientBeans patient : patients) {
                // A DaoException from any patient ends the loop, so the later patients wait for
                // the next run.
                fr.raldario.core.dao.rest.PatientDaoImpl restDao = new fr.raldario.core.dao.rest.PatientDaoImpl(getContext());
                restDao.saveByExternalPK(environment, patient);
            }
        } catch (DaoException pE) {
            Log.e(TAG, "Impossible de synchroniser les patient");
        }
    }

    private void synchronizeSampler(Environment pEnvironment) {
        // Snapshot of the field. For example, if sampler stores a newer object while this upload
        // runs, the identity check below fails and the newer object stays pending for the next
        // run.
        final SamplerBeans sampler = mSampler;
        if (sampler == null) {
            return;
        }
        try {
            SamplerDaoImpl dao = new SamplerDaoImpl(getContext());
            dao.update(pEnvironment, sampler);
            synchronized (SyncService.class) {
                if (mSampler == sampler) {
                    mSampler = null;
                }
            }
        } catch (DaoException pE) {
        }
    }

    private void synchronizeAnalysiseResult(final Environment pEnvironment) {
        if (!pEnvironment.getParams().isAnalysisResultActive()) {
            return;
        }
        try {
            AnalysisResultHeaderDaoImpl dao = new AnalysisResultHeaderDaoImpl(getContext());
            List<AnalysisResultHeaderBeans> analysis = dao.findBySampler(pEnvironment, pEnvironment.getSampler().getServerPK());
            fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl dao2 = new fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl(getContext());
            long count = dao2.count(pEnvironment, pEnvironment.getSampler().getServerPK(), Boolean.FALSE);
            // Notifies only when the server returned at least one result and the local count with
            // Boolean.FALSE is positive; the badge is refreshed only in that background case.
            if (analysis.size() > 0 && count > 0) {
                if (!ThuitActivity.isInForeground(getContext())) {
                    Notification notification = createAnalysisResultNotification(count);
                    NotificationManager service = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    service.notify(ANALYSIS_RESULT_NOTIFICATION, notification);

                    //update the badge
                    ((ThuitApplication) getContext().getApplicationContext()).updateBadge();
                }
            }
        } catch (DaoException pE) {
        }
    }

    /**
     * Each order is sent separately and a failure is only logged, so one bad order does not block
     * the others. The broadcast goes out once after the loop, even if some sends failed.
     */
    private void synchronizeOrder(Environment pEnvironment) {
        //SEARCH hORDER
        List<OrderHeaderBeans> orderList = null;
        try {
            OrderHeaderDaoImpl dao2 = new OrderHeaderDaoImpl(getContext());
            orderList = dao2.findNotSync(pEnvironment);
        } catch (DaoException e) {
            Log.wtf(TAG, "erreur synchronizeOrder", e);
            return;
        }

        // When no orders are pending, no broadcast is sent.
        if (orderList.isEmpty()) {
            return;
        }

        for (OrderHeaderBeans order : orderList) {
            try {
                new fr.raldario.thuit_core.dao.rest.OrderHeaderDaoImpl(getContext()).create(pEnvironment, order);
            } catch (Exception pE) {
                Log.wtf(TAG, "erreur synchronizeOrder", pE);
            }
        }

        sendBroadcast(SYNC_ORDER);
    }

    private void synchronizeVideo(Environment pEnvironment) {
        VideoDaoImpl videoDao = new VideoDaoImpl(getContext());
        // These calls have no catch, so any exception they throw leaves onRunJob; only a
        // ResourceAccessException is turned into a failure result there.
        videoDao.find(pEnvironment);

        VideoSeenDaoImpl dao = new VideoSeenDaoImpl(getContext());
        dao.find(pEnvironment);
        //update the badge
        ((ThuitApplication) getContext().getApplicationContext()).updateBadge();
    }

    private void updateLastSync(Environment pEnvironment) {
        Collection<UserKeyBeans> keys = pEnvironment.getSampler().getKeys();
        UserKeyBeans key = null;
        for (UserKeyBeans k : keys) {
            // Looks up the last-download key by its form field id; the first match wins.
            if (k.getFormFieldId().equals(UserKeyBeans.KEY_LAST_DOWNLOAD)) {
                key = k;
                break;
            }
        }
        // If the key is missing, a new date-typed key for the current user is added to the
        // sampler's own key collection before the sampler is saved.
        if (key == null) {
            key = new UserKeyBeans();
            pEnvironment.getSampler().getKeys().add(key);
            key.setUser(pEnvironment.getUser());
            key.setUserId(Long.valueOf(pEnvironment.getUser().getServerPK()));
            key.setTypeId(UserKeyBeans.KEY_TYP_DATE);
            key.setFormFieldId(UserKeyBeans.KEY_LAST_DOWNLOAD);
        }
        key.setDataDate(new Date());
        try {
            fr.raldario.thuit_core.dao.sql.SamplerDaoImpl dao2 = new fr.raldario.thuit_core.dao.sql.SamplerDaoImpl(getContext());
            // Saves the whole sampler, so the updated key is stored with it. A DaoException is
            // reported to the analytics tracker as a non-fatal exception with its stack trace
            // text.
            dao2.save(pEnvironment, pEnvironment.getSampler());
        } catch (DaoException pE) {
            //envoi dans ga
            ((ThuitApplication) getContext().getApplicationContext()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(pE))
                    .setFatal(false)
                    .build());
        }

    }

    private Notification createAnalysisResultNotification(long pNumber) {
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(getContext());
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(getContext().getString(R.string.notification_analysis_result_title));
        // The long count is cast to int and only selects the plural form; no format argument is
        // passed.
        builder.setContentText(getContext().getResources().getQuantityString(R.plurals.notification_analysis_result, (int) pNumber));
        builder.setNumber((int) pNumber);
        return builder.build();
    }

    private Notification createVideotNotification(VideoBeans pVideo) {
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(getContext());
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(getContext().getString(R.string.notification_video_title));
        builder.setContentText(pVideo.getLabel());
        return builder.build();
    }

    private int getNextNotificationId() {
        SharedPreferences pref = getContext().getSharedPreferences(getContext().getString(R.string.app_name), Context.MODE_PRIVATE);
        // Returns the stored value and stores value + 1, so the first call yields 0 and the next
        // yields 1; apply writes the new value in the background.
        int value = pref.getInt(NOTIFICATION_ID, 0);
        pref.edit().putInt(NOTIFICATION_ID, value + 1).apply();
        return value;
    }

    //
    // Broadcasts.
    //

    public void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        // The extra key is the same as the action string and always carries -1.
        intent.putExtra(action, -1);
        getContext().sendBroadcast(intent);
    }

}
