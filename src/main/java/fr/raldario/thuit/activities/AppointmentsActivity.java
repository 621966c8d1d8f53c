/*
 * Shows one day of appointments for the current sampler and acts as the hub for scanning patients,
 * opening menus and synchronising. mDate (null meaning today) and mOfficePK scope every
 * appointment query. RdvTask fetches the list in the background, trying the REST service and
 * falling back to the local database. onResume, the sync broadcast receiver and the replacement
 * spinner reload it from the local database directly. When the sampler has the replacement
 * function, a spinner lists the establishments active now; choosing one rewrites the environment's
 * office, the user's keys and the deposit keys before reloading. onResume registers the receiver
 * and onPause unregisters it, after saving the sampler locally and pushing it to the server.
 */
package fr.raldario.thuit.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.zxing.integration.android.IntentIntegrator;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.sql.UserKeyDaoImpl;
import fr.raldario.core.dao.sql.VideoDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.FloatLabelSpinner;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.adapter.AppointmentsAdapter;
import fr.raldario.thuit.activities.adapter.SamplerEstablishmentAdapter;
import fr.raldario.thuit.activities.analysis.catalog.CatalogAnalysActivity;
import fr.raldario.thuit.activities.menu.PatientMenu;
import fr.raldario.thuit.activities.menu.ThuitMenu;
import fr.raldario.thuit.activities.utils.ContextMenuRecyclerView;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.record.SampleRecordSync;
import fr.raldario.thuit.services.SyncService;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;
import fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl;
import fr.raldario.thuit_core.dao.sql.RacingDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerDaoImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.HttpStatusCodeException;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Implements the swipe listener so that pulling the list down calls onRefresh, which starts a new
 * RdvTask.
 */
