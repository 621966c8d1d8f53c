/*
 * Covers the clinic screen of a record. One test types a weight and a comment, picks a
 * last-menstruation date, and adds a predefined comment and a tube barcode through their own
 * screens. It then goes back and reads these values from the record's appointment. The other test
 * validates the clinic, waits until the visit is synchronised, and reads it back from the server.
 * Each sub-screen is built from the intent the clinic started.
 */
package fr.raldario.thuit.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.GregorianCalendar;

import fr.raldario.thuit.R;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The clinic of a record (ClinicActivity) with its predefined comments and tube scans, and its
 * validation.
 */
public class ClinicTest extends RecordTest {

    @Test
    public void clinicalDataCommentsAndTubeScansGoIntoTheRecord() throws Exception {
        ActivityController<AppointmentActivity> record = openRecord("BERNARDIN");
        ClinicActivity clinic = clinic(record.get()).get();
        // The comment box starts with the clinical information already stored on the record.
        assertEquals("Contrôle INR sous AVK", text(clinic, R.id.clinic_comment_edittext));
        ((EditText) clinic.findViewById(R.id.clinic_weight_value)).setText("72,5");
        ((EditText) clinic.findViewById(R.id.clinic_comment_edittext)).setText("Bras gauche");
        // Tapping the menstruation field shows a date picker, which the dialog helper finds by the
        // name "Date Picker".
        clinic.findViewById(R.id.clinic_menstrual_value).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) dialog(clinic, "Date Picker");
        date.updateDate(2024, Calendar.MAY, 2);
        press(date, DialogInterface.BUTTON_POSITIVE);

        clinic.findViewById(R.id.clinic_comment_add_predefined).performClick();
        PredefinedCommentActivity comments = Robolectric.buildActivity(PredefinedCommentActivity.class,
                shadowOf(clinic).getNextStartedActivity()).setup().get();
        // Lays the screen out so that the comment rows exist before one is searched for and
        // clicked.
        layout(comments);
        rowWithText((RecyclerView) comments.findViewById(R.id.predefined_comment_list), R.id.row_comment_label,
                "Prélèvement difficile").performClick();
        back(comments, clinic);
        // Each chosen predefined comment appears in the summary field followed by a newline.
        assertEquals("Prélèvement difficile\n", text(clinic, R.id.clinic_comment_predefined));

        clinic.findViewById(R.id.clinic_scan).performClick();
        ScanActivity scans = Robolectric.buildActivity(ScanActivity.class, shadowOf(clinic).getNextStartedActivity()).setup().get();
        layout(scans);
        // Tapping the tube row starts a scanner for a result. The SCAN_RESULT and
        // SCAN_RESULT_FORMAT extras stand for the scanner's reply.
        rowWithText((RecyclerView) scans.findViewById(R.id.scan_list), R.id.clinic_scan_label, "Étiquette tube").performClick();
        // The barcode scanner reads the tube's label.
        shadowOf(scans).receiveResult(shadowOf(scans).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "T-000123").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        back(scans, clinic);
        assertEquals("1 code-barres lu", text(clinic, R.id.clinic_scan_label));

        back(clinic, record.get());
        AppointmentBeans appointment = record(record).getAppointment();
        // The typed 72,5, with a comma as the decimal mark, is stored as the integer 72500, the
        // typed value times 1000. In the second test, 81 likewise becomes 81000.
        assertEquals(Integer.valueOf(72500), appointment.getPatientWeight());
        assertEquals("Bras gauche", appointment.getClinicalInformation());
        Calendar menstrual = new GregorianCalendar();
        menstrual.setTime(appointment.getPatientMenstrualLastDate());
        assertEquals(2024, menstrual.get(Calendar.YEAR));
        // The first sentence on the appointment carries the catalog key of the chosen predefined
        // comment.
        assertEquals("1032", appointment.getSentenceList().iterator().next().getCatalogPK());
        assertEquals("T-000123", appointment.getBarcodeList().iterator().next().getNumber());
    }

    @Test
    public void validatingSetsTheVisitDoneSavesItAndUploadsIt() throws Exception {
        ClinicActivity clinic = clinic(openRecord("AUBERTIN").get()).get();
        ((EditText) clinic.findViewById(R.id.clinic_weight_value)).setText("81");
        // Validating starts the appointments list instead of only finishing.
        shadowOf(clinic).clickMenuItem(R.id.action_valid);

        Intent list = shadowOf(clinic).getNextStartedActivity();
        assertEquals(AppointmentsActivity.class.getName(), list.getComponent().getClassName());
        // Polls the local database until the appointment with server key 1702 reaches
        // SYNCHRONIZED. Reading the server before then could return the visit without these
        // changes.
        waitFor(() -> new AppointmentDaoImpl(clinic).findByServerPK(environment(), "1702").getStatus() == AppointmentBeans.Status.SYNCHRONIZED);
        // The REST DAO has the same simple name as the SQL one imported above, hence the fully
        // qualified name. It reads the appointment back from the test server.
        AppointmentBeans onServer = new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(clinic).find(environment(), "1702");
        assertNotNull(onServer.getDateCollection());
        assertEquals(Integer.valueOf(81000), onServer.getPatientWeight());
    }
}
