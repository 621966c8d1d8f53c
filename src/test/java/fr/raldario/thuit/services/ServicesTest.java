/*
 * Tests of the background jobs: RecordService and SyncService, which run through android-job, and
 * PurgeService, which the login starts directly. run takes a JobRequest scheduled for a tag and
 * runs it through JobProxy.Common with a PlatformJobService built by Robolectric, returning the
 * job's result. Records and orders are first put in the state to test with the helpers of
 * RecordSyncTest. acceptBadges registers a launcher for the badge broadcast, and badge reads the
 * newest count sent. notifications gives the manager whose shadow lists posted notifications by
 * id.
 */
package fr.raldario.thuit.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.List;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit_core.beans.AppointmentBeans.Status;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.dao.sql.OrderHeaderDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerDaoImpl;

import static fr.raldario.thuit.record.RecordSyncTest.app;
import static fr.raldario.thuit.record.RecordSyncTest.openList;
import static fr.raldario.thuit.record.RecordSyncTest.settle;
import static fr.raldario.thuit.record.RecordSyncTest.stored;
import static fr.raldario.thuit.record.RecordSyncTest.validateWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background jobs the login schedules (RecordService, SyncService through android-job) and
 * starts (PurgeService).
 */
public class ServicesTest extends LabServerTest {

    /**
     * Action of the badge broadcast. acceptBadges uses it to register a receiver and badge uses it
     * to find sent counts.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    @Test
    public void recordJobSendsTheWaitingRecordsOneAfterTheOtherAndSkipsThoseInError() throws Exception {
        ActivityController<AppointmentsActivity> list = openList();
        // 1701 is validated while the server answers 500 and is left in error. 1702 and 1703 are
        // validated with no network and are left waiting.
        validateWith(500, "1701");
        validateWith(0, "1702", "1703");
        list.pause();

        // The job starts uploads in the background, and settle waits for them before the statuses
        // are read.
        assertEquals(Job.Result.SUCCESS, run(RecordService.TAG));
        settle();
        // The record in error is skipped and keeps its status; the two waiting records are sent.
        assertEquals(Status.ERROR, stored("1701").getStatus());
        assertEquals(Status.SYNCHRONIZED, stored("1702").getStatus());
        assertEquals(Status.SYNCHRONIZED, stored("1703").getStatus());
        // Notification -2 counts the records sent: 1702 and 1703 make 2.
        Notification notification = shadowOf(notifications()).getNotification(-2);
        assertEquals("2 dossiers envoyés au laboratoire", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void syncJobSendsWaitingOrdersFetchesAndStampsTheDownload() throws Exception {
        acceptBadges();
        openList().pause();
        OrderHeaderDaoImpl orders = new OrderHeaderDaoImpl(app());
        // One local order not yet sent, as the order screen would leave it.
        orders.save(environment(), order());
        forgetDownloads();

        assertEquals(Job.Result.SUCCESS, run(SyncService.TAG));
        assertTrue(orders.findNotSync(environment()).isEmpty());
        // The sent order took a server key, and the server now lists two orders for sampler 101.
        assertNotNull(orders.findBySampler(environment(), "101").get(0).getServerPK());
        assertEquals(2, new fr.raldario.thuit_core.dao.rest.OrderHeaderDaoImpl(app()).findBySampler(environment(), "101").size());
        // Notification -1 reports unread results.
        Notification results = shadowOf(notifications()).getNotification(-1);
        assertEquals("Des résultats d'analyses non lus", results.extras.getString(Notification.EXTRA_TEXT));
        // Two unread results and one video not seen.
        assertEquals(3, badge());
        UserKeyBeans stamp = null;
        // The loop keeps the last key whose form field is KEY_LAST_DOWNLOAD; if none exists, stamp
        // stays null and the check below throws.
        for (UserKeyBeans key : new SamplerDaoImpl(app()).findByServerPK(environment(), "101").getKeys()) {
            if (UserKeyBeans.KEY_LAST_DOWNLOAD.equals(key.getFormFieldId())) {
                stamp = key;
            }
        }
        // A stamp less than 60 seconds old was written by this run of the job.
        assertTrue(System.currentTimeMillis() - stamp.getDataDate().getTime() < 60000);
    }

    @Test
    public void purgeRemovesOldRecordsAndSetsTheBadge() throws Exception {
        acceptBadges();
        openList();
        // The login started PurgeService, and its intent is taken from the shadow application.
        Intent purge = shadowOf(app()).getNextStartedService();
        assertEquals(PurgeService.ACTION_PURGE, purge.getAction());
        // 1708 must be downloaded first; otherwise the null check after the purge would pass
        // without anything being removed.
        waitFor(() -> stored("1708") != null);

        // startCommand(0, 1) delivers the intent with flags 0 and start id 1, as a start would.
        Robolectric.buildService(PurgeService.class, purge).create().startCommand(0, 1);
        waitFor(() -> stored("1708") == null);
        assertNotNull(stored("1707"));
        // Only 1708 goes; 1707 and 1704 are kept.
        assertNotNull(stored("1704"));
        waitFor(() -> badge() == 3);
    }

    /** An order as the order screen saves it locally before sending it. */
    private static OrderHeaderBeans order() {
        OrderHeaderBeans order = new OrderHeaderBeans();
        order.setOrderDate(new Date());
        order.setSamplerPK("101");
        order.setLaboratoryCarePK(environment().getEstablishmentCareDefault().getServerPK());
        order.setStatusPK("-70094");
        order.setComment("Tubes citrate");
        return order;
    }

    /** Runs the job the login scheduled for the tag, as the platform's job service does. */
    private static Job.Result run(String tag) {
        // getAllJobRequestsForTag returns a set, and next() throws NoSuchElementException when
        // nothing is scheduled for the tag, failing the test.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
        PlatformJobService service = Robolectric.setupService(PlatformJobService.class);
        // executeJobRequest runs the job synchronously with no extra bundle and returns its
        // Job.Result.
        return new JobProxy.Common(service, new JobCat(ServicesTest.class), request.getJobId()).executeJobRequest(request, null);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A launcher that takes badge counts. */
    private static void acceptBadges() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        launcher.activityInfo.name = "launcher.Badge";
        // With this resolve info the package manager reports a receiver for the badge action.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);
    }

    /** The last count sent to the launcher. */
    private static int badge() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // The broadcasts are scanned from the newest. The result is -1 when no badge broadcast was
        // sent, or when its badge_count extra is missing.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (BADGE.equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }
}
