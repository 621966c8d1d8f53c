/*
 * Lets the user view and edit the drugs of one type (ordinary drug or anticoagulant) attached to
 * the appointment of a SampleRecord, then returns the edited record to the caller. onCreate reads
 * the record and type id from the intent extras, or from saved state after recreation. It shows a
 * filtered copy of the appointment's drug list and, unless the appointment is over, sets up a
 * medication spinner, a dosage field and a date-time picker for adding entries. Selecting a
 * medication rebuilds an on-screen key panel from its '#'-separated dosage string. mState tracks
 * which keyboard is open and drives the back button. Back and Up both hand the record back through
 * returnClinic.
 */
package fr.raldario.thuit.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import fr.raldario.core.beans.MedicationBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.utils.Asynchronous;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.MedicationDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.adapter.DrugAdapter;
import fr.raldario.thuit.activities.adapter.MedicationNameAdapter;
import fr.raldario.thuit.activities.utils.DatePicker;
import fr.raldario.thuit.activities.utils.KeyboardFlowLayout;
import fr.raldario.thuit.activities.utils.KeyboardListenerRelativeLayout;
import fr.raldario.thuit.activities.utils.KeyboardScrollView;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.activities.utils.TimePicker;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.DrugBeans;
import fr.raldario.thuit_core.dao.sql.DrugDaoImpl;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.web.client.HttpStatusCodeException;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Add and delete only change the in-memory SampleRecord; the edited record travels back to the
 * caller in the RESULT_OK intent built by returnClinic.
 */
public class DrugActivity extends ThuitActivity {

    private static final String TAG = "fr.raldario";
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.DrugActivity.record";
    public static final String EXTRA_TYPE = "fr.raldario.thuit.activities.DrugActivity.type";


    private DrugAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SampleRecord mSampleRecord;
    private ImageButton mButtonChangeKeyboard;
    private Spinner mName;
    private EditText mDosage;
    private long mTypeId;
    private ImageButton mButtonAdd;
    /**
     * Stays null until both the date and the time dialogs are confirmed. addDrug copies it but
     * never clears it, so later drugs reuse the same value.
     */
    private Date mDateLastTaken;
    private RelativeLayout mKeyboard;
    private KeyboardScrollView mScrollKeyboard;
    private KeyboardFlowLayout mKeyboardFlowLayout;
    private KeyboardListenerRelativeLayout mDrugLayout;
    private MedicationNameAdapter mNameAdapter;
    /** Permet de savoir si le clavier prédéfinis est affiché */
    private int mState;
    /**
     * Assigned in onCreateOptionsMenu. The row-selection listener reads it to show or hide the
     * delete action.
     */
    private Menu mMenu;

