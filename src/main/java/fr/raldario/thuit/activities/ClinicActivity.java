/*
 * Lets the user view and edit the clinical part of a patient sample record: weight, last menstrual
 * date, drug and anticoagulant counts, scanned barcodes, and free or predefined comments. The
 * record arrives serialized in the launching intent, lives in mSampleRecord and is saved across
 * recreation, and every onResume rebuilds the views from it. Drugs, scans and predefined comments
 * are edited in child activities; each returns a whole new record that replaces the field and
 * refreshes the matching rows. Back or home hands the record to the caller, while validating marks
 * the appointment done, updates its analyses, starts a sync and a broadcast, then opens the
 * appointments list.
 */
package fr.raldario.thuit.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.utils.DatePicker;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordCallback;
import fr.raldario.thuit.record.SampleRecordSync;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.DrugBeans;
import fr.raldario.thuit_core.beans.SentenceBeans;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Une activité pour la saisie des informations "clinique" du dossier.
 * 
 */
public class ClinicActivity extends ThuitActivity {

	private static final String TAG = "fr.raldario";

	/**
	 * Key under which the serialized record travels in the launching intent, in the saved state
	 * and in the result handed back by returnAppointment.
	 */
	public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.ClinicActivity.record";

	/**
	 * The record being edited, which is the one source the views are built from. It is replaced
	 * wholesale when a child activity returns RESULT_OK, so no other reference to the old object
	 * should be kept.
	 */
	private SampleRecord mSampleRecord;

	private EditText mEditWeight;
	private RelativeLayout mMenstrual;
	private EditText mEditMenstrual;
	private RelativeLayout mMedoc;
	private TextView mTextMedoc;
	private RelativeLayout mAnticoa;
	private TextView mTextAnticoa;
	/**
	 * The scan header and the scan row are hidden together when the catalog holds no scan entries.
	 */
	private RelativeLayout mHeaderScan;
	private RelativeLayout mScan;
	private TextView mTextScan;
	private EditText mEditComment;
	private TextView mPredefinedComment;
	private ImageButton mAddPredefinedComment;

	/**
	 * Binds the views and loads the record, but fills no values, since onResume does that each
	 * time the screen is shown. Two catalog lookups decide whether the scan section and the
	 * predefined-comment controls are shown at all.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clinic);

		// When the activity is recreated, the record is read from the saved state.
		Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		mSampleRecord = (SampleRecord) extras.getSerializable(EXTRA_RECORD);

		mEditWeight = (EditText) findViewById(R.id.clinic_weight_value);

		mMenstrual = (RelativeLayout) findViewById(R.id.clinic_menstrual);
		mEditMenstrual = (EditText) findViewById(R.id.clinic_menstrual_value);

		mMedoc = (RelativeLayout) findViewById(R.id.clinic_medoc);
		mTextMedoc = (TextView) findViewById(R.id.clinic_medoc_label);

		mAnticoa = (RelativeLayout) findViewById(R.id.clinic_anticoa);
		mTextAnticoa = (TextView) findViewById(R.id.clinic_anticoa_label);

		mHeaderScan = (RelativeLayout) findViewById(R.id.clinic_scan_title_layout);
		mScan = (RelativeLayout) findViewById(R.id.clinic_scan);
		mTextScan = (TextView) findViewById(R.id.clinic_scan_label);

        //Cache les parties inutiles
        try {
            // If the lookup throws, the section stays visible and the error is only reported to
            // Analytics as a non-fatal exception.
            List<CatalogBeans> barcodeList = new CatalogDaoImpl(this).findByType(mEnvironment, CatalogDao.TYPE_SCAN);
            if (barcodeList.isEmpty()) {
                mHeaderScan.setVisibility(View.GONE);
                mScan.setVisibility(View.GONE);
            }
        } catch (DaoException e) {
            Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
            tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(e))
                    .setFatal(false)
                    .build());
        }

		mEditComment = (EditText) findViewById(R.id.clinic_comment_edittext);
		mPredefinedComment = (TextView) findViewById(R.id.clinic_comment_predefined);
		mAddPredefinedComment = (ImageButton) findViewById(R.id.clinic_comment_add_predefined);

        //Cache les parties inutiles
        try {
            List<CatalogBeans> commentList = new CatalogDaoImpl(this).findByType(mEnvironment, CatalogDao.TYPE_COMMENT);
            if (commentList.isEmpty()) {
                mPredefinedComment.setVisibility(View.GONE);
                mAddPredefinedComment.setVisibility(View.GONE);
            }
        } catch (DaoException e) {
            Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
            tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(e))
                    .setFatal(false)
                    .build());
        }
	}

	/**
	 * Forwards permission results to Nammu so the callback given in
	 * PermissionRequest.checkCallPermission is run.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(EXTRA_RECORD, mSampleRecord);
	}

	/**
	 * Runs after onCreate and after every return from a child activity, so each row reflects the
	 * current mSampleRecord.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		initWeight();
		initMenstrual();
		initDrug();
		initAnticoagulant();
		initScan();
		initPredefinedComment();
		initComment();
	}

	/**
	 * Shows the free clinical text. While the appointment is open, every keystroke writes the
	 * whole text back to the record, so nothing needs to be collected at save time.
	 */
	private void initComment() {
		AppointmentBeans appointment = mSampleRecord.getAppointment();
		mEditComment.setText(appointment.getClinicalInformation());
		if (appointment.isOver()) {
			mEditComment.setEnabled(false);
		} else {
			mEditComment.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					mSampleRecord.getAppointment().setClinicalInformation(s.toString());
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
		}

	}

