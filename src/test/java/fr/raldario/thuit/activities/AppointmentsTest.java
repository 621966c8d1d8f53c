/*
 * Robolectric tests of the day's appointments screen, run against the lab server. Before each
 * test, background tasks are sent to a counting thread pool, so open() and waitForTasks() can
 * block until all downloads and saves have ended. The package-level helpers build the screen,
 * reach its adapter and laid-out rows, and make dates at a given day offset, hour and minute. The
 * tests check row content, order by status, colours, headers, refresh, another day, the password
 * alert and the menu entries.
 */
package fr.raldario.thuit.activities;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.AppointmentsAdapter;
import fr.raldario.thuit.activities.analysis.catalog.CatalogAnalysActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppointmentsTest extends LabServerTest {

    @Before
    public void countTheTasks() {
        // Installed before every test, so each test counts only its own tasks.
        countTasks();
    }

    /**
     * Runs the background tasks on a pool that counts them, so that a test can wait for all of them.
     */
    static void countTasks() {
        // A cached pool runs each task on its own real thread, so tasks run concurrently instead
        // of waiting for the paused looper.
        final Executor threads = Executors.newCachedThreadPool();
        final AtomicInteger count = new AtomicInteger();
        // Kept in a static field so that waitForTasks reads the counter of the test now running.
        running = count;
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The count goes up before the task is handed to the pool, so a wait never sees zero
            // between a task being submitted and starting.
            count.incrementAndGet();
            threads.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Decrementing in finally lowers the count even when a task throws, so the
                    // wait can still end.
                    count.decrementAndGet();
                }
            });
        });
    }

    /** Background tasks of the test running. */
    private static AtomicInteger running;

    /** Runs the main looper until every background task has ended and posted its result. */
    static void waitForTasks() throws Exception {
        // The first wait ends once every task has finished.
        waitFor(() -> running.get() == 0);
        // If running the posted results starts another task, this second wait covers it.
        waitFor(() -> running.get() == 0);
    }

    /** Builds the appointments screen with the intent and waits for its download to end. */
    static ActivityController<AppointmentsActivity> open(Intent intent) throws Exception {
        ActivityController<AppointmentsActivity> controller = Robolectric.buildActivity(AppointmentsActivity.class, intent).setup();
        // setup() starts the download, and its tasks must end before the list is checked.
        waitForTasks();
        return controller;
    }

    static AppointmentsAdapter adapter(AppointmentsActivity activity) {
        return (AppointmentsAdapter) ((RecyclerView) activity.findViewById(R.id.apps_list)).getAdapter();
    }

    /** The laid-out row at the position. */
    static View row(AppointmentsActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.apps_list);
        // Both specs are 0, that is unspecified, so the list measures itself freely before being
        // laid out at 1000 by 4000.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The day offset is added to the current date. Seconds and milliseconds are set to zero so the
     * result can be compared exactly with stored times, for example today(1, 7, 45) is tomorrow at
     * 07:45:00.000.
     */
    static Date today(int days, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static String time(Date date) {
        // Uses the app's time format, as the rows do, so the strings compare equal.
        return android.text.format.DateFormat.getTimeFormat(RuntimeEnvironment.getApplication()).format(date);
    }

    @Test
    public void listsTheDaysAppointmentsUnderTheirHeader() throws Exception {
        AppointmentsActivity activity = open(logIn()).get();
        AppointmentsAdapter adapter = adapter(activity);
        assertEquals(3, adapter.getItemCount());
        assertEquals(activity.getString(R.string.appointments_title_today), activity.getSupportActionBar().getTitle());

        View first = row(activity, 0);
        assertEquals("BERNARDIN Lucienne", text(first, R.id.row_appointment_name));
        assertEquals(Color.BLACK, ((TextView) first.findViewById(R.id.row_appointment_name)).getCurrentTextColor());
        assertEquals(time(today(0, 8, 0)), text(first, R.id.row_appointment_schedule));
        assertEquals(R.drawable.ic_patient_sex_f, shadowOf(((ImageView) first.findViewById(R.id.row_appointment_sex)).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_appointment_urgent).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.row_appointment_fasting).getVisibility());
        // AUBERTIN is fasting, FONTANEL urgent.
        View second = row(activity, 1);
        assertEquals("AUBERTIN Marcel", text(second, R.id.row_appointment_name));
        assertEquals(R.drawable.ic_patient_sex_m, shadowOf(((ImageView) second.findViewById(R.id.row_appointment_sex)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, second.findViewById(R.id.row_appointment_fasting).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 2).findViewById(R.id.row_appointment_urgent).getVisibility());

        // One sticky header for the appointments to do.
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(2));
        StickyRecyclerHeadersAdapter headers = adapter;
        // The header is created and bound directly through the sticky-header adapter, since no
        // decoration is drawn in the test.
        RecyclerView.ViewHolder header = headers.onCreateHeaderViewHolder((RecyclerView) activity.findViewById(R.id.apps_list));
        headers.onBindHeaderViewHolder(header, 0);
        assertEquals(activity.getString(R.string.appointments_label_appointment), text(header.itemView, R.id.row_header_title_label));
    }

    @Test
    public void colorsAndSortsTheRowsByStatus() throws Exception {
        ActivityController<AppointmentsActivity> controller = open(logIn());
        AppointmentDaoImpl dao = new AppointmentDaoImpl(controller.get());
        Environment environment = environment();
        // The three stored appointments of the sampler with key 101 for today. The null and the
        // date are passed as the loop below needs them.
        List<AppointmentBeans> appointments = dao.findBySampler(environment, "101", null, new Date());
        // Marked over with sample times 9:00, 9:01 and 9:02. Item 0 is set to ERROR, item 1 to
        // SYNCHRONIZED and item 2 to DONE.
        AppointmentBeans.Status[] statuses = {AppointmentBeans.Status.ERROR, AppointmentBeans.Status.SYNCHRONIZED, AppointmentBeans.Status.DONE};
        for (int i = 0; i < 3; i++) {
            appointments.get(i).setStatus(statuses[i]);
            appointments.get(i).setDateSample(today(0, 9, i));
            appointments.get(i).setOver(true);
            dao.update(environment, appointments.get(i));
        }
        // Pausing and resuming makes the screen reload its list from the DAO.
        controller.pause().resume();

        AppointmentsActivity activity = controller.get();
        // The list reverses the order set above. Item 2 (DONE) comes first in blue, item 1
        // (SYNCHRONIZED) second in green and item 0 (ERROR) last in red.
        int[] colors = {R.color.holo_blue_light, R.color.holo_green_light, R.color.holo_red_light};
        String[] names = {"FONTANEL Odile", "AUBERTIN Marcel", "BERNARDIN Lucienne"};
        for (int i = 0; i < 3; i++) {
            TextView name = row(activity, i).findViewById(R.id.row_appointment_name);
            assertEquals(names[i], name.getText().toString());
            assertEquals(activity.getResources().getColor(colors[i]), name.getCurrentTextColor());
        }
        // Done appointments show their sampling time.
        assertEquals(time(today(0, 9, 2)), text(row(activity, 0), R.id.row_appointment_schedule));

        // A collected visit bound into the red error row takes the colour of a sampled visit.
        appointments.get(0).setStatus(AppointmentBeans.Status.COLLECTED);
        // The status is saved, and resume reloads it.
        dao.update(environment, appointments.get(0));
        controller.pause().resume();
        TextView collected = row(activity, 2).findViewById(R.id.row_appointment_name);
        assertEquals("BERNARDIN Lucienne", collected.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.holo_blue_light), collected.getCurrentTextColor());
    }

    @Test
    public void leavingAVisitKeepsTheDaysVisitsWithTheirTimes() throws Exception {
        ActivityController<AppointmentsActivity> controller = open(logIn());
        // The record is opened and left without changes. waitForTasks lets the save on leaving
        // finish before the list reloads.
        RecordTest.openRecord(controller.get(), "BERNARDIN").get().onBackPressed();
        waitForTasks();
        controller.pause().resume();

        AppointmentsActivity activity = controller.get();
        assertEquals(3, adapter(activity).getItemCount());
        // The appointment times 8:00, 8:30 and 10:15 are unchanged, so leaving did not set a
        // sample time.
        int[][] times = {{8, 0}, {8, 30}, {10, 15}};
        for (int i = 0; i < 3; i++) {
            assertEquals(time(today(0, times[i][0], times[i][1])), text(row(activity, i), R.id.row_appointment_schedule));
        }
    }

    @Test
    public void showsTheAddressWhenTheSettingsChooseIt() throws Exception {
        Intent start = logIn();
        UserKeyBeans key = new UserKeyBeans();
        key.setFormFieldId(UserKeyBeans.APPOINTMENT_SUBTITLE);
        key.setDataId(UserKeyBeans.APPOINTMENT_SUBTITLE_ADDRESS);
        // The key is added to the user's keys before the screen opens, so the rows are built with
        // the address as subtitle.
        environment().getUser().getKeys().add(key);
        AppointmentsActivity activity = open(start).get();
        assertTrue(text(row(activity, 0), R.id.row_appointment_schedule).contains("8 rue des Coquelicots"));
    }

    @Test
    public void swipeToRefreshDownloadsNewAppointments() throws Exception {
        AppointmentsActivity activity = open(logIn()).get();
        assertEquals(3, adapter(activity).getItemCount());

        // The lab adds an appointment for VASSEUR today.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String body = "{\"libel\":\"Prise de sang\",\"patient\":{\"$ref\":\"patients/1504\"},\"date\":\"" + utc.format(today(0, 11, 0)) + "\",\"samplerId\":\"101\",\"establishmentSampleId\":\"301\",\"analysisList\":[],\"sampleList\":[],\"drugList\":[],\"sentenceList\":[],\"barcodeList\":[],\"prescription\":{\"stringPK\":null,\"numberRenewal\":0}}";
        // Environment.URL is formatted with the lab name to reach the same server the screen
        // downloads from.
        HttpURLConnection connection = (HttpURLConnection) new URL(String.format(Environment.URL, LABO) + "/api/appointment/add").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Basic authentication with the test account, encoded as UTF-8 then Base64.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((LOGIN + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // A 200 response confirms the lab stored the appointment before the refresh.
        assertEquals(200, connection.getResponseCode());

        SwipeRefreshLayout swipe = activity.findViewById(R.id.apps_swipe_container);
        // The refresh callback is called directly. Refreshing shows at once and stops only after
        // the download tasks end.
        activity.onRefresh();
        assertTrue(swipe.isRefreshing());
        waitForTasks();
        assertFalse(swipe.isRefreshing());
        assertEquals(4, adapter(activity).getItemCount());
        assertEquals("VASSEUR Henri", text(row(activity, 3), R.id.row_appointment_name));
    }

    @Test
    public void showsAnotherDay() throws Exception {
        logIn();
        Application app = RuntimeEnvironment.getApplication();
        Date tomorrow = today(1, 0, 0);
        // Opening with tomorrow's date lists only that day's appointment, and the title shows the
        // date instead of the "today" title.
        AppointmentsActivity activity = open(AppointmentsActivity.newInstance(app, tomorrow)).get();
        assertEquals(1, adapter(activity).getItemCount());
        assertEquals(time(today(1, 7, 45)), text(row(activity, 0), R.id.row_appointment_schedule));
        assertEquals(android.text.format.DateFormat.getMediumDateFormat(app).format(tomorrow), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void alertsForThePasswordWhenAsked() throws Exception {
        logIn();
        // The third argument, true, asks the screen to open the password alert when it starts.
        open(AppointmentsActivity.newInstance(RuntimeEnvironment.getApplication(), null, true));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.appointments_label_password), message.getText().toString());
    }

    @Test
    public void eachMenuEntryOpensItsScreen() throws Exception {
        AppointmentsActivity activity = open(logIn()).get();
        Object[][] entries = {
                {R.id.action_apps_map, MapActivity.class},
                {R.id.action_apps_calendar, CalendarActivity.class},
                {R.id.action_apps_sync, SynchronizeActivity.class},
                {R.id.action_apps_examens, CatalogAnalysActivity.class},
                {R.id.action_apps_analysis_result, AnalysisResultsActivity.class},
                {R.id.action_apps_settings, SettingsActivity.class},
                {R.id.action_apps_ordo, RenewablesPrescriptionsActivity.class},
                {R.id.action_apps_orders, OrdersActivity.class},
                {R.id.action_apps_private_sales, PrivateSalesActivity.class},
                {R.id.action_apps_vod, VideoActivity.class}};
        for (Object[] entry : entries) {
            // getNextStartedActivity takes the started intent off the queue, so each pass sees
            // only its own entry's intent.
            shadowOf(activity).clickMenuItem((Integer) entry[0]);
            assertEquals(((Class<?>) entry[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // Emergency call: the office's medical support number.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Sent straight to onOptionsItemSelected rather than through a menu click.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_apps_call));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:04 00 00 03 01", call.getData().toString());
    }

    @Test
    public void hidesTheCallWithoutAnEmergencyNumber() throws Exception {
        Intent start = logIn();
        AppointmentsActivity activity = open(start).get();
        // A new menu is built each time, because visibility is decided when onCreateOptionsMenu
        // fills the menu.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_apps_call).isVisible());

        // Without a medical support number, only the call entry is hidden. The map entry stays
        // visible.
        environment().getOffice().setPhoneSupportingMedical(null);
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_apps_call).isVisible());
        assertTrue(menu.findItem(R.id.action_apps_map).isVisible());
    }

    @Test
    public void tappingARowOpensTheAppointment() throws Exception {
        final AppointmentsActivity activity = open(logIn()).get();
        row(activity, 1).performClick();
        // The click opens the appointment after a delay, so the test waits until an intent has
        // been started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppointmentActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the whole record as a serializable extra, here the appointment of row
        // 1.
        fr.raldario.thuit.record.SampleRecord record = (fr.raldario.thuit.record.SampleRecord) intent.getSerializableExtra(AppointmentActivity.EXTRA_RECORD);
        assertNotNull(record);
        assertEquals("1702", record.getAppointment().getServerPK());
    }
}
