/*
 * Robolectric tests of the video screen opened from the appointments menu: which videos it lists,
 * how it colours them, and what a tap records. open starts the screen and waits until its first
 * refresh from the server is over. play registers a player app for the row's URL and then taps the
 * row. seen reads the seen-video records, either from the server through the REST DAO or from the
 * device through the SQL DAO, so a test can check both sides after a tap.
 */
package fr.raldario.thuit.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import fr.raldario.core.beans.VideoSeenBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.VideoAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class VideoTest extends MiscScreensTest {

    /**
     * URL of the only video the first test expects under the new-videos filter; it must match the
     * video data the tests' server returns.
     */
    private static final String NEW_VIDEO = "https://videos.example/horaires.mp4";

    /** The videos screen of the appointments' menu, once refreshed from the server. */
    private static VideoActivity open(AppointmentsActivity appointments) throws Exception {
        shadowOf(appointments).clickMenuItem(R.id.action_apps_vod);
        // The menu click only records an intent on the shadow; next gives back the VideoActivity
        // that this click started.
        final VideoActivity screen = next(appointments, VideoActivity.class);
        final SwipeRefreshLayout swipe = screen.findViewById(R.id.video_swipe_container);
        // Asserting before the swipe stops refreshing would read the list before the download has
        // filled it.
        waitFor(() -> !swipe.isRefreshing());
        return screen;
    }

    private static int background(View row) {
        // The cast expects each row's background to be a plain ColorDrawable; any other drawable
        // throws ClassCastException and fails the test.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /** Video ids seen by the sampler: on the server when remote, else in the local store. */
    private static List<Long> seen(VideoActivity screen, boolean remote) throws Exception {
        final List<Long> ids = new ArrayList<>();
        forgetDownloads();
        // remote picks the REST DAO, which reads what the server holds, and otherwise the SQL DAO,
        // which reads the local store. Both classes are named VideoSeenDaoImpl, hence the full
        // names.
        for (VideoSeenBeans seen : remote ? new fr.raldario.core.dao.rest.VideoSeenDaoImpl(screen).find(environment())
                : new fr.raldario.core.dao.sql.VideoSeenDaoImpl(screen).find(environment())) {
            ids.add(seen.getVideoId());
        }
        return ids;
    }

    /** Taps the row, an app being there to play its video. */
    private static void play(VideoActivity screen, int row) {
        final RecyclerView list = list(screen, R.id.video_list);
        // The URL comes from the adapter's data for that position, so the expected intent does not
        // depend on what the row's views display.
        final String url = ((VideoAdapter) list.getAdapter()).getVideos().get(row).getUrl();
        final ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.name = "Player";
        player.activityInfo.applicationInfo = new ApplicationInfo();
        player.activityInfo.applicationInfo.packageName = player.activityInfo.packageName = "org.example.player";
        // The resolve info matches an ACTION_VIEW intent on exactly this URI, so the shadow
        // package manager reports an app for it. Without it the tap takes the no-app path tested
        // in aVideoNoAppCanPlayIsNotMarkedSeen.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), player);
        // getChildAt counts laid-out children, which matches the adapter position only while the
        // list is scrolled to its top.
        list.getChildAt(row).performClick();
        // getNextStartedActivity consumes the intent it returns, so each play checks its own tap.
        assertEquals(url, shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void listsNewVideosAndRecordsAPlayedOneAsSeen() throws Exception {
        final VideoActivity screen = open(appointments().get());
        RecyclerView list = list(screen, R.id.video_list);
        // New videos only, marked unread.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(NEW_VIDEO, ((VideoAdapter) list.getAdapter()).getVideos().get(0).getUrl());
        assertEquals(ContextCompat.getColor(screen, R.color.unread), background(list.getChildAt(0)));
        // The all filter adds the video already seen, giving two rows.
        screen.findViewById(R.id.video_all).performClick();
        list = list(screen, R.id.video_list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first: the seen one comes second.
        assertEquals(ContextCompat.getColor(screen, R.color.read), background(list.getChildAt(1)));
        // Back on the unread filter, row 0 is again the new video, the one play taps.
        screen.findViewById(R.id.video_unread).performClick();
        play(screen, 0);
        // The lambda below needs an effectively final reference, because list was reassigned
        // above.
        final RecyclerView unread = list;
        // The unread list is empty once the played video's seen record has been saved.
        waitFor(() -> unread.getAdapter().getItemCount() == 0);
        // Two local records: the video seen before plus the one just played.
        assertEquals(2, seen(screen, false).size());
        assertEquals(true, seen(screen, true).contains(2L));
    }

    @Test
    public void aVideoNoAppCanPlayIsNotMarkedSeen() throws Exception {
        final VideoActivity screen = open(appointments().get());
        // No resolve info is registered here, so no app can open the URL.
        list(screen, R.id.video_list).getChildAt(0).performClick();
        assertEquals("Impossible d'ouvrir l'url", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The server still holds only the one seen record it had before the tap.
        assertEquals(1, seen(screen, true).size());
    }

    @Test
    public void aVideoTappedTwiceBeforeItsRecordIsSentLeavesTheOtherOneCounted() throws Exception {
        // ide.lilas has seen neither video.
        AppointmentsTest.countTasks();
        final AppointmentsActivity appointments = AppointmentsTest.open(logIn("ide.lilas", "lilas1234")).get();
        final VideoActivity screen = open(appointments);
        // Both taps come before the first one's record is sent.
        final List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTask bodies are queued in held instead of running. Both taps
        // therefore happen before either one's record is sent, and forEach then runs them in tap
        // order.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        play(screen, 0);
        play(screen, 0);
        held.forEach(Runnable::run);
        // The check repeats seen until two local records exist, because the released tasks save
        // them in the background.
        waitFor(() -> seen(screen, false).size() == 2);
        // A fresh RoboMenu goes through onCreateOptionsMenu, so the video item is read as the
        // appointments screen builds it now, after both records.
        final Menu menu = new RoboMenu(appointments);
        appointments.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_apps_vod).getIcon());
    }
}
