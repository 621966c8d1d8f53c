/*
 * Robolectric tests of the analysis catalogue screen: its grouped list, the content of its rows,
 * its search and the detail screen. open sets up the activity and waits for the refresh to end. It
 * then measures and lays out the RecyclerView at a fixed 1000 by 4000 size, so view holders exist
 * for the positions the tests inspect. labels reads the labels from the adapter, not from views,
 * so it covers every item whether bound or not. The second test stops the server before opening
 * and checks that the stored catalogue still fills the list.
 */
package fr.raldario.thuit.activities.analysis.catalog;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.AnalysisDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class CatalogTest extends LabServerTest {

    private static RecyclerView open(ActivityController<CatalogAnalysActivity> controller) throws Exception {
        controller.setup();
        SwipeRefreshLayout swipe = controller.get().findViewById(R.id.scan_refresh);
        waitFor(() -> !swipe.isRefreshing());
        RecyclerView list = controller.get().findViewById(R.id.catalog_list);
        // With a much smaller height, later positions such as 5 could have no bound holder, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    private static List<String> labels(RecyclerView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The cast to CatalogAnalysisAdapter gives access to getItem, which the base adapter
            // type lacks.
            labels.add(((CatalogAnalysisAdapter) list.getAdapter()).getItem(i).getLabel());
        }
        return labels;
    }

    @Test
    public void listsTheLabsAnalysesBySampleSearchesByNameAndOpensADetail() throws Exception {
        logIn();
        ActivityController<CatalogAnalysActivity> controller = Robolectric.buildActivity(CatalogAnalysActivity.class,
                CatalogAnalysActivity.newInstance(RuntimeEnvironment.getApplication()));
        RecyclerView list = open(controller);

        // the performing lab's analyses, grouped under the sample they need
        assertEquals(List.of("Taux de prothrombine / INR", "Glycémie à jeun", "Potassium", "Numération formule sanguine",
                "Créatinine", "TSH"), labels(list));
        // Decoration 0 must be the sticky headers one; the cast fails otherwise.
        StickyRecyclerHeadersDecoration headers = (StickyRecyclerHeadersDecoration) list.getItemDecorationAt(0);
        // Position 4, Créatinine, is headed by its sample, Sérum.
        assertEquals("Sérum", text(headers.getHeaderView(list, 4), R.id.row_analysis_header_label));
        CatalogAnalysisAdapter adapter = (CatalogAnalysisAdapter) list.getAdapter();
        // Equal header ids put Créatinine and TSH in one group. The blood count at 3 differs,
        // which starts a new header at 4.
        assertEquals(adapter.getHeaderId(4), adapter.getHeaderId(5));
        assertNotEquals(adapter.getHeaderId(3), adapter.getHeaderId(4));

        // the row of the blood count: its volume and delay, "+" for a temperature too long to show
        View row = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("4 mL", text(row, R.id.row_analysis_volume));
        assertEquals("6 h", text(row, R.id.row_analysis_delay));
        assertEquals("+", text(row, R.id.row_analysis_temperature));
        // The refund view is INVISIBLE rather than GONE for TSH, so it keeps its space in the row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_analysis_refund).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.row_analysis_refund).getVisibility());

        SearchView search = (SearchView) shadowOf(controller.get()).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Passing false filters as typing does, without submitting. The upper-case query must
        // still find "Numération".
        search.setQuery("NUMÉRATION", false);
        // The filter is applied asynchronously, so the count is polled rather than read at once.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // A new layout pass binds the filtered row; position 0 would otherwise still refer to the
        // old holder.
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_analysis_detail).performClick();

        // The detail click only records an intent; the detail screen is built from it.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        AnalysisDetailActivity detail = Robolectric.buildActivity(AnalysisDetailActivity.class, intent).setup().get();
        View page = detail.getWindow().getDecorView();
        assertEquals("Numération formule sanguine", detail.getTitle().toString());
        assertEquals("Volume prélevé : 4 mL", text(page, R.id.analysis_detail_collected_volume));
        assertEquals("Température de conservation : Ambiante", text(page, R.id.analysis_detail_temperature));
        assertEquals("Délai technique : 6 h", text(page, R.id.analysis_detail_technical_delay));
        assertEquals("Remboursé", text(page, R.id.analysis_detail_refund));
        assertEquals(View.VISIBLE, page.findViewById(R.id.analysis_detail_tube).getVisibility());
        // The blood count has no sent volume, so that line is hidden entirely.
        assertEquals(View.GONE, page.findViewById(R.id.analysis_detail_sent_volume).getVisibility());

        search.setQuery("", false);
        // An empty query brings back all six analyses.
        waitFor(() -> list.getAdapter().getItemCount() == 6);
    }

    @Test
    public void keepsTheLocalCatalogueWhenTheServerIsOut() throws Exception {
        logIn();
        // The server is stopped after logIn, so the screen's refresh fails.
        server.stop();
        ActivityController<CatalogAnalysActivity> controller = Robolectric.buildActivity(CatalogAnalysActivity.class,
                CatalogAnalysActivity.newInstance(RuntimeEnvironment.getApplication()));

        // All six rows still show, so the list comes from what is stored on the device.
        assertEquals(6, open(controller).getAdapter().getItemCount());
    }
}
