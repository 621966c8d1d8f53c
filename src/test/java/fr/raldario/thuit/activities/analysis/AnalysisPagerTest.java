package fr.raldario.thuit.activities.analysis;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.AppointmentActivity;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.ClinicActivity;
import fr.raldario.thuit.activities.RecordTest;
import fr.raldario.thuit_core.beans.AnalysisBeans;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The analyses of a record, ticked and unticked in the tabs of AnalysisPagerActivity.
 */
public class AnalysisPagerTest extends RecordTest {

    private static final int LEXIQUE = 0, PATIENT = 1, MOST_FREQUENT = 2, RECENT = 3;

    @Test
    public void tabsAddAndRemoveTheAnalysesOfTheRecord() throws Exception {
        ActivityController<AppointmentActivity> controller = openRecord("BERNARDIN");
        AppointmentActivity screen = controller.get();
        AnalysisPagerActivity analyses = open(screen);
        toggle(analyses, LEXIQUE, "Créatinine");
        // Her own blood count, unticked among her analyses.
        toggle(analyses, PATIENT, "Numération formule sanguine");
        // The TSH of today's 10:15 visit, among the sampler's last ones.
        toggle(analyses, RECENT, "TSH");
        back(analyses, screen);

        assertEquals(Arrays.asList("INR", "CREA", "TSH"), codes(controller));
        assertEquals("3 analyses", text(row(screen, ANALYSES, 0), R.id.row_detail));

        // Validated, the record keeps how often each analysis is chosen: they become the most
        // frequent ones of the next record.
        ClinicActivity clinic = clinic(screen).get();
        shadowOf(clinic).clickMenuItem(R.id.action_valid);
        AppointmentsActivity list = Robolectric.buildActivity(AppointmentsActivity.class, shadowOf(clinic).getNextStartedActivity()).setup().get();
        ActivityController<AppointmentActivity> next = openRecord(list, "AUBERTIN");
        AnalysisPagerActivity frequent = open(next.get());
        toggle(frequent, MOST_FREQUENT, "TSH");
        back(frequent, next.get());
        assertEquals(Arrays.asList("GLY", "CREA", "TSH"), codes(next));
    }

    private static AnalysisPagerActivity open(AppointmentActivity screen) {
        clickRow(screen, ANALYSES, 0);
        return Robolectric.buildActivity(AnalysisPagerActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    private static List<String> codes(ActivityController<AppointmentActivity> controller) {
        List<String> codes = new ArrayList<>();
        for (AnalysisBeans analysis : record(controller).getAppointment().getAnalysisList()) {
            codes.add(analysis.getAnalysis().getCode());
        }
        return codes;
    }
}
