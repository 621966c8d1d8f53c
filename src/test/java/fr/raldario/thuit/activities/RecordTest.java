package fr.raldario.thuit.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.MedicationBeans;
import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.AppointmentDetailAdapter;
import fr.raldario.thuit.activities.adapter.AppointmentsAdapter;
import fr.raldario.thuit.activities.analysis.AnalysisPagerActivity;
import fr.raldario.thuit.activities.utils.SectionAdapter;
import fr.raldario.thuit.record.SampleRecord;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests of a visit's record: logs in, opens the day's appointments and taps one, as
 * the nurse does; then helpers to act on the screens of the record.
 */
public abstract class RecordTest extends LabServerTest {

    /** Sections of the record screen (AppointmentDetailAdapter). */
    protected static final int ATTACHMENTS = 0, ANALYSES = 1, SAMPLES = 2, TRANSMISSION = 3;

    /**
     * Logs in, opens the appointments of the day and taps the patient's appointment; returns the
     * record screen built with the intent the list sends.
     */
    protected static ActivityController<AppointmentActivity> openRecord(String patientName) throws Exception {
        AppointmentsActivity list = Robolectric.buildActivity(AppointmentsActivity.class, logIn()).setup().get();
        return openRecord(list, patientName);
    }

    protected static ActivityController<AppointmentActivity> openRecord(AppointmentsActivity list, String patientName) throws Exception {
        final AppointmentsAdapter adapter = (AppointmentsAdapter) ((RecyclerView) list.findViewById(R.id.apps_list)).getAdapter();
        waitFor(() -> position(adapter, patientName) >= 0);
        layout(list);
        RecyclerView view = (RecyclerView) list.findViewById(R.id.apps_list);
        view.findViewHolderForAdapterPosition(position(adapter, patientName)).itemView.performClick();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(AppointmentActivity.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    private static int position(AppointmentsAdapter adapter, String patientName) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (patientName.equals(adapter.getItem(i).getPatient().getName())) {
                return i;
            }
        }
        return -1;
    }

    /** Lays the screen out, as a frame would, so that lists and pagers make their rows. */
    protected static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 4000);
    }

    /** The record as the screen keeps it (its saved state). */
    protected static SampleRecord record(ActivityController<?> controller) {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        for (String key : state.keySet()) {
            if (state.get(key) instanceof SampleRecord) {
                return (SampleRecord) state.get(key);
            }
        }
        return null;
    }

    /** The row view the record screen's list shows for the section's row. */
    protected static View row(AppointmentActivity activity, int section, int row) {
        ListView list = (ListView) activity.findViewById(R.id.appointment_detail);
        return list.getAdapter().getView(existing(activity, section, row), null, list);
    }

    /** Taps the section's row of the record screen's list. */
    protected static void clickRow(AppointmentActivity activity, int section, int row) {
        ListView list = (ListView) activity.findViewById(R.id.appointment_detail);
        int position = existing(activity, section, row);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static int existing(AppointmentActivity activity, int section, int row) {
        int position = position(activity, section, row);
        if (position < 0) {
            throw new AssertionError("no row " + row + " in section " + section);
        }
        return position;
    }

    /** The last row of the section (the attachments come after the prescriptions). */
    protected static int lastRow(AppointmentActivity activity, int section) {
        int last = -1;
        while (position(activity, section, last + 1) >= 0) {
            last++;
        }
        return last;
    }

    /** The position of the section's row in the record screen's list, -1 when it has none. */
    protected static int position(AppointmentActivity activity, int section, int row) {
        ListView list = (ListView) activity.findViewById(R.id.appointment_detail);
        AppointmentDetailAdapter adapter = (AppointmentDetailAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            SectionAdapter.IndexPath path = adapter.getIndexPath(i);
            if (path.getSection() == section && path.getRow() == row) {
                return i + list.getHeaderViewsCount();
            }
        }
        return -1;
    }

    /** Leaves the screen with back and hands the result it sets to the screen that started it. */
    protected static void back(Activity screen, Activity caller) {
        screen.onBackPressed();
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The row of a recycler view whose text view shows the text. */
    protected static View rowWithText(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView label = (TextView) child.findViewById(textId);
            if (label != null && text.contentEquals(label.getText())) {
                return child;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The dialog of the dialog fragment the screen shows under the tag. */
    protected static android.app.Dialog dialog(Activity activity, String tag) {
        activity.getFragmentManager().executePendingTransactions();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Taps the button of a shown framework alert dialog (date and time pickers). */
    protected static void press(android.app.Dialog dialog, int which) {
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects the tab of the analyses screen and taps the analysis row showing the label. */
    protected static void toggle(AnalysisPagerActivity analyses, int tab, String label) {
        analyses.getSupportActionBar().setSelectedNavigationItem(tab);
        layout(analyses);
        layout(analyses);
        View page = analyses.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.analysis_pager + ":" + tab).getView();
        rowWithText((RecyclerView) page.findViewById(R.id.analysis_list), R.id.row_analysis_label, label).performClick();
    }

    /** Chooses the spinner's entry shown with the label, as its dropdown does. */
    @SuppressWarnings("unchecked")
    protected static <T> T choose(Spinner spinner, String label) {
        List<String> options = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            String shown = item instanceof EnterpriseBeans ? ((EnterpriseBeans) item).getName()
                    : item instanceof CatalogBeans ? ((CatalogBeans) item).getLabel()
                    : item instanceof MedicationBeans ? ((MedicationBeans) item).getLabel() : null;
            options.add(shown);
            if (label.equals(shown)) {
                spinner.setSelection(i, false);
                spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner.getAdapter().getView(i, null, spinner), i, spinner.getItemIdAtPosition(i));
                return (T) item;
            }
        }
        throw new AssertionError("no " + label + " in " + options);
    }

    /** Goes on from the record to the clinic. */
    protected static ActivityController<ClinicActivity> clinic(AppointmentActivity screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_clinic));
        return Robolectric.buildActivity(ClinicActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
    }
}
