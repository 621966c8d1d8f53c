/*
 * Tests the settings screen opened from the appointments menu. It checks that the subtitle choice
 * for appointment rows is saved locally at once, sent to the server when the screen is left, and
 * then shown by the appointments and synchronize lists. It also checks that saving a choice keeps
 * the sampler's patient filter control, and that the laboratory care, pharmacy and deposit blocks
 * open place lists with the expected extras. Sampler 101 is read both from the local store and,
 * through the REST DAO, from the server.
 */
package fr.raldario.thuit.activities;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.sql.UserKeyDaoImpl;
import fr.raldario.core.utils.GeocodingUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.AppointmentsAdapter;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.rest.SamplerDaoImpl;

import static fr.raldario.thuit.record.RecordSyncTest.today;
import static fr.raldario.thuit.record.RecordSyncTest.validateWith;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends MiscScreensTest {

    /** The settings screen of the appointments' menu. */
    static SettingsActivity open(AppointmentsActivity appointments) {
        // The settings screen opens on its menu item and is built from the activity that the
        // appointments screen starts.
        shadowOf(appointments).clickMenuItem(R.id.action_apps_settings);
        return next(appointments, SettingsActivity.class);
    }

    /** Data ids of the sampler's subtitle keys on the server. */
    private static List<Long> serverSubtitle(SettingsActivity screen) {
        final List<Long> ids = new ArrayList<>();
        // The REST DAO reads the sampler from the server, not the local store, so this list shows
        // what was pushed; it is empty when the server holds no subtitle key.
        for (UserKeyBeans key : new SamplerDaoImpl(screen).findByServerPK(environment(), "101").getKeys()) {
            if (UserKeyBeans.APPOINTMENT_SUBTITLE.equals(key.getFormFieldId())) {
                ids.add(key.getDataId());
            }
        }
        return ids;
    }

    @Test
    public void subtitleChoiceIsSavedPushedOnLeavingAndShownByTheAppointments() throws Exception {
        // The controller is kept so the appointments screen can be paused before the settings and
        // resumed after them, as happens when leaving and coming back.
        final ActivityController<AppointmentsActivity> appointments = appointments();
        final SettingsActivity screen = open(appointments.pause().get());
        final TextView value = screen.findViewById(R.id.settings_label_appointment_subtitle_value);
        // Before any choice, the subtitle shows the hour.
        assertEquals(screen.getString(R.string.settings_label_appointment_subtitle_hour), value.getText().toString());
        // This sampler may not choose his laboratory cares nor deposits.
        assertEquals(View.GONE, screen.findViewById(R.id.settings_block_laboratory_care).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.settings_block_deposit).getVisibility());

        screen.findViewById(R.id.settings_block_appointment_subtitle).performClick();
        final ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the chooser's list is the address entry, as the next check shows; the list is
        // in the latest dialog, a support AlertDialog.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        assertEquals(screen.getString(R.string.settings_label_appointment_subtitle_address), value.getText().toString());
        // The choice is in the local store at once, before the screen is left.
        assertEquals(UserKeyBeans.APPOINTMENT_SUBTITLE_ADDRESS,
                new UserKeyDaoImpl(screen).findByFormField(environment(), "101", UserKeyBeans.APPOINTMENT_SUBTITLE).get(0).getDataId());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Leaving the screen sends the choice; the test polls until the server holds exactly one
        // subtitle key, the address, so an old or duplicated key keeps the wait going.
        waitFor(() -> serverSubtitle(screen).equals(asList(UserKeyBeans.APPOINTMENT_SUBTITLE_ADDRESS)));

        final RecyclerView list = list(appointments.resume().get(), R.id.apps_list);
        final AppointmentBeans first = ((AppointmentsAdapter) list.getAdapter()).getItem(0);
        // Once resumed, the appointments list shows the first patient's address in the schedule
        // text instead of the hour.
        assertEquals(GeocodingUtils.getAddress(first.getPatient()),
                ((TextView) list.getChildAt(0).findViewById(R.id.row_appointment_schedule)).getText().toString());
        // The synchronize screen too.
        validateWith(0, "1701");
        // SynchronizeActivity.newInstance gives the intent the screen is built with.
        final RecyclerView rows = list(Robolectric.buildActivity(SynchronizeActivity.class, SynchronizeActivity.newInstance(screen)).setup().get(), R.id.synchronize_list);
        assertEquals(GeocodingUtils.getAddress(today("1701").getPatient()),
                ((TextView) rows.getChildAt(0).findViewById(R.id.row_appointment_schedule)).getText().toString());
    }

    @Test
    public void savingAChoiceKeepsTheStoredPatientFilterControl() throws Exception {
        final SettingsActivity screen = open(appointments().get());
        screen.findViewById(R.id.settings_block_appointment_subtitle).performClick();
        final ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);

        // The local SamplerDaoImpl is named in full because the REST one is imported; the stored
        // filter control must stay -70121 after the subtitle is saved.
        assertEquals("-70121", new fr.raldario.thuit_core.dao.sql.SamplerDaoImpl(screen).findByServerPK(environment(), "101").getPatientFilterControlPK());
    }

    /** Names of the places that a list of the screen opens on. */
    @SuppressWarnings("unchecked")
    private static List<String> places(Intent intent) {
        final List<String> names = new ArrayList<>();
        // The extra must hold a list of EnterpriseBeans; the names are kept in the list's order.
        for (EnterpriseBeans place : (List<EnterpriseBeans>) intent.getSerializableExtra(DepositActivity.EXTRA_ENTERPRISES)) {
            names.add(place.getName());
        }
        return names;
    }

    @Test
    public void listsOpenOnThePlacesOfTheOfficeRacing() throws Exception {
        final AppointmentsActivity appointments = appointments().get();
        // A sampler whose laboratory lets him choose his laboratory cares and deposits.
        environment().getSampler().setLaboratoryCareMultiplePK("0");
        environment().getSampler().setCollectorPK("0");
        final SettingsActivity screen = open(appointments);

        screen.findViewById(R.id.settings_block_laboratory_care).performClick();
        // Each intent is read right after its click, so every check looks at the activity that
        // click started.
        Intent list = shadowOf(screen).getNextStartedActivity();
        assertEquals(R.string.deposit_title_laboratorycare, list.getIntExtra(DepositActivity.EXTRA_TITLE, 0));
        assertEquals(asList("LABORATOIRE DEMO CENTRE"), places(list));
        // The laboratory care list is mandatory.
        assertTrue(list.getBooleanExtra(DepositActivity.EXTRA_MANDATORY, false));

        screen.findViewById(R.id.settings_block_pharmacy).performClick();
        list = shadowOf(screen).getNextStartedActivity();
        assertEquals(asList("PHARMACIE DU MARCHÉ"), places(list));
        // The pharmacy list has the filter flag set.
        assertTrue(list.getBooleanExtra(DepositActivity.EXTRA_FILTER, false));

        screen.findViewById(R.id.settings_block_deposit).performClick();
        list = shadowOf(screen).getNextStartedActivity();
        assertEquals(R.string.deposit_title_depositplace, list.getIntExtra(DepositActivity.EXTRA_TITLE, 0));
        // The deposit list opens on the same pharmacy as the pharmacy list.
        assertEquals(asList("PHARMACIE DU MARCHÉ"), places(list));
    }
}
