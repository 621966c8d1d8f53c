/*
 * Tests the deposit-place list opened from the settings blocks. It covers the pharmacy list's
 * single place and its default check, and the emergency call, which depends on the phone
 * permission. It also covers the rule that the laboratory-care list cannot be left with none
 * chosen. open and call wrap the navigation and the permission exchange, and checkbox reads which
 * drawable a row's check image came from.
 */
package fr.raldario.thuit.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import fr.raldario.thuit.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DepositTest extends MiscScreensTest {

    /** The list that the settings' block opens. */
    private static DepositActivity open(int block) throws Exception {
        // Goes through the appointments list into settings, then taps the given block, which must
        // start DepositActivity.
        final SettingsActivity settings = SettingsTest.open(appointments().get());
        settings.findViewById(block).performClick();
        return next(settings, DepositActivity.class);
    }

    private static int checkbox(RecyclerView list, int row) {
        // Compares resource ids instead of images: the shadow drawable keeps the id it was created
        // from, so the checked and unchecked drawables can be told apart.
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.row_deposit_checkbox)).getDrawable()).getCreatedFromResId();
    }

    /** Asks for the emergency call and answers the permission request. */
    private static void call(DepositActivity screen, int answer) {
        shadowOf(screen).clickMenuItem(R.id.action_apps_call);
        // The request for the permission.
        shadowOf(screen).getNextStartedActivity();
        // The screen must ask for CALL_PHONE as the first requested permission.
        final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // A grant is recorded on the application shadow. A denial records nothing, so the
        // permission stays denied for any later check.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        }
        // Delivers the answer with the request's own code, as the system would, so the screen can
        // match it to its request.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
    }

    @Test
    public void listsTheDepositPlacesAndCallsTheEmergencyOncePermitted() throws Exception {
        final DepositActivity screen = open(R.id.settings_block_pharmacy);
        final RecyclerView list = list(screen, R.id.deposit_list);
        // The pharmacy list holds exactly one place.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("PHARMACIE DU MARCHÉ", ((TextView) list.getChildAt(0).findViewById(R.id.row_deposit_name)).getText().toString());
        // No choice stored yet: every place is taken.
        assertEquals(R.drawable.ic_checkbox_checked, checkbox(list, 0));

        call(screen, PackageManager.PERMISSION_GRANTED);
        final Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // ACTION_CALL is used with the place's number as a tel: URI.
        assertEquals("tel:04 00 00 03 01", dial.getDataString());
    }

    @Test
    public void aRefusedPermissionCallsNoOne() throws Exception {
        final DepositActivity screen = open(R.id.settings_block_pharmacy);
        call(screen, PackageManager.PERMISSION_DENIED);
        // A refusal starts no activity; the only feedback is a dialog showing
        // permission_error_phone.
        assertNull(shadowOf(screen).getNextStartedActivity());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.permission_error_phone), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theLaboratoryCaresCannotBeLeftWithNoneChosen() throws Exception {
        final AppointmentsActivity appointments = appointments().get();
        // This choice is set before settings open, so the list is shown with it in place.
        environment().getSampler().setLaboratoryCareMultiplePK("0");
        final SettingsActivity settings = SettingsTest.open(appointments);
        settings.findViewById(R.id.settings_block_laboratory_care).performClick();
        final DepositActivity screen = next(settings, DepositActivity.class);

        // Tapping row 0 unchecks it, which leaves none chosen, and marks the sampler as not
        // synchronised.
        list(screen, R.id.deposit_list).getChildAt(0).performClick();
        assertEquals(R.drawable.ic_checkbox_uncheck, checkbox(list(screen, R.id.deposit_list), 0));
        assertFalse(environment().getSampler().isSync());
        // Back is refused while none is chosen: the screen stays open and shows the one-laboratory
        // error.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.deposit_error_transmission_laboratories_one),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Checking the row again makes back finish the screen.
        list(screen, R.id.deposit_list).getChildAt(0).performClick();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
