/*
 * Robolectric tests that tick and untick analyses in the tabs of AnalysisPagerActivity, then
 * follow the record to validation, to the next record and to the server. Every hop between screens
 * goes through parcel, which writes an intent to a Parcel and reads it back. Each screen therefore
 * rebuilds its extras from bytes, as after a process boundary, instead of sharing the test's
 * objects. open enters the pager from the record's analyses row. validateParcelled also passes the
 * pager's result back and validates on the clinic screen before settle waits for the background
 * work. codes reads the record the screen holds, and onServer reads what the REST DAO finds for an
 * appointment.
 */
package fr.raldario.thuit.activities.analysis;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.AppointmentActivity;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.ClinicActivity;
import fr.raldario.thuit.activities.RecordTest;
import fr.raldario.thuit.activities.SynchronizeActivity;
import fr.raldario.thuit.activities.SynchronizeTest;
import fr.raldario.thuit_core.beans.AnalysisBeans;

import static fr.raldario.thuit.record.RecordSyncTest.app;
import static fr.raldario.thuit.record.RecordSyncTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The analyses of a record, ticked and unticked in the tabs of AnalysisPagerActivity.
 */
public class AnalysisPagerTest extends RecordTest {

    /**
     * Tab indexes as toggle takes them: lexicon, the patient's own analyses, most frequent,
     * recent.
     */
    private static final int LEXIQUE = 0, PATIENT = 1, MOST_FREQUENT = 2, RECENT = 3;

    @Test
    public void tabsAddAndRemoveTheAnalysesOfTheRecord() throws Exception {
        ActivityController<AppointmentActivity> controller = openRecord("BERNARDIN");
        AppointmentActivity screen = controller.get();
        AnalysisPagerActivity analyses = open(screen);
        // Ticked from the lexicon tab, Créatinine is added to the record.
        toggle(analyses, LEXIQUE, "Créatinine");
        // Her own blood count, unticked among her analyses.
        toggle(analyses, PATIENT, "Numération formule sanguine");
        // The TSH of today's 10:15 visit, among the sampler's last ones.
        toggle(analyses, RECENT, "TSH");
        back(analyses, screen);

        // INR is not toggled and stays first. The blood count is gone, and the two ticked analyses
        // follow in the order they were ticked.
        assertEquals(Arrays.asList("INR", "CREA", "TSH"), codes(controller));
        // The analyses row's detail text counts what is left on the record.
        assertEquals("3 analyses", text(row(screen, ANALYSES, 0), R.id.row_detail));

        // Validated, the record keeps how often each analysis is chosen: they become the most
        // frequent ones of the next record.
        ClinicActivity clinic = clinic(screen).get();
        shadowOf(clinic).clickMenuItem(R.id.action_valid);
        // Validating starts the appointments list; it is built from that intent so the next record
        // opens from it.
        AppointmentsActivity list = Robolectric.buildActivity(AppointmentsActivity.class, shadowOf(clinic).getNextStartedActivity()).setup().get();
        ActivityController<AppointmentActivity> next = openRecord(list, "AUBERTIN");
        AnalysisPagerActivity frequent = open(next.get());
        // TSH can be ticked in the most-frequent tab of AUBERTIN's record only because the
        // validated record counted it.
        toggle(frequent, MOST_FREQUENT, "TSH");
        back(frequent, next.get());
        // GLY is AUBERTIN's own analysis and stays first, ahead of the two ticked ones.
        assertEquals(Arrays.asList("GLY", "CREA", "TSH"), codes(next));
    }