	/**
	 * Shows the number of scanned barcodes with a plural string, so for example 1 and 3 get their
	 * own wording. A tap opens ScanActivity with the current record.
	 */
	private void initScan() {
		AppointmentBeans appointment = mSampleRecord.getAppointment();
		int count = appointment.getBarcodeList().size();
		mTextScan.setText(getResources().getQuantityString(R.plurals.clinic_label_scan_number, count, count));

		mScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = ScanActivity.newInstance(ClinicActivity.this, mSampleRecord);
				ClinicActivity.this.startActivityForResult(intent, ActivityRequest.SCAN_REQUEST);
			}
		});
	}

	/**
	 * Counts only drugs of the anticoagulant type. The tap opens the same DrugActivity as initDrug
	 * but filtered by TYPE_ANTICOAGULANT, and it shares DRUG_REQUEST as its request code.
	 */
	private void initAnticoagulant() {
		AppointmentBeans appointment = mSampleRecord.getAppointment();
		int count = countDrug(CatalogDao.TYPE_ANTICOAGULANT, appointment);
		mTextAnticoa.setText(getResources().getQuantityString(R.plurals.clinic_label_anticoagulant_number, count,
				count));
		mAnticoa.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = DrugActivity.newInstance(ClinicActivity.this, mSampleRecord,
						CatalogDao.TYPE_ANTICOAGULANT);
				ClinicActivity.this.startActivityForResult(intent, ActivityRequest.DRUG_REQUEST);
			}
		});
	}

	private void initDrug() {
		AppointmentBeans appointment = mSampleRecord.getAppointment();
		int count = countDrug(CatalogDao.TYPE_DRUG, appointment);
		mTextMedoc.setText(getResources().getQuantityString(R.plurals.clinic_label_drug_number, count, count));
		mMedoc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = DrugActivity.newInstance(ClinicActivity.this, mSampleRecord, CatalogDao.TYPE_DRUG);
				ClinicActivity.this.startActivityForResult(intent, ActivityRequest.DRUG_REQUEST);
			}
		});
	}

	/**
	 * Click handler for the add button. It does nothing once the appointment is over, which keeps
	 * a closed record read-only.
	 */
	public void onAddPredefinedCommentClick(final View view) {
		if (!mSampleRecord.getAppointment().isOver()) {
			Intent intent = PredefinedCommentActivity.newInstance(this, mSampleRecord);
			this.startActivityForResult(intent, ActivityRequest.PREDEFINE_COMMENT_REQUEST);
		}
	}

	/**
	 * Builds the predefined-comment text from the catalog labels of the appointment's sentences,
	 * one label per line. A sentence whose lookup fails is skipped and reported, so the text can
	 * be shorter than the sentence list.
	 */
	private void initPredefinedComment() {
		AppointmentBeans appointment = mSampleRecord.getAppointment();

		CatalogDaoImpl catalogDao = new CatalogDaoImpl(this);
		// A case-insensitive sorted set drops duplicate labels and orders the rest. Labels
		// inserted as "b", "A", "a" keep "A" (the first of the equal pair) and give "A\nb\n", with
		// a trailing newline.
		SortedSet<String> labelList = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		CatalogBeans catalog;
		for (SentenceBeans sentence : appointment.getSentenceList()) {
			try {
				catalog = catalogDao.findByServerPK(mEnvironment, sentence.getCatalogPK(), CatalogBeans.class);
				labelList.add(catalog.getLabel());
			} catch (DaoException e) {
				Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
				tracker.send(new HitBuilders.ExceptionBuilder()
						.setDescription(StackTraceUtils.print(e))
						.setFatal(false)
						.build());
			}
		}

		StringBuilder builder = new StringBuilder();
		for (String label : labelList) {
			builder.append(label).append('\n');
		}
		mPredefinedComment.setText(builder.toString());
	}

	/**
	 * Counts the drugs whose type id equals idType. With drugs of types DRUG, ANTICOAGULANT and
	 * DRUG, countDrug(TYPE_DRUG, …) returns 2. An empty drug list gives 0.
	 */
	public static int countDrug(long idType, AppointmentBeans appointment) {
		int count = 0;
		for (DrugBeans drug : appointment.getDrugList()) {
			if (idType == drug.getTypeId()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The menstrual row is made visible for any sex value other than "M", including null. It shows
	 * the stored date in the device's short date format. Editing goes through datePicker, not a
	 * text watcher.
	 */
	private void initMenstrual() {
		AppointmentBeans appointment = mSampleRecord.getAppointment();
		if (!"M".equals(appointment.getPatient().getSex())) {
			mMenstrual.setVisibility(View.VISIBLE);
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this.getApplicationContext());
			if (appointment.getPatientMenstrualLastDate() != null) {
				mEditMenstrual.setText(dateFormat.format(appointment.getPatientMenstrualLastDate()));
			}
			if (appointment.isOver()) {
				mEditMenstrual.setEnabled(false);
			}

		}
	}

	/**
	 * The weight is stored as an integer in thousandths. For example, 72500 is shown as 72.5, with
	 * the dot replaced by a comma, giving "72,5". A null or zero weight leaves the field empty.
	 */
	private void initWeight() {
		AppointmentBeans appointment = mSampleRecord.getAppointment();
		if (appointment.getPatientWeight() != null && !appointment.getPatientWeight().equals(0)) {
			float weight = appointment.getPatientWeight() / 1000.f;
			mEditWeight.setText(String.valueOf(weight).replace(".", ","));
		}

		if (appointment.isOver()) {
			mEditWeight.setEnabled(false);
		} else {
			mEditWeight.addTextChangedListener(new TextWatcher() {
				// Accepts up to three digits, then an optional dot or comma followed by up to
				// three digits, so "72,5" and ",5" match but "1234" does not.
				private final String PATTERN = "^\\d{0,3}(?:(\\.|,)\\d{0,3})?$";
				private CharSequence text;

				public void afterTextChanged(Editable s) {
					// Text that does not match the pattern leaves the stored weight unchanged, so
					// the record keeps the last valid value.
					if (s.toString().matches(PATTERN)) {
						float value;
						// An empty field or a lone separator would make parseFloat throw, so these
						// cases store 0 instead.
						if (s.toString().isEmpty() || s.toString().equals(",") || s.toString().equals(".")) {
							value = 0;
						} else {
							String weight = s.toString();
							value = Float.parseFloat(weight.replace(",", "."));
						}
						// Converts back to thousandths with truncation: "72,5" becomes 72.5 and
						// then 72500.
						mSampleRecord.getAppointment().setPatientWeight((int) (value * 1000));
					}
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					text = mEditWeight.getText().toString();
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
		}
	}

	/**
	 * Hides the call action when the environment has no emergency phone number, so the call branch
	 * of onOptionsItemSelected only runs when a number exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_clinic, menu);
		if (mEnvironment.getEmergencyPhone() == null) {
			menu.findItem(R.id.action_apps_call).setVisible(false);
		}
		return true;
	}

	/**
	 * Click handler that opens a date picker seeded with the current menstrual date. It acts only
	 * for the menstrual field.
	 */
	public void datePicker(View view) {
		if (view.getId() == R.id.clinic_menstrual_value) {
			DatePicker datePickerFragment = DatePicker.newInstance(
					mSampleRecord.getAppointment().getPatientMenstrualLastDate(), null, null, true);
			datePickerFragment.setCallBack(new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					AppointmentBeans appointment = mSampleRecord.getAppointment();
					// A year of 0 clears both the stored date and the field.
					if (year == 0) {
						appointment.setPatientMenstrualLastDate(null);
						mEditMenstrual.setText(null);
					} else {
						// The new calendar starts at the current time and only the date parts are
						// set, so the stored Date keeps today's time of day. The month stays
						// zero-based in both the picker and Calendar, so no conversion is needed.
						Calendar dateSelected = new GregorianCalendar();
						dateSelected.set(year, monthOfYear, dayOfMonth);
						appointment.setPatientMenstrualLastDate(dateSelected.getTime());

						DateFormat dateFormat =
								android.text.format.DateFormat.getDateFormat(getApplicationContext());
						mEditMenstrual.setText(dateFormat.format(appointment.getPatientMenstrualLastDate()));
					}
				}
			});
			datePickerFragment.show(getFragmentManager(), "Date Picker");
		}
	}

	/**
	 * Home returns the record to the caller. Validate saves an open appointment, or for a closed
	 * one just opens the appointments list at the start of its day. Call checks the phone
	 * permission first and dials the emergency number only if it is granted.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			returnAppointment();
			return true;
		} else if (id == R.id.action_valid) {
			AppointmentBeans appointment = mSampleRecord.getAppointment();
			if (appointment.isOver()) {
				startActivity(AppointmentsActivity.newInstance(this, DateUtils.startOfDay(appointment.getDate())));
			} else {
				save();
			}
			return true;
		} else if (id == R.id.action_apps_call) {
			Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("ui_action")
					.setAction("button_press")
					.setLabel("emergency phone call")
					.build());
			PermissionRequest.checkCallPermission(this, new PermissionCallback() {
				@Override
				public void permissionGranted() {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					// Builds a tel: URI from the environment's emergency number for ACTION_CALL,
					// which dials directly and so needs the permission checked above.
					String uri = String.format("tel:%s", mEnvironment.getEmergencyPhone());
					callIntent.setData(Uri.parse(uri));
					startActivity(callIntent);
				}

				@Override
				public void permissionRefused() {
					new AlertDialog.Builder(ClinicActivity.this)
							.setTitle(getString(R.string._error))
							.setMessage(getString(R.string.permission_error_phone))
							.setPositiveButton(android.R.string.ok, null)
							.create().show();
				}
			});
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back behaves like home, returning the possibly edited record rather than discarding it.
	 */
	@Override
	public void onBackPressed() {
		returnAppointment();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Drug and anticoagulant screens share request code DRUG_REQUEST, so either result refreshes
		// both counts. A result other than RESULT_OK keeps the current record unchanged.
		if (requestCode == ActivityRequest.DRUG_REQUEST && resultCode == RESULT_OK) {
			mSampleRecord = (SampleRecord) data.getSerializableExtra(DrugActivity.EXTRA_RECORD);
			initDrug();
			initAnticoagulant();
		} else if (requestCode == ActivityRequest.PREDEFINE_COMMENT_REQUEST && resultCode == RESULT_OK) {
			mSampleRecord = (SampleRecord) data
					.getSerializableExtra(PredefinedCommentActivity.EXTRA_RECORD);
			initPredefinedComment();
		} else if (requestCode == ActivityRequest.SCAN_REQUEST && resultCode == RESULT_OK) {
			mSampleRecord = (SampleRecord) data.getSerializableExtra(ScanActivity.EXTRA_RECORD);
			initScan();
		}
	}

	/**
	 * Always reports RESULT_OK with the current record, so the caller picks up every edit made
	 * here, even without validation.
	 */
	private void returnAppointment() {
		Intent data = new Intent();
		Bundle extras = new Bundle();
		extras.putSerializable(EXTRA_RECORD, mSampleRecord);
		data.putExtras(extras);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Validation closes the appointment locally before any network work. It sets the status to
	 * DONE, stamps the collection date, clears the sync flag, marks it over and sets the
	 * communication status to STATUS_APPOINTMENT_TODO.
	 */
	private void save() {
		Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("ui_action")
				.setAction("button_press")
				.setLabel("save appointment")
				.setValue(mSampleRecord.getDuration())
				.build());

		final AppointmentBeans appointment = mSampleRecord.getAppointment();
		Logger.log(LogLevel.INFO, this, mEnvironment,
				"Validation d'un dossier pour le patient " + appointment.getPatient().getExternalPk(),
				this.getClass(), "save");

		appointment.setStatus(AppointmentBeans.Status.DONE);
		appointment.setDateCollection(new Date());
		appointment.setSync(false);
		appointment.setOver(true);
		appointment.setCommunicationStatusPK(Long.toString(CatalogDao.STATUS_APPOINTMENT_TODO));
		// Each analysis is updated on its own. A failure is reported and the loop carries on, so
		// one bad analysis does not block the rest or the sync.
		for (AnalysisBeans analysis : appointment.getAnalysisList()) {
            try {
			    new BiologyAnalysisDaoImpl(this).update(mEnvironment, analysis.getAnalysis());
            } catch (DaoException e) {
                tracker.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(StackTraceUtils.print(e))
                        .setFatal(false)
                        .build());
            }
		}

		Logger.log(LogLevel.INFO, this, mEnvironment,
				"Tentative de synchro après validation pour le dossier du patient " + appointment.getPatient()
						.getExternalPk(), this.getClass(), "save");

		// The sync runs asynchronously, and its callbacks only log the outcome. The method goes on
		// to the broadcast and navigation without waiting, and a failed sync leaves the
		// appointment marked as not synced.
		SampleRecordSync sampleRecordSync =
				new SampleRecordSync(this.getApplicationContext(), mEnvironment, mSampleRecord,
						new SampleRecordCallback() {
							@Override
							public void success(SampleRecord sampleRecord) {
								Logger.log(LogLevel.INFO, ClinicActivity.this, mEnvironment,
										"Synchro après validation réussi pour le dossier du patient " + appointment
												.getPatient().getExternalPk(), this.getClass(), "save");
							}

							@Override
							public void fail(Exception e) {
								Logger.log(LogLevel.ERROR, ClinicActivity.this, mEnvironment,
										"Synchro après validation échoué pour le dossier du patient " + appointment
												.getPatient().getExternalPk() + " / " + e.getMessage(), this.getClass(),
										"save");
							}
						});
		sampleRecordSync.execute();

		sendBroadcast(mSampleRecord);
		// Opens the list for the appointment's sample date, which can differ from the date used in
		// the already-over branch of onOptionsItemSelected.
		startActivity(AppointmentsActivity.newInstance(this, appointment.getDateSample()));
	}

	/**
	 * Envoie le broadcast de synchronisation du dossier.
	 *
	 * @param sampleRecord
	 *		Le dossier de patient.
	 */
	private void sendBroadcast(final SampleRecord sampleRecord) {
		// setPackage limits delivery to receivers inside this application. The appointment is sent
		// along with RESULT_OK as the result flag.
		Intent intent = new Intent(SampleRecordSync.ACTION_SYNCHRONIZE);
		intent.setPackage(getPackageName());
		intent.putExtra(SampleRecordSync.NOTIFICATION_RESULT, RESULT_OK);
		intent.putExtra(SampleRecordSync.NOTIFICATION_APPOINTMENT, sampleRecord.getAppointment());
		this.sendBroadcast(intent);
	}

	/**
	 * Builds the intent that starts this screen for a given record, stored under EXTRA_RECORD
	 * where onCreate reads it.
	 */
	public static Intent newInstance(Context context, SampleRecord sampleRecord) {
		Intent intent = new Intent(context, ClinicActivity.class);
		Bundle extras = new Bundle();
		extras.putSerializable(EXTRA_RECORD, sampleRecord);
		intent.putExtras(extras);
		return intent;
	}
}
