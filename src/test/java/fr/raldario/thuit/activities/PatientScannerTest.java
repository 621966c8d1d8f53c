/*
 * Drives the patient scanner under Robolectric. Each test logs in, opens the appointments screen
 * with the camera permission granted, and starts the scanner from its QR code or barcode button.
 * It then hands a decoded result straight to barcodeResult, as the capture view would. A
 * successful read is followed through the birthdate prompt to the appointment screen the scanner
 * starts, and a failed one is checked through the latest toast. AppointmentsTest.countTasks runs
 * before each test, ahead of any activity, and waitForTasks runs after each read.
 */
package fr.raldario.thuit.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;
import fr.raldario.thuit.record.SampleRecord;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PatientScannerTest extends LabServerTest {

    @Before
    public void countTheTasks() {
        AppointmentsTest.countTasks();
    }

    /** Opens the scanner from the appointments' QR code or barcode button. */
    private static PatientScannerActivity scanner(boolean qrcode) throws Exception {
        AppointmentsActivity appointments = AppointmentsTest.open(logIn()).get();
        // The permission is granted on the application's shadow before either button handler runs,
        // so the activity already holds it when it starts the scanner.
        shadowOf(appointments.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        if (qrcode) {
            // The click handlers are called directly with a null view rather than through the
            // layout.
            appointments.onQrcodeClick(null);
        } else {
            appointments.onBarcodeClick(null);
        }
        // The scanner is started for a result, so its intent comes from
        // getNextStartedActivityForResult; setup then takes the built activity through create,
        // start and resume.
        return Robolectric.buildActivity(PatientScannerActivity.class, shadowOf(appointments).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Reads the code as the capture view hands it, skips the birthdate prompt and returns the record opened. */
    private static SampleRecord read(PatientScannerActivity activity, String text, BarcodeFormat format) throws Exception {
        // The zxing Result carries only text and format: its raw bytes, result points and the
        // BarcodeResult's source image are all null.
        activity.barcodeResult(new BarcodeResult(new Result(text, null, null, format), null));
        // Lets the background work started by the read finish before the prompt is looked for.
        AppointmentsTest.waitForTasks();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The started appointment intent is read only once the scanner has called finish.
        waitFor(activity::isFinishing);
        return (SampleRecord) shadowOf(activity).getNextStartedActivity().getSerializableExtra(AppointmentActivity.EXTRA_RECORD);
    }

    @Test
    public void aQrCodeOpensThePatientsAppointment() throws Exception {
        // The QR text is seven '#'-separated fields. The IPP asserted below appears nowhere in
        // that text, so the assertion can only hold once the patient has been looked up.
        SampleRecord record = read(scanner(true), "690999201#EXT-1503#FONTANEL#Odile#ROCHE#F#19560721", BarcodeFormat.QR_CODE);
        assertEquals("FONTANEL", record.getAppointment().getPatient().getName());
        assertEquals("IPP-1503", record.getAppointment().getPatient().getIpp());
    }

    @Test
    public void aBarcodeOpensThePatientsAppointment() throws Exception {
        // A CODE_128 barcode carries only the external identifier, and the asserted name is not in
        // it.
        SampleRecord record = read(scanner(false), "EXT-1504", BarcodeFormat.CODE_128);
        assertEquals("VASSEUR", record.getAppointment().getPatient().getName());
    }

    @Test
    public void aBarcodeNoPatientHasGivesItsMessage() throws Exception {
        PatientScannerActivity activity = scanner(false);
        // This case skips the prompt and record steps of read, because only the error toast is
        // checked.
        activity.barcodeResult(new BarcodeResult(new Result("EXT-9999", null, null, BarcodeFormat.CODE_128), null));
        AppointmentsTest.waitForTasks();
        // The expected text is the resource formatted with the scanned identifier as its argument.
        assertEquals(activity.getString(R.string.patient_scanner_error_ipe, "EXT-9999"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadableCodesGiveTheirMessage() throws Exception {
        PatientScannerActivity activity = scanner(true);
        // The text has none of the '#' fields. The toast is checked with no task wait, so this
        // error is raised during the call itself.
        activity.barcodeResult(new BarcodeResult(new Result("not a patient", null, null, BarcodeFormat.QR_CODE), null));
        assertEquals(activity.getString(R.string.patient_scanner_error_qrcode_format), ShadowToast.getTextOfLatestToast());
        // Another laboratory's code.
        activity.barcodeResult(new BarcodeResult(new Result("690999202#EXT-1503#FONTANEL#Odile#ROCHE#F#19560721", null, null, BarcodeFormat.QR_CODE), null));
        // This code differs from the first test's only in its first field, and this error is also
        // raised without waiting for tasks.
        assertEquals(activity.getString(R.string.patient_scanner_error_qrcode_laboratory), ShadowToast.getTextOfLatestToast());
    }
}
