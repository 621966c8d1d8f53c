/*
 * Tests the prescription screen reached from a record's attachments section. It covers taking a
 * photo, choosing a file, setting the validity date and using an earlier renewable prescription
 * for the visit. Inherited helpers open a record for a fixture patient, click or read rows by
 * section and index, and return the record held by a controller; the open helper here clicks the
 * first attachments row and builds the PrescriptionActivity that click starts. Outcomes are read
 * from the record's PrescriptionBeans and from the texts of the attachments row.
 */
package fr.raldario.thuit.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.TouchImageView2;
import fr.raldario.thuit_core.beans.PrescriptionBeans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The prescription of a record (PrescriptionActivity): a photo or a file, its validity date.
 */
public class PrescriptionTest extends RecordTest {

    @Test
    public void photoIsAttachedWithItsValidityDate() throws Exception {
        ActivityController<AppointmentActivity> controller = openRecord("AUBERTIN");
        AppointmentActivity screen = controller.get();
        PrescriptionActivity prescription = open(screen).get();
        // This patient's record starts without a prescription, so the empty view is visible.
        assertEquals(View.VISIBLE, prescription.findViewById(R.id.prescription_empty).getVisibility());

        // The camera menu item starts the app's CameraActivity, with a filter passed as an extra.
        shadowOf(prescription).clickMenuItem(R.id.action_camera);
        Intent camera = shadowOf(prescription).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The laboratory has its prescriptions photographed in grey.
        assertEquals(FilterActivity.Filter.GREYSCALE, camera.getSerializableExtra(CameraActivity.EXTRA_FILTER));
        // The photo file is written into getFilesDir beforehand, so the camera result names a file
        // that exists.
        Files.write(new File(prescription.getFilesDir(), "ordonnance.jpeg").toPath(), new byte[] {1, 2, 3});
        // The result carries only the file name, under CameraActivity.EXTRA_FILENAME.
        shadowOf(prescription).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra(CameraActivity.EXTRA_FILENAME, "ordonnance.jpeg"));
        assertEquals(View.VISIBLE, prescription.findViewById(R.id.prescription_image).getVisibility());
        assertEquals(View.GONE, prescription.findViewById(R.id.prescription_empty).getVisibility());

        prescription.findViewById(R.id.prescription_validity).performClick();
        // The picker is fetched through the inherited dialog helper under the name "Date Picker".
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) dialog(prescription, "Date Picker");
        date.updateDate(2031, Calendar.MARCH, 15);
        press(date, DialogInterface.BUTTON_POSITIVE);
        // The record is read only after going back to the appointment screen.
        back(prescription, screen);

        PrescriptionBeans attached = record(controller).getAppointment().getPrescription();
        assertEquals("ordonnance.jpeg", attached.getLink());
        // The expected value is midnight of the chosen day, so the stored date carries no time of
        // day.
        assertEquals(new GregorianCalendar(2031, Calendar.MARCH, 15).getTime(), attached.getDateRenewal());
        View row = row(screen, ATTACHMENTS, 0);
        assertEquals(screen.getString(R.string.appointment_label_attachment_prescription_selected), text(row, R.id.row_detail));
        // The row's second line shows the validity date in the device's short date format.
        assertEquals(screen.getString(R.string.appointment_label_attachment_prescription_validity_date,
                android.text.format.DateFormat.getDateFormat(screen).format(attached.getDateRenewal())), text(row, R.id.patient_row_address));
    }

    @Test
    public void chosenFileIsCopiedAndAnUnreadableOneIsReported() throws Exception {
        ActivityController<PrescriptionActivity> controller = open(openRecord("AUBERTIN").get());
        PrescriptionActivity prescription = controller.get();
        // A temporary file outside getFilesDir, so its bytes have to be copied in.
        File chosen = File.createTempFile("scan", ".jpeg");
        Files.write(chosen.toPath(), new byte[] {4, 5, 6});

        shadowOf(prescription).clickMenuItem(R.id.action_file);
        Intent picker = shadowOf(prescription).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // A file: URI is returned as the content the picker chose.
        shadowOf(prescription).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        String link = returned(controller).getLink();
        // The bean's link names the copy in getFilesDir, whose bytes must equal those of the
        // chosen file.
        assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(new File(prescription.getFilesDir(), link).toPath()));

        shadowOf(prescription).clickMenuItem(R.id.action_file);
        shadowOf(prescription).receiveResult(shadowOf(prescription).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(chosen.getParent(), "missing.jpeg"))));
        // An unreadable choice only shows the error toast; the link set by the first choice stays.
        assertEquals(prescription.getString(R.string.prescription_error_file), ShadowToast.getTextOfLatestToast());
        assertEquals(link, returned(controller).getLink());
    }

    @Test
    public void renewablePrescriptionShowsFullScreenAndIsUsedForTheVisit() throws Exception {
        ActivityController<AppointmentActivity> controller = openRecord("FONTANEL");
        AppointmentActivity screen = controller.get();
        ListView list = (ListView) screen.findViewById(R.id.appointment_detail);
        ViewGroup main = (ViewGroup) screen.findViewById(R.id.appointment_main);
        // Her renewable prescription of last month, shown once its file is downloaded.
        int renewable = position(screen, ATTACHMENTS, 1);
        // waitFor keeps calling the long-click listener until it returns true, which lets the
        // renewable prescription's file arrive first.
        waitFor(() -> list.getOnItemLongClickListener().onItemLongClick(list, row(screen, ATTACHMENTS, 1), renewable, renewable));
        // The full-screen image is added as the last child of the main layout.
        View full = main.getChildAt(main.getChildCount() - 1);
        assertTrue(full instanceof TouchImageView2);
        full.performClick();
        // A tap removes the full-screen image from its parent.
        assertNull(full.getParent());

        // Clicking the renewable row makes the record's prescription take its link and renewal
        // date from the original.
        clickRow(screen, ATTACHMENTS, 1);
        PrescriptionBeans used = record(controller).getAppointment().getPrescription();
        assertEquals("ordonnance-1707.jpg", used.getOriginal().getFileName());
        assertEquals(used.getOriginal().getLink(), used.getLink());
        assertEquals(used.getOriginal().getDateRenewal(), used.getDateRenewal());
        assertEquals(screen.getString(R.string.appointment_label_attachment_prescription_renewable_in_use),
                text(row(screen, ATTACHMENTS, 1), R.id.patient_row_address));
    }

    static ActivityController<PrescriptionActivity> open(AppointmentActivity screen) {
        // Clicking the first attachments row starts PrescriptionActivity; setup takes it to
        // resumed and returns the controller.
        clickRow(screen, ATTACHMENTS, 0);
        return Robolectric.buildActivity(PrescriptionActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
    }

    private static PrescriptionBeans returned(ActivityController<PrescriptionActivity> controller) {
        // The record reached through the prescription controller, so the test sees what the screen
        // itself holds.
        return record(controller).getAppointment().getPrescription();
    }
}