    /**
     * Each screen gets the record through a Parcel, as on a phone: what the nurse removed leaves
     * the stored record and never reaches the server, online or sent later.
     */
    @Test
    public void removedAnalysesLeaveTheStoredRecord() throws Exception {
        ActivityController<AppointmentActivity> controller = openRecord("AUBERTIN");
        ClinicActivity clinic = validateParcelled(controller.get(), "Créatinine", "Potassium", "Taux de prothrombine / INR");
        AppointmentsActivity list = Robolectric.buildActivity(AppointmentsActivity.class, shadowOf(clinic).getNextStartedActivity()).setup().get();
        // Reopened from the stored data, the record shows the three analyses left after the
        // toggles.
        assertEquals("3 analyses", text(row(openRecord(list, "AUBERTIN").get(), ANALYSES, 0), R.id.row_detail));
        // The server's analysis keys for appointment 1702 must be exactly these, in this order.
        assertEquals(Arrays.asList("1303", "1306", "1302"), onServer("1702"));

        AppointmentActivity fontanel = openRecord(list, "FONTANEL").get();
        String url = environment().getUrl();
        // The status server is stopped right away, so FONTANEL's validation below finds no server
        // and its record stays waiting on the device.
        statusServer(new AtomicInteger(0)).stop(0);
        validateParcelled(fontanel, "TSH", "Potassium");
        // point puts the app back on the URL saved above, so the sync screen can reach the server.
        point(url);
        SynchronizeActivity sync = Robolectric.buildActivity(SynchronizeActivity.class).setup().get();
        SynchronizeTest.button(sync).performClick();
        // The sync button's upload runs in the background, and settle waits for it before the
        // server is read.
        settle();
        // Only one analysis key reaches the server, so none of the removed ones travels with the
        // later upload.
        assertEquals(Arrays.asList("1306"), onServer("1703"));
    }

    /** Toggles the analyses and validates the record, every screen getting a parcelled intent. */
    private static ClinicActivity validateParcelled(AppointmentActivity screen, String... labels) throws Exception {
        AnalysisPagerActivity analyses = open(screen);
        for (String label : labels) {
            toggle(analyses, LEXIQUE, label);
        }
        // onBackPressed sets the pager's result code and intent. receiveResult hands them to the
        // record screen as onActivityResult would, after a parcel round trip.
        analyses.onBackPressed();
        shadowOf(screen).receiveResult(analyses.getIntent(), shadowOf(analyses).getResultCode(), parcel(shadowOf(analyses).getResultIntent()));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_clinic));
        // The clinic screen gets the record through a parcelled intent too, so validation works on
        // a copy rebuilt from bytes.
        ClinicActivity clinic = Robolectric.buildActivity(ClinicActivity.class, parcel(shadowOf(screen).getNextStartedActivity())).setup().get();
        shadowOf(clinic).clickMenuItem(R.id.action_valid);
        // Validation sends the record in the background; returning before settle would let callers
        // read the server too early.
        settle();
        return clinic;
    }

    private static Intent parcel(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The position goes back to 0 so reading starts at the first byte written; without it
        // createFromParcel would read past the data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // recycle returns the Parcel to Android's pool; the copy no longer needs it.
        parcel.recycle();
        return copy;
    }

    /** The analyses of the appointment that the server holds. */
    private static List<String> onServer(String appointment) {
        List<String> analyses = new ArrayList<>();
        for (AnalysisBeans analysis : new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(app()).find(environment(), appointment).getAnalysisList()) {
            analyses.add(analysis.getAnalysisPK());
        }
        return analyses;
    }

    private static AnalysisPagerActivity open(AppointmentActivity screen) {
        // Row 0 of the ANALYSES section is the one that opens the pager.
        clickRow(screen, ANALYSES, 0);
        return Robolectric.buildActivity(AnalysisPagerActivity.class, parcel(shadowOf(screen).getNextStartedActivity())).setup().get();
    }

    private static List<String> codes(ActivityController<AppointmentActivity> controller) {
        List<String> codes = new ArrayList<>();
        // The codes keep the record's list order, so the assertions check order as well as
        // content.
        for (AnalysisBeans analysis : record(controller).getAppointment().getAnalysisList()) {
            codes.add(analysis.getAnalysis().getCode());
        }
        return codes;
    }
}
