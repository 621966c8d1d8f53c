/*
 * Checks the calendar screen reached from the appointments menu. After logging in, it lays out the
 * day list and checks that the days run newest first. It also checks that today's row shows its
 * long date and its count, and that tapping a day starts the appointments list for that date. The
 * @Before hook calls AppointmentsTest.countTasks before every test.
 */
package fr.raldario.thuit.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.CalendarAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CalendarTest extends LabServerTest {

    @Before
    public void countTheTasks() {
        AppointmentsTest.countTasks();
    }

    @Test
    public void listsTheDaysWithAppointmentsAndOpensOne() throws Exception {
        AppointmentsActivity appointments = AppointmentsTest.open(logIn()).get();
        shadowOf(appointments).clickMenuItem(R.id.action_apps_calendar);
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, shadowOf(appointments).getNextStartedActivity()).setup().get();

        RecyclerView list = calendar.findViewById(R.id.calendar_list);
        // Measuring and laying out in a 1000 by 4000 box binds rows; without this, the holder
        // lookups below would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        CalendarAdapter adapter = (CalendarAdapter) list.getAdapter();
        // Newest day first.
        for (int i = 1; i < adapter.getItemCount(); i++) {
            // The check uses strict after, so two equal dates in a row also fail.
            assertTrue(adapter.getItem(i - 1).after(adapter.getItem(i)));
        }
        // Copies the adapter's dates into a list so that indexOf can find a day. The value today
        // returns must equal the stored date to the millisecond, or indexOf gives -1 and the
        // lookup fails.
        List<Date> days = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            days.add(adapter.getItem(i));
        }
        View today = list.findViewHolderForAdapterPosition(days.indexOf(AppointmentsTest.today(0, 0, 0))).itemView;
        assertEquals(android.text.format.DateFormat.getLongDateFormat(calendar).format(AppointmentsTest.today(0, 0, 0)),
                text(today, R.id.row_calendar_date));
        // Today's row must report three appointments.
        assertEquals("3", text(today, R.id.row_calendar_count));

        // Choosing the day in three days shows its appointment.
        list.findViewHolderForAdapterPosition(days.indexOf(AppointmentsTest.today(3, 0, 0))).itemView.performClick();
        Intent day = shadowOf(calendar).getNextStartedActivity();
        // The chosen day travels under a key spelled out in full here, so renaming that extra
        // breaks this test.
        assertEquals(AppointmentsTest.today(3, 0, 0), day.getSerializableExtra("fr.raldario.thuit.activities.AppointmentsActivity.mDate"));
        AppointmentsActivity shown = AppointmentsTest.open(day).get();
        assertEquals("FONTANEL Odile", ((TextView) AppointmentsTest.row(shown, 0).findViewById(R.id.row_appointment_name)).getText().toString());
    }
}
