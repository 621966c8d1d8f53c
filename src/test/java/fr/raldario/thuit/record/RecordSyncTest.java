package fr.raldario.thuit.record;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.sql.FactDaoImpl;
import fr.raldario.core.dao.sql.PatientDaoImpl;
import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.ClinicActivity;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans.Status;
import fr.raldario.thuit_core.dao.rest.ThuitFactDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Upload of a validated record (SampleRecordSync): records are validated as the clinic screen
 * does, from the day's appointments the list downloads.
 */
public class RecordSyncTest extends LabServerTest {

    @Test
    public void newRecordGoesUpWithItsPhotoAndTakesTheServerKeys() throws Exception {
        openList();
        PatientBeans patient = new PatientDaoImpl(app()).findByExternalPK(environment(), "EXT-1504");
        SampleRecord record = SampleRecordFactory.create(app(), environment(), patient);
        Files.write(new File(app().getFilesDir(), "photo-1504.jpg").toPath(), new byte[] {1, 2, 3});
        record.getAttachments().add(0, photo("photo-1504.jpg"));
        validate(record);
        settle();

        AppointmentBeans stored = today("VASSEUR");
        assertEquals(Status.SYNCHRONIZED, stored.getStatus());
        assertNotNull(stored.getServerPK());
        FactBeans fact = new FactDaoImpl(app()).findByFather(environment(), stored).get(0);
        assertNotNull(fact.getServerPK());
        FactBeans onServer = new ThuitFactDaoImpl(app()).findPatientAttachment(environment(), "1504", stored.getServerPK()).get(0);
        assertEquals("photo-1504.jpg", onServer.getEnclosure().getFileName());
    }

    @Test
    public void serverErrorLeavesTheRecordInError() throws Exception {
        openList();
        validateWith(500, "1702");
        // A record the server refuses (404) is in error too.
        validateWith(404, "1703");
        for (String appointment : new String[] {"1702", "1703"}) {
            AppointmentBeans stored = stored(appointment);
            assertEquals(Status.ERROR, stored.getStatus());
            assertTrue(stored.isError());
            assertFalse(stored.isSync());
        }
    }

    @Test
    public void lostNetworkLeavesTheRecordWaitingWithoutError() throws Exception {
        openList();
        validateWith(0, "1702");
        AppointmentBeans stored = stored("1702");
        assertEquals(Status.DONE, stored.getStatus());
        assertFalse(stored.isError());
        assertEquals("1702", new AppointmentDaoImpl(app()).findNotSync(environment(), 101L).get(0).getServerPK());
    }

    /**
     * Logs in and opens the day's list once its download is over (a query of the main thread
     * while a background transaction runs may hang Robolectric's SQLite pool).
     */
    public static ActivityController<AppointmentsActivity> openList() throws Exception {
        ActivityController<AppointmentsActivity> list = Robolectric.buildActivity(AppointmentsActivity.class, logIn()).create();
        settle();
        return list.start().postCreate(null).resume().visible();
    }

    /** An attachment as the attachments screen makes it from a photo. */
    private static FactBeans photo(String fileName) {
        EnclosureBeans enclosure = new EnclosureBeans();
        enclosure.setLink(fileName);
        FactBeans attachment = new FactBeans();
        attachment.setEnclosure(enclosure);
        attachment.setDateFait(new Date());
        attachment.setSync(false);
        attachment.setDocumentTypePk("1061");
        return attachment;
    }

    /**
     * Validates the records of these appointments (downloaded by the list) while the app reaches a
     * server that is down (status 0) or answers every call with the status, then points it back at
     * the stand-in.
     */
    public static void validateWith(int status, String... appointments) throws Exception {
        for (String appointment : appointments) {
            waitFor(() -> today(appointment) != null);
        }
        String url = environment().getUrl();
        HttpServer failing = statusServer(new AtomicInteger(status));
        if (status == 0) {
            failing.stop(0);
        }
        for (String appointment : appointments) {
            validate(SampleRecordFactory.create(app(), environment(), today(appointment)));
            settle();
        }
        failing.stop(0);
        point(url);
    }

    /**
     * Validates the record as the clinic screen's "valider" does, the sampling screen having dated
     * the sampling when it opened.
     */
    public static void validate(SampleRecord record) {
        record.getAppointment().setDateSample(new Date());
        Robolectric.buildActivity(ClinicActivity.class, ClinicActivity.newInstance(app(), record)).setup().get()
                .onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_valid));
    }

    /**
     * Waits for the background tasks, and what they post to the main thread, to end: quiet on
     * three checks in a row, as a task handed to a worker thread is not counted at once.
     */
    public static void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        waitFor(() -> {
            quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0;
            return quiet[0] == 3;
        });
    }

    /** The local appointment of the day, by server key or patient name, as the list reads it. */
    public static AppointmentBeans today(String key) throws Exception {
        for (AppointmentBeans appointment : new AppointmentDaoImpl(app()).findBySampler(environment(), "101", null, new Date())) {
            if (key.equals(appointment.getServerPK()) || key.equals(appointment.getPatient().getName())) {
                return appointment;
            }
        }
        return null;
    }

    public static AppointmentBeans stored(String serverPK) throws Exception {
        return new AppointmentDaoImpl(app()).findByServerPK(environment(), serverPK);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
