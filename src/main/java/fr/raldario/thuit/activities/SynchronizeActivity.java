/*
 * Lists the current sampler's appointments that are not yet synchronized and, on request, uploads
 * each one through its own SampleRecordSync task. A spinner dialog counts finished uploads through
 * the shared mPending and mTotal counters. Each success stamps the sampler's last-download key and
 * adds the appointment to the activity result. A handler redraws the time since that stamp every
 * second, and a broadcast receiver reloads the list when a synchronization broadcast with extras
 * arrives.
 */
package fr.raldario.thuit.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.adapter.SynchronizeAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordCallback;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.record.SampleRecordSync;
import fr.raldario.thuit.services.SyncService;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerDaoImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SynchronizeActivity extends ThuitActivity {

	private static final String TAG = "fr.raldario";

	/**
	 * This is the key of the result extra that holds mSent. The result is set again after each
	 * successful upload.
	 */
	public static final String EXTRA_APPOINTMENTS = "fr.raldario.thuit.activities.AppointmentSyncActivity.appointments";

	private SynchronizeAdapter mAdapter;

	/**
	 * Appointments sent from this screen, handed back to the list under EXTRA_APPOINTMENTS.
	 */
	private final ArrayList<AppointmentBeans> mSent = new ArrayList<>();

	/**
	 * Dialog shown while uploads started from this screen are running, with their counters.
	 */
	private ProgressDialog mProgress;
	/**
	 * These count the batch in progress: mTotal is the batch size and mPending the uploads not yet
	 * finished. The dialog shows mTotal - mPending, e.g. "2 / 3" after two of three.
	 */
	private int mPending;
	private int mTotal;

	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;

	/**
	 * Date of the last download to print
	 */
	private TextView mLastDownload;

	/**
	 * Main handler for the update of last download value
	 */
	private final Handler handler = new Handler();

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_synchronize);

		// Définition du recyclerView
		mRecyclerView = (RecyclerView) findViewById(R.id.synchronize_list);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		try {
			// If this throws, the list gets an adapter with no appointments.
			List<AppointmentBeans> appointments = new AppointmentDaoImpl(SynchronizeActivity.this).findNotSync(mEnvironment, Long.valueOf(mEnvironment.getSampler().getServerPK()));
			mAdapter = new SynchronizeAdapter(SynchronizeActivity.this, mEnvironment, appointments);
		} catch (DaoException e) {
			mAdapter = new SynchronizeAdapter(SynchronizeActivity.this, mEnvironment, new ArrayList<AppointmentBeans>());
			((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
		}
		mRecyclerView.setAdapter(mAdapter);

		/* Add a BroadcastReceiver */
		registerReceiver(receiver, new IntentFilter(SampleRecordSync.ACTION_SYNCHRONIZE));

		/* Date of the last download */
		mLastDownload = (TextView) findViewById(R.id.synchronize_last_sync);
		// Starts the once-a-second refresh of mLastDownload, which must already be looked up
		// above.
		startLastSyncThread();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_appointment_sync, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen, returning any result set by successful uploads.
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// This registration is matched by the unregister in onPause.
		registerReceiver(receiver, new IntentFilter(SampleRecordSync.ACTION_SYNCHRONIZE));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		// Removes the self-reposting refresh runnable so it stops once the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void synchronize(View view) {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		// Without a connected active network, only a toast is shown.
		if (netInfo != null && netInfo.isConnected()) {
			final ProgressDialog pd = new ProgressDialog(SynchronizeActivity.this);
			// The dialog is non-cancelable, so it stays until the batch is counted down.
			pd.setCancelable(false);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			pd.show();

			// The finally block dismisses the dialog when no upload was started, including the
			// early return when nothing is pending; otherwise the last upload callback does.
			try {
				// A fresh query also refreshes the list on screen before uploading.
				List<AppointmentBeans> appointments = new AppointmentDaoImpl(SynchronizeActivity.this).findNotSync(mEnvironment, Long.valueOf(mEnvironment.getSampler().getServerPK()));
				mAdapter.setAppointments(appointments);
				mAdapter.notifyDataSetChanged();
				int count = appointments.size();
				// An empty batch leaves the counters untouched.
				if (count == 0) {
					return;
				}
				// The dialog and counters are set before any task starts, so each completion can
				// find them.
				mProgress = pd;
				mTotal = count;
				mPending = count;
				pd.setMessage("0 / " + count);
				// Each call only starts an asynchronous task, so the loop returns before the
				// uploads finish.
				for (int i = 0; i < appointments.size(); i++) {
					AppointmentBeans a = appointments.get(i);
					synchronize(a);
				}
				((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("synchronise_upload").setValue(appointments.size()).build());
			} catch (DaoException e) {
				((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
			} finally {
				if (mPending == 0) {
					pd.dismiss();
				}
			}
		} else {
			Toast.makeText(this, R.string.sync_error_no_network, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A success stamps the last-download date, and a failure is ignored here. Every upload, whatever
	 * its outcome, advances the progress.
	 */
	private void synchronize(AppointmentBeans pAppointment) {
		SampleRecord sampleRecord = SampleRecordFactory.create(SynchronizeActivity.this, mEnvironment, pAppointment);
		new SampleRecordSync(SynchronizeActivity.this, mEnvironment, sampleRecord, new SampleRecordCallback() {
			@Override
			public void success(SampleRecord pSampleRecord) {
				updateLastSync();
				mSent.add(pSampleRecord.getAppointment());
				// The result intent is replaced each time with the whole mSent list, so it holds
				// every success so far.
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_APPOINTMENTS, mSent));
			}

			@Override
			public void fail(Exception e) {
			}
		}) {
			@Override
			protected void onPostExecute(AsyncTaskResult<Void> pResult) {
				// uploadDone runs after the parent's own post-execute handling.
				super.onPostExecute(pResult);
				uploadDone();
			}
		}.execute();
	}

	private void uploadDone() {
		// The guard keeps the counter from going below zero when a completion arrives with nothing
		// pending.
		if (mPending > 0) {
			mPending--;
		}
		if (mProgress != null) {
			mProgress.setMessage((mTotal - mPending) + " / " + mTotal);
			if (mPending == 0) {
				mProgress.dismiss();
				// Cleared so that later completions do not update a dismissed dialog.
				mProgress = null;
			}
		}
	}

	private void updateLastSync() {
		UserKeyBeans lastDownload = null;
		for (Iterator<UserKeyBeans> it = mEnvironment.getSampler().getKeys().iterator(); it.hasNext(); ) {
			UserKeyBeans key = it.next();
			if (key.getFormFieldId().equals(UserKeyBeans.KEY_LAST_DOWNLOAD)) {
				lastDownload = key;
				break;
			}
		}
		// When the sampler has no such key, a new date-typed key is created, tied to the current
		// user and added to the user's keys.
		if (lastDownload == null) {
			lastDownload = new UserKeyBeans();
			mEnvironment.getUser().getKeys().add(lastDownload);
			lastDownload.setUser(mEnvironment.getUser());
			lastDownload.setUserId(Long.valueOf(mEnvironment.getUser().getServerPK()));
			lastDownload.setTypeId(UserKeyBeans.KEY_TYP_DATE);
			lastDownload.setFormFieldId(UserKeyBeans.KEY_LAST_DOWNLOAD);
		}
		// The key is stamped with the current time, then the sampler is saved locally and passed
		// to SyncService.sampler. A failed save skips the SyncService step.
		lastDownload.setDataDate(new Date());
		try {
			new SamplerDaoImpl(SynchronizeActivity.this).save(mEnvironment, mEnvironment.getSampler());
			SyncService.sampler(mEnvironment.getSampler());
		} catch (DaoException e) {
			((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
		}
	}

	private void startLastSyncThread() {
		displayLastSync();

		// The runnable reposts itself every 1000 ms on a Handler created with the activity, so it
		// runs on the main thread until onDestroy removes it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				displayLastSync();
				handler.postDelayed(this, 1000);
			}
		});
	}

	private void displayLastSync() {
		UserKeyBeans lastDownload = null;
		for (Iterator<UserKeyBeans> it = mEnvironment.getSampler().getKeys().iterator(); it.hasNext(); ) {
			UserKeyBeans key = it.next();
			if (key.getFormFieldId().equals(UserKeyBeans.KEY_LAST_DOWNLOAD)) {
				lastDownload = key;
				break;
			}
		}

		String text;
		// The never-synced label is used when there is no key or the key has no date.
		if (lastDownload == null || lastDownload.getDataDate() == null) {
			text = getString(R.string.sync_label_last_sync_never);
		} else {
			// The elapsed time is now minus the stamp in milliseconds, so a stamp 90 seconds old
			// passes 90000.
			CharSequence formattedTime = DateUtils.getFormattedTimeInterval(this, System.currentTimeMillis() - lastDownload.getDataDate().getTime());
			text = getString(R.string.sync_label_last_sync, formattedTime);
		}
		mLastDownload.setText(text);
	}

	/**
	 * The BroadcastReceiver is called when a sample is synchronized
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without extras are ignored. SettingsActivity's broadcast always carries
			// one, so it triggers a reload.
			if (intent.getExtras() != null) {
				try {
					List<AppointmentBeans> appointments = new AppointmentDaoImpl(SynchronizeActivity.this).findNotSync(mEnvironment, Long.valueOf(mEnvironment.getSampler().getServerPK()));
					mAdapter.setAppointments(appointments);
					mAdapter.notifyDataSetChanged();
				} catch (DaoException e) {
					((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
				}
			}
		}
	};

	public static Intent newInstance(Context context) {
		return new Intent(context, SynchronizeActivity.class);
	}
}
