/*
 * Shows a header for one patient received as a serializable extra, lets the user pick a date and
 * time, and records an appointment for that patient at the chosen moment. onCreate fills the
 * header views from the patient bean and lists further details through an adapter. The date picker
 * hands over to the time picker, and both rewrite the shared mSelectedDate and its text field. The
 * validate menu item calls save, which builds a record through the factory, marks its appointment
 * as created and unsynced, and starts a background sync whose outcome is only logged. The patient
 * and the selected date go into the saved state so that a recreated screen keeps them.
 */
package fr.raldario.thuit.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.core.utils.GeocodingUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.adapter.EventDetailAdapter;
import fr.raldario.thuit.activities.utils.DatePicker;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.activities.utils.TimePicker;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordCallback;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.record.SampleRecordSync;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Relies on mEnvironment inherited from ThuitActivity for the detail adapter, the emergency menu
 * item, logging and record creation.
 */
public class EventActivity extends ThuitActivity {
    /**
     * Key for the patient bean in both the launching intent and the saved state. newInstance
     * writes it and onCreate reads it from whichever bundle applies, so both must keep using this
     * same key.
     */
    public static final String EXTRA_PATIENT = "fr.raldario.thuit.activities.EventActivity.patient";

    private static final String TAG = "fr.raldario";

    /**
     * Key for mSelectedDate in the saved state only. The launching intent never carries it, so a
     * fresh start falls back to the current time.
     */
    private static final String STATE_SELECTED_DATE = "fr.raldario.thuit.activities.EventActivity.selectedDate";

    private PatientBeans mPatient;

