/*
 * Shows and edits one sample record's appointment: a patient header, an urgency toggle, date and
 * time pickers, and a sectioned list of prescription, renewable prescriptions and analyses drawn
 * by AppointmentDetailAdapter. onCreate restores the SampleRecord from the intent or saved state,
 * checks the patient and the user's laboratory keys, then fills the adapter from local DAOs before
 * starting server syncs that reload the same lists when they succeed. Every edit is written into
 * the shared mSampleRecord, which is handed to the prescription, attachment, analysis and clinic
 * screens and replaced by the copy they return. A record that is over disables the urgency, date
 * and time controls and cannot take a renewable prescription.
 */
package fr.raldario.thuit.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.ColorBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.utils.Asynchronous;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.sql.ColorDaoImpl;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.core.utils.GeocodingUtils;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.adapter.AppointmentDetailAdapter;
import fr.raldario.thuit.activities.analysis.AnalysisPagerActivity;
import fr.raldario.thuit.activities.utils.DatePicker;
import fr.raldario.thuit.activities.utils.SectionAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.activities.utils.TimePicker;
import fr.raldario.thuit.activities.utils.TouchImageView2;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl;
import fr.raldario.thuit_core.dao.sql.ThuitEnterpriseDaoImpl;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import org.springframework.web.client.HttpStatusCodeException;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Extends ThuitActivity, from which the mEnvironment field comes; it supplies the user, the
 * sampler, the office, the emergency phone and the default establishment read throughout this
 * class.
 */
public class AppointmentActivity extends ThuitActivity
{
    /**
     * Tag for android.util.Log; only the failure to load the color codes logs with it.
     */
    private static final String TAG = "fr.raldario";
    /**
     * Static, so it is shared by every instance of this activity: onStart sets it and onStop
     * clears it, and isActive reports whatever the last of those calls left.
     */
    private static boolean active = false;

    /**
     * Key under which the SampleRecord travels: newInstance puts it in the launch intent,
     * onSaveInstanceState puts it in the saved bundle, and onCreate reads it back from either one.
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.AppointmentActivity.record";

    private ListView mListView;
    /**
     * Renewable appointments of this patient, filled by loadRenewable and never left null once it
     * has run; rows 1 to size() of section 0 index into it with an offset of one, so row 1 is
     * element 0.
     */
    private List<AppointmentBeans> mRenewables;
    private AppointmentDetailAdapter mAdapter;
    /**
     * Taken from the office in onCreate and passed to every local lookup of laboratories,
     * collectors and pharmacies; it stays null when the environment has no office.
     */
    private Long mDepositRacingId;

