/*
 * Turns a scanned QR code, a scanned barcode or a typed search into a patient, then into a sample
 * record, and opens the appointment screen. Each input is parsed and its laboratory finess checked
 * against the sampler's performing laboratory. A background task then looks the patient up on the
 * server and falls back to the local database when the server can't be reached. Found patients may
 * need a birthdate check before the record is built. The reading flag stays true from the first
 * accepted scan until a failure path or a new screen ends the attempt, and it makes the scanner
 * ignore further results meanwhile.
 */
package fr.raldario.thuit.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeResult;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.PatientDaoImpl;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.utils.AlertDialogFactory;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.qrcode.result.RaldarioPatientParsedResult;
import fr.raldario.thuit.qrcode.result.RaldarioPatientResultParser;
import fr.raldario.thuit.qrcode.result.RaldarioPatientResultParserException;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

public class PatientScannerActivity extends ScannerActivity {

	private static final String TAG = "fr.raldario";

	private ProgressDialog mProgressDialog;
	private TextView mSearchbar;
	
	/**
	 * Only the keyboard search action is handled: the typed text goes through the barcode path
	 * with verify set to true, so the user must confirm the patient found. Any other action
	 * returns false and keeps its default handling.
	 */
	private final TextView.OnEditorActionListener searchAction = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        String searchText = mSearchbar.getText().toString();
		        onBarCodeActivityResult(searchText, true);
		        return true;
		    }
		    return false;
		}
	
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_patient_scanner);
		super.onCreate(savedInstanceState);
		
		mSearchbar = (EditText) findViewById(R.id.patient_scanner_searchbar);
		mSearchbar.bringToFront();
		mSearchbar.setOnEditorActionListener(searchAction);

	}

	/**
	 * Entry point for every decoded scan. It drops results while reading is set. It accepts only
	 * formats whose name() is in mType; other formats just clear reading, and the camera is never
	 * paused for them.
	 */
	@Override
	public void barcodeResult(BarcodeResult result) {
		if (reading) {
			// Rien faire
			return;
		}
		reading = true;
		if(mType.contains(result.getBarcodeFormat().name())) {
        	
    		//stop barcode
    		mBarcodeView.pause();

    		if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
    			// Parse
    			onQrCodeActivityResult(result.getText());
    		} else {
    			// A non-QR code of the form "finess#ipe" is split on "#". For example,
    			// "123456789#00042" checks finess "123456789" and passes on "00042". A code
    			// without "#" is passed on whole. Parts after the second one are ignored.
    			String value = result.getText();
    			String[] values = value.split("#");
    			if (values.length > 1) {
    				String finess = values[0];
    				try {
						EnterpriseBeans lbrtr = new EnterpriseDaoImpl(this).findByServerPK(mEnvironment, mEnvironment.getSampler().getLaboratoryPerformerPK(), EnterpriseBeans.class);
						// On a finess mismatch the scan is rejected here, before parsing. If the
						// laboratory lookup throws a DaoException, the error is only reported to
						// analytics and the scan goes on unchecked.
						if (!finess.equals(lbrtr.getFiness())) {
		    				Logger.log(LogLevel.INFO, this, mEnvironment, "Mauvais finess "+finess, PatientScannerActivity.class, "barcodeResult");

		    				Toast.makeText(this, R.string.patient_scanner_error_barcode_laboratory, Toast.LENGTH_LONG).show();
		    				reading = false;
		    				//restart barcode
		    				mBarcodeView.resume();
		    				return;
						}
					} catch (DaoException e) {
						// Logger l'exception
						Tracker tracker = ((ThuitApplication)getApplication()).getDefaultTracker();
						tracker.send(new HitBuilders.ExceptionBuilder()
						    .setDescription(
					    		StackTraceUtils.print(e))
						    .setFatal(false)
						    .build());							
					}
    				value = values[1];
    			}
    			onBarCodeActivityResult(value, false);
    			
    		}
    		//restart barcode
    		mBarcodeView.resume();
    	} else  {
    		reading = false;
    	}
	
	}

	
	/**
	 * Parses QR contents and starts a QrcodeTask if the finess passes. A parse error and a
	 * rejected finess each show their own toast, clear reading and resume the camera.
	 */
	public void onQrCodeActivityResult(String contents) {
		// Parse
    	Logger.log(LogLevel.DEBUG, this, mEnvironment, "Contenu du QRCode scanné "+contents, PatientScannerActivity.class, "onQrCodeActivityResult");
		RaldarioPatientParsedResult result;
		try {
			result = RaldarioPatientResultParser.parseQRCode(contents);
	    	String finess = result.getLaboratory();
	    	ThuitParamsBeans params = mEnvironment.getParams();
			// The finess is required only when the QR-code laboratory parameter is Boolean TRUE. A
			// null value counts as false, so a blank finess is then accepted.
			if (isFinessValid(finess, (params.getQrcodePatientLbrtr() != null && params.getQrcodePatientLbrtr()))) {
		    	showProgressDialog();
	        	QrcodeTask task = new QrcodeTask();
	    		task.execute(result);			} else {
				Toast.makeText(this, R.string.patient_scanner_error_qrcode_laboratory, Toast.LENGTH_LONG).show();
				reading = false;
				// restart barcode
	    		mBarcodeView.resume();
			}
		} catch (RaldarioPatientResultParserException e) {
			Toast.makeText(this, R.string.patient_scanner_error_qrcode_format, Toast.LENGTH_LONG).show();
			reading = false;
			// restart barcode
    		mBarcodeView.resume();
		}
	}

	/**
	 * Handles both scanned barcodes (verify false) and typed searches (verify true). It parses
	 * with the configured laboratory content setting and sends the IPE to a BarcodeTask. The
	 * finess is never required on this path.
	 */
	public void onBarCodeActivityResult(String contents, boolean verify) {
		// Parse
    	Logger.log(LogLevel.DEBUG, this, mEnvironment, "Contenu du code barre scanné "+contents, PatientScannerActivity.class, "onQrCodeActivityResult");
		RaldarioPatientParsedResult result;
		try {
			ThuitParamsBeans params = mEnvironment.getParams();
			result = RaldarioPatientResultParser.parseBarcode(params.getIpeBarcodeLaboratoryContent(), contents);
			// Every "$" is removed from the IPE, so "$00042$" becomes "00042" before the lookup.
			String ipe = result.getIpe().replace("$", "");
	    	
			if (isFinessValid(result.getLaboratory(), false)) {
	            showProgressDialog();
	            // Send to the server
	            BarcodeTask task = new BarcodeTask(verify);
	    		task.execute(ipe);
			} else {
				Toast.makeText(this, R.string.patient_scanner_error_barcode_laboratory, Toast.LENGTH_LONG).show();
				reading = false;
				// restart barcode
	    		mBarcodeView.resume();
			}
		} catch (RaldarioPatientResultParserException e) {
			Toast.makeText(this, R.string.patient_scanner_error_barcode_format, Toast.LENGTH_LONG).show();
			reading = false;
			// restart barcode
    		mBarcodeView.resume();
		}
	}

	/**
	 * Vérification du finess recu par rapport à celui du laboratoire exécutant du préleveur
	 * @param finess
	 * @param required le finess doit être renseigné
	 * @return <tt>true</tt> si le finess est valid, <tt>false</tt> sinon.
	 */
	private boolean isFinessValid(String finess, boolean required) {
		// The result comes from two rules. A non-blank finess must equal the performing
		// laboratory's finess, and a blank or null finess fails only when required. So " " gives
		// true when not required and false when required, and "A" against a laboratory's "B" gives
		// false. A DaoException in the lookup is reported and the method returns true, so a local
		// database failure never blocks a scan.
		try {
			EnterpriseDaoImpl edi = new EnterpriseDaoImpl(this);
			EnterpriseBeans lbrtr = edi.findByServerPK(mEnvironment, mEnvironment.getSampler().getLaboratoryPerformerPK(), EnterpriseBeans.class);
			if ((finess != null && !finess.trim().isEmpty() && !finess.equals(lbrtr.getFiness())) ||
				(required && (finess == null || finess.trim().isEmpty()))) {
				Logger.log(LogLevel.INFO, this, mEnvironment, "Mauvais finess "+finess, PatientScannerActivity.class, "onQrCodeActivityResult");
				return false;
			}
		} catch (DaoException e) {
			// Logger l'exception
			Tracker tracker = ((ThuitApplication)getApplication()).getDefaultTracker();
			tracker.send(new HitBuilders.ExceptionBuilder()
			    .setDescription(
		    		StackTraceUtils.print(e))
			    .setFatal(false)
			    .build());							
		}
		return true;
	}

	
	/**
	 * Resolves a patient from QR data. The QR fields are trusted enough to create a local patient
	 * when neither the server nor the local database knows the IPE.
	 */
	private class QrcodeTask extends PadAsyncTask<RaldarioPatientParsedResult, Void, PatientBeans> {
		
	    private static final String TAG = "fr.raldario";

		public QrcodeTask() {
			super(PatientScannerActivity.this, mEnvironment);
		}

		@Override
	    protected PatientBeans doIt(RaldarioPatientParsedResult... results) throws DaoException, LoginException, UpdateException, ResetException {
	        // Create the patient
	        PatientBeans patient = new PatientBeans();
			// Only the first parsed result is used. The new bean carries every QR field, so it can
			// be saved locally as is if the fallback needs to create it.
			RaldarioPatientParsedResult result = results[0];
	        patient.setName(result.getName());
	        patient.setFirstName(result.getFirstname());
	        patient.setBirthName( result.getBirthname());
	        patient.setSex(result.getSex());
	        patient.setBirthday( result.getBirthDate());
	        patient.setBirthdayString(result.getBirthdayString());
	        patient.setExternalPk( result.getIpe());
	 
	        // Scan du QRcode pour le patient
	        Logger.log(LogLevel.INFO, PatientScannerActivity.this, mEnvironment, "Scan du QRCode pour le patient "+patient.getExternalPk(), getClass(), "doIt");
	        PatientBeans found;
	
	        try {
	    	   	PatientDaoImpl dao = new PatientDaoImpl(PatientScannerActivity.this);
		       	// A server reply is returned as is. The local fallback below runs only on a
		       	// connection failure or an HTTP 4xx error.
		       	found = dao.findByExternalPK(mEnvironment, patient.getExternalPk());
	        } catch( ResourceAccessException | HttpClientErrorException e) {
		    	// Communication avec le serveur impossible
	        	// On va chercher dans la base locale (peut être déjà présent)
 	            fr.raldario.core.dao.sql.PatientDaoImpl patientDao2 = new fr.raldario.core.dao.sql.PatientDaoImpl(PatientScannerActivity.this);
 	            found = patientDao2.findByExternalPK(mEnvironment, patient.getExternalPk());

 	            // on créé un nouveau patient à partir du qr-code
           	    if( found == null ) {
		            // The patient built from the QR code is created locally only when the local
		            // lookup finds no patient with that IPE.
		            found = patientDao2.create(mEnvironment, patient);
 	            }
 	            
		    }
		    return found;
	    }

	    @Override
	    protected void onSuccessExecute(PatientBeans patient) {
	    	checkPatient(patient);
	    }
	    
	    @Override
	    protected void onFailExecute(Exception e) {
	        // A DaoException's own message is shown, because the tasks put the IPE into it. Every
	        // other failure gets the generic error text.
	        Resources resources = getResources();
	        String message = resources.getString(R.string._error);
	        if (e instanceof DaoException) {
	        	message = e.getMessage();
	        }
	        Toast.makeText(PatientScannerActivity.this, message, Toast.LENGTH_LONG).show();
	        reading = false;
			hideProgressDialog();
	    }
	}

	private void showProgressDialog() {
		// A new non-cancellable spinner replaces the stored reference on each call. The user can't
		// dismiss it, so each path that ends the attempt must call hideProgressDialog.
		mProgressDialog = new ProgressDialog(this);
    	mProgressDialog.setCancelable(false);
    	mProgressDialog.setMessage(this.getString(R.string.patient_scanner_label_search_patient));
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	mProgressDialog.show();
	}

	private void hideProgressDialog() {
		// The null and isShowing checks make repeated calls harmless. Several failure paths may
		// call this after the dialog is already gone.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	
	/**
	 * Verification du patient.
	 * @param patient
	 */
	private void checkPatient(PatientBeans patient) {
        // A birthdate check is needed only when the sampler's patient filter control equals
        // BIRTHDAY_MANDATORY or BIRTHDAY_MANDATORY_SKIP. Any other value, null included, goes
        // straight to record creation.
        if ( CatalogDao.BIRTHDAY_MANDATORY.toString().equals(mEnvironment.getSampler().getPatientFilterControlPK())
        		|| CatalogDao.BIRTHDAY_MANDATORY_SKIP.toString().equals(mEnvironment.getSampler().getPatientFilterControlPK())) {
        	checkBirthdate(patient);
        } else {
            createRecord(patient);			
		}
	}
	
	/**
	 * Vérification de la date de naissance.
	 * @param patient
	 */
	private void checkBirthdate(final PatientBeans patient) {

		// The factory flag is true only in BIRTHDAY_MANDATORY_SKIP mode. onSkip then creates the
		// record with no date comparison.
		AlertDialogFactory.createBirthdate(this,
				CatalogDao.BIRTHDAY_MANDATORY_SKIP.toString().equals(mEnvironment.getSampler().getPatientFilterControlPK()),
				new AlertDialogFactory.OnBirthdateListener() {

					@Override
					public void onDate(
							DialogInterface dialog, Date date) {
		            	// Dates are compared as yyyyMMdd strings, so the time of day is ignored.
		            	// For example, an entered 5 March 1980 at 14:00 and a stored "19800305"
		            	// both give "19800305" and match.
		            	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		            	Date patientDate = patient.getBirthday();
		            	// The birthday string is preferred when it parses. Otherwise the stored
		            	// Date is kept.
		            	if (patient.getBirthdayString() != null) {
			            	try {
								patientDate = sdf.parse(patient.getBirthdayString());
							} catch (ParseException e) {
								// On garde la date de naissance du patient
							}
		            	}
		            	// A missing entered date or a missing patient date counts as a mismatch.
		            	// The attempt then ends and scanning restarts.
		            	if (date == null || patientDate == null || !sdf.format(patientDate).equals(sdf.format(date))) {
		            		// Erreur de date des patients
		    				Toast.makeText(PatientScannerActivity.this, R.string.patient_scanner_error_birthdate_no_match, Toast.LENGTH_LONG).show();
		    				hideProgressDialog();
		                    reading = false;
		                    // Redemarage du media
		                    mBarcodeView.resume();
		            	} else {
		            		createRecord(patient);
		            	}					
					}

					@Override
					public void onCancel(DialogInterface dialog) {
			    		dialog.dismiss();
						hideProgressDialog();
			            reading = false;
			            mBarcodeView.resume();
					}

					@Override
					public void onSkip(DialogInterface dialog) {
						createRecord(patient);
					}
				}).show();
	}

	
	/**
	 * Création du record
	 * @param patient
	 */
	private void createRecord(PatientBeans patient) {
		// On success the activity finishes, hides the spinner and opens the appointment screen
		// with the new record. On failure it shows the generic error, clears reading and resumes
		// the camera so the user can scan again.
		SampleRecordFactory.create(this, mEnvironment, patient, new SampleRecordFactory.SampleRecordFactoryCallback() {
            
            @Override
            public void success(SampleRecord record) {
        		PatientScannerActivity.this.finish();
        		hideProgressDialog();
        		startActivity(AppointmentActivity.newInstance(PatientScannerActivity.this, record));
            }
            
            @Override
            public void failure(Exception e) {
                Toast.makeText(PatientScannerActivity.this, getResources().getString(R.string._error), Toast.LENGTH_LONG).show();
                hideProgressDialog();
                reading = false;
                mBarcodeView.resume();
            }
            
		});
	}

	/**
	 * Resolves a patient from an IPE. It never creates patients, so the IPE must be known to the
	 * server or be stored locally.
	 */
	class BarcodeTask extends PadAsyncTask<String, Void, PatientBeans> {

	    private static final String TAG = "fr.raldario";
	    /**
	     * True when the lookup came from the typed search. The user must then confirm the patient
	     * found before checkPatient runs.
	     */
	    private boolean mVerify;

		public BarcodeTask(boolean verify) {
	    	super(PatientScannerActivity.this, mEnvironment);
	    	mVerify = verify;
	    }

	    @Override
	    protected PatientBeans doIt(String... ids) throws DaoException, LoginException, UpdateException, ResetException {
	    	PatientBeans patient = null;
	        // Send to the server
        	try {
	            Logger.log(LogLevel.INFO, PatientScannerActivity.this, mEnvironment, "Scan du codebarre pour le patient "+ids[0], getClass(), "doIt");
	        	PatientDaoImpl dao = new PatientDaoImpl(PatientScannerActivity.this);
	        	// A server reply is returned as is. Any HTTP status error or connection failure
	        	// falls back to the local database.
	        	patient = dao.findByExternalPK(mEnvironment, ids[0]);
	        } catch( HttpStatusCodeException | ResourceAccessException e ) {
	        	// Communication avec le serveur impossible
	        	// On va chercher dans la base locale
 	            fr.raldario.core.dao.sql.PatientDaoImpl patientDao2 = new fr.raldario.core.dao.sql.PatientDaoImpl(PatientScannerActivity.this);
 	            patient = patientDao2.findByExternalPK(mEnvironment, ids[0]);
 	            if( patient == null ) {
		            // When the IPE isn't found locally either, the task fails with a message that
		            // contains the IPE. onFailExecute shows that message.
		            throw new DaoException(PatientScannerActivity.this.getResources().getString(R.string.patient_scanner_error_ipe, ids[0]));
 	            }
	        } catch (DaoException e) {
	        	// On a une exception dans la base locale
	            throw new DaoException(PatientScannerActivity.this.getResources().getString(R.string.patient_scanner_error_ipe_local, ids[0]));
	        }
	        return patient;
	    }

	    @Override
	    protected void onSuccessExecute(final PatientBeans patient) {
	    	if (mVerify) {
	    		String message = null;
				// The confirmation text includes the birthday only when one is stored. The date is
				// formatted with the device's locale date format.
				if (patient.getBirthday() == null) {
					message = PatientScannerActivity.this.getString(R.string.patient_scanner_label_confirm,
		    				patient.getName(),
		    				patient.getFirstName());
	    		} else {
	    			java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(getApplicationContext());
	    			String sDate = format.format(patient.getBirthday());
					message = PatientScannerActivity.this.getString(R.string.patient_scanner_label_confirm_birthdate,
		    				patient.getName(),
		    				patient.getFirstName(),
		    				sDate);
	    		}
	    		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(PatientScannerActivity.this)
	    			.setMessage(message)
	    			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							checkPatient(patient);
						}
					})
	    			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
			                // Declining ends the attempt by clearing reading and hiding the
			                // spinner. Confirming continues with the same patient checks as an
			                // unverified scan.
			                reading = false;
			                hideProgressDialog();
						}
					})
	    			.create();
	    		
	    		dialog.show();
	    	} else {
	    		checkPatient(patient);
		    }
	    }

	    @Override
	    protected void onFailExecute(Exception e) {
	        Resources resources = getResources();
	        String message = resources.getString(R.string._error);
	        // Same message choice as the QR task, so IPE errors reach the user verbatim.
	        if (e instanceof DaoException) {
	        	message = e.getMessage();
	        }
	        reading = false;
	        Toast.makeText(PatientScannerActivity.this, message, Toast.LENGTH_LONG).show();
			hideProgressDialog();

	    }
	}

	/**
	 * Create the intent starting the patient scanner
     *
     * @param type the accepted barcode formats
     * @return an intent for PatientScannerActivity
     */
	public static Intent newInstance(Context context, Environment environment, Collection<String> type) {

		// The accepted format names are copied into an ArrayList extra. barcodeResult accepts a
		// scan only when mType contains the scanned format's name(), such as QR_CODE. A null
		// collection throws NullPointerException in the ArrayList constructor.
		Intent intent = new Intent(context, PatientScannerActivity.class);
		// On ajoute les champs de saisies
  		ArrayList<String> extra = new ArrayList<String>(type);
		intent.putStringArrayListExtra("fr.raldario.thuit.activities.ScannerActivity.types", extra);

		return intent;
    }

}