    /**
     * Installed on the dosage field only when the selected medication has a dosage list. It hides
     * the system keyboard for the tapped view, then opens the custom panel unless it is already
     * open (state 1).
     */
    private View.OnClickListener mClickDosageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            if (mState == 0 || mState == 2) {
                openCustomKeyboard();
            }
        }
    };

    /**
     * Passes down and up events straight to the dosage field so the cursor still moves, then fires
     * the click listener for each. A tap therefore clicks twice, and the second click sees state 1
     * and does nothing. Returning true consumes the event, and move events are dropped.
     */
    private View.OnTouchListener mTouchDosageListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDosage.onTouchEvent( event );
                    v.performClick();
                    break;

                case MotionEvent.ACTION_UP:
                    mDosage.onTouchEvent( event );
                    v.performClick();
                    break;
            }
            return true;

        }
    };

    /**
     * Keeps the system keyboard hidden. Returning false lets the field's normal long-press
     * handling (text selection) still run.
     */
    private View.OnLongClickListener mLongClickDosageListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            return false;
        }
    };

    /**
     * Whichever way the system keyboard changes, the window's soft input mode is reset to hidden.
     * When it hides, the switch button also disappears.
     */
    private KeyboardListenerRelativeLayout.SoftKeyboardVisibilityChangeListener mVisibilitySoftKeyboardListenenr = new KeyboardListenerRelativeLayout.SoftKeyboardVisibilityChangeListener() {
        @Override
        public void onSoftKeyboardShow() {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        @Override
        public void onSoftKeyboardHide() {
            mButtonChangeKeyboard.setVisibility(View.GONE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    };

    /**
     * Toggles the tapped row in the adapter, then shows the delete action pinned to the bar only
     * while at least one row is selected.
     */
    private SelectedListener mSelectedListener = new SelectedListener() {
        @Override
        public void onSelectedItem(Context aContext, Environment aEnvironment, View aView, int aPosition) {
            mAdapter.cellSelected(aPosition);
            mAdapter.notifyDataSetChanged();

            MenuItem item = mMenu.findItem(R.id.action_delete);

            if (mAdapter.hasRowSelected()) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setVisible(true);
            } else {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                item.setVisible(false);
            }
        }

        @Override
        public boolean onLongPressItem(Context aContext, Environment aEnvironment, View aView, int aPosition) {
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drug);

        // When the activity is recreated, the type and the record are read from the saved state.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();

        // The record must be present in the extras or saved state; its appointment supplies both
        // the list and the patient id.
        mSampleRecord = (SampleRecord) extras.getSerializable(EXTRA_RECORD);
        AppointmentBeans appointment = mSampleRecord.getAppointment();
        mTypeId = extras.getLong(EXTRA_TYPE);

        // The equals calls box mTypeId to a Long. Any type other than these two keeps the default
        // title.
        if (CatalogDao.TYPE_DRUG.equals(mTypeId)) {
            setTitle(R.string.drug_title_drug);
        } else if (CatalogDao.TYPE_ANTICOAGULANT.equals(mTypeId)) {
            setTitle(R.string.drug_title_anticoagulant);
        }

        mName = (Spinner) findViewById(R.id.drug_name);
        mDosage = (EditText) findViewById(R.id.drug_dosage);
        mRecyclerView = (RecyclerView) findViewById(R.id.drug_list);
        mButtonAdd = (ImageButton) findViewById(R.id.drug_add);
        mButtonChangeKeyboard = (ImageButton) findViewById(R.id.change_keyboard);
        mKeyboard = (RelativeLayout) findViewById(R.id.keyboard_relative_layout);
        mKeyboard.setVisibility(View.GONE);
        mKeyboardFlowLayout = (KeyboardFlowLayout) findViewById(R.id.custom_keyboard_flow_layout);
        mDrugLayout = (KeyboardListenerRelativeLayout) findViewById(R.id.drug_layout);
        mScrollKeyboard = (KeyboardScrollView) findViewById(R.id.scroll_keyboard);
        // Caps the key panel height at 200 dp, which is 400 px at density 2.
        mScrollKeyboard.setMaxHeight(dpToPx(200));


        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new DrugAdapter(this, mEnvironment, mTypeId);

        // The adapter gets only drugs of this type, so its positions count within that subset and
        // not within the full appointment list. The delete action relies on this.
        mAdapter.setDrugs(drugsOfType(appointment));

        mRecyclerView.setAdapter(mAdapter);

        // A finished appointment is read-only: all entry widgets are hidden, and no selection
        // listener is attached, so rows cannot be selected for deletion.
        if (appointment.isOver()) {
            mName.setVisibility(View.GONE);
            mDosage.setVisibility(View.GONE);
            EditText date = (EditText) findViewById(R.id.drug_date);
            date.setVisibility(View.GONE);
            mButtonAdd.setVisibility(View.GONE);
            mButtonChangeKeyboard.setVisibility(View.GONE);
        } else {
            EditText date = (EditText) findViewById(R.id.drug_date);
            date.setOnClickListener(datePicker());

            mNameAdapter = new MedicationNameAdapter(this);
            // Fills the name adapter from local data before it is attached, and also starts the
            // server sync.
            loadDrugName();
            mName.setAdapter(mNameAdapter);

            // Par défaut mettre le clavier normal
            mButtonChangeKeyboard.setVisibility(View.GONE);
            mState = 0;

            // Selection par défaut
            DrugDaoImpl drugDao = new DrugDaoImpl(this);
            try {
                // Preselects the medication last recorded for this patient and type. On a DAO
                // error the spinner keeps its default position and the error is only reported to
                // analytics.
                DrugBeans drugBeans = drugDao.findLast(mEnvironment, appointment.getPatient().getId(), mTypeId);

                if (drugBeans != null) {
                    int position = mNameAdapter.getPosition(drugBeans.getDrugId());
                    mName.setSelection(position);
                }
            } catch (DaoException e) {
                ((ThuitApplication)getApplication()).getDefaultTracker()
                        .send(new HitBuilders.ExceptionBuilder()
                                .setDescription(StackTraceUtils.print(e))
                                .setFatal(false)
                                .build());
            }

            mAdapter.setSelectedListener(mSelectedListener);

            // Each selection, including the programmatic preselection above, resets to state 0,
            // closes both keyboards and rebuilds the key panel for the new medication.
            mName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    MedicationBeans drug = (MedicationBeans) mName.getSelectedItem();

                    // Update keyboard if dosage exists
                    mState = 0;
                    closeKeyboard(parent);
                    closeCustomKeyboard();
                    mButtonChangeKeyboard.setVisibility(View.GONE);


                    if (drug.getDosage() != null) {
                        mKeyboardFlowLayout.removeAllViews();


                        // Splits the dosage on '#'. For example, "5 mg# #10 mg" gives "5 mg", " "
                        // and "10 mg"; the blank token is skipped, leaving two keys.
                        List<String> arrayString = Arrays.asList(drug.getDosage().split("#"));

                        for (String string : arrayString) {
                            if (!string.trim().equals("")) {  // If empty token, we don't take it
                                Button btn = (Button) getLayoutInflater().inflate(R.layout.button_keyboard, mKeyboardFlowLayout, false);
                                btn.setText(string);
                                mKeyboardFlowLayout.addView(btn);
                                addButtonListener(btn);
                            }
                        }

                        mDosage.setOnClickListener(mClickDosageListener);

                        mDosage.setOnTouchListener(mTouchDosageListener);

                        mDosage.setOnLongClickListener(mLongClickDosageListener);
                    } else {
                        mDosage.setOnClickListener(null);
                        mDosage.setOnTouchListener(null);
                        mDosage.setOnLongClickListener(null);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            mDrugLayout.setOnSoftKeyboardVisibilityChangeListener(mVisibilitySoftKeyboardListenenr);

        }

    }



    /**
     * Inverse of dpToPx. Example: density 3 turns 300 px into 100 dp.
     */
    public int pxToDp(int px) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(px / displayMetrics.density);
    }

    /**
     * Scales by the logical screen density. Example: density 2 turns 200 dp into 400 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to Nammu so the PermissionCallback registered for the emergency call
        // receives it.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows the locally stored names for this type at once, then starts DrugNameSync, which
     * reloads the same local query once the remote fetch completes. A local DAO error is reported
     * to analytics and leaves the list unset.
     */
    private void loadDrugName() {
        MedicationDaoImpl drugDao = new MedicationDaoImpl(this);
        try {
            List<MedicationBeans> drugs = drugDao.findByType(mEnvironment, mTypeId);
            mNameAdapter.setMedications(drugs);
        } catch (DaoException e) {
            ((ThuitApplication)getApplication()).getDefaultTracker()
                    .send(new HitBuilders.ExceptionBuilder()
                            .setDescription(StackTraceUtils.print(e))
                            .setFatal(false)
                            .build());
        }

        // Sync drugs from the server
        DrugNameSync drugNameSync = new DrugNameSync(this);
        drugNameSync.execute();
    }

    /**
     * Each key inserts its text at the cursor, with a leading space unless the field is empty. For
     * example, "5" with the cursor at the end plus key "mg" gives "5 mg".
     */
    private void addButtonListener(final Button btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDosage.getText().length() == 0) {
                    mDosage.append(btn.getText());
                } else {
                    int position = mDosage.getSelectionStart();
                    mDosage.getText().insert(position, " " + btn.getText());
                }
            }

        });
        // While a key is pressed, a preview label with the key's text is shown above it. The label
        // is kept per key between the down event and the up or cancel event.
        btn.setOnTouchListener(new View.OnTouchListener() {
            TextView textViewKeyboard = null;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    textViewKeyboard = (TextView) getLayoutInflater().inflate(R.layout.text_view_keyboard, mDrugLayout, false);
                    textViewKeyboard.setText(btn.getText());
                    textViewKeyboard.setX(btn.getX());
                    // Y is the panel top plus the key offset, minus one key height and the panel
                    // scroll. Example: 1000 + 120 - (80 + 40) = 1000.
                    textViewKeyboard.setY(mKeyboard.getY() + btn.getY() - (btn.getHeight() + mScrollKeyboard.getScrollY()));
                    textViewKeyboard.setWidth(btn.getWidth());

                    mDrugLayout.addView(textViewKeyboard);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mDrugLayout.removeView(textViewKeyboard);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    mDrugLayout.removeView(textViewKeyboard);
                }
                // Returning false lets the click listener still fire after the touch.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A system keyboard opened through the switch button is treated as closed after resuming:
        // the state returns to 0 and the switch button is hidden.
        if (mState == 2) {
            mState = 0;
            mButtonChangeKeyboard.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as the intent extras so onCreate reads either source the same way.
        // Drugs added or deleted live in mSampleRecord, so they survive recreation.
        outState.putLong(EXTRA_TYPE, mTypeId);
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }

    /**
     * Packs the record and type id under the keys onCreate reads. The edited record comes back in
     * the result set by returnClinic.
     */
    public static Intent newInstance(Context pParent, SampleRecord pRecord, long pType) {
        Intent intent = new Intent(pParent, DrugActivity.class);

        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_RECORD, pRecord);
        extras.putLong(EXTRA_TYPE, pType);
        intent.putExtras(extras);

        return intent;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_drug, menu);

        // Hides the call action when no emergency number is configured. The menu is kept so the
        // selection listener can toggle the delete action.
        if (mEnvironment.getEmergencyPhone() == null) {
            MenuItem item = menu.findItem(R.id.action_apps_call);
            item.setVisible(false);
        }

        mMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            returnClinic();
            return true;
        }

        // Logs an analytics event, then checks the call permission. If granted, it dials the
        // emergency number directly through ACTION_CALL; if refused, it shows an error dialog.
        if (id == R.id.action_apps_call) {
            ((ThuitApplication)getApplication()).getDefaultTracker()
                    .send(new HitBuilders.EventBuilder()
                            .setCategory("ui_action")
                            .setAction("button_press")
                            .setLabel("emergency phone call")
                            .build());

            PermissionCallback permissionCallback = new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(String.format("tel:%s", mEnvironment.getEmergencyPhone())));
                    startActivity(intent);
                }

                @Override
                public void permissionRefused() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DrugActivity.this);
                    builder.setTitle(getString(R.string._error))
                            .setMessage(getString(R.string.permission_error_phone))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
            };

            PermissionRequest.checkCallPermission(this, permissionCallback);


            return true;
        }


        // Walks the full drug list but counts only drugs of this type, so i matches adapter
        // positions. Example: with [A type 1, B type 2, C type 1] on a type 1 screen and {1}
        // selected, B is skipped, A is index 0 and kept, and C is index 1 and removed.
        if (id == R.id.action_delete) {
            AppointmentBeans appointment = mSampleRecord.getAppointment();

            Set<Integer> positions = mAdapter.getSelectedIndexes();

            int i = 0;
            Iterator<DrugBeans> iter = appointment.getDrugList().iterator();

            while (iter.hasNext()) {
                DrugBeans drugBeans = iter.next();

                if (!drugBeans.getTypeId().equals(mTypeId)) {
                    continue;
                }

                if (positions.contains(i)) {
                    iter.remove();
                    // Toggles the removed row's selection off in the adapter. i still advances
                    // past removed drugs, so later indexes keep referring to the list as it was
                    // before deletion.
                    mAdapter.cellSelected(i);
                }

                i++;
            }

            mAdapter.setDrugs(drugsOfType(appointment));

            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            item.setVisible(false);
        }

        // The delete branch does not return early, so the item also reaches the superclass
        // handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        Log.i("state", Integer.toString(mState));

        // While the custom panel is open, back only closes it. In states 0 and 2 it leaves the
        // screen and returns the record.
        if (mState == 1) {
            mButtonChangeKeyboard.setVisibility(View.GONE);
            closeCustomKeyboard();
        } else {
            returnClinic();
        }
    }

    /**
     * Sends the possibly edited record back with RESULT_OK and finishes.
     */
    private void returnClinic() {
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_RECORD, mSampleRecord);

        Intent data = new Intent();
        data.putExtras(extras);

        setResult(RESULT_OK, data);

        finish();
    }


    /**
     * Opens the date dialog, and once a date is confirmed, the time dialog. Both callbacks act
     * only while their picker view is shown.
     */
    public View.OnClickListener datePicker() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final DatePicker datePicker = DatePicker.newInstance();
                datePicker.setCallBack(new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(android.widget.DatePicker view, final int year, final int month, final int day) {
                        if (view.isShown()) {
                            // The calendar starts at the current instant, and only the date, hour
                            // and minute are overwritten. Seconds and milliseconds keep their
                            // current values, so a time picked while the clock reads 10:15:42
                            // keeps 42 seconds.
                            final GregorianCalendar cal = new GregorianCalendar();
                            cal.set(year, month, day);

                            final TimePicker timePicker = TimePicker.newInstance();
                            timePicker.setCallBack(new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
                                    if (view.isShown()) {
                                        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        cal.set(Calendar.MINUTE, minute);
                                        mDateLastTaken = cal.getTime();

                                        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(getApplicationContext());
                                        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
                                        ((EditText) v).setText(dateFormat.format(cal.getTime()) + " " + timeFormat.format(cal.getTime()));
                                    }
                                }
                            });
                            timePicker.show(getFragmentManager(), "Time Picker");
                        }
                    }
                });
                datePicker.show(getFragmentManager(), "Date Picker");
            }
        };
    }

    /**
     * Does nothing when no medication is selected. The server PK must parse as a long. The dosage
     * text and date are not cleared afterwards, so the next entry starts from the same values.
     */
    public void addDrug(View pView) {
        AppointmentBeans appointment = mSampleRecord.getAppointment();
        MedicationBeans medication = (MedicationBeans) mName.getSelectedItem();
        if (medication != null) {
            DrugBeans drug = new DrugBeans();
            drug.setTypeId(mTypeId);
            drug.setDrugId(Long.parseLong(medication.getServerPK()));
            drug.setAppointment(appointment);
            drug.setDosage(mDosage.getText().toString());
            drug.setDateLastTaken(mDateLastTaken);

            appointment.getDrugList().add(drug);

            // Rebuilds the filtered list so the adapter shows the new drug in record order.
            mAdapter.setDrugs(drugsOfType(appointment));
        }
    }

    /**
     * The record's drugs of this screen's type, whose positions the delete action counts.
     */
    private List<DrugBeans> drugsOfType(AppointmentBeans appointment) {
        List<DrugBeans> list = new ArrayList<>();
        for (DrugBeans drug : appointment.getDrugList()) {
            if (drug.getTypeId().equals(mTypeId)) {
                list.add(drug);
            }
        }
        return list;
    }

    /**
     * The switch button swaps between the custom panel (1) and the system keyboard (2). In state 0
     * it does nothing.
     */
    public void changeKeyboard(View v) {
        if (mState == 1) {
            closeCustomKeyboard();
            openKeyboard(v);
        } else if (mState == 2) {
            closeKeyboard(v);
            openCustomKeyboard();
        }
    }

    public void openKeyboard(View v)
    {
        mState = 2;

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the system keyboard open for the view's window and leaves the state at 2 so
        // changeKeyboard and onResume recognise it.
        imm.toggleSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }


    public void closeKeyboard(View v) {
        mState = 0;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Anchors the add button, the switch button and the list above the key panel. After 150 ms it
     * slides the panel up from 250 px below over 100 ms and drops their bottom alignment. Passing
     * 0 as the anchor removes a RelativeLayout rule.
     */
    public void openCustomKeyboard() {
        mState = 1;
        mButtonChangeKeyboard.setVisibility(View.VISIBLE);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mButtonAdd.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.keyboard_relative_layout);
        final RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) mButtonChangeKeyboard.getLayoutParams();
        layoutParams2.addRule(RelativeLayout.ABOVE, R.id.keyboard_relative_layout);
        final RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) mRecyclerView.getLayoutParams();
        layoutParams3.addRule(RelativeLayout.ABOVE, R.id.keyboard_relative_layout);

        final TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, 250.0f, 0.0f);
        anim.setDuration(100);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mKeyboard.setAnimation(anim);
                mKeyboard.setVisibility(View.VISIBLE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            }
        }, 150);
    }

    /**
     * Reverses openCustomKeyboard without delay: it pins both buttons back to the bottom, slides
     * the panel 250 px down and hides it, then removes the buttons' ABOVE rule. The list keeps its
     * ABOVE anchor.
     */
    public void closeCustomKeyboard() {
        mState = 0;
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mButtonAdd.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        final RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) mButtonChangeKeyboard.getLayoutParams();
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        final RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) mRecyclerView.getLayoutParams();
        layoutParams3.addRule(RelativeLayout.ABOVE, R.id.keyboard_relative_layout);


        TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, 250.0f);
        anim.setDuration(100);
        mKeyboard.setAnimation(anim);
        mKeyboard.setVisibility(View.GONE);

        layoutParams.addRule(RelativeLayout.ABOVE, 0);
        layoutParams2.addRule(RelativeLayout.ABOVE, 0);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
    }

    /**
     * Deletes the last word before the cursor, including the space that starts it. Example: "5 mg
     * 2x" with the cursor at 7 finds the space at 4 and leaves "5 mg". Index 0 is never tested, so
     * with no space found everything from the start to the cursor is deleted.
     */
    public void onClickUndo(View v) {
        int pos = mDosage.getSelectionStart();
        String string = mDosage.getText().toString();
        int lastSpaceStr = 0;
        for (int i = pos - 1; i > 0; i--) {
            if (i < pos - 1 && string.charAt(i) == ' ') {
                lastSpaceStr = i;
                break;
            }
        }
        mDosage.getText().delete(lastSpaceStr, pos);
    }

    public void onClickSpace(View v) {
        int position = mDosage.getSelectionStart();
        mDosage.getText().insert(position, " ");
    }

    /**
     * Deletes one character before the cursor, and nothing when the cursor is at the start.
     */
    public void onClickBackspace(View v) {
        int position = mDosage.getSelectionStart();
        if (position > 0) {
            mDosage.getText().delete(position-1, position);
        }
    }


    /**
     * Fetches medications through the REST DAO, then reloads this type's names from the local DAO
     * into the spinner adapter.
     */
    class DrugNameSync extends Asynchronous<Void, Void, Void> {

        DrugNameSync(Context aContext) {
            super(aContext);
        }

        @Override
        protected Void doIt(Void... params) throws DaoException, LoginException, UpdateException, ResetException {
            try {
                // Fully qualified to tell the REST DAO apart from the imported SQL
                // MedicationDaoImpl.
                fr.raldario.core.dao.rest.MedicationDaoImpl dao = new fr.raldario.core.dao.rest.MedicationDaoImpl(DrugActivity.this);
                dao.find(mEnvironment);
            } catch (HttpStatusCodeException e) {
                // Error to identify (internet)
            }
            // An HTTP status error is caught and ignored, so it does not propagate out of doIt.
            return null;
        }

        @Override
        protected void onSuccessExecute(Void result) {
            MedicationDaoImpl drugDao = new MedicationDaoImpl(DrugActivity.this);
            try {
                List<MedicationBeans> drugs = drugDao.findByType(mEnvironment, mTypeId);
                mNameAdapter.setMedications(drugs);
            } catch (DaoException e) {
                ((ThuitApplication)getApplication()).getDefaultTracker()
                        .send(new HitBuilders.ExceptionBuilder()
                                .setDescription(StackTraceUtils.print(e))
                                .setFatal(false)
                                .build());
            }
        }
    }
}