    /**
     * Starts at the moment the screen is first created. Each picker copies this value into a Calendar
     * and replaces only its own fields, so the date and the time survive each other's changes.
     */
    private Date mSelectedDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_header);

        Bundle bundle = getIntent().getExtras();
        // On recreation the saved state replaces the intent extras entirely. This works because
        // onSaveInstanceState stores the patient under the same key the intent uses.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        }

        mPatient = (PatientBeans) bundle.getSerializable(EXTRA_PATIENT);
        // The selected date and time come back from the saved state when present, else this
        // starts from the current time.
        mSelectedDate = savedInstanceState != null ? (Date) savedInstanceState.getSerializable(STATE_SELECTED_DATE) : null;
        if (mSelectedDate == null) {
            mSelectedDate = new Date();
        }

        ImageView sex = (ImageView) findViewById(R.id.appointment_patient_sex);
        // "M" and "F" pick the matching header icon. Any other value, null included, gets the
        // third icon; calling equals on the literal keeps a null sex from throwing.
        if ("M".equals(mPatient.getSex())) {
            sex.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sex_header_m));
        } else if ("F".equals(mPatient.getSex())) {
            sex.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sex_header_f));
        } else {
            sex.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sex_header_i));
        }

        TextView name = (TextView) findViewById(R.id.appointment_patient_name);
        // With a birth name, the three-argument string is used, in its "F" form or otherwise the
        // other form. Without one, only the name and first name are formatted.
        if (mPatient.getBirthName() != null) {
            if ("F".equals(mPatient.getSex())) {
                name.setText(getString(R.string.appointment_label_patient_name_f, mPatient.getName(), mPatient.getFirstName(), mPatient.getBirthName()));
            } else {
                name.setText(getString(R.string.appointment_label_patient_name_m, mPatient.getName(), mPatient.getFirstName(), mPatient.getBirthName()));
            }
        } else {
            name.setText(getString(R.string.appointment_label_patient_name, mPatient.getName(), mPatient.getFirstName()));
        }

        TextView ageTextView = (TextView) findViewById(R.id.appointment_patient_age);
        // The compact string wins over the Date and is read as year, month and day in its first
        // eight characters, so "19850312" shows as 12/03/1985, with no age appended.
        if (mPatient.getBirthdayString() != null) {
            String bds = mPatient.getBirthdayString();
            String y = bds.substring(0, 4);
            String m = bds.substring(4, 6);
            String d = bds.substring(6, 8);

            ageTextView.setText(d + '/' + m + '/' + y);
        } else if (mPatient.getBirthday() != null) {
            // The Date is formatted in the device's medium style, followed by the age from
            // DateUtils. Fixing the formatter to UTC makes the printed day independent of the
            // device's time zone.
            DateFormat df = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            ageTextView.setText(df.format(mPatient.getBirthday()) + " - " + DateUtils.getAge(EventActivity.this, mPatient.getBirthday()));
        }

        String address = GeocodingUtils.getAddress(mPatient);
        TextView addressTextView = (TextView) findViewById(R.id.appointment_patient_address);
        addressTextView.setText(address);

        TextView otherTextView = (TextView) findViewById(R.id.appointment_patient_info);
        StringBuilder stringBuilder = new StringBuilder();
        // The separator is added only when both parts exist. Both present gives "<social security
        // label> - <external key label>", one gives that label alone, and neither leaves the view
        // empty.
        if (mPatient.getSocialSecurity() != null) {
            stringBuilder.append(getString(R.string.appointment_label_patient_socialsecurity, mPatient.getSocialSecurity()));
        }

        if (mPatient.getExternalPk() != null) {
            if (mPatient.getSocialSecurity() != null) {
                stringBuilder.append(" - ");
            }

            stringBuilder.append(getString(R.string.appointment_label_patient_iplabo, mPatient.getExternalPk()));
        }

        otherTextView.setText(stringBuilder.toString());

        TextView phoneTextView = (TextView) findViewById(R.id.appointment_patient_phone);
        StringBuilder phoneNumbers = new StringBuilder();
        // Landline and mobile are joined the same way, e.g. "A - B" when both exist, or a single
        // number otherwise.
        if (mPatient.getPhone() != null) {
            phoneNumbers.append(mPatient.getPhone());
        }
        if (mPatient.getPortablePhone() != null) {
            if (mPatient.getPhone() != null) {
                phoneNumbers.append(" - ");
            }

            phoneNumbers.append(mPatient.getPortablePhone());
        }

        phoneTextView.setText(phoneNumbers.toString());

        // Both fields format mSelectedDate, so after a restore they show the restored moment
        // rather than the current time.
        EditText dateTextView = (EditText) findViewById(R.id.appointment_date);
        DateFormat df = android.text.format.DateFormat.getLongDateFormat(getApplicationContext());
        dateTextView.setText(df.format(mSelectedDate));

        EditText timeTextView = (EditText) findViewById(R.id.appointment_time);
        df = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        timeTextView.setText(df.format(mSelectedDate));

        TextView fastingTextView = (TextView) findViewById(R.id.appointment_fasting);
        fastingTextView.setVisibility(View.GONE);

        // Détail du patient, sous l'en-tête
        EventDetailAdapter detailAdapter = new EventDetailAdapter(this, mEnvironment);
        detailAdapter.setPatient(mPatient);
        ListView detailListView = (ListView) findViewById(R.id.event_detail);
        detailListView.setAdapter(detailAdapter);
        detailListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands permission results to Nammu so that the callbacks passed through
        // PermissionRequest, such as the call-permission one below, are invoked.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The patient and the selected date are saved, under the keys onCreate reads back.
        outState.putSerializable(EXTRA_PATIENT, mPatient);
        outState.putSerializable(STATE_SELECTED_DATE, mSelectedDate);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_event, menu);

        // With no emergency number configured, the call item is hidden, so the call branch in
        // onOptionsItemSelected is reachable only when a number exists.
        if (mEnvironment.getEmergencyPhone() == null) {
            MenuItem item = menu.findItem(R.id.action_apps_call);
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_valid) {
            // save returns true once the sync has been started, so the screen closes without
            // waiting for the sync result.
            if (save()) {
                finish();
            }
            return true;
        } else if (id == R.id.action_apps_call) {
            // Send event to analytics
            ThuitApplication application = (ThuitApplication) getApplication();
            Tracker tracker = application.getDefaultTracker();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("button_press")
                    .setLabel("emergency phone call")
                    .build());

            // The call is placed only in the granted branch. ACTION_CALL dials at once, with the
            // configured number put after "tel:". On refusal, an error dialog is shown and nothing
            // is dialled.
            PermissionRequest.checkCallPermission(this, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(String.format("tel:%s", mEnvironment.getEmergencyPhone())));
                    startActivity(intent);
                }

                @Override
                public void permissionRefused() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EventActivity.this);
                    builder.setTitle(getString(R.string._error))
                            .setMessage(getString(R.string.permission_error_phone))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean save() {
        // The factory receives the selected moment. The appointment it returns is then given the
        // created status and flagged unsynced before any sync is attempted.
        final SampleRecord sampleRecord = SampleRecordFactory.create(this, mEnvironment, mPatient, mSelectedDate);
        final AppointmentBeans appointment = sampleRecord.getAppointment();
        appointment.setCommunicationStatusPK(String.valueOf(CatalogDao.STATUS_APPOINTMENT_CREATED));
        appointment.setSync(false);

        // The toast appears before the sync starts, so it confirms the local save, not the sync.
        Toast.makeText(this, getString(R.string.event_label_saved), Toast.LENGTH_SHORT).show();

        Logger.log(LogLevel.INFO, this, mEnvironment, "Tentative de synchro après validation pour le rendez-vous du patient " + appointment.getPatient().getExternalPk(), getClass(), "save");
        // Both callbacks only write a log entry with the patient's external key, plus the
        // exception message on failure. Neither touches the UI or the appointment, and they may
        // run after this screen has finished.
        new SampleRecordSync(getApplicationContext(), mEnvironment, sampleRecord, new SampleRecordCallback() {
            @Override
            public void success(SampleRecord record) {
                Logger.log(LogLevel.INFO, EventActivity.this, mEnvironment, "Synchro après validation réussi pour le rendez-vous du patient " + appointment.getPatient().getExternalPk(), getClass(), "save");
            }

            @Override
            public void fail(Exception e) {
                Logger.log(LogLevel.ERROR, EventActivity.this, mEnvironment, "Synchro après validation échoué pour le rendez-vous du patient " + appointment.getPatient().getExternalPk() + " / " + e.getMessage(), getClass(), "save");
            }
        }).execute();

        return true;
    }

    /**
     * Takes a View so it can serve as a click handler; the view itself is ignored. Choosing a date
     * always opens the time picker next.
     */
    public void datePicker(@SuppressWarnings("UnusedParameters") View view) {
        DatePicker datePicker = DatePicker.newInstance(mSelectedDate, null);
        datePicker.setCallBack(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Starting from the current value keeps the time of day. For example, 5 January
                // 14:30 plus a pick of 10 March gives 10 March 14:30. The zero-based month from
                // the picker matches Calendar's, so it passes straight through.
                Calendar cal = new GregorianCalendar();
                cal.setTime(mSelectedDate);
                cal.set(year, monthOfYear, dayOfMonth);
                mSelectedDate = cal.getTime();

                DateFormat df = android.text.format.DateFormat.getLongDateFormat(getApplicationContext());

                EditText dateTextView = (EditText) findViewById(R.id.appointment_date);
                dateTextView.setText(df.format(mSelectedDate));

                timePicker();
            }
        });
        datePicker.show(getFragmentManager(), "Date Picker");
    }

    private void timePicker() {
        TimePicker picker = TimePicker.newInstance(mSelectedDate);
        picker.setCallBack(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
                // Only the hour and minute are replaced; the day, seconds and milliseconds carry
                // over, e.g. the seconds of the initial new Date().
                Calendar cal = new GregorianCalendar();
                cal.setTime(mSelectedDate);
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                mSelectedDate = cal.getTime();

                DateFormat df = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

                EditText timeTextView = (EditText) findViewById(R.id.appointment_time);
                timeTextView.setText(df.format(mSelectedDate));
            }
        });
        picker.show(getFragmentManager(), "Time Picker");
    }

    /**
     * Builds the launching intent. Only the patient travels in it, under the same key onCreate
     * reads.
     */
    public static Intent newInstance(Context context, PatientBeans patientBeans) {
        Intent intent = new Intent(context, EventActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_PATIENT, patientBeans);
        intent.putExtras(bundle);
        return intent;
    }
}
