/*
 * Lists analysis result headers, either for every patient of the current sampler or, when the
 * intent carries a patient, for that patient only. The list is grouped with sticky headers and has
 * an unread/all filter. onCreate fills the list from the local database and starts
 * AnalysisResultsTask, which syncs patients and result headers from the server and then re-queries
 * the local store; pull-to-refresh starts the same task. The field read is the shared filter that
 * every query passes: false means unread only and null means all. Tapping a row or the read-all
 * button marks rows read, saves them, re-queries and updates the application badge.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.rest.PatientDaoImpl;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.adapter.AbstractAnalysisResultsAdapter;
import fr.raldario.thuit.activities.adapter.AnalysisResultsAdapter;
import fr.raldario.thuit.activities.adapter.AnalysisResultsPatientAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl;

import java.util.List;

public class AnalysisResultsActivity extends ThuitActivity implements
        SwipeRefreshLayout.OnRefreshListener {


    /**
     * Key that the patient variant of newInstance uses; when it is absent, mPatient is null and
     * the screen lists all patients.
     */
    public static final String EXTRA_PATIENT =
            "fr.raldario.thuit.activities.AnalysisResultsActivity.patient";

    private SwipeRefreshLayout mSwipeLayout;

    //UI
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;

    private Button mUnread;
    private Button mAll;

    //Data
    private AbstractAnalysisResultsAdapter mAdapter;
    /**
     * The list the adapter currently shows. onSelectedItem indexes it by adapter position, so it
     * must be replaced together with every setAnalysisResults call.
     */
    private List<AnalysisResultHeaderBeans> mResults;
    private PatientBeans mPatient;

    /**
     * Boxed so it can take a third state. It starts at false, so the first load shows unread
     * results only; showAll sets it to null, and true is never assigned here.
     */
    private Boolean read = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_analysis_results);

        if (savedInstanceState == null) {
            getIntent().getExtras();
        }

        mPatient = (PatientBeans) getIntent().getSerializableExtra(EXTRA_PATIENT);

        //SwipeRefreshLayout
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.analysis_results_swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        //Show spinner
        mSwipeLayout.setRefreshing(true);

        //UI
        mRecyclerView = ((RecyclerView) findViewById(R.id.analysis_results_list));
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mUnread = (Button) findViewById(R.id.analysis_results_unread);
        mAll = (Button) findViewById(R.id.analysis_results_all);

        try {
            // With no patient, the query covers every result of the sampler and the adapter is the
            // general one; otherwise both the query and the adapter are limited to that patient.
            if (mPatient == null) {
                mResults = new AnalysisResultHeaderDaoImpl(this).find(mEnvironment,
                        mEnvironment.getSampler().getServerPK(), read);
                mAdapter = new AnalysisResultsAdapter(this, mEnvironment);
            }
            else {
                mResults = new AnalysisResultHeaderDaoImpl(this).find(mEnvironment,
                        mEnvironment.getSampler().getServerPK(), mPatient.getServerPK(), read);
                mAdapter = new AnalysisResultsPatientAdapter(this, mEnvironment, mPatient);
            }
            mAdapter.setSelectedListener(selectedListener);
            mAdapter.setAnalysisResults(mResults);
            mRecyclerView.setAdapter(mAdapter);

            // The decoration draws group headers from the adapter, so it is attached only after
            // the adapter is set.
            StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mAdapter);
            mRecyclerView.addItemDecoration(headersDecor);
        }
        catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(
                    new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e))
                            .setFatal(false).build());
        }

        // The server sync runs even when the local load above fails.
        new AnalysisResultsTask().execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)  {

        // The home button closes the screen instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reruns the full server sync rather than only the local filter.
        new AnalysisResultsTask().execute();
    }

    /**
     * Does nothing when already showing unread (read is false). From "all" (read is null) it
     * highlights the unread button, sets false and re-queries.
     */
    public void showUnread(View button) {
        if (read != null && read == false)
            return;
        toggle(mUnread, mAll);
        read = false;
        filter();
    }

    /**
     * Does nothing when already showing all; otherwise it highlights this button and clears the
     * filter to null.
     */
    public void showAll(View button) {
        if (read == null)
            return;
        toggle(mAll, mUnread);
        read = null;
        filter();
    }

    /**
     * Gives the first button the filled primary style and the second the outlined white style.
     */
    private void toggle(Button first, Button second) {
        first.setBackgroundColor(getResources().getColor(R.color.primary));
        first.setTextColor(getResources().getColor(R.color.white));
        second.setBackgroundColor(getResources().getColor(R.color.white));
        second.setTextColor(getResources().getColor(R.color.primary));
    }

    /**
     * Runs the server sync in the background. The result of doIt reaches onSuccessExecute, and
     * every failure callback clears the refresh spinner.
     */
    class AnalysisResultsTask extends
            PadAsyncTask<Void, List<AnalysisResultHeaderBeans>, List<AnalysisResultHeaderBeans>> {


        public AnalysisResultsTask() {
            super(AnalysisResultsActivity.this, AnalysisResultsActivity.this.mEnvironment);
        }

        @Override
        protected List<AnalysisResultHeaderBeans> doIt(Void... voids) throws DaoException,
                LoginException, UpdateException, ResetException {

            // When analysis results are disabled in the params, null is returned, and
            // onSuccessExecute then only stops the spinner and leaves the list as it is.
            if (!AnalysisResultsActivity.this.mEnvironment.getParams().isAnalysisResultActive())
                return null;

            try {

                // Fetches patients, then the sampler's result headers, from the server. Their
                // return values are unused: the task's result is the local query below, run with
                // the value of read at that moment.
                new PatientDaoImpl(AnalysisResultsActivity.this).
                        findBySampler(AnalysisResultsActivity.this.mEnvironment);

                new fr.raldario.thuit_core.dao.rest.AnalysisResultHeaderDaoImpl(
                        AnalysisResultsActivity.this).findBySampler(AnalysisResultsActivity.this.mEnvironment,
                        AnalysisResultsActivity.this.mEnvironment.getSampler().getServerPK());

                if (mPatient == null)
                    return new AnalysisResultHeaderDaoImpl(AnalysisResultsActivity.this).
                            find(AnalysisResultsActivity.this.mEnvironment,
                            AnalysisResultsActivity.this.mEnvironment.getSampler().getServerPK(), read);
                else
                    return new AnalysisResultHeaderDaoImpl(AnalysisResultsActivity.this).
                            find(AnalysisResultsActivity.this.mEnvironment,
                            AnalysisResultsActivity.this.mEnvironment.getSampler().getServerPK(),
                            mPatient.getServerPK(), read);

            } catch (DaoException e) {
                ((ThuitApplication) getApplication()).getDefaultTracker().send(
                        new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e))
                                .setFatal(false).build());
                // Database errors are reported and yield null. Login, update and reset exceptions
                // are not caught here and go to the matching callbacks below.
                return null;
            }

        }

        @Override
        protected void onSuccessExecute(List<AnalysisResultHeaderBeans> results) {
            // A null result keeps the current list, but the spinner is still cleared.
            if (results != null) {
                mResults = results;
                mAdapter.setAnalysisResults(mResults);
                mAdapter.notifyDataSetChanged();
            }
            mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onFailExecute(Exception e) {
            mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onLoginFailExecute(LoginException exception) {
            mSwipeLayout.setRefreshing(false);
            // Each of these stops the spinner first and then calls super, so the base class's
            // handling still runs.
            super.onLoginFailExecute(exception);
        }

        @Override
        protected void onUpdateException(UpdateException exception) {
            mSwipeLayout.setRefreshing(false);
            super.onUpdateException(exception);
        }

        @Override
        protected void onResetException(ResetException exception) {
            mSwipeLayout.setRefreshing(false);
            super.onResetException(exception);
        }
    }

    /**
     * Starts the screen in all-patients mode.
     */
    public static Intent newInstance(Context context) {

        return new Intent(context, AnalysisResultsActivity.class);

    }


    public static Intent newInstance(Context context,  PatientBeans patient) {

        Intent intent = new Intent(context, AnalysisResultsActivity.class);
        Bundle args = new Bundle();

        args.putSerializable(EXTRA_PATIENT, patient);
        intent.putExtras(args);

        return intent;

    }

    /**
     * Long presses are not consumed (false is returned). A tap marks the tapped row as read.
     */
    private SelectedListener selectedListener = new SelectedListener() {
        @Override
        public boolean onLongPressItem(Context context, Environment environment, View view, int position) {
            return false;
        }

        @Override
        public void onSelectedItem(Context context, Environment environment, View view,
                                   int position) {
            // position must refer to mResults, which is why mResults and the adapter are always
            // updated together.
            AnalysisResultHeaderBeans result = mResults.get(position);
            read(result);
        }

    };

    /**
     * Re-runs only the local query with the current filter; no server call is made.
     */
    private void filter() {

        try {
            if (mPatient == null) {
                mResults = new AnalysisResultHeaderDaoImpl(this).find(mEnvironment,
                        mEnvironment.getSampler().getServerPK(), read);

            } else {
                mResults = new AnalysisResultHeaderDaoImpl(this).find(mEnvironment,
                        mEnvironment.getSampler().getServerPK(), mPatient.getServerPK(), read);
            }

            mAdapter.setAnalysisResults(mResults);
            mAdapter.notifyDataSetChanged();
        }
        catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(
                    new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e))
                            .setFatal(false).build());
        }
    }

    /**
     * Does nothing for a row already read. Otherwise it saves the flag and re-queries, so under
     * the unread filter the row drops out of the list, and it refreshes the application badge.
     */
    private void read(AnalysisResultHeaderBeans result) {

        if (result.isRead())
            return;

        try {
            result.setRead(true);
            new AnalysisResultHeaderDaoImpl(this).save(mEnvironment, result);

            if (mPatient == null) {
                mResults = new AnalysisResultHeaderDaoImpl(this).find(mEnvironment,
                        mEnvironment.getSampler().getServerPK(), read);
            } else {
                mResults = new AnalysisResultHeaderDaoImpl(this).find(mEnvironment,
                        mEnvironment.getSampler().getServerPK(), mPatient.getServerPK(), read);
            }

            mAdapter.setAnalysisResults(mResults);
            mAdapter.notifyDataSetChanged();
            ((ThuitApplication) getApplication()).updateBadge();
        }
        catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(
                    new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e))
                            .setFatal(false).build());
        }
    }

    /**
     * Marks every row currently listed, which is only the filtered rows, and saves them in one
     * call. Under the unread filter, the re-query then returns an empty list.
     */
    public void readAll(View button) {
        for (AnalysisResultHeaderBeans result : mResults) {
            result.setRead(true);
        }

        try {
            new AnalysisResultHeaderDaoImpl(this).save(mEnvironment, mResults);

            if (mPatient == null) {
                mResults = new AnalysisResultHeaderDaoImpl(this).find(mEnvironment,
                        mEnvironment.getSampler().getServerPK(), read);
            } else {
                mResults = new AnalysisResultHeaderDaoImpl(this).find(mEnvironment,
                        mEnvironment.getSampler().getServerPK(), mPatient.getServerPK(), read);
            }

            mAdapter.setAnalysisResults(mResults);
            mAdapter.notifyDataSetChanged();
            ((ThuitApplication) getApplication()).updateBadge();
        }
        catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(
                    new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e))
                            .setFatal(false).build());
        }
    }

}
