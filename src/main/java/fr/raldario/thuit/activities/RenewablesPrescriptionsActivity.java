/*
 * Lists the renewable prescriptions from the current sampler's appointments under sticky section
 * headers, lets the user download files that are not yet stored, and shows a prescription image
 * full screen. onCreate fills the adapter from the local SQL store. The download button runs
 * RenewablesFilesDownload, which pulls appointments and patient attachments from the server. It
 * then fetches each enclosure that has no local link, rereads the local renewables and hands them
 * to the adapter. The adapter calls back into fullScreen when an image is tapped, and fullScreen
 * overlays that image, loaded from app storage, on the screen.
 */
package fr.raldario.thuit.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.FactDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.adapter.RenewablesPrescriptionsAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.activities.utils.TouchImageView2;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.dao.rest.ThuitFactDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.io.File;
import java.util.List;

public class RenewablesPrescriptionsActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener, RenewablesPrescriptionsAdapter.RenewablCallback {
    /**
     * attributes
     */
    private RecyclerView mRecyclerView;
    private RenewablesPrescriptionsAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * call with the create of the activity
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        List<AppointmentBeans> listA;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renewables_prescriptions);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.renewable_swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setRefreshing(false);
        mRecyclerView = (RecyclerView) findViewById(R.id.renewable_list);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        try {
            // The whole adapter setup sits inside the try, so a DaoException from the local query
            // leaves mAdapter null and no adapter attached; RenewablesFilesDownload creates one on
            // its first successful run.
            listA = new AppointmentDaoImpl(this).findRenewables(mEnvironment);
            mAdapter = new RenewablesPrescriptionsAdapter(this, mEnvironment, this);
            // The header decoration is built around this specific adapter instance, which is why
            // onSuccessExecute adds a new decoration whenever it creates an adapter.
            StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mAdapter);
            mRecyclerView.addItemDecoration(headersDecor);
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.setAppointments(listA);
        } catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(e))
                    .setFatal(false)
                    .build());
        }
    }

    /**
     * create the option menu
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_renewables_prescriptions, menu);
        return true;
    }

    /**
     * call when an option menu is selected
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * return a new instance of the activity
     *
     * @param context
     * @return
     */
    public static Intent newInstance(Context context) {
        return new Intent(context, RenewablesPrescriptionsActivity.class);
    }

    /**
     * call when the download button is pressed
     * re-download unknown file
     *
     * @param view
     */
    public void download(View view) {
        ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("button_press")
                .setLabel("download_renawable")
                .build());
        // The analytics event is sent before the task starts, so presses are counted whether or
        // not the download succeeds.
        new RenewablesFilesDownload().execute();
    }

    /**
     * call when the swipe is refresh
     */
    public void onRefresh() {
        // A swipe reloads nothing; it only stops the spinner, so new data arrives only through the
        // download button.
        mSwipeLayout.setRefreshing(false);
    }

    /**
     * call when an image is clicked
     * display this image on full screen
     *
     * @param p the selected prescription
     */
    public void fullScreen(PrescriptionBeans p) {
        // Without a link there is no local file to load, so the tap is ignored.
        if (p.getLink() == null) {
            return;
        }
        final CoordinatorLayout main = (CoordinatorLayout) findViewById(R.id.renewable_main);
        final TouchImageView2 imgView = new TouchImageView2(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        imgView.setLayoutParams(params);
        // The overlay becomes a child of the root CoordinatorLayout and, with its opaque black
        // background, hides the list underneath.
        main.addView(imgView);
        imgView.setBackgroundColor(0xFF000000);
        // The link is resolved relative to the app's private files directory; Glide shows the
        // placeholder drawable until the image loads, then cross-fades to it.
        File pathA = new File(RenewablesPrescriptionsActivity.this.getFilesDir(), p.getLink());
        Glide.with(this).load(pathA).placeholder(R.drawable.progress_horizontal_thuit).crossFade().into(imgView);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the overlay removes it and returns to the list; each fullScreen call
                // adds a fresh overlay.
                main.removeView(imgView);
            }
        });
    }

    /**
     * class to dowload unknown file
     */
    private class RenewablesFilesDownload extends PadAsyncTask<Void, String, List<AppointmentBeans>> {
        /**
         * Exists only between onPreExecute and a completion handler; it is not cancelable, so the
         * user waits for the whole download chain.
         */
        private ProgressDialog mProgressDialog;

        RenewablesFilesDownload() {
            super(RenewablesPrescriptionsActivity.this, mEnvironment);
        }

        /**
         * call before starting async
         * create the progress dialog
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(RenewablesPrescriptionsActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        }

        /**
         * when call publish progress
         * put message in the progress dialog
         *
         * @param progress
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            mProgressDialog.setMessage(progress[0]);
        }

        /**
         * do it and return list of appointment
         *
         * @param voids no voids
         * @return the list of appointment
         * @throws DaoException
         * @throws LoginException
         * @throws UpdateException
         * @throws ResetException
         */
        @Override
        protected List<AppointmentBeans> doIt(Void... voids) throws DaoException, LoginException, UpdateException, ResetException{
            List<AppointmentBeans> listA = null;

            try {
                publishProgress(getContext().getString(R.string.renewables_prescriptions_label_download_record));
                // The value returned by the server call is not read here; the renewables used
                // below come from the local query that follows.
                new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(RenewablesPrescriptionsActivity.this).findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK());
                publishProgress(getContext().getString(R.string.renewables_prescriptions_label_download_renewable));
                listA = new AppointmentDaoImpl(RenewablesPrescriptionsActivity.this).findRenewables(mEnvironment);
                for (AppointmentBeans a : listA) {
                    // Only appointments whose prescription has no link are downloaded, so files
                    // already present are skipped; for example 5 renewables with 2 null links
                    // cause 2 downloads.
                    if (a.getPrescription().getLink() == null) {
                        new EnclosureDaoImpl(RenewablesPrescriptionsActivity.this).download(mEnvironment, a);
                    }
                }
                // Attachments follow the same pattern: a server call whose result is discarded, a
                // local read, then a download for each fact whose enclosure has no link.
                new ThuitFactDaoImpl(RenewablesPrescriptionsActivity.this).findPatientsAttachments(mEnvironment, mEnvironment.getSampler().getServerPK());
                List<FactBeans> listF = new FactDaoImpl(RenewablesPrescriptionsActivity.this).findAttachments(mEnvironment);
                for (FactBeans f : listF) {
                    if (f.getEnclosure().getLink() == null) {
                        new EnclosureDaoImpl(RenewablesPrescriptionsActivity.this).download(mEnvironment, f);
                    }
                }
            } catch (DaoException e) {
                ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                        .setDescription(StackTraceUtils.print(e))
                        .setFatal(false)
                        .build());
                // Any DaoException stops the remaining steps and returns null, which
                // onSuccessExecute takes as a signal to keep the current list.
                return null;
            }
            return listA;
        }

        /**
         * call in success
         * display new appointment
         * remove progress dialog
         *
         * @param result list of appointment
         */
        @Override
        protected void onSuccessExecute(List<AppointmentBeans> result) {
            if (result != null) {
                // Covers the case where the local read in onCreate failed and no adapter was ever
                // attached.
                if (mAdapter == null) {
                    mAdapter = new RenewablesPrescriptionsAdapter(RenewablesPrescriptionsActivity.this, mEnvironment, RenewablesPrescriptionsActivity.this);
                    mRecyclerView.addItemDecoration(new StickyRecyclerHeadersDecoration(mAdapter));
                    mRecyclerView.setAdapter(mAdapter);
                }
                mAdapter.setAppointments(result);
            }
            // The dialog is dismissed whether or not a list came back.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        /**
         * call in fail
         * remove progress dialog
         */
        @Override
        protected void onFailExecute(Exception e)
        {
            super.onFailExecute(e);
            // A failure leaves the list as it was and only closes the progress dialog.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
