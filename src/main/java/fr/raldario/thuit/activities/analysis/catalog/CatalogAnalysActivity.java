/*
 * Shows the analyses a laboratory performs as a searchable list grouped under sticky headers, and
 * opens an analysis's detail when a row's detail button is tapped. onCreate reads the list from
 * the local SQL DAO, hands it to CatalogAnalysisAdapter, then starts a BiologyAnalysisSync, and
 * each swipe-to-refresh starts another. The sync calls the REST colour and analysis DAOs, and on
 * success re-reads the local DAO and pushes the new list into the adapter through setAnalysis.
 * Search text typed in the action bar is passed to the adapter's filter. Each sync outcome handled
 * here clears the refresh spinner.
 */
package fr.raldario.thuit.activities.analysis.catalog;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.core.dao.rest.ColorDaoImpl;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.analysis.AnalysisDetailActivity;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;

import java.util.List;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * This Activity list allow PAD users to select an analysis
 */
public class CatalogAnalysActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "fr.raldario";

    //List View
    private RecyclerView mRecyclerView;
    //Recycler view layout
    private LinearLayoutManager mLayoutManager;
    //Recycler view adapter
    private CatalogAnalysisAdapter mAdapter;
    //SWipe refresh layout
    private SwipeRefreshLayout mSwipeLayout;
    //List of Biology analysis
    private List<BiologyAnalysisBeans> mBiologies;

    /**
     * Ignores the context and environment it is given and uses the activity's mEnvironment
     * instead. The position indexes the adapter's displayed list, which may be filtered, so
     * getItem returns the analysis the user actually sees on that row.
     */
    private SelectedListener mSelectedListener = new SelectedListener() {
        @Override
        public void onSelectedItem(Context context, Environment environment, View v, int position) {
            // On select a row, open new activity to show an analysis detail
            BiologyAnalysisBeans biologyAnalysisBeans = mAdapter.getItem(position);
            context.startActivity(AnalysisDetailActivity.newIntance(context, mEnvironment, biologyAnalysisBeans));
        }

        @Override
        public boolean onLongPressItem(Context context, Environment environment, View v, int position) {
            // Returning false leaves long presses unhandled.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_catalog_analys);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.scan_refresh);
        mSwipeLayout.setOnRefreshListener(this);
        // The spinner is turned on at once because onCreate ends by starting a sync, and every
        // path that follows, including the load-error return, has to turn it off again.
        mSwipeLayout.setRefreshing(true);

        mRecyclerView = (RecyclerView) findViewById(R.id.catalog_list);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);

        BiologyAnalysisDaoImpl biologyAnalysisDao = new BiologyAnalysisDaoImpl(this);
        try {
            // The local read is keyed by the sampler's performing laboratory and runs before any
            // network call, so stored data is displayed first.
            mBiologies = biologyAnalysisDao.findByLaboratory(mEnvironment, mEnvironment.getSampler().getLaboratoryPerformerPK());
        } catch (DaoException e) {
            Log.e(TAG, "Erreur lors du chargement des examens", e);
            Toast.makeText(this, R.string.analysis_pager_error_load_analysis, Toast.LENGTH_SHORT).show();
            mSwipeLayout.setRefreshing(false);
            // Returning here leaves mAdapter null and starts no sync, which is why
            // onSuccessExecute and the search listener check mAdapter before using it.
            return;
        }

        mAdapter = new CatalogAnalysisAdapter(this, mEnvironment, mBiologies);
        // The decoration takes its section ids and header views from the adapter, so rows are
        // grouped by sample nature.
        StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(mAdapter);
        mRecyclerView.addItemDecoration(headersDecoration);

        mAdapter.setSelectedListener(mSelectedListener);

        // specify an adapter
        mRecyclerView.setAdapter(mAdapter);
        // Initial refresh; its success callback replaces the list that was loaded above.
        new BiologyAnalysisSync().execute();
    }

    @Override
    public void onRefresh() {
        new BiologyAnalysisSync().execute();
    }

    /**
     * Refreshes colours and analyses from the server. Every callback below stops the swipe spinner
     * before handing off to the base class.
     */
    class BiologyAnalysisSync extends PadAsyncTask<Void, Void, Void> {
        BiologyAnalysisSync() {
            super(CatalogAnalysActivity.this, mEnvironment);
        }

        @Override
        protected Void doIt(Void... voids) throws DaoException, LoginException, UpdateException, ResetException {

            // An HTTP status error is caught and doIt returns normally, so onSuccessExecute still
            // reloads and shows the local data. The other declared exceptions leave doIt and reach
            // the matching fail callbacks.
            try {
                // Appel des colors
                ColorDaoImpl colorDao = new ColorDaoImpl(CatalogAnalysActivity.this);
                // Colours are requested first, and the result is not kept here.
                colorDao.find(mEnvironment);
                // Appel des analyses
                fr.raldario.core.dao.rest.BiologyAnalysisDaoImpl biologyAnalysisDao = new fr.raldario.core.dao.rest.BiologyAnalysisDaoImpl(CatalogAnalysActivity.this);
                // The returned list is discarded; the displayed list is re-read from the local DAO
                // in onSuccessExecute.
                biologyAnalysisDao.findByLaboratory(mEnvironment, mEnvironment.getSampler().getLaboratoryPerformerPK());
            } catch (HttpStatusCodeException e) {
                // Erreur HTTP : on garde les données locales
                return null;
            }
            return null;
        }

        @Override
        protected void onSuccessExecute(Void result) {
            // If the local read fails, the failure is sent as a non-fatal exception through the
            // application's analytics tracker, and the list already on screen stays as it is.
            try {
                BiologyAnalysisDaoImpl biologyAnalysisDao = new BiologyAnalysisDaoImpl(CatalogAnalysActivity.this);
                mBiologies = biologyAnalysisDao.findByLaboratory(mEnvironment, mEnvironment.getSampler().getLaboratoryPerformerPK());
                // setAnalysis also clears any search filter in effect.
                if (mAdapter != null) mAdapter.setAnalysis(mBiologies);
            } catch (DaoException e) {
                ((ThuitApplication) getApplication()).getDefaultTracker()
                        .send(new HitBuilders.ExceptionBuilder()
                        .setDescription(StackTraceUtils.print(e))
                        .setFatal(false)
                        .build());
            }
            // Runs whether or not the reload succeeded.
            mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onFailExecute(Exception e) {
            mSwipeLayout.setRefreshing(false);
            super.onFailExecute(e);
        }

        @Override
        protected void onLoginFailExecute(LoginException e) {
            mSwipeLayout.setRefreshing(false);
            super.onLoginFailExecute(e);
        }

        @Override
        protected void onUpdateException(UpdateException e) {
            mSwipeLayout.setRefreshing(false);
            super.onUpdateException(e);
        }

        @Override
        protected void onResetException(ResetException e) {
            mSwipeLayout.setRefreshing(false);
            super.onResetException(e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_catalog_analysis, menu);

        // On instaure les menus
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The menu's search item must carry a support SearchView as its action view; otherwise
        // this cast fails.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Keeps the search field expanded instead of showing only an icon.
        searchView.setIconifiedByDefault(false);

        // On change de listener pour transmettre a la liste
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                System.out.println("on text chnge text: " +  s);
                // Every keystroke refilters the list. mAdapter is null when the initial local load
                // failed.
                if (mAdapter != null) mAdapter.getFilter().filter(s);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                System.out.println("on query submit: " + s);
                // Submitting is consumed and changes nothing, because filtering already follows
                // each text change.
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the catalogue.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * New Intance
     *
     * @param context context used to build the intent
     * @return intent starting this activity
     */
    public static Intent newInstance(Context context) {

        // Needs no extras, because the laboratory comes from the environment.
        return new Intent(context, CatalogAnalysActivity.class);
    }

}
