/*
 * Drives the AES screen, opened from a patient's context menu on the appointments list, against
 * the lab server. A Robolectric shadow of PDFView records each file passed to fromFile and then
 * runs the real method, so tests can assert which stored PDF the screen showed. The record is
 * static and is emptied before each test. The tests check the fetched protocol, that a stored PDF
 * is shown at once when the screen is reopened, and that the urgent button opens an SMS and then,
 * once it returns, a mail.
 */
package fr.raldario.thuit.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.menu.PatientMenu;
import fr.raldario.thuit_core.beans.AesBeans;
import fr.raldario.thuit_core.dao.sql.AesDaoImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Installing the shadow for every test in this class lets the test see fromFile calls without any
 * change to the screen.
 */
@Config(shadows = AesTest.ShadowPDFView.class)
public class AesTest extends MiscScreensTest {

    /**
     * Records the files given to the PDF view, whose native renderer is built for Android only:
     * the view then loads them as usual (and fails to decode them on the JVM).
     */
    @Implements(PDFView.class)
    public static class ShadowPDFView extends ShadowViewGroup {
        /**
         * Static, so the screen's view and the test share the record; without the clearing before
         * each test, files from earlier tests would be counted.
         */
        static final List<File> GIVEN = new ArrayList<>();
        /**
         * Robolectric injects the view being shadowed, which is needed to call its own fromFile.
         */
        @RealObject
        private PDFView real;

        @Implementation
        protected PDFView.Configurator fromFile(File file) {
            GIVEN.add(file);
            // The @Direct reflector call runs PDFView's real fromFile instead of this shadow
            // again, so the screen gets the real configurator.
            return reflector(PdfViewReflector.class, real).fromFile(file);
        }
    }

    @ForType(PDFView.class)
    interface PdfViewReflector {
        @Direct
        PDFView.Configurator fromFile(File file);
    }

    @Before
    public void forget() {
        ShadowPDFView.GIVEN.clear();
    }

    /** The AES screen opened from the menu of the first appointment's patient. */
    private static AesActivity open() throws Exception {
        final AppointmentsActivity appointments = appointments().get();
        final RecyclerView list = list(appointments, R.id.apps_list);
        // A long click on the first row opens its context menu; the AES entry is then chosen
        // directly as a menu item with that id.
        list.getChildAt(0).performLongClick();
        appointments.onContextItemSelected(new RoboMenuItem(PatientMenu.AES));
        final AesActivity screen = next(appointments, AesActivity.class);
        final View progress = screen.findViewById(R.id.aes_progress);
        // Loading ends when the progress view turns invisible, so the PDF has been handled by the
        // time open returns.
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        return screen;
    }

    @Test
    public void patientMenuOpensTheProtocolFetchedForThePdfView() throws Exception {
        final AesActivity screen = open();
        // The patient comes from the intent extra that the appointments screen set for the AES
        // screen.
        final PatientBeans patient = (PatientBeans) screen.getIntent().getSerializableExtra(AesActivity.EXTRA_PATIENT);
        assertEquals("BERNARDIN", patient.getName());
        assertEquals(screen.getString(R.string.aes_urgent_button_patient, "BERNARDIN", "Lucienne"),
                ((Button) screen.findViewById(R.id.aes_urgent)).getText().toString());
        final AesBeans aes = new AesDaoImpl(screen).find(environment());
        // The AES record holds the PDF's name relative to the app's files directory; a non-empty
        // file shows that the download was written.
        final File pdf = new File(screen.getFilesDir(), aes.getPdf());
        assertTrue(pdf.length() > 0);
        // Exactly one file was passed to the view, and it is the stored one.
        assertEquals(1, ShadowPDFView.GIVEN.size());
        assertEquals(pdf, ShadowPDFView.GIVEN.get(0));
    }

    @Test
    public void aStoredPdfIsShownAtOnceAndNotFetchedAgain() throws Exception {
        final AesActivity first = open();
        final String pdf = new AesDaoImpl(first).find(environment()).getPdf();
        // Cleared so that only what the reopened screen passes to the view is counted.
        ShadowPDFView.GIVEN.clear();
        final AesActivity again = Robolectric.buildActivity(AesActivity.class, first.getIntent()).setup().get();
        // Checked before any waiting, which shows that the stored file is given during setup,
        // before loading ends.
        assertEquals(new File(again.getFilesDir(), pdf), ShadowPDFView.GIVEN.get(0));
        final View progress = again.findViewById(R.id.aes_progress);
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        // After loading, the stored name is unchanged, so the known PDF was kept.
        assertEquals(pdf, new AesDaoImpl(again).find(environment()).getPdf());
    }

    @Test
    public void urgentButtonPreparesTheSmsThenTheMail() throws Exception {
        final AesActivity screen = open();
        screen.findViewById(R.id.aes_urgent).performClick();
        // The SMS is started for a result, which is what lets the mail follow when it comes back.
        final Intent sms = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The recipients are joined by semicolons into a single sms: URI.
        assertEquals("sms:04 00 00 20 01;06 00 00 20 02", sms.getDataString());
        assertEquals("AES déclaré par Claire MARTIN (SIL-101), patient EXT-1501, merci de me rappeler.", sms.getStringExtra("sms_body"));

        // Back from the SMS application, even without sending.
        shadowOf(screen).receiveResult(sms, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED is enough for the mail intent to be started next.
        final Intent mail = shadowOf(screen).getNextStartedActivity();
        // The mail recipients are likewise joined by a semicolon in the mailto: URI.
        assertEquals("mailto:medecine.travail@example.org;hygiene@example.org", mail.getDataString());
        assertEquals("Déclaration d'accident d'exposition au sang", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Claire MARTIN (SIL-101) déclare un accident d'exposition au sang survenu ce jour lors du prélèvement du patient EXT-1501."));
    }
}
