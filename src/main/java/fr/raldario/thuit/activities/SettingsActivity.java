/*
 * Builds a settings screen of four blocks for the current sampler: an appointment subtitle chooser
 * kept as a user key, and three pickers (laboratory care, pharmacy, deposit) that each open
 * DepositActivity with a name-sorted list of enterprises. onCreate resolves the office's racing
 * and a laboratory-care id once. When that racing exists, the pickers narrow their lists to its
 * deposits, and they query the database again on every click. Leaving the screen by back or by the
 * home button saves the sampler locally, starts a background upload of it and finishes the
 * activity without waiting for the upload.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecordSync;
import fr.raldario.thuit.services.SyncService;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl;
import fr.raldario.thuit_core.dao.sql.RacingDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerEstablishmentDaoImpl;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.web.client.HttpStatusCodeException;

public class SettingsActivity extends ThuitActivity {

	private static final String TAG = "fr.raldario";

	/**
	 * These are the clickable subtitle block and its value label. The other three blocks are wired
	 * or hidden in onCreate, depending on the sampler and the office.
	 */
	private RelativeLayout mAppointmentSubtitle;
	private TextView mAppointmentSubtitleValue;
	private RelativeLayout mLaboratoryCare;
	private RelativeLayout mPharmacy;
	private RelativeLayout mDeposit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		mAppointmentSubtitle = (RelativeLayout) findViewById(R.id.settings_block_appointment_subtitle);
		mAppointmentSubtitleValue = (TextView) findViewById(R.id.settings_label_appointment_subtitle_value);
		mLaboratoryCare = (RelativeLayout) findViewById(R.id.settings_block_laboratory_care);
		mPharmacy = (RelativeLayout) findViewById(R.id.settings_block_pharmacy);
		mDeposit = (RelativeLayout) findViewById(R.id.settings_block_deposit);

		// This runs before the DAO lookups below, so the subtitle chooser is wired even when those
		// lookups fail.
		appointmentSubtitle();

		// Both values stay null when no office is set. A null racingId hides the laboratory block,
		// and a null racing leaves every picker list unfiltered.
		RacingBeans racing = null;
		String racingId = null;
		// One catch covers both lookups. If the first throws, both values stay null; if only the
		// racing lookup throws, racingId keeps its value and racing stays null. Either way the
		// error is sent to the tracker as non-fatal.
		try {
			// Replacement samplers take the id from the sampler-establishment row of the current
			// office, converted to a string. Other samplers use their own stored value.
			if (mEnvironment.getSampler().getFonctionId().equals(SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT)) {
				racingId = mEnvironment.getOffice() == null ? null : Long.toString(new SamplerEstablishmentDaoImpl(this).findByEstablishmentSample(mEnvironment, Long.valueOf(mEnvironment.getOffice().getServerPK())).getLaboratoryCareMultipleId());
			} else {
				racingId = mEnvironment.getSampler().getLaboratoryCareMultiplePK();
			}
			if (mEnvironment.getOffice() != null && mEnvironment.getOffice().getDepositRacingId() != null) {
				racing = new RacingDaoImpl(this).findByServerPK(mEnvironment, Long.toString(mEnvironment.getOffice().getDepositRacingId()));
			}
		} catch (DaoException e) {
			((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
		}

		// Each block keeps the values resolved above, while its list is rebuilt at click time.
		laboratoryCare(racing, racingId);
		pharmacy(racing);
		deposit(racing);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		backAction();
	}

	/**
	 * The local save comes first, so the sampler is stored even if the upload fails. A failed save
	 * is only reported, and the upload still starts. finish() runs at once while UserSync
	 * continues in the background.
	 */
	private void backAction() {
		try {
			new SamplerDaoImpl(SettingsActivity.this).save(mEnvironment, mEnvironment.getSampler());
		} catch (DaoException e) {
			((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
		}
		new UserSync(this, mEnvironment).execute(mEnvironment.getSampler());
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				backAction();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void appointmentSubtitle() {
		// Type of information we display instead of subtitle
		UserKeyBeans subtitleType = null;
		// This searches a LinkedList copy of the user's keys for the first subtitle key. The loop
		// only reads, and the original collection changes only when no key is found.
		for (Iterator<UserKeyBeans> it = new LinkedList<UserKeyBeans>(mEnvironment.getUser().getKeys()).iterator(); it.hasNext(); ) {
			UserKeyBeans key = it.next();
			if (key.getFormFieldId().equals(UserKeyBeans.APPOINTMENT_SUBTITLE)) {
				subtitleType = key;
				break;
			}
		}
		// With no stored choice, a key defaulting to the hour display is created and added to the
		// user's keys, so later selections update an object the user holds.
		if (subtitleType == null) {
			subtitleType = new UserKeyBeans();
			subtitleType.setFormFieldId(UserKeyBeans.APPOINTMENT_SUBTITLE);
			subtitleType.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);
			subtitleType.setUserId(Long.valueOf(mEnvironment.getUser().getServerPK()));
			subtitleType.setDataId(UserKeyBeans.APPOINTMENT_SUBTITLE_HOUR);
			mEnvironment.getUser().getKeys().add(subtitleType);
		}
		final UserKeyBeans key = subtitleType;

		// The AtomicInteger is a mutable holder shared with the listeners, where 0 means hour and
		// 1 means address. Any data id other than the hour one is shown as address.
		final AtomicInteger selected = new AtomicInteger();
		if (subtitleType.getDataId().equals(UserKeyBeans.APPOINTMENT_SUBTITLE_HOUR)) {
			mAppointmentSubtitleValue.setText(getString(R.string.settings_label_appointment_subtitle_hour));
			selected.set(0);
		} else {
			mAppointmentSubtitleValue.setText(getString(R.string.settings_label_appointment_subtitle_address));
			selected.set(1);
		}

		mAppointmentSubtitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This order must match the indices kept in selected: hour at 0, address at 1.
				final String[] values = new String[] {
					getString(R.string.settings_label_appointment_subtitle_hour),
					getString(R.string.settings_label_appointment_subtitle_address)
				};

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsActivity.this);
				alertDialog.setTitle(R.string.settings_label_appointment_subtitle);
				alertDialog.setSingleChoiceItems(values, selected.get(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAppointmentSubtitleValue.setText(values[which]);
						selected.set(which);
						if (which == 0) {
							key.setDataId(UserKeyBeans.APPOINTMENT_SUBTITLE_HOUR);
						} else if (which == 1) {
							key.setDataId(UserKeyBeans.APPOINTMENT_SUBTITLE_ADDRESS);
						}
						try {
							// The sampler is saved, then ACTION_SYNCHRONIZE is broadcast with a
							// result extra of -1. That extra makes getExtras() non-null, which
							// SynchronizeActivity's receiver needs before reloading its list. A
							// failed save sends no broadcast.
							new SamplerDaoImpl(SettingsActivity.this).save(mEnvironment, mEnvironment.getSampler());

							Intent intent = new Intent(SampleRecordSync.ACTION_SYNCHRONIZE);
							intent.putExtra(SampleRecordSync.NOTIFICATION_RESULT, -1);
							sendBroadcast(intent);
						} catch (DaoException e) {
							((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
						}
						dialog.dismiss();
					}
				});
				alertDialog.setCancelable(true);
				// The positive button carries the cancel label and only closes the dialog. A
				// selection is already applied when its item is tapped.
				alertDialog.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.create().show();
			}
		});
	}

	private void laboratoryCare(final RacingBeans pRacing, final String laboratoryCareId) {
		// The block is shown only when the id is the string "0"; null or any other value hides it.
		if (laboratoryCareId != null && "0".equals(laboratoryCareId)) {
			mLaboratoryCare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent;
						List<EnterpriseBeans> pResults = new EnterpriseDaoImpl(SettingsActivity.this).findByEntityType(mEnvironment, -112l);
						// The TreeSet orders entries by name ignoring case. Names that match this
						// way collapse to the first one added, so "Lab A" and "lab a" give one
						// entry.
						Collection<EnterpriseBeans> results = new TreeSet<EnterpriseBeans>(new Comparator<EnterpriseBeans>() {
							@Override
							public int compare(EnterpriseBeans leftValue, EnterpriseBeans rightValue) {
								return leftValue.getName().compareToIgnoreCase(rightValue.getName());
							}
						});
						// With a racing, only enterprises whose server key matches one of its
						// deposits are kept. For example, deposits 5 and 9 checked against
						// enterprises 5, 7 and 9 keep 5 and 9.
						if (pRacing != null) {
							Boolean defautValueBool = false;
							for (RacingDepositBeans depositBean : pRacing.getDepositList()) {
								for (EnterpriseBeans pResult : pResults) {
									if (depositBean.getDeposit().getServerPK().equals(pResult.getServerPK())) {
										results.add(pResult);
										if (mEnvironment.getEstablishmentCareDefault().getServerPK().equals(pResult.getServerPK())) {
											defautValueBool = true;
										}
									}
								}
							}
							// The default care establishment is added when no kept entry matched
							// it. If the default is 7 in the example above, the list becomes 5, 7
							// and 9 in name order.
							if (!defautValueBool) {
								results.add(mEnvironment.getEstablishmentCareDefault());
							}
							// The last argument is true only in the branch where the list was
							// narrowed to the racing.
							intent = DepositActivity.newInstance(SettingsActivity.this, R.string.deposit_title_laboratorycare, results, true, true);
						} else {
							// Without a racing, the query result is passed as returned, not as the
							// name-sorted set.
							intent = DepositActivity.newInstance(SettingsActivity.this, R.string.deposit_title_laboratorycare, pResults, true, false);
						}
						startActivity(intent);
					} catch (DaoException e) {
						((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
					}
				}
			});
		} else {
			mLaboratoryCare.setVisibility(View.GONE);
		}
	}

	/**
	 * The pharmacy block is always shown. Its list is built like the laboratory one, but from two
	 * entity types and with no default entry added.
	 */
	private void pharmacy(final RacingBeans pRacing) {
		mPharmacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent;
					List<EnterpriseBeans> pResults = new EnterpriseDaoImpl(SettingsActivity.this).findByEntityType(mEnvironment, -321l, -70026l);
					Collection<EnterpriseBeans> results = new TreeSet<EnterpriseBeans>(new Comparator<EnterpriseBeans>() {
						@Override
						public int compare(EnterpriseBeans leftValue, EnterpriseBeans rightValue) {
							return leftValue.getName().compareToIgnoreCase(rightValue.getName());
						}
					});
					if (pRacing != null) {
						for (RacingDepositBeans depositBean : pRacing.getDepositList()) {
							for (EnterpriseBeans pResult : pResults) {
								if (depositBean.getDeposit().getServerPK().equals(pResult.getServerPK())) {
									results.add(pResult);
								}
							}
						}
						intent = DepositActivity.newInstance(SettingsActivity.this, R.string.deposit_title_depositplace, results, false, true);
					} else {
						// Without a racing every result goes in, still sorted and deduplicated by
						// name.
						for (EnterpriseBeans pResult : pResults) {
							results.add(pResult);
						}
						intent = DepositActivity.newInstance(SettingsActivity.this, R.string.deposit_title_depositplace, results, false, false);
					}
					startActivity(intent);
				} catch (DaoException e) {
					((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
				}
			}
		});
	}

	private void deposit(final RacingBeans pRacing) {
		// This block is shown only when the sampler's collector key is the string "0"; otherwise
		// it is hidden.
		if ("0".equals(mEnvironment.getSampler().getCollectorPK())) {
			mDeposit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent;
						List<EstablishmentSampleBeans> pHeadquarters = new EstablishmentSampleDaoImpl(SettingsActivity.this).findCollector(mEnvironment);
						List<EnterpriseBeans> pCentreRCP = new EnterpriseDaoImpl(SettingsActivity.this).findByEntityType(mEnvironment, -321l);
						Collection<EnterpriseBeans> results = new TreeSet<EnterpriseBeans>(new Comparator<EnterpriseBeans>() {
							@Override
							public int compare(EnterpriseBeans leftValue, EnterpriseBeans rightValue) {
								return leftValue.getName().compareToIgnoreCase(rightValue.getName());
							}
						});
						if (pRacing != null) {
							// For each racing deposit both lists are scanned, so a match from
							// either source is kept. Names that are equal across the two sources
							// still collapse to one entry.
							for (RacingDepositBeans depositBean : pRacing.getDepositList()) {
								for (EstablishmentSampleBeans pHeadquarter : pHeadquarters) {
									if (depositBean.getDeposit().getServerPK().equals(pHeadquarter.getServerPK())) {
										results.add(pHeadquarter);
									}
								}
								for (EnterpriseBeans pCentre : pCentreRCP) {
									if (depositBean.getDeposit().getServerPK().equals(pCentre.getServerPK())) {
										results.add(pCentre);
									}
								}
							}
							intent = DepositActivity.newInstance(SettingsActivity.this, R.string.deposit_title_depositplace, results, false, true);
						} else {
							for (EstablishmentSampleBeans pHeadquarter : pHeadquarters) {
								results.add(pHeadquarter);
							}
							for (EnterpriseBeans pCentre : pCentreRCP) {
								results.add(pCentre);
							}
							intent = DepositActivity.newInstance(SettingsActivity.this, R.string.deposit_title_depositplace, results, false, false);
						}
						startActivity(intent);
					} catch (DaoException e) {
						((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
					}
				}
			});
		} else {
			mDeposit.setVisibility(View.GONE);
		}
	}

	public static Intent newInstance(Context context) {
		return new Intent(context, SettingsActivity.class);
	}

	/**
	 * Pushes the sampler to the server through PadAsyncTask, using the context and environment
	 * given at creation.
	 */
	private class UserSync extends PadAsyncTask<SamplerBeans, Void, Void> {

		UserSync(Context context, Environment environment) {
			super(context, environment);
		}

		@Override
		protected Void doIt(SamplerBeans... sampler) throws DaoException {
			// This uses the REST SamplerDaoImpl, not the SQL one imported above. An HTTP error
			// status hands the sampler to SyncService.sampler instead, while a DaoException
			// propagates to PadAsyncTask.
			try {
				new fr.raldario.thuit_core.dao.rest.SamplerDaoImpl(getContext()).update(getEnvironment(), sampler[0]);
			} catch (HttpStatusCodeException e) {
				SyncService.sampler(sampler[0]);
			}
			return null;
		}

		@Override
		protected void onFailExecute(Exception e) {
			super.onFailExecute(e);
		}
	}
}
