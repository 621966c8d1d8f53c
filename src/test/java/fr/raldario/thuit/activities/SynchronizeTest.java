/*
 * Tests the synchronize screen. It covers sending a validated record started from the appointments
 * menu, with the sent records handed back to the list; the message shown, and the rows kept,
 * without network; and a refused password that is asked for again until the server accepts it.
 * Each test validates appointment 1701 with helpers of RecordSyncTest, taps the send button found
 * by button(), and calls settle() before it checks the screen, the toasts or the stored status.
 */
package fr.raldario.thuit.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.AppointmentsAdapter;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans.Status;

import static fr.raldario.thuit.record.RecordSyncTest.app;
import static fr.raldario.thuit.record.RecordSyncTest.openList;
import static fr.raldario.thuit.record.RecordSyncTest.settle;
import static fr.raldario.thuit.record.RecordSyncTest.stored;
import static fr.raldario.thuit.record.RecordSyncTest.validateWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SynchronizeTest extends LabServerTest {

    @Test
    public void sendsTheWaitingRecordsAndTicksTheLastDownload() throws Exception {
        AppointmentsActivity list = openList().get();
        validateWith(0, "1701");
        shadowOf(list).clickMenuItem(R.id.action_apps_sync);
        // The screen is started for a result, so the request code and the intent are kept to feed
        // the result back later.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ActivityRequest.APPOINTMENTS_SYNC_REQUEST, started.requestCode);
        Intent intent = started.intent;
        SynchronizeActivity screen = Robolectric.buildActivity(SynchronizeActivity.class, intent).setup().get();
        RecyclerView rows = screen.findViewById(R.id.synchronize_list);
        TextView lastDownload = screen.findViewById(R.id.synchronize_last_sync);
        assertEquals(1, rows.getAdapter().getItemCount());
        // No download has been done yet.
        assertEquals("Aucun téléchargement", lastDownload.getText().toString());

        button(screen).performClick();
        settle();
        // After the send, the screen lists nothing and the stored record is synchronized.
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(Status.SYNCHRONIZED, stored("1701").getStatus());
        // The main looper is moved one second forward before the label is read; the label then
        // gives the time since the download in seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(lastDownload.getText().toString().matches("Dernier téléchargement il y a \\d+ s"));

        // Back on the list, the sent records come back with the result.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The home button ends the screen with RESULT_OK and puts the sent appointments in the
        // result.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        List<AppointmentBeans> sent = (List<AppointmentBeans>) result.getSerializableExtra(SynchronizeActivity.EXTRA_APPOINTMENTS);
        assertEquals("1701", sent.get(0).getServerPK());
        // The result goes back with the intent that started the screen. After it, in every row,
        // being 1701 and being synchronized must agree: 1701 is the only synchronized row.
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, result);
        settle();
        AppointmentsAdapter adapter = (AppointmentsAdapter) ((RecyclerView) list.findViewById(R.id.apps_list)).getAdapter();
        for (AppointmentBeans row : adapter.getList()) {
            assertEquals("1701".equals(row.getServerPK()), row.getStatus() == Status.SYNCHRONIZED);
        }
    }

    @Test
    public void withoutNetworkSaysSoAndKeepsTheRecords() throws Exception {
        openList();
        validateWith(0, "1701");
        // With no active network, the send stops before reaching the server.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SynchronizeActivity screen = Robolectric.buildActivity(SynchronizeActivity.class, SynchronizeActivity.newInstance(app())).setup().get();

        button(screen).performClick();
        settle();
        assertEquals("Aucune connexion réseau.", ShadowToast.getTextOfLatestToast());
        // The validated record is still listed.
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.synchronize_list)).getAdapter().getItemCount());
    }

    @Test
    public void refusedPasswordIsAskedAgainUntilTheServerTakesIt() throws Exception {
        openList();
        validateWith(0, "1701");
        // The stored password is wrong, so the server refuses the send and the screen asks for the
        // password.
        environment().getUser().setPassword("ancien");
        SynchronizeActivity screen = Robolectric.buildActivity(SynchronizeActivity.class, SynchronizeActivity.newInstance(app())).setup().get();

        button(screen).performClick();
        settle();
        Dialog refused = answer("mauvais");
        settle();
        // After the wrong answer a new prompt is shown; answering it with the right password must
        // not reuse the refused one.
        assertNotSame(refused, answer(PASSWORD));
        settle();
        assertEquals("Reconnexion réussie", ShadowToast.getTextOfLatestToast());
        button(screen).performClick();
        settle();
        // Only a second tap sends the record; the reconnection itself does not.
        assertEquals(Status.SYNCHRONIZED, stored("1701").getStatus());
    }

    /** Types the password in the reconnection prompt and confirms it; returns the prompt. */
    private static Dialog answer(String password) {
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt must be showing before it is filled in.
        assertTrue(prompt.isShowing());
        ((EditText) prompt.findViewById(R.id.dialog_login_password)).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return prompt;
    }

    /** The send button, the last view of the screen. */
    public static View button(SynchronizeActivity screen) {
        ViewGroup content = (ViewGroup) screen.findViewById(R.id.synchronize_list).getParent();
        // Relies on the send button being the last child of the list's parent; reordering that
        // layout breaks this lookup.
        return content.getChildAt(content.getChildCount() - 1);
    }
}
