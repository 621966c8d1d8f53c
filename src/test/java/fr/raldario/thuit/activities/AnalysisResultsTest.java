/*
 * Robolectric tests of the analysis results screen, run against the lab server set up by
 * LabServerTest. The helpers share one pattern: look up result headers by server key through a new
 * DAO each time, drop result 1902 so that only a download can bring it back, then build the
 * activity and wait until its swipe container stops refreshing. List rows exist only after a
 * forced measure and layout, so every row check goes through row(). The tests move from local
 * results to downloaded ones, then to marking results read, filtering them, and handling a lab
 * that sends none.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.sql.PatientDaoImpl;
import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AnalysisResultsTest extends LabServerTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static AnalysisResultHeaderDaoImpl headers() {
        return new AnalysisResultHeaderDaoImpl(app());
    }

    private static AnalysisResultHeaderBeans header(String serverPK) {
        return headers().findByServerPK(environment(), serverPK, AnalysisResultHeaderBeans.class);
    }

    /** Result 1902 is not on the phone yet: only a download brings it. */
    private static void forget1902() throws Exception {
        // The header is looked up before it is deleted, so 1902 must be stored when this runs. The
        // download memory is then cleared as well, so a later download treats 1902 as new again.
        headers().delete(environment(), header("1902"));
        forgetDownloads();
    }

    private static long unread() {
        // Counts the logged-in sampler's headers with the flag false. The tests show these are the
        // unread ones: clicking a row lowers the count from 2 to 1, and "read all" brings it to 0.
        return headers().count(environment(), environment().getSampler().getServerPK(), false);
    }

    private static RecyclerView list(AnalysisResultsActivity activity) {
        return activity.findViewById(R.id.analysis_results_list);
    }

    /** Opens the screen and waits for its download. */
    private static AnalysisResultsActivity open(Intent intent) throws Exception {
        // setup() runs create, start and resume, and resuming starts the download.
        AnalysisResultsActivity activity = Robolectric.buildActivity(AnalysisResultsActivity.class, intent).setup().get();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.analysis_results_swipe_container);
        // Assertions made before refreshing stops would see the list without the downloaded
        // results.
        waitFor(() -> !swipe.isRefreshing());
        return activity;
    }

    /** The row of a position, laid out. */
    private static View row(RecyclerView list, int position) {
        // Exact specs give the list a 1000 by 4000 area. Without a layout pass,
        // findViewHolderForAdapterPosition has no bound holder and the call on the next lines
        // fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of a result line: its separator, then its text. */
    private static TextView line(View row, int index) {
        // The index counts result lines from the top of the row, so 0 is the first line shown.
        return (TextView) ((ViewGroup) ((ViewGroup) row.findViewById(R.id.row_analysis_results_lines)).getChildAt(index)).getChildAt(1);
    }

    @Test
    public void showsTheLocalResultsThenDownloadsAndReadsOne() throws Exception {
        logIn();
        forget1902();
        // The activity is only created, not started, so no download has run and the adapter holds
        // just the stored result.
        ActivityController<AnalysisResultsActivity> controller = Robolectric.buildActivity(AnalysisResultsActivity.class,
                AnalysisResultsActivity.newInstance(app())).create();
        RecyclerView list = list(controller.get());
        assertEquals(1, list.getAdapter().getItemCount());

        // Starting and resuming the activity launches the download that brings 1902, so the count
        // goes from 1 to 2.
        controller.start().resume().visible();
        SwipeRefreshLayout swipe = controller.get().findViewById(R.id.analysis_results_swipe_container);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(2, list.getAdapter().getItemCount());

        // a swipe downloads again
        forget1902();
        // The swipe gesture is not simulated. Refreshing is set first, as a gesture would leave
        // it, so that the wait below has a state to see clear. The listener is then called through
        // its private field.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        assertNotNull(header("1902"));
        assertEquals(2, list.getAdapter().getItemCount());

        // the newest first, with its patient, lines and comments
        View row = row(list, 0);
        assertEquals("VASSEUR Henri", text(row, R.id.row_analysis_results_name));
        String comment = text(row, R.id.row_analysis_results_comment);
        assertTrue(comment, comment.startsWith("Numéro de dossier : SGL-1901\nPrélevé le "));
        assertTrue(comment, comment.endsWith("\nLaboratoire : LABORATOIRE DEMO CENTRE\nRésultat validé"));
        assertTrue(line(row, 0).getText().toString().startsWith("Potassium = 4,1 mmol/L (Norme = 3,5 - 5,0) validé par Dr Paul Exemple le "));
        // Both downloaded results are still unread before the click.
        assertEquals(2, unread());

        // Clicking marks 1901 read, and the list drops to one item because the screen lists unread
        // results by default, as the filter test also shows.
        row.performClick();
        assertTrue(header("1901").isRead());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, unread());

        // the next download, with nothing new, leaves it read
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        // A download that brings nothing new must not set the read result back to unread.
        assertEquals(1, unread());
    }

    @Test
    public void showsOnePatientsResultsUnderItsNameWithCorrectedLinesInRed() throws Exception {
        logIn();
        // The patient is looked up by server key, so the screen lists only that patient's results.
        PatientBeans patient = new PatientDaoImpl(app()).findByServerPK(environment(), "1501");
        AnalysisResultsActivity activity = open(AnalysisResultsActivity.newInstance(app(), patient));
        RecyclerView list = list(activity);

        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertTrue(text(row, R.id.row_analysis_results_comment).startsWith("Numéro de dossier : SGL-1902\n"));
        assertTrue(line(row, 0).getText().toString().startsWith("INR = 2,6  (Norme = 2,0 - 3,0)"));
        assertTrue(line(row, 1).getText().toString().startsWith("Hémoglobine = 12,9 g/dL"));
        // Only the corrected second line is red. The first keeps the default text colour.
        assertTrue(line(row, 0).getCurrentTextColor() != Color.RED);
        assertEquals(Color.RED, line(row, 1).getCurrentTextColor());
        // Sticky headers are drawn by the list's first item decoration, not bound as rows, so the
        // header view is asked from that decoration for position 0.
        View header = ((StickyRecyclerHeadersDecoration) list.getItemDecorationAt(0)).getHeaderView(list, 0);
        assertEquals("BERNARDIN Lucienne", text(header, R.id.row_analysis_results_header_sampler));
    }

    @Test
    public void showsAllOrUnreadAndReadsAll() throws Exception {
        logIn();
        AnalysisResultsActivity activity = open(AnalysisResultsActivity.newInstance(app()));
        RecyclerView list = list(activity);
        // Reading one result leaves one unread, so the two filters below give different counts: 2
        // and 1.
        row(list, 0).performClick();

        View all = activity.findViewById(R.id.analysis_results_all);
        all.performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        activity.findViewById(R.id.analysis_results_unread).performClick();
        assertEquals(1, list.getAdapter().getItemCount());

        // "read all", beside the filters
        ((ViewGroup) all.getParent()).getChildAt(2).performClick();
        // Every result is now read, so the unread filter shows an empty list.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, unread());
    }

    @Test
    public void downloadsNothingWhenTheLabGivesNoResults() throws Exception {
        logIn();
        // The result mode is changed before the screen opens, so the screen starts with it. Result
        // 1902, dropped just below, must then stay absent.
        environment().getParams().setResultMode(ThuitParamsBeans.ResultMode.NO_RESULT);
        forget1902();
        AnalysisResultsActivity activity = open(AnalysisResultsActivity.newInstance(app()));

        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertNull(header("1902"));
    }
}