    /**
     * Working record that the whole screen edits. It is replaced, not merged, by the record a
     * child screen returns with RESULT_OK, and then handed to the adapter again.
     */
    private SampleRecord mSampleRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment);

        // A fresh launch reads the record from the intent extras, so the activity must be started
        // with an intent that carries them, as newInstance builds; without extras getExtras() is
        // null. After recreation the saved copy is used, which keeps edits made before.
        if (savedInstanceState == null)
        {
            mSampleRecord = (SampleRecord) getIntent().getExtras().getSerializable(EXTRA_RECORD);
        }
        else
        {
            mSampleRecord = (SampleRecord) savedInstanceState.getSerializable(EXTRA_RECORD);
        }
        AppointmentBeans appointment = mSampleRecord.getAppointment();

        // Calcul du depositRacing (si on utilise un dépôt des racings)
        if (mEnvironment.getOffice() != null)
        {
            mDepositRacingId = mEnvironment.getOffice().getDepositRacingId();
        }

        // Both checks only show a dialog: show() returns at once, so onCreate goes on building the
        // screen and the activity closes only when the user presses the dialog's back button.
        checkPatient();
        checkLaboratory();

        Logger.log(LogLevel.INFO, this, mEnvironment,
                "Cr\u00e9ation d'un dossier pour le patient " + appointment.getPatient().getExternalPk(),
                getClass(), "onCreate");

        mListView = (ListView) findViewById(R.id.appointment_detail);

        // Initialisation du header
        ViewGroup header =
                (ViewGroup) getLayoutInflater().inflate(R.layout.activity_appointment_header, mListView, false);
        // The header and footer are added before setAdapter, which older Android versions require.
        // The header takes list position 0, which is why both item listeners subtract one before
        // asking the adapter for an index path.
        mListView.addHeaderView(header);

        // Initialisation du footer
        ViewGroup footer =
                (ViewGroup) getLayoutInflater().inflate(R.layout.activity_appointment_footer, mListView, false);
        mListView.addFooterView(footer);

        // The adapter must exist before the load methods below run, because each of them pushes
        // its list into it.
        mAdapter = new AppointmentDetailAdapter(this, mEnvironment);

        // Charge la liste des codes-couleurs (seulement si nécessaire)
        if (CatalogDao.PHONE_SAMPLE_COLOR_RESUME.equals(mEnvironment.getSampler().getPhoneSamplePK()))
        {
            try
            {
                ColorDaoImpl colorDao = new ColorDaoImpl(this);
                List<ColorBeans> beans = colorDao
                        .findByLaboratory(mEnvironment, mEnvironment.getSampler().getLaboratoryPerformerPK());
                mAdapter.setColors(beans);
            }
            catch (DaoException daoe)
            {
                // A failure here is only logged; the adapter then works without any color codes.
                Log.e(TAG, "Erreur lors du chargement des couleurs", daoe);
            }
        }

        // Local data is loaded first so the list fills at once. loadTransmissions starts its own
        // TransmissionSync, while the laboratory and collector syncs are started here, and each
        // sync rebuilds its list from the local DAOs when it succeeds.
        loadRenewable();

        loadTransmissions();

        loadLaboratories();
        new LaboratorySync().execute();

        // loadPharmacies and loadCollectors both read mDepositRacingId, which is already set
        // above.
        loadPharmacies();
        loadCollectors();
        new CollectorSync().execute();

        // The record is given to the adapter after all of its lists are set, and the adapter is
        // attached to the list view last.
        mAdapter.setSampleRecord(mSampleRecord);
        mListView.setAdapter(mAdapter);

        // A record with no sample date gets the current time, because fillHeader formats
        // getDateSample() without checking it for null.
        if(appointment.getDateSample() == null)
        {
            appointment.setDateSample(new Date());
        }
        fillHeader(appointment);

        // Active le bouton du degré d'urgence
        final Button buttonUrgent = (Button) findViewById(R.id.appointment_urgent);
        final EditText commentUrgent = (EditText) findViewById(R.id.appointment_urgent_comment);

        // Every change copies the whole text into the record, so the comment is kept even after
        // the field is hidden; the setText call below also passes through this watcher.
        commentUrgent.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                mSampleRecord.getAppointment().setEmergencyTransmission(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        // Only the exact value "0" shows the urgent state; null, "-1" or any other value shows the
        // normal one. urgentPressed switches between the same two looks.
        if ("0".equals(appointment.getEmergencyTransmissionPK()))
        {
            commentUrgent.setVisibility(View.VISIBLE);
            commentUrgent.setText(appointment.getEmergencyTransmission());
            buttonUrgent.setText(R.string.appointment_button_priority_urgent);
            buttonUrgent.setBackgroundColor(getResources().getColor(R.color.holo_red_light));
        }
        else
        {
            commentUrgent.setVisibility(View.GONE);
            buttonUrgent.setText(R.string.appointment_button_priority_normal);
            buttonUrgent.setBackgroundColor(getResources().getColor(R.color.holo_green_light));
        }

        // One listener object serves both short and long clicks.
        AppointmentItemListener onItemClickListener = new AppointmentItemListener();
        mListView.setOnItemClickListener(onItemClickListener);
        mListView.setOnItemLongClickListener(onItemClickListener);

        // A record that is over keeps its urgency as it is; fillHeader likewise disables the date
        // and time fields.
        if (appointment.isOver())
        {
            buttonUrgent.setEnabled(false);
            commentUrgent.setEnabled(false);
        }
    }

    /**
     * Remplit le header de l'activité
     */
    private void fillHeader(AppointmentBeans appointment)
    {
        // Fills the header views from the patient and the appointment; each optional field is
        // hidden with View.GONE when its data is missing, so no blank lines show. Only onCreate
        // calls it.
        PatientBeans patient = appointment.getPatient();

        // Patient sex
        ImageView sexImg = (ImageView) findViewById(R.id.appointment_patient_sex);
        // Any sex value other than "M" or "F", null included, gets the third icon.
        if ("M".equals(patient.getSex()))
        {
            sexImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sex_header_m));
        }
        else if ("F".equals(patient.getSex()))
        {
            sexImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sex_header_f));
        }
        else
        {
            sexImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sex_header_i));
        }

        TextView name = (TextView) findViewById(R.id.appointment_patient_name);
        // With a birth name, the female string is chosen for "F" and the other string for every
        // other value; without a birth name only name and first name are shown.
        if (patient.getBirthName() != null)
        {
            if ("F".equals(patient.getSex()))
            {
                name.setText(getString(R.string.appointment_label_patient_name_f, patient.getName(),
                        patient.getFirstName(), patient.getBirthName()));
            }
            else
            {
                name.setText(getString(R.string.appointment_label_patient_name_m, patient.getName(),
                        patient.getFirstName(), patient.getBirthName()));
            }
        }
        else
        {
            name.setText(getString(R.string.appointment_label_patient_name, patient.getName(), patient.getFirstName()));
        }

        TextView age = (TextView) findViewById(R.id.appointment_patient_age);
        // The string form wins over the Date and shows no age. Its first eight characters are read
        // as year, month and day, so "19850312" becomes 12/03/1985; it must hold at least eight
        // characters or substring throws.
        if (patient.getBirthdayString() != null)
        {
            String dateString = patient.getBirthdayString();
            String year = dateString.substring(0, 4);
            String month = dateString.substring(4, 6);
            String day = dateString.substring(6, 8);
            age.setText(day + "/" + month + "/" + year);
        }
        else if (patient.getBirthday() != null)
        {
            // The birthday Date is formatted in UTC rather than the device zone, and the age
            // computed by DateUtils follows it after a dash.
            DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            age.setText(dateFormat.format(patient.getBirthday()) + " - " + DateUtils.getAge(this, patient.getBirthday()));
        }
        else
        {
            age.setVisibility(View.GONE);
        }

        TextView address = (TextView) findViewById(R.id.appointment_patient_address);
        String fullAddress = GeocodingUtils.getAddress(patient);
        if (fullAddress != null && !fullAddress.trim().isEmpty())
        {
            address.setText(fullAddress);
        }
        else
        {
            address.setVisibility(View.GONE);
        }

        TextView info = (TextView) findViewById(R.id.appointment_patient_info);
        StringBuilder builderInfo = new StringBuilder();
        // The separator is added only when both parts exist: the social security text alone, the
        // external key text alone, or both joined by " - ".
        if (patient.getSocialSecurity() != null)
        {
            String infoString =
                    getString(R.string.appointment_label_patient_socialsecurity, patient.getSocialSecurity());
            builderInfo.append(infoString);
        }
        if (patient.getExternalPk() != null)
        {
            if (patient.getSocialSecurity() != null)
            {
                builderInfo.append(" - ");
            }
            builderInfo.append(getString(R.string.appointment_label_patient_iplabo, patient.getExternalPk()));
        }
        if (builderInfo.length() > 0)
        {
            info.setText(builderInfo.toString());
        }
        else
        {
            info.setVisibility(View.GONE);
        }

        TextView phone = (TextView) findViewById(R.id.appointment_patient_phone);
        StringBuilder builderPhone = new StringBuilder();
        // Same joining rule as above: getPhone(), getPortablePhone(), or both joined by " - ".
        if (patient.getPhone() != null)
        {
            builderPhone.append(patient.getPhone());
        }
        if (patient.getPortablePhone() != null)
        {
            if (patient.getPhone() != null)
            {
                builderPhone.append(" - ");
            }
            builderPhone.append(patient.getPortablePhone());
        }
        if (builderPhone.length() > 0)
        {
            phone.setText(builderPhone.toString());
        }
        else
        {
            phone.setVisibility(View.GONE);
        }

        TextView mail = (TextView) findViewById(R.id.appointment_patient_mail);
        String mailString = patient.getMail();
        // A mail made only of spaces is hidden just like a null one.
        if (mailString != null && !mailString.trim().isEmpty())
        {
            mail.setText(mailString);
        }
        else
        {
            mail.setVisibility(View.GONE);
        }

        // Date and time are two views of the same getDateSample(), in the device's long date and
        // time formats; datePicker and timePicker rewrite them after each edit.
        EditText dateText = (EditText) findViewById(R.id.appointment_date);
        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat (getApplicationContext());
        dateText.setText(dateFormat.format(appointment.getDateSample()));

        EditText timeText = (EditText) findViewById(R.id.appointment_time);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        timeText.setText(timeFormat.format(appointment.getDateSample()));

        TextView fastingText = (TextView) findViewById(R.id.appointment_fasting);
        // Either of the two fasting modes shows the fasting label; every other mode, null
        // included, hides it.
        if(CatalogDao.APPOINTMENT_MODE_FASTING.equals(appointment.getModeId())
                || CatalogDao.APPOINTMENT_MODE_URGENT_AND_FASTING.equals(appointment.getModeId()))
        {
            fastingText.setVisibility(View.VISIBLE);
        }
        else
        {
            fastingText.setVisibility(View.GONE);
        }

        TextView access = (TextView) findViewById(R.id.appointment_access);
        // Only a null place hides the view; an empty string leaves it visible with no text.
        if (mSampleRecord.getAppointment().getAppointmentPlace() == null)
        {
            access.setVisibility(View.GONE);
        }
        else
        {
            access.setText(mSampleRecord.getAppointment().getAppointmentPlace());
        }

        if (appointment.isOver())
        {
            dateText.setEnabled(false);
            timeText.setEnabled(false);
        }
    }

    /**
     * Activation of the activity
     */
    @Override
    protected void onStart()
    {
        // Marks the screen as shown for isActive; since the flag is static, the last onStart or
        // onStop of any instance decides its value.
        super.onStart();
        active = true;
    }

    /**
     * Stop of the activity
     */
    @Override
    public void onStop()
    {
        super.onStop();
        active = false;
    }

    /**
     * Returns true if the activity is active
     */
    public static boolean isActive()
    {
        return active;
    }

    /**
     * Closes the screen, through a dialog, when getDateO() or getDeathday() of the patient lies in
     * the past. getDateO() is checked first, so at most one dialog appears; dates equal to now or
     * later let the patient through.
     */
    private void checkPatient()
    {
        AppointmentBeans appointment = mSampleRecord.getAppointment();
        Date today = new Date();

        if (appointment.getPatient().getDateO() != null && today.after(appointment.getPatient().getDateO()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.appointment_error_patient_obso)
                    .setPositiveButton(R.string._back, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            finish();
                        }
                    });

            // Create the AlertDialog object and show it
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else if (appointment.getPatient().getDeathday() != null && today.after(appointment.getPatient().getDeathday()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.appointment_error_patient_dead)
                    .setPositiveButton(R.string._back, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            finish();
                        }
                    });

            // Create the AlertDialog object and show it
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Passes when the user has no key of type -112 at all, or when one of those keys leads to an
     * enterprise whose getDateO() is null or still in the future; otherwise a dialog closes the
     * screen.
     */
    private void checkLaboratory()
    {
        UserBeans user = mEnvironment.getUser();

        // Clés de type laboratoire de l'utilisateur
        List<UserKeyBeans> laboratoryKeys = new LinkedList<>();
        // Keys of every other type are ignored here.
        for (UserKeyBeans key : user.getKeys())
        {
            if (key.getTypeId().equals(-112L))
            {
                laboratoryKeys.add(key);
            }
        }
        boolean laboratoryOK = laboratoryKeys.isEmpty();

        EnterpriseBeans enterprise;
        EnterpriseDaoImpl enterpriseDao = null;
        Date today = new Date();
        // Only the -112 keys are looked up. The first enterprise found whose
        // getDateO() is null or later than now is enough to pass.
        for (UserKeyBeans key : laboratoryKeys)
        {
            try
            {
                enterpriseDao = new EnterpriseDaoImpl(this);
                enterprise = enterpriseDao
                        .findByServerPK(mEnvironment, String.valueOf(key.getDataId()), EnterpriseBeans.class);
                // A key whose enterprise is not found locally is skipped and cannot make the check
                // pass.
                if (enterprise == null)
                {
                    continue;
                }
                if (enterprise.getDateO() == null || enterprise.getDateO().after(today))
                {
                    laboratoryOK = true;
                    break;
                }
            }
            catch (DaoException e)
            {
                // A lookup failure is reported to analytics as non-fatal and the loop goes on with
                // the next key, so a failing key alone does not fail the check.
                Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
                HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder()
                        .setDescription(StackTraceUtils.print(e))
                        .setFatal(false);
                tracker.send(builder.build());
            }
        }

        if (!laboratoryOK)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.appointment_error_laboratory_missing)
                    .setPositiveButton(R.string._back, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            finish();
                        }
                    });

            // Create the AlertDialog object and show it
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Saves the working record so that onCreate can restore it, edits included, after the activity
     * is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }

    /**
     * Passes every permission result on to Nammu, the library whose PermissionCallback the
     * emergency call action uses.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Crée l'intent de lancement de l'activité pour le dossier donné
     */
    public static Intent newInstance(Context context, SampleRecord record)
    {
        // Builds the launch form onCreate expects: the record as a Serializable extra under
        // EXTRA_RECORD.
        Intent intent = new Intent(context, AppointmentActivity.class);

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_RECORD, record);
        intent.putExtras(args);

        return intent;
    }

    /**
     * Charge la liste des ordonnances renouvelables
     */
    public void loadRenewable()
    {
        // Always leaves mRenewables non-null and pushes it to the adapter: an empty list is used
        // when the record is over, when the patient PK is null, or when the lookup fails. Each
        // call replaces the list.
        AppointmentBeans appointment = mSampleRecord.getAppointment();

        // Seulement si le dossier n'est pas encore transmis
        if (!appointment.isOver())
        {
            // Charge la liste des renouvelables
            try
            {
                String patientPK = appointment.getPatient().getPK();
                if (patientPK != null)
                {
                    mRenewables = new AppointmentDaoImpl(this).findRenewableByPatient(mEnvironment, patientPK);
                }
                else
                {
                    mRenewables = new ArrayList<>();
                }
            }
            catch (DaoException d)
            {
                mRenewables = new ArrayList<>();
            }
        }
        else
        {
            mRenewables = new ArrayList<>();
        }

        mAdapter.setRenewable(mRenewables);
    }

    /**
     * Charge la liste des modes de transmissions
     */
    private void loadTransmissions()
    {
        // Shows the local transmission modes first, then starts TransmissionSync, which reloads
        // them from the local DAO after its server call. On a local failure the adapter keeps
        // whatever modes it had and the sync still starts.
        try
        {
            List<CatalogBeans> beans = new CatalogDaoImpl(this)
                    .findByType(mEnvironment, CatalogDao.TYPE_TRANSMISSION_PATIENT);

            mAdapter.setTransmissionModes(beans);
        }
        catch (DaoException daoe)
        {
            Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
            HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(daoe))
                    .setFatal(false);
            tracker.send(builder.build());
        }

        // En parallèle, lance la synchronisation en background
        TransmissionSync transmissionSync = new TransmissionSync();
        transmissionSync.execute();
    }

    /**
     * Charge la liste des laboratoires
     */
    private void loadLaboratories()
    {
        // Charge la liste des laboratoires en local
        try
        {
            // Entity type -112 is the same type checkLaboratory looks for among the user's keys;
            // the lookup is narrowed by the sampler's server PK and the deposit racing id.
            List<EnterpriseBeans> result = new ThuitEnterpriseDaoImpl(this)
                    .findByEntityType(mEnvironment, -112L, mEnvironment.getSampler().getServerPK(), mDepositRacingId);

            // Trie par ordre alphabétique
            Collection<EnterpriseBeans> laboratories =
                    new TreeSet<>(new Comparator<EnterpriseBeans>()
                    {
                        @Override
                        public int compare(EnterpriseBeans lhs, EnterpriseBeans rhs)
                        {
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        }
                    });

            // Vérifie si le laboratoire par défaut est présent
            Boolean found = false;
            for (EnterpriseBeans laboratory : result)
            {
                // The loop only sets the flag and does not stop at the first match; with an empty
                // local result it never runs and found stays false.
                if (mEnvironment.getEstablishmentCareDefault().getServerPK().equals(laboratory.getServerPK()))
                {
                    found = true;
                }
            }

            // Ajoute la liste des laboratoires en local
            laboratories.addAll(result);

            // The default establishment is added after the local list, so it is offered even when
            // the local database lacks it; if another laboratory already has its name, ignoring
            // case, the set keeps that one instead.
            if (!found)
            {
                laboratories.add(mEnvironment.getEstablishmentCareDefault());
            }

            // Modifie l'adapter
            mAdapter.setLaboratories(laboratories);
        }
        catch (DaoException daoe)
        {
            // A failure leaves the adapter's earlier laboratory list in place and is only reported
            // to analytics as non-fatal.
            Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
            HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(daoe))
                    .setFatal(false);
            tracker.send(builder.build());
        }
    }

    /**
     * Charge la liste des collecteurs (et des pharmacies)
     */
    private void loadCollectors()
    {
        // Charge la liste des collecteurs en local
        try
        {
            // on récupère la liste des établissements
            List<EstablishmentSampleBeans> collectors = new EstablishmentSampleDaoImpl(this)
                    .findCollector(mEnvironment, mEnvironment.getUser().getServerPK(), mDepositRacingId);

            // on récupère la liste des pharmacies
            List<EnterpriseBeans> pharmacies = new ThuitEnterpriseDaoImpl(this)
                    .findByEntityType(mEnvironment, -321L, mEnvironment.getSampler().getServerPK(), mDepositRacingId);

            // Trie par ordre alphabétique
            Collection<EnterpriseBeans> result = new TreeSet<>(new Comparator<EnterpriseBeans>()
            {
                @Override
                public int compare(EnterpriseBeans lhs, EnterpriseBeans rhs)
                {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });
            // Collectors and pharmacies end up in one name-ordered set handed to setCollectors; a
            // pharmacy whose name matches a collector's, ignoring case, is dropped because
            // collectors are added first.
            result.addAll(collectors);
            result.addAll(pharmacies);

            // Modifie l'adapter
            mAdapter.setCollectors(result);
        }
        catch (DaoException daoe)
        {
            // As in the other loaders, a failure keeps the adapter's earlier list and is only
            // reported to analytics.
            Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
            HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(daoe))
                    .setFatal(false);
            tracker.send(builder.build());
        }
    }


    /**
     * Charge la liste des pharmacies
     */
    private void loadPharmacies()
    {
        try
        {
            List<EnterpriseBeans> result;
            // Same entity type -321 as in loadCollectors, plus the -70026 argument; the result
            // goes to the adapter's own pharmacy list, kept apart from the collector list.
            result = new ThuitEnterpriseDaoImpl(this)
                    .findByEntityType(mEnvironment, -321L, Long.valueOf(-70026L),
                            mEnvironment.getSampler().getServerPK(), mDepositRacingId);

            // Trie par ordre alphabétique
            Collection<EnterpriseBeans> pharmacies = new TreeSet<>(new Comparator<EnterpriseBeans>()
            {
                @Override
                public int compare(EnterpriseBeans lhs, EnterpriseBeans rhs)
                {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });
            pharmacies.addAll(result);

            mAdapter.setPharmacies(pharmacies);
        }
        catch (DaoException daoe)
        {
            Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
            HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(daoe))
                    .setFatal(false);
            tracker.send(builder.build());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_appointment, menu);

        // Masque l'appel d'urgence si aucun numéro n'est défini
        if (mEnvironment.getEmergencyPhone() == null)
        {
            menu.findItem(R.id.action_apps_call).setVisible(false);
        }
        return true;
    }

    /**
     * Handles three items, the clinic step, the emergency call and the home arrow; anything else
     * goes to the parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_clinic)
        {
            AppointmentBeans appointment = mSampleRecord.getAppointment();

            // Un dossier sans ordonnance ni analyse ne peut pas passer à l'étape clinique
            if (!Environment.DEBUG && appointment.getPrescription().getLink() == null
                    && appointment.getAnalysisList().isEmpty())
            {
                // The check is skipped when Environment.DEBUG is set; otherwise a record with no
                // prescription link and no analysis gets this dialog and the clinic screen is not
                // opened.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.appointment_error_empty_title)
                        .setMessage(R.string.appointment_error_empty)
                        .setPositiveButton(android.R.string.yes, null);

                AlertDialog dialog = builder.create();
                dialog.show();
                return false;
            }

            // The clinic screen gets the current record and returns its own copy, which
            // onActivityResult puts in place of mSampleRecord.
            Intent intent = ClinicActivity.newInstance(this, mSampleRecord);
            // The request code CLINIC_REQUEST is matched in onActivityResult.
            startActivityForResult(intent, ActivityRequest.CLINIC_REQUEST);
            return true;
        }

        if (id == R.id.action_apps_call)
        {
            // The button press is sent to analytics before the permission check, so it is counted
            // even when the call is refused.
            Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("button_press")
                    .setLabel("emergency phone call")
                    .build());

            PermissionRequest.checkCallPermission(this, new PermissionCallback()
            {
                @Override
                public void permissionGranted()
                {
                    // ACTION_CALL places the call at once, without the dialer screen, which is why
                    // it runs only after the call permission is granted; the number is wrapped in
                    // a tel: URI.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(String.format("tel:%s", mEnvironment.getEmergencyPhone())));
                    startActivity(intent);
                }

                @Override
                public void permissionRefused()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppointmentActivity.this);
                    builder.setTitle(getString(R.string._error))
                            .setMessage(getString(R.string.permission_error_phone))
                            .setPositiveButton(android.R.string.ok, null);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            return true;
        }

        if (id == android.R.id.home)
        {
            // The home arrow closes the screen without setting a result.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns list positions into adapter index paths: section 0 holds the prescription row, the
     * renewable rows and possibly a row leading to attachments; section 1 holds the analyses.
     */
    class AppointmentItemListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
    {

        /**
         * Position 0 is the header, so position 1 becomes adapter index 0. A null index path is
         * ignored, and only ROW entries of sections 0 and 1 react; every other type does nothing.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // On retire le header de la position
            SectionAdapter.IndexPath indexPath = mAdapter.getIndexPath(position - 1);
            if (indexPath == null)
            {
                return;
            }

            if (indexPath.getSection() == 0 &&
                    indexPath.getType() == SectionAdapter.Type.ROW)
            {
                onItemClickOnSection0(indexPath.getRow());
            }
            else if (indexPath.getSection() == 1 &&
                    indexPath.getType() == SectionAdapter.Type.ROW)
            {
                onItemClickOnSection1(indexPath.getRow());
            }
        }

        /**
         * Routes section 0 rows. When getPhonePrescriptionPK() is "-1", every row opens
         * attachments. Otherwise, when getMultiPictsPk() is "0", the row just past the renewables
         * opens attachments too: with two renewables that is row 3. Among the other rows, 0 opens
         * the prescription screen, 1 to size() apply a renewable, and higher rows do nothing.
         */
        private void onItemClickOnSection0(int row)
        {
            if (!"-1".equals(mEnvironment.getSampler().getPhonePrescriptionPK()) && (!"0".equals(mEnvironment.getSampler()
                    .getMultiPictsPk()) || row != mRenewables.size() + 1))
            {
                if (row == 0)
                {
                    Intent intent = PrescriptionActivity.newInstance(AppointmentActivity.this, mSampleRecord);
                    AppointmentActivity.this.startActivityForResult(intent, ActivityRequest.PRESCRIPTION_REQUEST);
                }
                else
                {
                    // Drop the prescription row so that row now indexes mRenewables: row 1 becomes
                    // element 0.
                    row--;
                    if (row < mRenewables.size())
                    {
                        AppointmentBeans appointment = mSampleRecord.getAppointment();

                        // Interdit d'ajouter une ordonnance si le dossier a déjà été envoyé
                        if (appointment.isOver())
                        {
                            return;
                        }

                        AppointmentBeans renewable = mRenewables.get(row);
                        PrescriptionBeans prescription = renewable.getPrescription();
                        // The renewable is applied only when it has a file name that differs from
                        // the file name of the prescription already applied as original; tapping
                        // the same renewable twice changes nothing the second time.
                        if (prescription.getFileName() != null && (appointment.getPrescription().getOriginal() == null
                                || !appointment.getPrescription().getOriginal().getFileName()
                                .equals(prescription.getFileName())))
                        {
                            // originPrescription is the same object as
                            // appointment.getPrescription(): it takes the renewable's link and
                            // renewal date, is marked as uploaded and not synced, and keeps the
                            // renewable prescription as its original.
                            PrescriptionBeans originPrescription = appointment.getPrescription();

                            originPrescription.setLink(prescription.getLink());
                            originPrescription.setDateRenewal(prescription.getDateRenewal());
                            originPrescription.setUploaded(true);
                            originPrescription.setDateO(null);
                            originPrescription.setSync(false);
                            originPrescription.setOriginalFileName(null);

                            appointment.getPrescription().setFileName(null);
                            appointment.getPrescription().setOriginalFileName(null);
                            appointment.getPrescription().setOriginal(prescription);

                            // The current analyses are replaced, not merged: each analysis of the
                            // renewable is cloned and pointed at this appointment, so
                            // setAppointment does not touch the renewable's own beans.
                            List<String> analysesObsoletes = new ArrayList<>();
                            List<AnalysisBeans> analysesCloned = new ArrayList<>();
                            for (AnalysisBeans analysis : renewable.getAnalysisList())
                            {
                                AnalysisBeans newAnalysis = (AnalysisBeans) analysis.clone();
                                newAnalysis.setAppointment(appointment);
                                analysesCloned.add(newAnalysis);

                                // Analyse obsolète
                                if (analysis.getDateO() != null)
                                {
                                    analysesObsoletes.add(analysis.getAnalysis().getLabel());
                                }

                            }
                            appointment.setAnalysisList(analysesCloned);

                            // Labels of analyses with a getDateO() are joined with commas into one
                            // long toast, and the plural string is chosen by their count; those
                            // analyses are still copied into the record.
                            if (!analysesObsoletes.isEmpty())
                            {
                                String numberObsolete = getResources().getQuantityString(
                                        R.plurals.appointment_error_prescription_analysis_number,
                                        analysesObsoletes.size(), TextUtils.join(",", analysesObsoletes));
                                Toast.makeText(AppointmentActivity.this, numberObsolete, Toast.LENGTH_LONG).show();
                            }

                            // Refresh the list so the new prescription and analyses show.
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else
            {
                Intent intent = AttachmentsActivity.newInstance(AppointmentActivity.this, mSampleRecord);
                AppointmentActivity.this.startActivityForResult(intent, ActivityRequest.ATTACHMENT_REQUEST);
            }
        }

        /**
         * The row number is not used: every analysis row opens the same pager over the whole
         * record.
         */
        private void onItemClickOnSection1(int row)
        {
            Intent intent = AnalysisPagerActivity.newInstance(AppointmentActivity.this, mSampleRecord);
            AppointmentActivity.this.startActivityForResult(intent, ActivityRequest.ANALYSIS_REQUEST);
        }


        /**
         * Position 0 is the header and is refused at once; other positions lose one, as in
         * onItemClick. Only rows of section 0 can be long-pressed.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            // On retire le header de la position
            if (position == 0)
            {
                return false;
            }

            SectionAdapter.IndexPath indexPath = mAdapter.getIndexPath(position - 1);
            if (indexPath.getSection() == 0 &&
                    indexPath.getType() == SectionAdapter.Type.ROW)
            {
                return onItemSection0(indexPath.getRow());
            }
            else
            {
                return false;
            }
        }

        /**
         * Returns true only when a renewable with a link is shown full screen; the prescription
         * row (0) and rows past the renewables return false, so the long click is not consumed.
         */
        private boolean onItemSection0(int row)
        {
            if (row == 0)
            {
                return false;
            }

            row--;
            if (row < mRenewables.size())
            {
                final AppointmentBeans renewable = mRenewables.get(row);

                // Affiche l'ordonnance renouvelable en plein écran
                final TouchImageView2 imgView = new TouchImageView2(AppointmentActivity.this);
                // The viewer is added on top of appointment_main and fills it on a black
                // background; a tap on it removes it again.
                imgView.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                final RelativeLayout main = (RelativeLayout) findViewById(R.id.appointment_main);
                main.addView(imgView);
                imgView.setBackgroundColor(Color.BLACK);

                if(renewable.getPrescription().getLink() != null)
                {
                    // The link is a file name resolved inside the app's private files directory,
                    // loaded by Glide with a progress placeholder and a cross-fade.
                    File file = new File(AppointmentActivity.this.getFilesDir(), renewable.getPrescription().getLink());
                    Glide.with(AppointmentActivity.this).load(file).placeholder(R.drawable.progress_horizontal_thuit)
                            .crossFade().into(imgView);
                }
                else
                {
                    // Without a link there is nothing to show, so the view just added is removed
                    // again and the long click is not consumed.
                    main.removeView(imgView);
                    return false;
                }

                imgView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        main.removeView(imgView);
                    }
                });
                return true;
            }
            return false;
        }
    }

    /**
     * Whatever the request or result, the adapter is re-bound to mSampleRecord and refreshed, so a
     * cancelled child screen leaves the list as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code matches the extra key of the screen it started: PRESCRIPTION_REQUEST,
        // ANALYSIS_REQUEST, CLINIC_REQUEST, ATTACHMENT_REQUEST. Any other code, or a result that
        // is not OK, keeps the current record.
        if (requestCode == ActivityRequest.PRESCRIPTION_REQUEST && resultCode == RESULT_OK)
        {
            // Récupère le dossier enregistré
            mSampleRecord =
                    (SampleRecord) data.getSerializableExtra(PrescriptionActivity.EXTRA_RECORD);
        }
        else if (requestCode == ActivityRequest.ANALYSIS_REQUEST && resultCode == RESULT_OK)
        {
            mSampleRecord = (SampleRecord) data.getSerializableExtra(AnalysisPagerActivity.EXTRA_RECORD);
        }
        else if (requestCode == ActivityRequest.CLINIC_REQUEST && resultCode == RESULT_OK)
        {
            mSampleRecord = (SampleRecord) data.getSerializableExtra(ClinicActivity.EXTRA_RECORD);
        }
        else if (requestCode == ActivityRequest.ATTACHMENT_REQUEST && resultCode == RESULT_OK)
        {
            mSampleRecord =
                    (SampleRecord) data.getSerializableExtra(AttachmentsActivity.EXTRA_RECORD);
        }

        mAdapter.setSampleRecord(mSampleRecord);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Affiche le datepicker
     */
    public void datePicker(View view)
    {
        // Its public signature taking a View is the one an android:onClick attribute needs; the
        // picker opens on the current sample date.
        DatePicker datePicker = DatePicker.newInstance(mSampleRecord.getAppointment().getDateSample(), null);
        datePicker.setCallBack(new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                AppointmentBeans appointment = mSampleRecord.getAppointment();

                // The calendar starts from appointment.getDate(), not getDateSample(), and only
                // year, month and day are replaced; the month from the dialog is zero-based, as
                // Calendar.set expects, so it is passed straight through.
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(appointment.getDate());
                calendar.set(year, monthOfYear, dayOfMonth);
                appointment.setDateSample(calendar.getTime());

                // Update EditText date
                DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat (getApplicationContext());
                EditText dateText = (EditText) findViewById(R.id.appointment_date);
                dateText.setText(dateFormat.format(appointment.getDateSample()));

                // Picking a date always leads into the time picker, so date and time are chosen in
                // that order.
                timePicker();
            }
        });
        datePicker.show(getFragmentManager(), "Date Picker");
    }

    /*
    Affiche le timepicker
     */
    private void timePicker()
    {
        // The time picker opens on getDate(); its callback writes into getDateSample(), which
        // datePicker has just set.
        TimePicker timePicker = TimePicker.newInstance(mSampleRecord.getAppointment().getDate());
        timePicker.setCallBack(new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute)
            {
                AppointmentBeans appointment = mSampleRecord.getAppointment();

                Calendar calendar = new GregorianCalendar();
                calendar.setTime(appointment.getDateSample());
                // Only hour and minute are set, on the day the date picker chose. Seconds and
                // milliseconds stay as they are in getDateSample().
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                appointment.setDateSample(calendar.getTime());

                // Update EditText Time
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
                EditText timeText = (EditText) findViewById(R.id.appointment_time);
                timeText.setText(timeFormat.format(appointment.getDateSample()));
            }
        });
        timePicker.show(getFragmentManager(), "Time Picker");
    }

    /**
     * Modifie le degré d'urgence
     */
    public void urgentPressed(View v)
    {
        // Only the urgency button is handled. Null or "-1" switches to urgent ("0"), shows the
        // comment field and opens the keyboard on it; any other value, "0" included, switches back
        // to "-1" and hides the field. The comment text stays in the record while hidden.
        if (v.getId() == R.id.appointment_urgent)
        {
            EditText commentUrgent = (EditText) findViewById(R.id.appointment_urgent_comment);
            Button buttonUrgent = (Button) findViewById(R.id.appointment_urgent);
            AppointmentBeans appointment = mSampleRecord.getAppointment();

            if (appointment.getEmergencyTransmissionPK() == null || "-1"
                    .equals(appointment.getEmergencyTransmissionPK()))
            {
                appointment.setEmergencyTransmissionPK("0");
                commentUrgent.setVisibility(View.VISIBLE);
                commentUrgent.requestFocus();
                // requestFocus comes first so that SHOW_IMPLICIT has a focused field to open the
                // keyboard for.
                InputMethodManager inputManager = (InputMethodManager) this.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(commentUrgent, InputMethodManager.SHOW_IMPLICIT);
                buttonUrgent.setText(R.string.appointment_button_priority_urgent);
                buttonUrgent.setBackgroundColor(getResources().getColor(R.color.holo_red_light));
            }
            else
            {
                appointment.setEmergencyTransmissionPK("-1");
                commentUrgent.setVisibility(View.GONE);
                buttonUrgent.setText(R.string.appointment_button_priority_normal);
                buttonUrgent.setBackgroundColor(getResources().getColor(R.color.holo_green_light));
            }
        }
    }

    /**
     * Refreshes the transmission modes from the server, then reloads the local list into the
     * adapter; loadTransmissions starts a new one each time it runs.
     */
    class TransmissionSync extends Asynchronous<Void, Void, Void>
    {
        TransmissionSync()
        {
            super(AppointmentActivity.this);
        }

        @Override
        protected Void doIt(Void... params) throws
                DaoException, LoginException, UpdateException,
                ResetException
        {
            // Recharge les modes de transmission depuis le serveur
            try
            {
                // The server answer is discarded here; onSuccessExecute reads the modes again
                // through the local CatalogDaoImpl. An HTTP error is reported as non-fatal and
                // doIt still returns normally.
                new fr.raldario.core.dao.rest.CatalogDaoImpl(AppointmentActivity.this)
                        .findByType(mEnvironment, CatalogDao.TYPE_TRANSMISSION_PATIENT);
            }
            catch (HttpStatusCodeException hse)
            {
                final Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
                HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder()
                        .setDescription(StackTraceUtils.print(hse))
                        .setFatal(false);
                tracker.send(builder.build());
            }

            return null;
        }

        @Override
        protected void onSuccessExecute(Void o)
        {
            try
            {
                List<CatalogBeans> beans = new CatalogDaoImpl(AppointmentActivity.this)
                        .findByType(mEnvironment, CatalogDao.TYPE_TRANSMISSION_PATIENT);

                mAdapter.setTransmissionModes(beans);
            }
            catch (DaoException daoe)
            {
                final Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
                HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder()
                        .setDescription(StackTraceUtils.print(daoe))
                        .setFatal(false);
                tracker.send(builder.build());
            }
        }
    }

    /**
     * Started once from onCreate; refreshes enterprises from the server before rebuilding the
     * laboratory list.
     */
    class LaboratorySync extends Asynchronous<Void, Void, Void>
    {
        LaboratorySync()
        {
            super(AppointmentActivity.this);
        }

        @Override
        protected Void doIt(Void... params) throws
                DaoException, LoginException, UpdateException,
                ResetException
        {
            // Met à jour la liste des laboratoires
            try
            {
                // Fetches all enterprises from the server; the result is not kept here, and an
                // HTTP error is not reported to analytics, unlike the two other syncs.
                new fr.raldario.core.dao.rest.EnterpriseDaoImpl(AppointmentActivity.this).findAll(mEnvironment);
            }
            catch (HttpStatusCodeException hse)
            {
                // Erreur serveur ignorée : la liste locale reste utilisée
            }
            return null;
        }

        @Override
        protected void onSuccessExecute(Void parameter)
        {
            // Rebuilds the laboratory list from the local DAO, the default establishment included.
            loadLaboratories();
        }
    }

    /**
     * Started once from onCreate, after the local collectors and pharmacies are shown.
     */
    class CollectorSync extends Asynchronous<Void, Void, Void>
    {
        CollectorSync()
        {
            super(AppointmentActivity.this);
        }

        @Override
        protected Void doIt(Void... params) throws
                DaoException, LoginException, UpdateException,
                ResetException
        {
            // Met à jour la liste des collecteurs
            try
            {
                // The server call takes only the environment, while the local findCollector in
                // loadCollectors also narrows by user and deposit racing id.
                new fr.raldario.thuit_core.dao.rest.EstablishmentSampleDaoImpl(AppointmentActivity.this)
                        .findCollector(mEnvironment);
            }
            catch (HttpStatusCodeException hse)
            {
                final Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
                HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder()
                        .setDescription(StackTraceUtils.print(hse))
                        .setFatal(false);
                tracker.send(builder.build());
            }
            return null;
        }

        @Override
        protected void onSuccessExecute(Void parameter)
        {
            // Both lists are rebuilt, because loadCollectors also merges pharmacies into the
            // collector list.
            loadCollectors();
            loadPharmacies();
        }
    }
}
