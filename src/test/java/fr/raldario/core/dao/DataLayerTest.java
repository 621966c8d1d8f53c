/*
 * Exercises the data layer against the lab server that the base class starts. After a login
 * through the UI, the REST DAOs download lists into the labo's SQLite database, and the SQL DAOs
 * read them back by key, by sampler and by date. Enclosures are merged by modification date, and
 * Jackson writes and reads the server's date formats. A small HTTP server that answers with a
 * chosen status checks how a REST DAO turns statuses into exceptions, and which dialog a screen
 * shows on 410. Every test here that reads the database logs in first, because the login sets up
 * the environment and stores the first data.
 */
package fr.raldario.core.dao;

import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.springframework.web.client.HttpServerErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.EnclosureDaoImpl;
import fr.raldario.core.dao.sql.FactDaoImpl;
import fr.raldario.core.dao.sql.PatientDaoImpl;
import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.dao.rest.ThuitFactDaoImpl;
import fr.raldario.thuit_core.dao.rest.ThuitParamsDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerDaoImpl;
import fr.raldario.thuit_core.dao.sql.TourDaoImpl;
import fr.raldario.thuit_core.dao.sql.util.ThuitCoreDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data layer: the labo's local database through the SQLite DAOs, the server's date formats,
 * and the REST DAOs' mapping of HTTP statuses to exceptions.
 */
public class DataLayerTest extends LabServerTest {

    /**
     * Today's date at the given hour and minute in the default time zone, with seconds and
     * milliseconds zeroed so it compares equal to a stored time; for example, today(8, 0) is today
     * at 08:00:00.000.
     */
    private static Date today(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Server keys in list order, so comparing against a list also checks the order in which the
     * DAO returned the beans.
     */
    private static List<String> serverPKs(List<? extends AbstractBeans> beans) {
        List<String> keys = new ArrayList<>();
        for (AbstractBeans bean : beans) {
            keys.add(bean.getServerPK());
        }
        return keys;
    }

    @Test
    public void keepsTheDataInTheLabosDatabaseAndFindsItAgain() throws Exception {
        // The login stores the sampler, parameters and establishments, and opens the demo labo's
        // database, which every DAO below reaches through env.
        logIn();
        Environment env = environment();
        Context context = RuntimeEnvironment.getApplication();
        // The database file is named after the labo entered at login, LABO being demo.
        assertTrue(context.getDatabasePath("demo.sqlite").exists());
        // Stored by the login
        assertEquals("MARTIN", new SamplerDaoImpl(context).findByServerPK(env, "101").getName());
        // The SQL parameters DAO is written out in full because the REST class of the same simple
        // name is the one imported.
        assertEquals(5, new fr.raldario.thuit_core.dao.sql.ThuitParamsDaoImpl(context).find(env).getLoginDelay());
        assertEquals("CABINET INFIRMIER DEMO", new EstablishmentSampleDaoImpl(context).findByServerPK(env, "301").getName());

        // Appointments, as the appointments screen loads them, then found by sampler and date
        new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(context).findBySampler(env, "101");
        // The REST call above stored the appointments; this SQL DAO with the same simple name
        // reads them back from the database.
        AppointmentDaoImpl appointments = new AppointmentDaoImpl(context);
        List<AppointmentBeans> todays = appointments.findBySampler(env, "101", null, new Date());
        // The expected keys, in this order, are the appointments returned for the current date;
        // 1704 is not among them and is fetched by key below.
        assertEquals(Arrays.asList("1701", "1702", "1703"), serverPKs(todays));
        assertEquals(today(8, 0), todays.get(0).getDate());
        assertEquals("BERNARDIN", todays.get(0).getPatient().getName());
        assertEquals(2, todays.get(0).getAnalysisList().size());
        // by server key and by local id
        AppointmentBeans yesterday = appointments.findByServerPK(env, "1704");
        assertEquals(AppointmentBeans.Status.TODO, yesterday.getStatus());
        // The patient is read by the local key held in the appointment's patient reference, which
        // shows the stored link resolves.
        PatientBeans patient = new PatientDaoImpl(context).find(env, yesterday.getPatient().getPK());
        assertEquals("VASSEUR", patient.getName());

        // The tour of the sampler, who drives it
        new fr.raldario.thuit_core.dao.rest.TourDaoImpl(context).find(env);
        // Reads the tour that the REST call above stored; looking it up again by its local key
        // must give server key 801.
        TourBeans tour = new TourDaoImpl(context).find(env).get(0);
        assertEquals("801", new TourDaoImpl(context).find(env, tour.getPK()).getServerPK());
        assertEquals(3, tour.getDepositList().size());

        // Attachments and their enclosures
        new ThuitFactDaoImpl(context).findPatientsAttachments(env, "101");
        // The attachment download stored facts for entity 1501; the enclosure is then reached
        // through the local key in the fact's reference.
        FactBeans fact = new FactDaoImpl(context).findByEntity(env, "1501").get(0);
        assertEquals("mutuelle-1501.jpg", new EnclosureDaoImpl(context).find(env, fact.getEnclosure().getPK()).getFileName());

        // Another labo has its own database
        Environment other = new Environment();
        other.setLabo("autre");
        // Initialising the helper for another labo opens a separate database, where sampler 101
        // from the demo data is absent.
        ThuitCoreDatabaseHelper.init(context, other);
        assertNull(new SamplerDaoImpl(context).findByServerPK(other, "101"));
    }

    @Test
    public void anEnclosureKeepsItsLocalFileUnlessTheServersCopyIsNewer() throws Exception {
        logIn();
        EnclosureDaoImpl enclosures = new EnclosureDaoImpl(RuntimeEnvironment.getApplication());
        enclosures.saveByServerPK(environment(), enclosure(2000, "photo.jpg"));
        // Saved at dateM 1000, older than the stored 2000, so the stored link photo.jpg is kept.
        enclosures.saveByServerPK(environment(), enclosure(1000, null));
        assertEquals("photo.jpg", enclosures.findByServerPK(environment(), "9001", EnclosureBeans.class).getLink());
        // Saved at dateM 3000, newer than the stored one, so its null link and uploaded false
        // replace the local state.
        enclosures.saveByServerPK(environment(), enclosure(3000, null));
        EnclosureBeans newer = enclosures.findByServerPK(environment(), "9001", EnclosureBeans.class);
        assertNull(newer.getLink());
        assertFalse(newer.isUploaded());
    }

    /**
     * Enclosure 9001 with the given modification time in milliseconds; it counts as uploaded
     * exactly when it has a link.
     */
    private static EnclosureBeans enclosure(long dateM, String link) {
        EnclosureBeans enclosure = new EnclosureBeans();
        enclosure.setServerPK("9001");
        enclosure.setDateM(new Date(dateM));
        enclosure.setLink(link);
        enclosure.setUploaded(link != null);
        return enclosure;
    }

    @Test
    public void datesAndListsGoInTheServersFormat() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2024, Calendar.MARCH, 17, 8, 30);
        PatientBeans patient = new PatientBeans();
        // The birthday is 8 h 30 before the UTC instant 08:30 on 17 March 2024, so it falls at UTC
        // midnight, which the date-only format writes as 2024-03-17.
        patient.setBirthday(new Date(utc.getTimeInMillis() - 8 * 3600000 - 30 * 60000));
        ListResponse<PatientBeans> list = new ListResponse<>();
        list.initFromRestBeans(patient);
        // The size is set apart from the single bean, to check that the given value itself is
        // written and read back.
        list.setSize(7);
        list.setLastUpdateDate(utc.getTime());

