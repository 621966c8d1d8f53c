/*
 * Shows the sampler's patients as a paged list with sticky headers that can be filtered. The list
 * is filled first from the local SQL DAO. onCreate loads the first page of up to LIMIT_SQL rows on
 * the UI thread, attaches the adapter, may force a birth-date prompt, and then starts PatientTask,
 * which calls the REST patient DAO before re-reading the first local page. Every filter control
 * (search text, sex toggles, death toggle, birth-date dialog, context-menu close) writes into the
 * one shared mFilter and then reruns the adapter's filter. Scrolling to the end appends further
 * pages. A tap builds a sample record and opens the appointment screen, while a long press opens a
 * patient context menu.
 */
package fr.raldario.thuit.activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.utils.Asynchronous;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.adapter.PatientAdapter;
import fr.raldario.thuit.activities.menu.PatientMenu;
import fr.raldario.thuit.activities.utils.AlertDialogFactory;
import fr.raldario.thuit.activities.utils.ContextMenuRecyclerView;
import fr.raldario.thuit.activities.utils.EndlessRecyclerOnScrollListener;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.rest.PatientSamplerDaoImpl;
import fr.raldario.thuit_core.dao.sql.ThuitPatientDaoImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import pl.tajchert.nammu.Nammu;

public class PatientsActivity extends ThuitActivity
        implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Page size for every local query. A page's offset is (page - 1) * LIMIT_SQL, so page 3 starts
     * at row 400.
     */
    private static final long LIMIT_SQL = 200;

    private static final String TAG = "fr.raldario";

    /**
     * Final and only ever mutated in place: the adapter, PatientTask and the scroll pages all
     * receive this same reference, so each filter change made here reaches every later query.
     */
    private final ThuitPatientDaoImpl.ThuitPatientFilter mFilter = new ThuitPatientDaoImpl.ThuitPatientFilter();

    private PatientAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    private ContextMenuRecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeLayout;

    private PatientMenu mContextMenu;
    /**
     * Cleared whenever the birth-date dialog reports through onDate, even with a null date;
     * onCreateOptionsMenu then hides the search and filter actions.
     */
    private boolean mFilterEnabled = true;

    private SelectedListener selectedListener = new SelectedListener() {
        @Override
        public void onSelectedItem(final Context pContext, Environment pEnvironment, View pView, int pPosition) {
            final PatientBeans patientBeans = mAdapter.getItem(pPosition);
            // The dialog cannot be cancelled, so the list stays blocked until the factory calls
            // back; both callbacks dismiss it.
            final ProgressDialog dialog = new ProgressDialog(pContext);
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(pContext.getString(R.string.appointments_label_loading));
            dialog.show();

            SampleRecordFactory.create(pContext, pEnvironment, patientBeans, new SampleRecordFactory.SampleRecordFactoryCallback() {
                @Override
                public void success(SampleRecord pRecord) {
                    dialog.dismiss();
                    startActivity(AppointmentActivity.newInstance(pContext, pRecord));
                }

                @Override
                public void failure(Exception pE) {
                    // On failure the dialog is dismissed and the user stays on the list.
                    dialog.dismiss();
                }
            });

        }

        @Override
        public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pView, int pPosition) {
            // Opens the menu for this adapter position; onCreateContextMenu reads it back from
            // RecyclerContextMenuInfo.position.
            mRecyclerView.openContextMenu(pPosition);
            ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("long_press")
                    .setLabel("patient menu")
                    .build());

            // Returning true consumes the long press.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patients);

        mSwipeLayout = (SwipeRefreshLayout)findViewById(R.id.patients_swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        // The spinner runs until PatientTask reports back through one of its result callbacks.
        mSwipeLayout.setRefreshing(true);


        mRecyclerView = (ContextMenuRecyclerView)findViewById(R.id.patients_list);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Must come after setLayoutManager, because scrollListener() hands mLayoutManager to the
        // endless-scroll listener.
        mRecyclerView.setOnScrollListener(scrollListener());
        mRecyclerView.setFocusable(false);
        // Needed so openContextMenu on a long press reaches onCreateContextMenu with the
        // patients_list view.
        registerForContextMenu(mRecyclerView);

        // Set before the first query so that the initial page is already restricted. deathday
        // starts as FALSE, which dcdFilter later toggles.
        mFilter.establishmentSamplerPK = getEstablishmentSampler();
        mFilter.deathday = Boolean.FALSE;

        // ----- use of local database for filtering
        List<PatientBeans> patients = new fr.raldario.thuit_core.dao.sql.ThuitPatientDaoImpl(this)
                .findBySampler(mEnvironment, mFilter, 0l, LIMIT_SQL);
        
        mAdapter = new PatientAdapter(this, mEnvironment, mFilter);
        mAdapter.setSelectedListener(selectedListener);
        // The first page is read synchronously, so the list has content before the network sync
        // finishes.
        mAdapter.addAll(patients);
        mRecyclerView.setAdapter(mAdapter);

        StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(mAdapter);
        mRecyclerView.addItemDecoration(headersDecoration);

        // Either control value forces the prompt. With the SKIP value the dialog also receives
        // true for its skip option.
        if(CatalogDao.BIRTHDAY_MANDATORY.toString().equals(mEnvironment.getSampler().getPatientFilterControlPK())
                || CatalogDao.BIRTHDAY_MANDATORY_SKIP.toString().equals(mEnvironment.getSampler().getPatientFilterControlPK())) {
            mandatoryBirthdate();
        }

        // start update with sync
        new PatientTask().execute();
    }

    public void mandatoryBirthdate() {
        // The list is hidden behind the dialog. A date or a skip shows it again, and cancel closes
        // the activity.
        mSwipeLayout.setVisibility(View.INVISIBLE);
        AlertDialogFactory.createBirthdate(PatientsActivity.this, CatalogDao.BIRTHDAY_MANDATORY_SKIP.toString().equals(mEnvironment.getSampler().getPatientFilterControlPK()), new AlertDialogFactory.OnBirthdateListener() {
            @Override
            public void onDate(DialogInterface dialog, Date date) {
                // A null date leaves the filter untouched, but the search is still disabled below.
                if(date!=null) {
                    mFilter.birthday = date;
                    performFilter();
                    mSwipeLayout.setVisibility(View.VISIBLE);
                }
                mFilterEnabled = false;
                invalidateOptionsMenu();
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                PatientsActivity.this.finish();
            }

            @Override
            public void onSkip(DialogInterface dialog) {
                mSwipeLayout.setVisibility(View.VISIBLE);
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Retourne le PK de l'établissement concerné par les patients. <br/>
     * Le PK dépend de la fonction du préleveur : <br/>
     * <ul>
     *     <li>REMPLACEMENT : on prend en clef la clef de remplacement  <code>REMPLACEMENT_SAMPLER_ESTABLISHMENT_SAMPLE</code></li>
     *     <li>Autres : on prend l'établissement du préleveur</li>
     * </ul>
     *
     * @return le PK de l'établissement, ou null si aucune clef de remplacement n'est trouvée
     */
    private String getEstablishmentSampler() {
        // A replacement sampler takes its establishment from the user's keys; every other function
        // uses the sampler's own establishment.
        if(mEnvironment.getSampler().getFonctionId().equals(SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT)) {
            // Iterates over a LinkedList copy of the keys; the first key whose form field matches
            // wins.
            for(UserKeyBeans key : new LinkedList<UserKeyBeans>(mEnvironment.getUser().getKeys())) {
                if(key.getFormFieldId().equals(UserKeyBeans.REMPLACEMENT_SAMPLER_ESTABLISHMENT_SAMPLE))
                    return Long.toString(key.getDataId());
            }
            return null;
        }
        return mEnvironment.getSampler().getEstablishmentSamplerPK();
    }

    private EndlessRecyclerOnScrollListener scrollListener() {
        return new EndlessRecyclerOnScrollListener(mLayoutManager, 100) {
            @Override
            public void onLoadMore(int current_page) {
                // Each extra page is read off the UI thread through Asynchronous with the current
                // mFilter.
                new Asynchronous<Void, Void, List<PatientBeans>>(PatientsActivity.this) {

                    @Override
                    protected List<PatientBeans> doIt(Void... pVoid) throws DaoException, LoginException, UpdateException, ResetException {
                        // For current_page 2 this reads rows 200 to 399.
                        return new fr.raldario.thuit_core.dao.sql.ThuitPatientDaoImpl(PatientsActivity.this)
                                .findBySampler(mEnvironment, mFilter, (current_page - 1) * LIMIT_SQL, LIMIT_SQL);
                    }

                    @Override
                    protected void onSuccessExecute(List<PatientBeans> pPatientBeanses) {
                        // Appends to the rows already loaded rather than replacing them.
                        mAdapter.addAll(pPatientBeanses);
                        mAdapter.notifyDataSetChanged();
                    }
                }.execute();
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports start and stop to Google Analytics so that screen sessions are tracked.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_patients, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Search is wired only while filtering is enabled. invalidateOptionsMenu in
        // mandatoryBirthdate reruns this method to hide it.
        if(mFilterEnabled) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(getTextChangeListener());
        } else {
            searchItem.setVisible(false);
        }

        // The filter-panel action follows the same flag as search.
        menu.findItem(R.id.action_filter).setVisible(mFilterEnabled);
        return super.onCreateOptionsMenu(menu);
    }

    private SearchView.OnQueryTextListener getTextChangeListener() {
        return new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {

                parseSearchText(newText);

                performFilter();
                return true;
            }

            private void parseSearchText(String pText) {
                // 8 digits are taken as a birth date, anything else as a name
                String date = pText.replaceAll("[^\\d]", "" );
                // For example, "12/03/1985" keeps eight digits, "12031985", and takes the date
                // path; "Dupont" or "1203" take the name path with the raw text.
                if(date.length() == 8) {
                    // Clears the name so a date search is not combined with an earlier name.
                    mFilter.name = null;
                    // le format est inconnu, car dépendant d'Android et de la locale.
                    String format = "ddMMyyyy";
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // From API 18 the locale's best pattern for day, month and year decides
                        // the digit order; older versions fall back to ddMMyyyy.
                        format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMyyyy");
                    }

                    // Strips separators so the pattern matches the digits-only string; for
                    // example, dd/MM/yyyy becomes ddMMyyyy.
                    format=format.replaceAll( "[^dMy]", "" );

                    java.text.DateFormat df = new SimpleDateFormat(format, Locale.getDefault());

                    try {
                        // birthday and birthdayString are exclusive. A parsed date clears the
                        // string, and a failed parse keeps the eight digits as text instead.
                        mFilter.birthday = df.parse(date);
                        mFilter.birthdayString = null;
                    } catch (ParseException e) {
                        mFilter.birthday = null;
                        mFilter.birthdayString = date;
                    }
                } else {
                    // The name path clears both birthday fields so that no earlier date stays in
                    // force.
                    mFilter.birthday = null;
                    mFilter.birthdayString = null;
                    mFilter.name = pText;
                }
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so SearchView does not launch a
                // search intent.
                return true;
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_filter:
                // Toggles the filter panel between GONE and VISIBLE; any other state becomes GONE.
                View filterView = findViewById(R.id.patients_filters);
                if(filterView.getVisibility() == View.GONE)
                    filterView.setVisibility(View.VISIBLE);
                else
                    filterView.setVisibility(View.GONE);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v.getId() == R.id.patients_list) {
            ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) menuInfo;
            PatientBeans beans = mAdapter.getItem(info.position);
            // A new menu for each opening, kept in the field so onContextItemSelected can delegate
            // to it.
            mContextMenu = new PatientMenu();
            mContextMenu.setCallback(new PatientMenu.PatientMenuCallBack() {
                @Override
                public void onClose(PatientMenu pMenu, PatientBeans pPatientBeans, int pStatus) {
                    // refresh the list when the menu reports this status flag
                    if((pStatus & 0x80)!=0) {
                        performFilter();
                    }
                }
            });
            mContextMenu.fill(this, mEnvironment, menu, beans);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Relies on onCreateContextMenu having set mContextMenu. It is dropped after one
        // selection.
        boolean b = mContextMenu.onSelectedItem(item);
        mContextMenu = null;
        return b;
    }

    @Override
    public void onRefresh() {
        // A swipe reruns the full sync rather than only the local query.
        new PatientTask().execute();
    }


    public void sexMFilter(View pView)
    {
        sexFilter(pView, "M");

    }

    public void sexFFilter(View pView)
    {
        sexFilter(pView, "F");
    }

    public void sexIFilter(View pView)
    {
        sexFilter(pView, "I");
    }

    private void sexFilter(View pView, String pCode) {
        // Each tap toggles one code in the sex set. Alpha 1.0 marks it included and 0.5 excluded,
        // so tapping M twice removes it and then adds it back.
        if(mFilter.sex.contains(pCode)) {
            mFilter.sex.remove(pCode);
            pView.setAlpha(0.5f);
        } else {
            mFilter.sex.add(pCode);
            pView.setAlpha(1.0f);
        }
        performFilter();
    }


    public void dcdFilter(View pView)
    {
        // Tri-state toggle: null becomes true, otherwise the value is negated. Starting from
        // FALSE, the first tap gives TRUE with full alpha.
        if(mFilter.deathday==null) {
            mFilter.deathday = true;
        } else {
            mFilter.deathday = !mFilter.deathday;
        }

        if(mFilter.deathday) {
            pView.setAlpha(1.0f);
        } else {
            pView.setAlpha(0.5f);
        }
        performFilter();
    }

    private void performFilter() {
        // Passes a null constraint; the criteria changed before this call live only in mFilter,
        // the object given to the adapter's constructor.
        mAdapter.getFilter().filter(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs the sync through PadAsyncTask, which routes login, update and reset exceptions to their
     * own callbacks.
     */
    private class PatientTask extends PadAsyncTask<Void, List<PatientBeans>, Collection<PatientBeans>>
    {

        PatientTask() {
            super(PatientsActivity.this, mEnvironment);
        }

        @Override
        protected List<PatientBeans> doIt(Void... pVoid) throws DaoException, LoginException, UpdateException, ResetException {
            // on recharge l'ensemble des patients
            new PatientSamplerDaoImpl(PatientsActivity.this).findBySampler(mEnvironment);
            // Offset 0 with the current filter, so the result replaces any pages loaded by
            // scrolling.
            List<PatientBeans> patients = new fr.raldario.thuit_core.dao.sql.ThuitPatientDaoImpl(PatientsActivity.this)
                    .findBySampler(mEnvironment, mFilter, 0l, LIMIT_SQL);
            return patients;
        }

        @Override
        protected void onSuccessExecute(Collection<PatientBeans> pPatientBeanses) {
            // A null result leaves the current list as it is.
            if(pPatientBeanses == null)
                return;
            // Clears before adding so that previously appended pages are dropped.
            mAdapter.clear();
            mAdapter.addAll(pPatientBeanses);
            mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onFailExecute(Exception pE) {
            // Each failure path stops the spinner. The login, update and reset paths then pass the
            // exception on to PadAsyncTask's handling through super.
            mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onLoginFailExecute(LoginException pLoginException) {
            mSwipeLayout.setRefreshing(false);
            super.onLoginFailExecute(pLoginException);
        }

        @Override
        protected void onUpdateException(UpdateException pUpdateException) {
            mSwipeLayout.setRefreshing(false);
            super.onUpdateException(pUpdateException);
        }

        @Override
        protected void onResetException(ResetException pResetException) {
            mSwipeLayout.setRefreshing(false);
            super.onResetException(pResetException);
        }
    }

    /**
     * Builds the intent that other screens use to open this activity.
     */
    public static Intent newInstance(Context pContext) {
        return new Intent(pContext, PatientsActivity.class);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands permission results to Nammu so the callbacks given to PermissionRequest can be
        // called.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