public class AppointmentsActivity extends ThuitActivity  implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Variable à l'instance
	 */
	private boolean mAlertPassword;
	/**
	 * Server key of the selected office, taken from the environment in onCreate and again after
	 * each spinner choice. It is passed to every appointment query, and stays null when the
	 * environment has no office.
	 */
	private String mOfficePK;
	/**
	 * Day being shown; null means today. Every loader replaces null with new Date(), and onResume
	 * sets it back to null when it falls on the current day.
	 */
	private Date mDate;

	/**
	 * Cst
	 */
	private static final String EXTRA_ALERT_PASSWORD = "fr.raldario.thuit.activities.AppointmentsActivity.mAlertPassword";
	/**
	 * These keys serve both as intent extras and as saved-state keys, so onCreate reads either
	 * bundle the same way.
	 */
	private static final String EXTRA_DATE = "fr.raldario.thuit.activities.AppointmentsActivity.mDate";
	/**
	 * Log tag used by the error log in onResume.
	 */
	private static final String TAG = "fr.raldario";

	/**
	 * Menu contextuel du patient.
	 */
	private ThuitMenu<PatientBeans> mContextMenu;

	/**
	 * Views
	 */
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * This divider, layout and spinner are only looked up in replacement mode, so in any other
     * mode they stay null.
     */
    private RelativeLayout mLayoutRemplacement;
    private ContextMenuRecyclerView mRecyclerView;
    private FloatLabelSpinner mSpinnerRemplacement;
    /**
     * Holds the appointment list and also provides the sticky headers. The map action, the context
     * menu and the item listener read appointments back from it by position.
     */
    private AppointmentsAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
	/**
	 * Two parallel lists: the active establishment links and the establishment record loaded for
	 * each one.
	 */
	private SamplerEstablishmentAdapter mSamplerEstablishmentAdapter;
	private View mHrGrey;


	/**
	 * Wires the views, then starts the first background load. The list stays in the refreshing
	 * state until RdvTask reports back.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointments);

        // Récupération des paramètres
        Bundle bundle = getIntent().getExtras();
        // A saved state replaces the intent extras entirely. After recreation, both the date and
        // the password flag come from onSaveInstanceState, not from the launching intent.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        }

		// Must be set before loadSamplerEstablishment runs below, because the spinner's first
		// selection is looked up from this key.
		if (mEnvironment.getOffice() != null) {
			mOfficePK = mEnvironment.getOffice().getServerPK();
		}

        // Defaults to false when the bundle has no such key, so the password dialog only appears
        // when a caller asks for it explicitly.
        mAlertPassword = bundle.getBoolean(EXTRA_ALERT_PASSWORD, false);
        mDate = (Date) bundle.getSerializable(EXTRA_DATE);

		if (mAlertPassword) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.appointments_label_password_title))
					.setMessage(getString(R.string.appointments_label_password))
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();
		}

		// The refresh indicator is turned on right away. RdvTask's success and failure handlers
		// turn it off.
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.apps_swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setRefreshing(true);

		// Only samplers whose function id equals the replacement constant get the establishment
		// chooser. For everyone else, the divider and chooser layout keep the visibility set in
		// the layout file.
		if(mEnvironment.getSampler().getFonctionId().equals(SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT)){
			mHrGrey = findViewById(R.id.apps_hr_grey);
			mLayoutRemplacement = (RelativeLayout) findViewById(R.id.apps_relative_remplacement);
			mSpinnerRemplacement = (FloatLabelSpinner) findViewById(R.id.spinner_remplacement);
			mHrGrey.setVisibility(View.VISIBLE);
			mLayoutRemplacement.setVisibility(View.VISIBLE);
			// Fills the spinner and attaches its listener, which reloads appointments whenever a
			// new establishment is picked.
			loadSamplerEstablishment();
		}

		mRecyclerView = (ContextMenuRecyclerView) findViewById(R.id.apps_list);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mAdapter = new AppointmentsAdapter(this, mEnvironment);
		// The decoration asks the same adapter for header data, so the headers always follow
		// whatever list the adapter holds.
		StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(mAdapter);
		mRecyclerView.addItemDecoration(headersDecoration);
		// Tap and long-press events go through selectedListener, defined near the end of the
		// class.
		mAdapter.setSelectedListener(selectedListener);
        mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setFocusable(false);
		// Registering the list lets the long press in selectedListener open a context menu, which
		// is then built in onCreateContextMenu.
		registerForContextMenu(mRecyclerView);

		// First load of the list. onResume also reloads from the local database when the activity
		// comes to the foreground.
		new RdvTask().execute();
	}

    /**
     * Draws a counter on the toolbar overflow button showing unread analysis results plus videos.
     * The work is posted to the decor view so it runs after the toolbar views exist.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void overflowBadge() {

        final ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        decor.post(new Runnable() {

            @TargetApi(16)
            @SuppressWarnings("all")
            @Override
            public void run() {

                // Get overflow menu image.
                String buttonDescription = getString(R.string.accessibility_overflow);
                ArrayList<View> outViews = new ArrayList<View>();
                // The overflow button has no id to look up, so it is found through its
                // accessibility content description string.
                decor.findViewsWithText(outViews, buttonDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (outViews.isEmpty()) {
                    // No matching view, for example when there is no overflow button, leaves the
                    // icon untouched.
                    return;
                }
                // Takes the first match and assumes it is an AppCompat image view; onResume
                // catches any error this raises.
                AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);

                long countAnalysis;
                long countVideos = 0;
                try {
					/* Résultat d'analyse */
                    AnalysisResultHeaderDaoImpl analysisResultHeaderDao = new AnalysisResultHeaderDaoImpl(AppointmentsActivity.this);
                    // The final argument of false is passed through to the DAO count as it is.
                    countAnalysis = analysisResultHeaderDao.count(mEnvironment, mEnvironment.getSampler().getServerPK(), false);

					/* VOD */
                    VideoDaoImpl videoDao = new VideoDaoImpl(AppointmentsActivity.this);
                    countVideos = videoDao.count(mEnvironment, false);

                    // The two counts are added and cast to int. For example, 3 analyses and 2
                    // videos give a badge of 5. A total of 0 still replaces the image, but with
                    // the background alone and no number.
                    overflow.setImageDrawable(buildCounterDrawable((int) (countAnalysis + countVideos),
                            R.drawable.ic_menu_moreoverflow_normal_holo_light));
                } catch (DaoException e) {
                    ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
                }
            }
        });
    }

    /**
     * Renders the badge layout offscreen into a bitmap drawable. A backgroundImageId of 0 skips
     * the background, which is how the menu item icons call it; a count of 0 hides the number.
     */
    private Drawable buildCounterDrawable(int count, int backgroundImageId) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.menu_notification_badge_layout, null);

        if (backgroundImageId != 0) {
            view.setBackgroundResource(backgroundImageId);
        }

        TextView textView = (TextView) view.findViewById(R.id.count);
        if (count == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(String.valueOf(count));
        }

        // On API 18 and lower, the view is given explicit layout params before it is measured.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            view.setLayoutParams(new ViewGroup.LayoutParams(view.getMeasuredWidth(), view.getMeasuredHeight()));
        }

        // The inflated view has no parent, so it must be measured with UNSPECIFIED specs and laid
        // out at its natural size by hand. Without this, the drawing cache would have no size to
        // render.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The bitmap is created from the cache before caching is switched off on the next line.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return new BitmapDrawable(getResources(), bitmap);
    }

	/* Spinner Remplacement de l'onglet Mes Rendez-vous */
	private void loadSamplerEstablishment(){
		// Fills the replacement spinner with the sampler's establishment links that are active
		// now, then preselects the current office.
		List<SamplerEstablishmentBeans> samplerEstablishmentList = new ArrayList<>();
		List<EstablishmentSampleBeans> samplerEstablishmentSamples = new ArrayList<>();

		Date now = new Date();

		for(SamplerEstablishmentBeans samplerEstablishment : mEnvironment.getSampler().getSamplerEstablishmentList()){
			// A link is active when its begin date is missing or not after now, and its end date
			// is missing or after now. For example, a link ending at this exact instant is
			// excluded, while one starting at this exact instant is kept.
			if ((samplerEstablishment.getBeginDate() == null || now.after(samplerEstablishment.getBeginDate()) || now.equals(samplerEstablishment.getBeginDate()))
					&& (samplerEstablishment.getEndDate() == null || now.before(samplerEstablishment.getEndDate()))) {
				samplerEstablishmentList.add(samplerEstablishment);

				EstablishmentSampleDaoImpl establishmentSampleDao;
				try {
					establishmentSampleDao = new EstablishmentSampleDaoImpl(this);
					// The establishment record is looked up by the link's establishment id turned
					// into a string. A DAO error is only reported to analytics.
					samplerEstablishmentSamples.add(establishmentSampleDao.findByServerPK(mEnvironment, Long.toString(samplerEstablishment.getEstablishmentSampleId())));
				} catch (DaoException e) {
					((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
				}

			}
		}

		mSamplerEstablishmentAdapter = new SamplerEstablishmentAdapter(this, mEnvironment);
		mSamplerEstablishmentAdapter.setSamplerEstablishments(samplerEstablishmentList);
		mSamplerEstablishmentAdapter.setEstablishmentSamples(samplerEstablishmentSamples);
		// The new adapter is notified once both lists are set, before it is attached to the
		// spinner.
		mSamplerEstablishmentAdapter.notifyDataSetChanged();

		mSpinnerRemplacement.getSpinner().setAdapter(mSamplerEstablishmentAdapter);

		// Position is looked up from mOfficePK, so the spinner opens on the office chosen before,
		// if it is among the active links.
		mSpinnerRemplacement.setSelection(mSamplerEstablishmentAdapter.getPosition(mOfficePK));

		// Each choice switches the whole screen to the chosen establishment. It updates the
		// office, the replacement user key and the default care enterprise, reloads the
		// appointments and rebuilds the deposit keys, in that order.
		mSpinnerRemplacement.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
			@Override
			public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
				UserKeyBeans userKey = null;
				// Finds the first user key whose form field is the replacement one. The loop runs
				// over a copy of the list, and the key is removed and re-added further down.
				for(UserKeyBeans uk : new LinkedList<>(mEnvironment.getUser().getKeys())){
					if(uk.getFormFieldId().equals(UserKeyBeans.REMPLACEMENT_SAMPLER_ESTABLISHMENT_SAMPLE)){
						userKey = uk;
						break;
					}
				}

				// Reads the link back from the same adapter that backs the spinner, at the chosen
				// position.
				SamplerEstablishmentBeans samplerEstablishment = (SamplerEstablishmentBeans) mSamplerEstablishmentAdapter.getItem(position);

				EstablishmentSampleDaoImpl establishmentSampleDao;
				EstablishmentSampleBeans establishment = null;
				try {
					establishmentSampleDao = new EstablishmentSampleDaoImpl(AppointmentsActivity.this);
					establishment = establishmentSampleDao.findByServerPK(mEnvironment, Long.toString(samplerEstablishment.getEstablishmentSampleId()));
				} catch (DaoException e) {
					((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
				}
				// If the lookup failed, the office is set to null, and the check below then keeps
				// mOfficePK at its previous value.
				mEnvironment.setOffice(establishment);

				if(mEnvironment.getOffice() != null){
					mOfficePK = mEnvironment.getOffice().getServerPK();
				}

				// The key is removed, changed and added back at the end of the list, and the user
				// is marked not synchronised. When the user has no such key, nothing is recorded.
				if(userKey != null){
					mEnvironment.getUser().getKeys().remove(userKey);
					userKey.setDataId(samplerEstablishment.getEstablishmentSampleId());
					mEnvironment.getUser().getKeys().add(userKey);
					mEnvironment.getUser().setSync(false);
				}

				// Uses the displayed day, or today when no day is set, just like the other
				// loaders.
				Date now = mDate;
				if(now == null) {
					now = new Date();
				}

				EnterpriseDaoImpl enterpriseDao;
				List<AppointmentBeans> rdvs = null;
				EnterpriseBeans entreprise = null;

				try {
					enterpriseDao = new EnterpriseDaoImpl(AppointmentsActivity.this);
					// Loads the laboratory care default enterprise of the chosen link. The
					// appointments are then loaded with the office key that was just updated.
					entreprise = enterpriseDao.findByServerPK(mEnvironment, Long.toString(samplerEstablishment.getLaboratoryCareDefaultId()));
					AppointmentDaoImpl appointmentDao = new AppointmentDaoImpl(AppointmentsActivity.this);
					rdvs = appointmentDao.findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK(), mOfficePK, now);
				} catch (DaoException e) {
					((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
				}
				// Set even when null, so a failed lookup clears any earlier default enterprise.
				mEnvironment.setEstablishmentCareDefault(entreprise);
				mAdapter.setAppointments(rdvs);
				mAdapter.notifyDataSetChanged();

				//TRAITEMENT RACING
				resetRacingKey();
			}

			// Clearing the spinner selection changes nothing.
			@Override
			public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {

			}
		});
	}

	/* sert au traitement de la racing de l'onglet  remplacement. */
	/* on delete tous les UserKey de type SAMPLER_KEY_DEPOSITPLACE / _PHARMACIE / _LABORATORYCARE*/
	/* pour ne pas doublonner des racings */
	/* on recrée les UserKey de type SAMPLER_KEY_DEPOSITPLACE / _PHARMACIE / _LABORATORYCARE en fonction du  racing de l'établissement remplacé */
	private void resetRacingKey(){
		// Removes every laboratory care and deposit place key before rebuilding them from the
		// current office's deposit racing, so switching offices never leaves keys from the
		// previous one. The loop runs over a copy because it removes entries from the user's own
		// list.
		for(UserKeyBeans uk : new LinkedList<>(mEnvironment.getUser().getKeys())){
			if(uk.getFormFieldId().equals(UserKeyBeans.SAMPLER_KEY_LABORATORYCARE)
					||uk.getFormFieldId().equals(UserKeyBeans.SAMPLER_KEY_DEPOSITPLACE_PHARMACIE)
					||uk.getFormFieldId().equals(UserKeyBeans.SAMPLER_KEY_DEPOSITPLACE)){
				mEnvironment.getUser().getKeys().remove(uk);
			}
		}
		/* si l'établissement a une racing de dépôt : delete / recreate*/
		if(mEnvironment.getOffice() != null && mEnvironment.getOffice().getDepositRacingId() != null){
			RacingDaoImpl racingDao;
			RacingBeans racing = null;
			try {
				racingDao = new RacingDaoImpl(this);
				// The racing is looked up by the office's deposit racing id, turned into a string.
				racing = racingDao.findByServerPK(mEnvironment, Long.toString(mEnvironment.getOffice().getDepositRacingId()));
			} catch (DaoException e) {
				((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
			}

			// If no racing is found or the lookup fails, the deposit keys stay removed and none
			// are added back.
			if(racing != null){
				/* Recréation des UserKey*/
				for(RacingDepositBeans rd : racing.getDepositList()){
					// One long-typed key is added per deposit. Its data id is the deposit's server
					// key parsed as a long, and its form field comes from the deposit's entity
					// type through UserKeyDaoImpl.
					final UserKeyBeans userKey = new UserKeyBeans();
					userKey.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);
					// The user's server key is parsed into a Long. A value that is not numeric
					// throws NumberFormatException here.
					userKey.setUserId(Long.valueOf(mEnvironment.getUser().getServerPK()));
					userKey.setDataId(Long.parseLong(rd.getDeposit().getServerPK()));
					userKey.setFormFieldId(UserKeyDaoImpl.recoverFormField(rd.getDeposit().getEntityType()));
					mEnvironment.getUser().getKeys().add(userKey);
				}
			}
		}
	}

    // Permission

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the system's permission answer on to Nammu, which the camera and call permission
        // checks below use for their callbacks.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	// Actions

    public void onPatientClick(View v) {
        // Opens the patient list screen.
        Intent intent = PatientsActivity.newInstance(this);
        startActivity(intent);
    }

    /**
     * Asks for camera permission, with the QR code explanation, before scanning. A refusal only
     * shows an error dialog.
     */
    public void onQrcodeClick(View fab) {
        PermissionRequest.checkCameraPermission(this, R.string.permission_label_camera_rationale_qrcode, new PermissionCallback() {
            @Override
            public void permissionGranted() {
                // A single-element list limits the scanner to QR codes.
                Intent intent = PatientScannerActivity.newInstance(AppointmentsActivity.this, mEnvironment, Collections.singletonList(IntentIntegrator.QR_CODE));
                // Request code SCANNER_REQUEST. onActivityResult here only acts on APPOINTMENTS_SYNC_REQUEST.
                startActivityForResult(intent, ActivityRequest.SCANNER_REQUEST);
            }

            @Override
            public void permissionRefused() {
                new AlertDialog.Builder(AppointmentsActivity.this)
                        .setTitle(getString(R.string._error))
                        .setMessage(getString(R.string.permission_error_camera))
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Same flow as the QR code button, except that the scanner accepts the one-dimensional barcode
     * formats.
     */
    public void onBarcodeClick(View fab) {
        PermissionRequest.checkCameraPermission(this, R.string.permission_label_camera_rationale_barcode, new PermissionCallback() {
            @Override
            public void permissionGranted() {
                Intent intent = PatientScannerActivity.newInstance(AppointmentsActivity.this, mEnvironment, IntentIntegrator.ONE_D_CODE_TYPES);
                startActivityForResult(intent, ActivityRequest.SCANNER_REQUEST);
            }

            @Override
            public void permissionRefused() {
                new AlertDialog.Builder(AppointmentsActivity.this)
                        .setTitle(getString(R.string._error))
                        .setMessage(getString(R.string.permission_error_camera))
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
        });
    }

	/**
	 * Sauvegarde l'état de l'activité.
	 * @param savedInstanceState à sauvegarder
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// The flag is always saved as false. This way the password alert appears on first
		// creation, but not again after rotation or process recreation.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putSerializable(EXTRA_DATE, mDate);
		savedInstanceState.putSerializable(EXTRA_ALERT_PASSWORD, false);
	}

	// Menu
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_appointments, menu);
		
		// The class name is compared as a string because the support menu class that supports
		// icons in the overflow is not public API. The method is called by reflection; if that
		// fails it is only reported, and the menu shows without icons.
		if(menu.getClass().getSimpleName().equals("MenuBuilder")){
			try {
				Method m = menu.getClass().getDeclaredMethod(
						"setOptionalIconsVisible", Boolean.TYPE);
				m.setAccessible(true);
				m.invoke(menu, true);
			}catch(NoSuchMethodException e) {
				((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
			}catch(IllegalAccessException e) {
				((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
			}catch(InvocationTargetException e) {
				((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
			}
		}

        // Without an emergency number there is nothing to dial, so the call action is hidden.
        if (mEnvironment.getEmergencyPhone() == null) {
            MenuItem actionCall = menu.findItem(R.id.action_apps_call);
            actionCall.setVisible(false);
        }

		// Each badge is rebuilt whenever the menu is created, and onResume's invalidateOptionsMenu
		// triggers that, so the counts follow the local database. A count of 0 keeps the icon set
		// in the menu file.
		MenuItem actionAnalysis = menu.findItem(R.id.action_apps_analysis_result);
		if (actionAnalysis != null) {
			try {
				AnalysisResultHeaderDaoImpl analysisResultHeaderDao = new AnalysisResultHeaderDaoImpl(this);
				long countAnalysis = analysisResultHeaderDao.count(mEnvironment, mEnvironment.getSampler().getServerPK(), false);
				if (countAnalysis > 0) {
					actionAnalysis.setIcon(buildCounterDrawable((int) countAnalysis, 0));
				}
			} catch (DaoException e) {
				((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
			}
		}


		// Same badge logic as the analysis item, using the video count.
		MenuItem vod = menu.findItem(R.id.action_apps_vod);
		if(vod != null) {
			try {
				VideoDaoImpl videoDao = new VideoDaoImpl(this);
				long countVideos = videoDao.count(mEnvironment, false);
				if (countVideos > 0) {
					vod.setIcon(buildCounterDrawable((int) countVideos, 0));
				}
			} catch (DaoException e) {
				((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
			}
		}

		// Returning true makes the menu visible.
		return true;
	}

	/**
	 * Each known item opens its screen or action, and unknown ids go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection.
		switch (item.getItemId()) {

		// Appeler les urgences.
		case R.id.action_apps_call:
			// Log.
			((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
					.setCategory("ui_action")
					.setAction("button_press")
					.setLabel("emergency phone call")
					.build());
			
			// The call is made only once the call permission is granted. A refusal shows an error
			// dialog instead.
			PermissionRequest.checkCallPermission(this, new PermissionCallback() {
                @Override
                public void permissionGranted() {
					// Appel des urgences.
					Intent intent = new Intent(Intent.ACTION_CALL);
					// Builds a tel: URI from the environment's emergency number. The call item is
					// only visible when that number is not null.
					intent.setData(Uri.parse(String.format("tel:%s", mEnvironment.getEmergencyPhone())));
					startActivity(intent);
                }

                @Override
                public void permissionRefused() {
                    new AlertDialog.Builder(AppointmentsActivity.this)
                            .setTitle(getString(R.string._error))
                            .setMessage(getString(R.string.permission_error_phone))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
            });

			return true;

            // Carte.
		case R.id.action_apps_map:
			// Passes a new list built from the adapter's current appointments to the map screen.
			Intent map = MapActivity.newInstance(this, new ArrayList<>(mAdapter.getList()));
			startActivity(map);
			return true;
			
			// Calendrier.
		case R.id.action_apps_calendar:
			Intent calendar = CalendarActivity.newInstance(this);
			startActivity(calendar);
			return true;

			// Synchronisation.
		case R.id.action_apps_sync:
			Intent sync = SynchronizeActivity.newInstance(this);
			// Started for a result, which onActivityResult uses to merge the synchronised
			// appointments.
			startActivityForResult(sync, ActivityRequest.APPOINTMENTS_SYNC_REQUEST);			
			return true;

		// Examens.
		case R.id.action_apps_examens:
			Intent examens = CatalogAnalysActivity.newInstance(this);
			startActivity(examens);
			return true;

		// Résultats d'analyes.
		case R.id.action_apps_analysis_result:
			Intent analysis_result = AnalysisResultsActivity.newInstance(this);
			startActivity(analysis_result);
			return true;
			
			// Préférence.
		case R.id.action_apps_settings:
			Intent settings = SettingsActivity.newInstance(this);
			startActivity(settings);
			return true;

		// Ordo.
			case R.id.action_apps_ordo:
				Intent ordo = RenewablesPrescriptionsActivity.newInstance(this);
				startActivity(ordo);
				return true;
			
		// Commande.
			case R.id.action_apps_orders:
				// Unlike most other cases, this one and the next break out of the switch, so their
				// return value comes from the superclass call below.
				Intent orders = OrdersActivity.newInstance(this);
				startActivity(orders);
				break;

		// Vente privée.
			case R.id.action_apps_private_sales:
				Intent privateSalesIntent = PrivateSalesActivity.newInstance(this);
				startActivity(privateSalesIntent);
				break;

			case R.id.action_apps_vod:
				Intent vodIntent = VideoActivity.newInstance(this);
				startActivity(vodIntent);
				return true;
		}

		// Any id not handled above, plus the two cases that break, gets its result from the
		// superclass.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the patient menu for the long-pressed row and keeps it in mContextMenu until an item
	 * is picked.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

		// Menu contextuel uniquement sur la liste des rendez-vous
		if (v.getId() == R.id.apps_list) {
			// The position comes from the custom recycler view's menu info, which opened this menu
			// for that row.
			ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) menuInfo;
			AppointmentBeans appointment = mAdapter.getItem(info.position);
            // The constructor argument is passed through unchanged.
            mContextMenu = new PatientMenu(127);
			mContextMenu.fill(this, mEnvironment, menu, appointment.getPatient());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Relies on the menu built in onCreateContextMenu, and then drops it so each long press
		// creates a fresh one.
		boolean result = mContextMenu.onSelectedItem(item);
		mContextMenu = null;
		return result;
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation and never finishes the activity normally.
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.appointments_label_exit_title))
		.setMessage(getString(R.string.appointments_label_exit))
		.setNegativeButton(android.R.string.no, null)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming ends the whole app process at once, not just this activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}).create().show();
	}

	/**
	 * Callback du swipe refresh.
	 */
	@Override
	public void onRefresh() {
		// Called by the swipe layout; starts the same background load as onCreate.
		mSwipeLayout.setRefreshing(true);
		new RdvTask().execute();
	}

	// Life cycle

	@Override
	protected void onResume() {
		// Each return to the foreground redraws the badges, updates the title and registers the
		// sync receiver. It then reloads the list from the local database on the main thread.
		super.onResume();

		try {
			// Catches any Throwable, because overflowBadge depends on finding and casting a view
			// by its description. A failure is only logged.
			overflowBadge();
		} catch (Throwable err) {
			Log.e(TAG, "Erreur lors de la modification du bouton overflowBadge", err);
		}
		// Forces onCreateOptionsMenu to run again, so the menu badges are recomputed.
		invalidateOptionsMenu();

		// Reset date.
		if (mDate != null && DateUtils.isToday(mDate.getTime())) {
			mDate = null;
		}

		// Met à jour la date du rendez-vous.
		if (mDate == null) {
			// The title reads as today when no date is set; otherwise it shows the chosen day in
			// the device's medium date format.
			getSupportActionBar().setTitle(getString(R.string.appointments_title_today));
		} else {			
			java.text.DateFormat formatter = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
			getSupportActionBar().setTitle(formatter.format(mDate));
		}

		// Registers broadcast receivers
		registerReceiver(receiver, new IntentFilter(SampleRecordSync.ACTION_SYNCHRONIZE));

		// Data refresh
		mSwipeLayout.setRefreshing(true);
		// A synchronous local query. The refresh indicator is turned on and off within this call,
		// and a DAO error leaves the current list as it is.
		try {
			Date date = mDate;
			if (date == null) {
				date = new Date();
			}
			AppointmentDaoImpl appointmentDao = new AppointmentDaoImpl(this);
			List<AppointmentBeans> rdvs = appointmentDao.findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK(), mOfficePK, date);
			mAdapter.setAppointments(rdvs);
			mAdapter.notifyDataSetChanged();
		} catch (DaoException e) {
			((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
		}
		mSwipeLayout.setRefreshing(false);
	}

	@Override
	protected void onPause() {
		// Saves the sampler locally first, then starts the server push, and last unregisters the
		// receiver registered in onResume.
		super.onPause();

		try {
			SamplerDaoImpl samplerDao = new SamplerDaoImpl(this);
			samplerDao.save(mEnvironment, mEnvironment.getSampler());
		} catch (DaoException e) {
			((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
		}

		// User synchronization
		new UserSync(this, mEnvironment).execute(mEnvironment.getSampler());

		// Unregister broadcast receivers
		unregisterReceiver(receiver);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the synchronisation screen is handled here.
		super.onActivityResult(requestCode, resultCode, data);
				
		// Retour synchronisation
		if (requestCode == ActivityRequest.APPOINTMENTS_SYNC_REQUEST && resultCode == Activity.RESULT_OK) {
			// Request code APPOINTMENTS_SYNC_REQUEST is the synchronisation started from the menu.
			// The extra name must match the one the sending activity uses, and data is read
			// without a null check whenever the result is OK.
			ArrayList<AppointmentBeans> appointments = (ArrayList<AppointmentBeans>) data.getSerializableExtra(SynchronizeActivity.EXTRA_APPOINTMENTS);
			// Each returned appointment is merged into the adapter, and the list is redrawn once
			// afterwards. RdvTask then reloads the full list.
			for (AppointmentBeans appointmentBeans : appointments) {
				mAdapter.refresh(appointmentBeans);
			}
			mAdapter.notifyDataSetChanged();
			
			// Synchroniser les rdvs
			new RdvTask().execute();
		}
	}

	// Static

	public static Intent newInstance(Context context, Date date) {
		// Opens the screen for a given day with the password alert off. FLAG_ACTIVITY_CLEAR_TOP
		// returns to an existing instance in the back stack, and the date is cut to the start of
		// its day.
		Intent intent = new Intent(context, AppointmentsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_ALERT_PASSWORD, false);
		intent.putExtra(EXTRA_DATE, fr.raldario.core.utils.DateUtils.startOfDay(date));
		return intent;
	}

	/**
	 * Same as above, but the caller chooses whether the password alert shows, and the date is
	 * stored exactly as given.
	 */
	public static Intent newInstance(Context context, Date date, boolean alertPassword) {
		Intent intent = new Intent(context, AppointmentsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_ALERT_PASSWORD, alertPassword);
		intent.putExtra(EXTRA_DATE, date);
		return intent;
	}

	// Receiver

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		// Reloads the local appointments when the sample-record synchronisation broadcast arrives
		// with extras. A broadcast without extras is ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle intentExtras = intent.getExtras();
			if(intentExtras != null) {
				try {
					Date date = mDate;
					if (date == null) {
						date = new Date();
					}
					AppointmentDaoImpl appointmentDao = new AppointmentDaoImpl(AppointmentsActivity.this);
					List<AppointmentBeans> rdvs = appointmentDao.findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK(), mOfficePK, date);
					mAdapter.setAppointments(rdvs);
					mAdapter.notifyDataSetChanged();
				} catch (DaoException e) {
					((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
				}
			}
		}
	};

	// Listeners

	private SelectedListener selectedListener = new SelectedListener() {
		@Override
		public void onSelectedItem(final Context context, Environment environment, View view, int position) {
			// The appointment is read by position from the adapter that drew the row.
			final AppointmentBeans model = mAdapter.getItem(position);
			// Chargement
			final ProgressDialog dlg = new ProgressDialog(context);
			// The dialog cannot be cancelled and is dismissed in both the success and failure
			// callbacks, so the screen stays blocked until the record is built.
			dlg.setCancelable(false);
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setMessage(context.getString(R.string.appointments_label_loading));
			dlg.show();
			// Lancement de l'activité avec le patient
            SampleRecordFactory.create(context, environment, model, new SampleRecordFactory.SampleRecordFactoryCallback() {
                @Override
                public void success(SampleRecord mSampleRecord) {
                    dlg.dismiss();
                    // The built sample record is handed to the appointment screen.
                    startActivity(AppointmentActivity.newInstance(context, mSampleRecord));
                }

                @Override
                public void failure(Exception e) {
                    // A failure only closes the dialog; the exception is not shown or reported
                    // here.
                    dlg.dismiss();
                }
            });
		}

		@Override
		public boolean onLongPressItem(Context context, Environment environment, View view, int position) {
            // Opens the context menu for this position, which calls onCreateContextMenu, then logs
            // the event to analytics.
            mRecyclerView.openContextMenu(position);
            ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
					.setCategory("ui_action")
					.setAction("long_press")
					.setLabel("patient menu")
					.build());
			return true;
		}
	};

	// Asyncs

    private class UserSync extends PadAsyncTask<SamplerBeans, Void, Void> {

        /**
         * Background push of the sampler to the server, started from onPause.
         */
        UserSync(Context context, Environment environment) {
            super(context, environment);
        }

        @Override
        protected Void doIt(SamplerBeans... params) throws DaoException {
            // Only params[0] is used. An HTTP error status passes the sampler to SyncService
            // instead of failing; other errors go to the PadAsyncTask handlers.
            try {
                // Mise à jour du préleveur sur le serveur
                fr.raldario.thuit_core.dao.rest.SamplerDaoImpl samplerDaoRest = new fr.raldario.thuit_core.dao.rest.SamplerDaoImpl(getContext());
                samplerDaoRest.update(getEnvironment(), params[0]);
            } catch (HttpStatusCodeException e) {
                SyncService.sampler(params[0]);
            }
            return null;
        }

        @Override
        protected void onFailExecute(Exception e) {
            // Leaves failure handling entirely to PadAsyncTask.
            super.onFailExecute(e);
        }
    }

	/**
	 * Background load of the displayed day's appointments. It prefers the server result and keeps
	 * the local one when the server answers with an HTTP error status.
	 */
	private class RdvTask extends PadAsyncTask<Void, List<AppointmentBeans>, List<AppointmentBeans>> {

		private static final String TAG = "fr.raldario";

		/**
		 * Bound to this activity and its environment, which PadAsyncTask gets through its
		 * constructor.
		 */
		RdvTask() {
			super(AppointmentsActivity.this, AppointmentsActivity.this.mEnvironment);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The refresh indicator is posted to the swipe layout so it turns on after any pending
			// layout work.
			mSwipeLayout.post(new Runnable() {
				@Override
				public void run() {
					mSwipeLayout.setRefreshing(true);
				}
			});
		}

		@Override
		protected List<AppointmentBeans> doIt(Void... params) throws DaoException, LoginException, UpdateException, ResetException {
			// Uses the displayed day, or today when none is set.
			Date date = mDate;
			if (date == null) {
				date = new Date();
			}
			AppointmentDaoImpl appointmentDao = new AppointmentDaoImpl(AppointmentsActivity.this);
			// Loaded first so the local list is ready as a fallback.
			List<AppointmentBeans> rdvs = appointmentDao.findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK(), mOfficePK, date);
			try {
				fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl appointmentDaoRest = new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(AppointmentsActivity.this);
				// A successful server call replaces the local list. Exceptions other than
				// HttpStatusCodeException leave doIt and go to the matching handler below.
				rdvs = appointmentDaoRest.findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK(), mOfficePK, date);
			} catch (HttpStatusCodeException e) {
				// En cas d'erreur serveur, on garde les rendez-vous locaux
			}
			return rdvs;
		}

		@Override
		protected void onSuccessExecute(List<AppointmentBeans> rdvs) {
			// The result replaces the adapter's list, and the refresh indicator stops.
			mAdapter.setAppointments(rdvs);
			mAdapter.notifyDataSetChanged();

			mSwipeLayout.setRefreshing(false);
		}
		
		@Override
		protected void onFailExecute(Exception e) {
			// A generic failure only stops the indicator and keeps the list already shown.
			mSwipeLayout.setRefreshing(false);
		}
		
		@Override
		protected void onLoginFailExecute(LoginException e) {
			// The indicator stops before the superclass handles the login failure.
			mSwipeLayout.setRefreshing(false);
			super.onLoginFailExecute(e);
		}
		
		@Override
		protected void onUpdateException(UpdateException e) {
			// The indicator stops before the superclass handles the update exception.
			mSwipeLayout.setRefreshing(false);
			super.onUpdateException(e);
		}
		
		@Override
		protected void onResetException(ResetException e) {
			// The indicator stops before the superclass handles the reset exception.
			mSwipeLayout.setRefreshing(false);
			super.onResetException(e);
		}
	}
}
