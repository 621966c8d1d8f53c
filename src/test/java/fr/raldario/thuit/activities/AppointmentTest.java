/*
 * Tests of the visit record screen. Each test opens a record through the RecordTest helpers,
 * drives its widgets, then reads the record back from the controller to check that the appointment
 * bean changed. They cover the patient header and transmission spinners, the date picker that
 * leads into the time picker, tube counting within its bounds, and the check made before the
 * clinic screen opens.
 */
package fr.raldario.thuit.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.AnalysisPagerActivity;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.SampleBeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The record of a visit (AppointmentActivity): opened from the day's appointments, its detail,
 * visit time, tubes, and the rule before the clinic.
 */
public class AppointmentTest extends RecordTest {

    @Test
    public void opensFromTheListWithThePatientAndEditsTheTransmission() throws Exception {
        // logIn() returns the starting intent. The day's list built from it is the screen the
        // record is opened from.
        AppointmentsActivity list = Robolectric.buildActivity(AppointmentsActivity.class, logIn()).setup().get();
        // A sampler who chooses, for each visit, the laboratory in charge and the deposit.
        environment().getSampler().setLaboratoryCareMultiplePK("0");
        // Both sampler keys are set before the record opens, so the screen builds its transmission
        // rows for this sampler.
        environment().getSampler().setCollectorPK("0");
        ActivityController<AppointmentActivity> controller = openRecord(list, "FONTANEL");
        AppointmentActivity screen = controller.get();

        assertEquals("FONTANEL Odile, née ROCHE", text(screen, R.id.appointment_patient_name));
        assertEquals("IPE : EXT-1503", text(screen, R.id.appointment_patient_info));
        assertTrue(text(screen, R.id.appointment_patient_address).contains("5 impasse des Lavandes"));
        assertEquals("1 analyse", text(row(screen, ANALYSES, 0), R.id.row_detail));

        // Transmission rows in order: 0 is the mode, 1 the pharmacy (present once results go to a
        // pharmacy), 2 the laboratory and 3 the deposit.
        Spinner transmission = spinner(screen, 0);
        assertEquals("Serveur de résultats", ((CatalogBeans) transmission.getSelectedItem()).getLabel());
        choose(transmission, "Pharmacie");
        // The pharmacy row shows up once the results go to a pharmacy.
        choose(spinner(screen, 1), "PHARMACIE DU MARCHÉ");
        // The laboratory in charge of the visit, the only one of her sampler's round.
        assertEquals("201", ((EnterpriseBeans) spinner(screen, 2).getSelectedItem()).getServerPK());
        // choose returns the entry it selected, kept so its server key can be compared with the
        // collector saved on the appointment.
        EnterpriseBeans deposit = choose(spinner(screen, 3), "PHARMACIE DU MARCHÉ");

        AppointmentBeans appointment = record(controller).getAppointment();
        assertEquals("-70037", appointment.getTransmissionModeResultPK());
        // Long.valueOf makes both sides objects, matching the Long that the getter returns.
        assertEquals(Long.valueOf(211), appointment.getTransmissionResultEstablishmentId());
        assertEquals(deposit.getServerPK(), appointment.getCollectorPK());
    }

    @Test
    public void dateAndTimePickersSetTheVisitTime() throws Exception {
        ActivityController<AppointmentActivity> controller = openRecord("BERNARDIN");
        AppointmentActivity screen = controller.get();
        // Counted from the current date, so the test also holds across month ends.
        Calendar tomorrow = new GregorianCalendar();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        screen.findViewById(R.id.appointment_date).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) dialog(screen, "Date Picker");
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        // Confirming the date opens the time picker, so the time dialog can be found only after
        // this press.
        press(date, DialogInterface.BUTTON_POSITIVE);
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) dialog(screen, "Time Picker");
        time.updateTime(9, 30);
        press(time, DialogInterface.BUTTON_POSITIVE);

        Calendar sample = new GregorianCalendar();
        sample.setTime(record(controller).getAppointment().getDateSample());
        // Only the day, hour and minute are compared, since the picker does not set the seconds.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), sample.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, sample.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, sample.get(Calendar.MINUTE));
        // The expected text uses the device time format, as the screen does, so it holds for both
        // 12-hour and 24-hour settings.
        assertEquals(android.text.format.DateFormat.getTimeFormat(screen).format(sample.getTime()), text(screen, R.id.appointment_time));
    }

    @Test
    public void plusAndMinusCountTheTubesOfAColour() throws Exception {
        ActivityController<AppointmentActivity> controller = openRecord("BERNARDIN");
        AppointmentActivity screen = controller.get();

        // Eleven taps on plus stop at the limit of nine, and one minus then leaves 8. The test
        // expects 8, not 10.
        for (int i = 0; i < 11; i++) {
            row(screen, SAMPLES, 0).findViewById(R.id.row_sample_plus).performClick();
        }
        row(screen, SAMPLES, 0).findViewById(R.id.row_sample_minus).performClick();
        // Only one tube colour is on the record, so the first sample is the one being counted.
        SampleBeans sample = record(controller).getAppointment().getSampleList().iterator().next();
        // Nine tubes at most per colour.
        assertEquals(8, sample.getColorSampleCount());
        assertEquals("8", text(row(screen, SAMPLES, 0), R.id.row_sample_number));

        // Eight taps on minus bring the count from 8 to 0.
        for (int i = 0; i < 8; i++) {
            row(screen, SAMPLES, 0).findViewById(R.id.row_sample_minus).performClick();
        }
        // A colour with no tube left is no longer a sample of the record.
        assertTrue(record(controller).getAppointment().getSampleList().isEmpty());
    }

    @Test
    public void clinicNeedsAPrescriptionOrAnAnalysis() throws Exception {
        ActivityController<AppointmentActivity> controller = openRecord("FONTANEL");
        AppointmentActivity screen = controller.get();
        // Clicking the analyses row starts the analysis pager. Its intent is taken from the record
        // screen and used to build the pager.
        clickRow(screen, ANALYSES, 0);
        AnalysisPagerActivity analyses = Robolectric.buildActivity(AnalysisPagerActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // Her only analysis, unticked in her own analyses.
        toggle(analyses, 1, "TSH");
        // back() goes back to the record, which must then hold no analysis.
        back(analyses, screen);

        assertTrue(record(controller).getAppointment().getAnalysisList().isEmpty());
        // With no analysis and no prescription, choosing the clinic shows the empty-record error
        // and starts nothing.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_clinic));
        assertEquals(screen.getString(R.string.appointment_error_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A photo of her prescription is enough.
        PrescriptionActivity prescription = PrescriptionTest.open(screen).get();
        // The camera menu entry starts the camera. A result that carries a file name stands in for
        // a photo taken with it.
        shadowOf(prescription).clickMenuItem(R.id.action_camera);
        shadowOf(prescription).receiveResult(shadowOf(prescription).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(CameraActivity.EXTRA_FILENAME, "ordonnance.jpeg"));
        back(prescription, screen);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_clinic));
        // With a prescription photo and still no analysis, the clinic screen now opens.
        assertEquals(ClinicActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The spinner of the transmission section's row. */
    private static Spinner spinner(AppointmentActivity screen, int row) {
        // The spinner is wrapped in a floating-label view, and getSpinner returns the inner
        // spinner that holds the selection.
        return ((fr.raldario.core.utils.FloatLabelSpinner) row(screen, TRANSMISSION, row).findViewById(R.id.row_spinner)).getSpinner();
    }
}
