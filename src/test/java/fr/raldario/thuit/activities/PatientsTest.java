/*
 * Exercises the patients list reached from the appointments screen. open logs in, starts the list,
 * skips the birthdate prompt and waits for background tasks; the tests then search, filter, page,
 * tap rows and drive the row context menu. The adapter and names helpers read the list's current
 * content through its PatientAdapter, and waitForList polls until that content has an exact size.
 * Outcomes are checked through the intents the activity starts, through the local DAOs and through
 * the REST patient DAO, all addressed with the LabServerTest environment. contextMenu is static
 * and package-visible, and builds the menu a long press on a row would.
 */
package fr.raldario.thuit.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.List;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.sql.PatientDaoImpl;
import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.PatientAdapter;
import fr.raldario.thuit.activities.menu.PatientMenu;
import fr.raldario.thuit.activities.utils.ContextMenuRecyclerView;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.PatientSamplerBeans;
import fr.raldario.thuit_core.dao.sql.PatientSamplerDaoImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PatientsTest extends LabServerTest {

    @Before
    public void countTheTasks() {
        AppointmentsTest.countTasks();
    }

    /** Opens the patients from the appointments, skips the birthdate prompt and waits for the download. */
    static PatientsActivity open() throws Exception {
        AppointmentsActivity appointments = AppointmentsTest.open(logIn()).get();
        // The patient button handler is called with a null view, and the list activity is then
        // built from the intent it started.
        appointments.onPatientClick(null);
        PatientsActivity activity = Robolectric.buildActivity(PatientsActivity.class, shadowOf(appointments).getNextStartedActivity()).setup().get();
        // The sampler's control asks for the birthdate, with a skip button.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list container stays invisible while the prompt is up; this is checked before the
        // prompt is dismissed.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.patients_swipe_container).getVisibility());
        // The neutral button skips the birthdate. The positive one, after a date is typed, filters
        // instead (see theBirthdateTypedInThePromptFiltersThePatients).
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Returns only once background tasks are done, so callers start from the loaded list.
        AppointmentsTest.waitForTasks();
        return activity;
    }

    private static PatientAdapter adapter(PatientsActivity activity) {
        // Cast to PatientAdapter so getItem is available; a list holding another adapter type
        // fails here with ClassCastException.
        return (PatientAdapter) ((RecyclerView) activity.findViewById(R.id.patients_list)).getAdapter();
    }

    private static List<String> names(PatientsActivity activity) {
        // Names are collected in adapter order, so indexOf on the result gives the adapter
        // position that row clicks and context menus use.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter(activity).getItemCount(); i++) {
            names.add(adapter(activity).getItem(i).getName());
        }
        return names;
    }

    private static void waitForList(PatientsActivity activity, int count) throws Exception {
        // Matches an exact count rather than a minimum, so it also waits for a list that has to
        // shrink, as after a search or filter.
        waitFor(() -> adapter(activity).getItemCount() == count);
    }

    @Test
    public void listsSearchesAndFiltersThePatients() throws Exception {
        PatientsActivity activity = open();
        // Once open returns, the container that was hidden during the prompt is visible, and the
        // fixtures give four patients.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.patients_swipe_container).getVisibility());
        assertEquals(4, adapter(activity).getItemCount());

        // A MenuBuilder made here is passed to onCreateOptionsMenu, which fills it with the search
        // and filter items used below.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // With submit false, only the query text change drives the search; one patient matches the
        // prefix.
        search.setQuery("font", false);
        waitForList(activity, 1);
        assertEquals("FONTANEL", adapter(activity).getItem(0).getName());
        // Eight digits search the birthdate (21/07/1956), in the locale's order.
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMyyyy").replaceAll("[^dMy]", "");
        search.setQuery(new SimpleDateFormat(pattern, Locale.getDefault()).format(new GregorianCalendar(1956, Calendar.JULY, 21).getTime()), false);
        waitForList(activity, 1);
        assertEquals("FONTANEL", adapter(activity).getItem(0).getName());

        // Clearing the query brings back all four patients, so the filter below is not combined
        // with the search.
        search.setQuery("", false);
        waitForList(activity, 4);
        // Selecting the filter item shows the filter panel, which is checked before a filter is
        // applied.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_filter));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.patients_filters).getVisibility());
        // The filter handler is called with a throwaway View. Two patients remain, asserted in
        // adapter order.
        activity.sexMFilter(new View(activity));
        waitForList(activity, 2);
        assertEquals(java.util.Arrays.asList("AUBERTIN", "VASSEUR"), names(activity));
    }

    @Test
    public void theBirthdateTypedInThePromptFiltersThePatients() throws Exception {
        // This starts like open, but the prompt is answered with a typed date instead of being
        // skipped.
        AppointmentsActivity appointments = AppointmentsTest.open(logIn()).get();
        appointments.onPatientClick(null);
        PatientsActivity activity = Robolectric.buildActivity(PatientsActivity.class, shadowOf(appointments).getNextStartedActivity()).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) prompt.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText("21071956");
        // The positive button is checked to be enabled once the eight digits are in the prompt's
        // field.
        assertTrue(prompt.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppointmentsTest.waitForTasks();
        // Both waits are needed: the first lets the background tasks end, the second lets the list
        // settle on the one matching patient.
        waitForList(activity, 1);
        assertEquals("FONTANEL", adapter(activity).getItem(0).getName());
    }

    @Test
    public void scrollingLoadsTheNextPage() throws Exception {
        // The extra rows are written after logging in and before open, so the list's first load
        // already sees all 204 patients.
        logIn();
        // 200 more patients of the office: the first page holds 200 of the 204.
        List<PatientBeans> patients = new ArrayList<>();
        List<PatientSamplerBeans> links = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            PatientBeans patient = new PatientBeans();
            // %03d pads the index to three digits, giving ZPATIENT000 to ZPATIENT199, each name
            // distinct.
            patient.setName(String.format("ZPATIENT%03d", i));
            patient.setFirstName("Test");
            patient.setSex("F");
            patients.add(patient);
            PatientSamplerBeans link = new PatientSamplerBeans();
            link.setPatient(patient);
            // Every link carries the same establishment sample id, 301.
            link.setEstablishmentSampleId(301L);
            links.add(link);
        }
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The patients are created before the links that refer to them.
        new PatientDaoImpl(context).create(environment(), patients);
        new PatientSamplerDaoImpl(context).create(environment(), links);

        PatientsActivity activity = open();
        // The first load stops at exactly 200 rows, leaving the remaining four for the next page.
        assertEquals(200, adapter(activity).getItemCount());
        RecyclerView list = activity.findViewById(R.id.patients_list);
        // The list is measured and laid out so it has child views. After scrollToPosition(150), a
        // second layout applies the scroll, and the test then waits for the next page to load.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.scrollToPosition(150);
        list.layout(0, 0, 1000, 2000);
        AppointmentsTest.waitForTasks();
        // 200 rows from the first page plus the 4 that remained.
        assertEquals(204, adapter(activity).getItemCount());
    }

    @Test
    public void tappingAPatientOpensANewAppointment() throws Exception {
        final PatientsActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.patients_list);
        list.measure(0, 0);
        // A 4000-pixel-tall layout leaves room for all four rows, so the holder looked up below is
        // expected to exist.
        list.layout(0, 0, 1000, 4000);
        int position = names(activity).indexOf("VASSEUR");
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The started activity is polled for rather than read right after the click.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        SampleRecord record = (SampleRecord) shadowOf(activity).getNextStartedActivity().getSerializableExtra(AppointmentActivity.EXTRA_RECORD);
        assertEquals("VASSEUR", record.getAppointment().getPatient().getName());
        // A null server key means the appointment is a new one, not one already on the server.
        assertNull(record.getAppointment().getServerPK());
    }

    /** Builds the patient's context menu as a long press on its row does. */
    static ContextMenu contextMenu(PatientsActivity activity, String name) throws Exception {
        // ContextMenuBuilder is a hidden Android class, so it is reached by reflection through its
        // Context constructor.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        // The menu info carries the row's adapter position, taken from names; a name absent from
        // the list gives position -1.
        activity.onCreateContextMenu(menu, activity.findViewById(R.id.patients_list),
                new ContextMenuRecyclerView.RecyclerContextMenuInfo(names(activity).indexOf(name)));
        return menu;
    }

    @Test
    public void thePatientMenuOpensCallsAndLocates() throws Exception {
        PatientsActivity activity = open();
        // Both permissions are granted up front so the phone and location items can be used.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);

        ContextMenu menu = contextMenu(activity, "FONTANEL");
        // FONTANEL has no mobile number.
        assertNull(menu.findItem(PatientMenu.MOBILE));
        // Each row pairs a menu item id with the activity class it should start and the extra that
        // carries the patient.
        Object[][] screens = {{PatientMenu.NEW_APPOINTMENT, EventActivity.class, EventActivity.EXTRA_PATIENT},
                {PatientMenu.ANALYSIS_RESULT, AnalysisResultsActivity.class, AnalysisResultsActivity.EXTRA_PATIENT},
                {PatientMenu.AES, AesActivity.class, AesActivity.EXTRA_PATIENT}};
        for (Object[] screen : screens) {
            // A fresh menu is built for each selection, as each would follow its own long press.
            activity.onContextItemSelected(contextMenu(activity, "FONTANEL").findItem((Integer) screen[0]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), intent.getComponent().getClassName());
            assertEquals("FONTANEL", ((PatientBeans) intent.getSerializableExtra((String) screen[2])).getName());
        }
        activity.onContextItemSelected(contextMenu(activity, "FONTANEL").findItem(PatientMenu.PHONE));
        // The phone item starts an intent whose data is a tel: URI of the patient's number, with
        // its spaces kept.
        assertEquals("tel:04 00 00 15 03", shadowOf(activity).getNextStartedActivity().getData().toString());

        // Saving the device's position as the patient's.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.1);
        here.setLongitude(4.2);
        // The fix is given the current time rather than being left at zero.
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The bean is taken from the adapter before the action so that its primary key can be used
        // to read the saved row back.
        PatientBeans fontanel = adapter(activity).getItem(names(activity).indexOf("FONTANEL"));
        activity.onContextItemSelected(contextMenu(activity, "FONTANEL").findItem(PatientMenu.LOCATION));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirmation before the local row is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        PatientBeans saved = new PatientDaoImpl(activity).find(environment(), fontanel.getPK());
        // The coordinates are doubles, so they are compared within a 1e-9 tolerance.
        assertEquals(45.1, saved.getLatitude(), 1e-9);
        assertEquals(4.2, saved.getLongitude(), 1e-9);
    }

    @Test
    public void thePatientMenuRecordsADeathAndARevival() throws Exception {
        PatientsActivity activity = open();
        activity.onContextItemSelected(contextMenu(activity, "AUBERTIN").findItem(PatientMenu.DCD));
        // The date picker is shown through the fragment manager; executing pending transactions
        // makes it the latest dialog.
        activity.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0 in updateDate, so 0 is January.
        picker.updateDate(2024, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppointmentsTest.waitForTasks();
        // The deceased leave the list; the server has the date.
        waitForList(activity, 3);
        // Read by external key through the REST DAO, so the date is checked on the server rather
        // than in the local copy.
        PatientBeans server = new fr.raldario.core.dao.rest.PatientDaoImpl(activity).findByExternalPK(environment(), "EXT-1502");
        assertNotNull(server.getDeathday());

        // The death filter, called with a throwaway View, lists only the patient just recorded.
        activity.dcdFilter(new View(activity));
        waitForList(activity, 1);
        ContextMenu menu = contextMenu(activity, "AUBERTIN");
        // A deceased patient's menu offers no new appointment.
        assertNull(menu.findItem(PatientMenu.NEW_APPOINTMENT));
        // Selecting the death item a second time opens no picker here; after the tasks end, the
        // server holds no date.
        activity.onContextItemSelected(menu.findItem(PatientMenu.DCD));
        AppointmentsTest.waitForTasks();
        // Once revived, the patient leaves the deceased filter's list, which becomes empty.
        waitForList(activity, 0);
        assertNull(new fr.raldario.core.dao.rest.PatientDaoImpl(activity).findByExternalPK(environment(), "EXT-1502").getDeathday());
    }
}