        String json = mapper.writeValueAsString(list);
        // lastUpdateDate is written as an ISO-8601 UTC timestamp with milliseconds.
        assertTrue(json, json.contains("\"lastUpdateDate\":\"2024-03-17T08:30:00.000Z\""));
        assertTrue(json, json.contains("\"birthday\":\"2024-03-17\""));
        ListResponse<PatientBeans> read = mapper.readValue(json, new TypeReference<ListResponse<PatientBeans>>() {});
        assertEquals(7, read.getSize());
        assertEquals(utc.getTime(), read.getLastUpdateDate());
        // The date-only birthday reads back to the same instant because it was set at UTC
        // midnight.
        assertEquals(patient.getBirthday(), read.getBeans().get(0).getBirthday());

        list.setLastUpdateDate(null);
        // A null lastUpdateDate is left out of the JSON entirely.
        assertFalse(mapper.writeValueAsString(list).contains("lastUpdateDate"));
        // A date in any other format is refused with a mapping error instead of being read.
        assertThrows(JsonMappingException.class, () -> mapper.readValue("{\"lastUpdateDate\":\"17/03/2024\"}", ListResponse.class));
    }

    /**
     * A stand-in for the server that answers every call with the status held in {@code status}.
     */
    @Test
    public void restErrorsReachTheCallersAsLoginUpdateAndResetExceptions() throws Exception {
        logIn();
        Environment env = environment();
        Context context = RuntimeEnvironment.getApplication();
        // The REST parameters DAO is used here, so the server's answer decides what each find call
        // returns or throws.
        ThuitParamsDaoImpl params = new ThuitParamsDaoImpl(context);
        // The password is kept so the environment's user can be restored for the calls made after
        // the wrong one.
        String password = env.getUser().getPassword();
        // The stand-in refuses wrong credentials with 403
        env.getUser().setPassword("wrong");
        assertThrows(LoginException.class, () -> params.find(env));
        env.getUser().setPassword(password);

        // An AtomicInteger, so that the server's handler thread sees each status the test sets
        // between calls.
        AtomicInteger status = new AtomicInteger(410);
        // statusServer also points the app's REST calls at this server, so every call below gets
        // the status.
        HttpServer server = statusServer(status);
        try {
            assertThrows(UpdateException.class, () -> params.find(env));
            // HttpStatus.DESTINATION_LOCKED
            status.set(421);
            assertThrows(ResetException.class, () -> params.find(env));
            status.set(500);
            // Any other server error reaches the caller unchanged, as Spring's
            // HttpServerErrorException.
            assertThrows(HttpServerErrorException.class, () -> params.find(env));
        } finally {
            // Stopped in finally, so the server is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aScreensTaskShowsTheUpdateDialogOn410() throws Exception {
        Intent appointments = logIn();
        // The login's progress dialog stays the latest alert dialog until the 410 brings its own.
        android.app.AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        // Every call now gets 410, including the download the appointments screen starts during
        // setup.
        HttpServer server = statusServer(new AtomicInteger(410));
        try {
            buildActivity(AppointmentsActivity.class, appointments).setup();
            // The task runs in the background and posts to the main looper, so the test runs the
            // looper until a dialog other than the login's is the latest.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != login);
            // The new dialog's message must be the app's update text.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.asynchronous_label_update),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            server.stop(0);
        }
    }
}
