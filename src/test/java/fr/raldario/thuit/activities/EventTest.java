/*
 * Tests the new-appointment screen opened from a patient's context menu. The date and time are
 * picked through two dialogs, in that order. Validation shows a saved toast and finishes the
 * screen, after which the appointment appears in the next day's list and on the server. A second
 * test recreates the screen between picking and validating, then checks the saved time. Each test
 * calls countTasks first and waitForTasks before reading results.
 */
package fr.raldario.thuit.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.menu.PatientMenu;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventTest extends LabServerTest {

    @Before
    public void countTheTasks() {
        AppointmentsTest.countTasks();
    }

    @Test
    public void createsAnAppointmentAtTheChosenDateAndTime() throws Exception {
        EventActivity activity = openForVasseur().get();
        // The screen shows the patient whose menu was used.
        assertEquals("VASSEUR Henri", text(activity, R.id.appointment_patient_name));

        Date when = pickTomorrowAt1430(activity);
        // The time field uses the device's time format.
        assertEquals(android.text.format.DateFormat.getTimeFormat(activity).format(when),
                text(activity, R.id.appointment_time));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_valid));
        assertEquals(activity.getString(R.string.event_label_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Waits for the background tasks started by validation before the list and the server are
        // read.
        AppointmentsTest.waitForTasks();

        // The next day's list now has it after BERNARDIN's 07:45, and so has the server.
        AppointmentsActivity tomorrow = AppointmentsTest.open(AppointmentsActivity.newInstance(RuntimeEnvironment.getApplication(), when)).get();
        // That day has two appointments, and the new 14:30 one comes second, after the 07:45 one.
        assertEquals(2, AppointmentsTest.adapter(tomorrow).getItemCount());
        assertEquals("VASSEUR", AppointmentsTest.adapter(tomorrow).getItem(1).getPatient().getName());
        // Both times are compared to the minute by dividing by 60000.
        assertEquals(when.getTime() / 60000, AppointmentsTest.adapter(tomorrow).getItem(1).getDate().getTime() / 60000);
        // The server key stored on the local appointment is used to read it back through the REST
        // DAO.
        String serverPK = AppointmentsTest.adapter(tomorrow).getItem(1).getServerPK();
        assertEquals("VASSEUR", new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(tomorrow).find(environment(), serverPK).getPatient().getName());
    }

    @Test
    public void keepsTheChosenDateAndTimeWhenTheScreenIsRecreated() throws Exception {
        ActivityController<EventActivity> controller = openForVasseur();
        Date when = pickTomorrowAt1430(controller.get());

        // recreate rebuilds the activity between picking and validating. If the picked date and
        // time were not kept, the saved appointment would have another time.
        EventActivity activity = controller.recreate().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_valid));
        AppointmentsTest.waitForTasks();
        PatientBeans patient = (PatientBeans) activity.getIntent().getSerializableExtra(EventActivity.EXTRA_PATIENT);
        // findLast reads the patient's latest local appointment, and its time is compared to the
        // minute.
        assertEquals(when.getTime() / 60000, new AppointmentDaoImpl(activity).findLast(environment(), patient.getPK()).getDate().getTime() / 60000);
    }

    /** Opens the new-appointment screen from VASSEUR's menu in the patients list. */
    private static ActivityController<EventActivity> openForVasseur() throws Exception {
        PatientsActivity patients = PatientsTest.open();
        // Selecting NEW_APPOINTMENT in the patient's context menu must start EventActivity with
        // the patient in its intent.
        patients.onContextItemSelected(PatientsTest.contextMenu(patients, "VASSEUR").findItem(PatientMenu.NEW_APPOINTMENT));
        return Robolectric.buildActivity(EventActivity.class, shadowOf(patients).getNextStartedActivity()).setup();
    }

    /** Picks tomorrow in the date dialog and 14:30 in the time dialog, and returns that moment. */
    private static Date pickTomorrowAt1430(EventActivity activity) {
        Date when = AppointmentsTest.today(1, 14, 30);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(when);
        // Calls datePicker directly with a null view. executePendingTransactions shows the dialog
        // at once, so getLatestDialog finds it.
        activity.datePicker(null);
        activity.getFragmentManager().executePendingTransactions();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months and updateDate months both count from 0, so MONTH is passed through
        // unchanged.
        date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date confirmation open the time picker, which the next
        // executePendingTransactions shows.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getFragmentManager().executePendingTransactions();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14:30 matches the time part of when, so the returned moment is exactly what the dialogs
        // set.
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return when;
    }
}
