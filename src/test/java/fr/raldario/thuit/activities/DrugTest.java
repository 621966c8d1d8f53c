/*
 * Follows a record's drugs screen, opened from the clinic. It waits for the name spinner to hold
 * its two medications and picks one. It takes a dosage from the custom keyboard, sets the date and
 * time last taken, and adds the drug. It adds and then deletes a second drug, then checks the
 * clinic's counts and the record's drug list. The anticoagulant count stays unchanged throughout.
 * The second test checks that the title set for the anticoagulant entry survives recreation.
 */
package fr.raldario.thuit.activities;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.KeyboardFlowLayout;
import fr.raldario.thuit_core.beans.DrugBeans;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drugs of a record (DrugActivity): chosen, dosed with their own keyboard, dated, deleted.
 */
public class DrugTest extends RecordTest {

    @Test
    public void drugIsDosedWithItsKeyboardDatedAddedAndDeleted() throws Exception {
        ActivityController<AppointmentActivity> record = openRecord("BERNARDIN");
        ClinicActivity clinic = clinic(record.get()).get();
        assertEquals("1 anticoagulant", text(clinic, R.id.clinic_anticoa_label));
        clinic.findViewById(R.id.clinic_medoc).performClick();
        DrugActivity drugs = Robolectric.buildActivity(DrugActivity.class, shadowOf(clinic).getNextStartedActivity()).setup().get();
        Spinner names = (Spinner) drugs.findViewById(R.id.drug_name);
        // waitFor polls until the spinner holds both names; choosing before then could miss the
        // entry.
        waitFor(() -> names.getCount() == 2);

        choose(names, "Lévothyroxine");
        drugs.findViewById(R.id.drug_dosage).performClick();
        // Advances the main looper by 200 ms so that delayed work runs before the keyboard's
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The keyboard offers the medication's dosages.
        assertEquals(View.VISIBLE, drugs.findViewById(R.id.keyboard_relative_layout).getVisibility());
        ((KeyboardFlowLayout) drugs.findViewById(R.id.custom_keyboard_flow_layout)).getChildAt(0).performClick();
        // The first keyboard key fills in 75 µg.
        assertEquals("75 µg", text(drugs, R.id.drug_dosage));

        drugs.findViewById(R.id.drug_date).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) dialog(drugs, "Date Picker");
        date.updateDate(2024, Calendar.JUNE, 3);
        // Confirming the date opens the time picker; both dialogs must be confirmed before the
        // drug is added.
        press(date, DialogInterface.BUTTON_POSITIVE);
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) dialog(drugs, "Time Picker");
        time.updateTime(7, 45);
        press(time, DialogInterface.BUTTON_POSITIVE);
        drugs.findViewById(R.id.drug_add).performClick();

        choose(names, "Amoxicilline");
        drugs.findViewById(R.id.drug_add).performClick();
        layout(drugs);
        // The anticoagulant of the record stays on its own screen.
        RecyclerView list = (RecyclerView) drugs.findViewById(R.id.drug_list);
        assertEquals(2, list.getAdapter().getItemCount());
        rowWithText(list, R.id.row_drug_name, "Amoxicilline").performClick();
        // Delete applies to the row that was just tapped.
        shadowOf(drugs).clickMenuItem(R.id.action_delete);
        back(drugs, clinic);

        assertEquals("1 médicament", text(clinic, R.id.clinic_medoc_label));
        assertEquals("1 anticoagulant", text(clinic, R.id.clinic_anticoa_label));
        back(clinic, record.get());
        List<DrugBeans> taken = new ArrayList<>();
        // The appointment's drug list also holds the anticoagulant, so only entries of type
        // TYPE_DRUG are kept.
        for (DrugBeans drug : record(record).getAppointment().getDrugList()) {
            if (CatalogDao.TYPE_DRUG.equals(drug.getTypeId())) {
                taken.add(drug);
            }
        }
        assertEquals(1, taken.size());
        assertEquals(Long.valueOf(1401), taken.get(0).getDrugId());
        assertEquals("75 µg", taken.get(0).getDosage());
        // Dividing both times by 60000 compares them to the minute, so seconds and milliseconds
        // are ignored: 07:45 on 3 June 2024.
        assertEquals(new GregorianCalendar(2024, Calendar.JUNE, 3, 7, 45).getTime().getTime() / 60000,
                taken.get(0).getDateLastTaken().getTime() / 60000);
    }

    @Test
    public void keepsItsTypeWhenRecreated() throws Exception {
        ClinicActivity clinic = clinic(openRecord("BERNARDIN").get()).get();
        clinic.findViewById(R.id.clinic_anticoa).performClick();
        // The anticoagulant row starts the drugs screen; recreate tears the screen down and builds
        // it again before the title is read.
        DrugActivity drugs = Robolectric.buildActivity(DrugActivity.class, shadowOf(clinic).getNextStartedActivity()).setup().recreate().get();
        assertEquals(drugs.getString(R.string.drug_title_anticoagulant), drugs.getTitle().toString());
    }
}
