/*
 * Tests the renewable prescriptions screen reached from the appointments menu: the list of stored
 * renewables, the download of their files, the full-screen view of a downloaded prescription, and
 * a download with the server stopped. Each test opens the screen through open() and taps the
 * download button through download(). After a download, the tests poll until the first item's
 * prescription has a link before they check files, the store or the view.
 */
package fr.raldario.thuit.activities;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.dao.sql.FactDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.RenewablesPrescriptionsAdapter;
import fr.raldario.thuit.activities.utils.TouchImageView2;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RenewablesPrescriptionsTest extends MiscScreensTest {

    /** The screen of the appointments' menu, with its list read from the local store. */
    private static RenewablesPrescriptionsActivity open() throws Exception {
        final AppointmentsActivity appointments = appointments().get();
        // The screen is reached as a user reaches it, through the menu of the appointments screen.
        shadowOf(appointments).clickMenuItem(R.id.action_apps_ordo);
        return next(appointments, RenewablesPrescriptionsActivity.class);
    }

    private static void download(RenewablesPrescriptionsActivity screen) {
        final ArrayList<View> found = new ArrayList<>();
        // The button is found by its shown text, not by an id; the first view with that text is
        // clicked, so the call fails on an empty list if the label is not on screen.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(R.string.renewables_prescriptions_button_download), View.FIND_VIEWS_WITH_TEXT);
        ((Button) found.get(0)).performClick();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listsStoredRenewablesAndDownloadsTheirFiles() throws Exception {
        final RenewablesPrescriptionsActivity screen = open();
        final RecyclerView list = list(screen, R.id.renewable_list);
        final RenewablesPrescriptionsAdapter adapter = (RenewablesPrescriptionsAdapter) list.getAdapter();
        // Only the sampled appointment whose prescription is still renewable.
        assertEquals(1, adapter.getItemCount());
        // The one row kept is the appointment with server key 1707.
        assertEquals("1707", adapter.getItem(0).getServerPK());
        // The header is created and bound by hand for position 0 through the sticky-header
        // interface, so its sampler name can be read without drawing the header decoration.
        final StickyRecyclerHeadersAdapter headers = adapter;
        final RecyclerView.ViewHolder header = headers.onCreateHeaderViewHolder(list);
        headers.onBindHeaderViewHolder(header, 0);
        assertEquals("FONTANEL Odile", text(header.itemView, R.id.row_renewables_header_sampler));
        final String validity = ((TextView) list.getChildAt(0).findViewById(R.id.row_validity)).getText().toString();
        // Only the start of the text is checked; the date that follows is not compared.
        assertTrue(validity, validity.startsWith("Valable jusqu'au "));

        download(screen);
        // The download does not end within the click, so the test polls until the item gets its
        // link.
        waitFor(() -> adapter.getItem(0).getPrescription().getLink() != null);
        final String link = adapter.getItem(0).getPrescription().getLink();
        // The link is a name under the app's files directory; a non-empty file there shows the
        // download wrote it.
        assertTrue(new File(screen.getFilesDir(), link).length() > 0);
        final AppointmentBeans stored = new AppointmentDaoImpl(screen).findRenewables(environment()).get(0);
        // The stored appointment has the same link, so the link is saved and not only held by the
        // adapter.
        assertEquals(link, stored.getPrescription().getLink());
        // The patients' attachments come along.
        final List<FactBeans> attachments = new FactDaoImpl(screen).findAttachments(environment());
        assertFalse(attachments.isEmpty());
        for (FactBeans attachment : attachments) {
            assertNotNull(attachment.getEnclosure().getLink());
        }
    }

    @Test
    public void aPrescriptionOpensFullScreenUntilTapped() throws Exception {
        final RenewablesPrescriptionsActivity screen = open();
        final CoordinatorLayout main = screen.findViewById(R.id.renewable_main);
        // The layout's child count before any tap; a full-screen image is added as one more child,
        // at this index.
        final int views = main.getChildCount();
        // Before its file is downloaded, a prescription shows nothing.
        list(screen, R.id.renewable_list).getChildAt(0).performClick();
        // The count is unchanged, so no image was added.
        assertEquals(views, main.getChildCount());
        download(screen);
        final RecyclerView list = list(screen, R.id.renewable_list);
        waitFor(() -> ((RenewablesPrescriptionsAdapter) list.getAdapter()).getItem(0).getPrescription().getLink() != null);

        // The list is fetched again before the tap, after the download has set the link.
        list(screen, R.id.renewable_list).getChildAt(0).performClick();
        final View image = main.getChildAt(views);
        assertTrue(image instanceof TouchImageView2);
        image.performClick();
        // Tapping the image removes it and brings the count back.
        assertEquals(views, main.getChildCount());
    }

    @Test
    public void aFailedDownloadKeepsTheListAndClosesTheProgress() throws Exception {
        final RenewablesPrescriptionsActivity screen = open();
        server.stop();
        download(screen);
        // Polls until the latest dialog, the download's progress, is no longer showing.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The failed download leaves the one row in place.
        assertEquals(1, list(screen, R.id.renewable_list).getAdapter().getItemCount());
        // The server out of reach, the screen says the app is offline.
        final ArrayList<View> banner = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(banner, screen.getString(R.string._label_offline), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, banner.size());
    }
}
