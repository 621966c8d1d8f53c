/*
 * Shows the discounts of a private-sales account in a pull-to-refresh list and opens the matching
 * shop site in a browser. The sampler passerelle record (mSamplerPasserelle) and the passerelle
 * parameters (mPasserelleParams) are read first from the local SQL store. SamplerPasserelleTask
 * then refreshes both over REST on each resume or swipe. Whenever a record is known, DiscountsTask
 * loads the discounts for its VpPk into the adapter. The menu handler and the tasks share two
 * flags, accountEnable and samplerPasserelleExist, which decide whether the account screen opens
 * and whether the site is reached through a server auto-login URL or a fallback address.
 */
package fr.raldario.thuit.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;

import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.adapter.DiscountAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.DiscountBeans;
import fr.raldario.thuit_core.beans.PasserelleParamsBeans;
import fr.raldario.thuit_core.beans.SamplerPasserelleBeans;
import fr.raldario.thuit_core.dao.rest.AutoLoginDaoImpl;
import fr.raldario.thuit_core.dao.rest.DiscountDaoImpl;
import fr.raldario.thuit_core.dao.sql.PasserelleParamsDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerPasserelleDaoImpl;

import java.util.List;

import org.springframework.web.client.ResourceAccessException;

public class PrivateSalesActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * attributes
     */
    private DiscountAdapter mAdapter;
    /**
     * Last discount list fetched by DiscountsTask; it reaches the adapter only in that task's
     * success handler, so a failed fetch leaves the displayed list unchanged.
     */
    private List<DiscountBeans> mDiscounts;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Null until a record is found, first in the local SQL store in onResume and then on the
     * server in SamplerPasserelleTask; every start of DiscountsTask is guarded by a non-null check
     * because that task calls getVpPk() on it.
     */
    private SamplerPasserelleBeans mSamplerPasserelle;
    /**
     * Supplies the fallback shop URL through getVpWsUrl(); while it stays null (local read failed
     * and no server copy assigned yet) the hard-coded address is used instead.
     */
    private PasserelleParamsBeans mPasserelleParams;
    /**
     * Both flags start true, are cleared in onResume when no local record exists, and are set
     * again by a successful SamplerPasserelleTask: accountEnable unconditionally,
     * samplerPasserelleExist only when a record came back.
     */
    private Boolean accountEnable = true;
    private Boolean samplerPasserelleExist = true;

    /**
     * call in the on create of the activity
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_sales);
        try {
            // A DaoException here is only reported to analytics, leaving mPasserelleParams null
            // until SamplerPasserelleTask assigns the server copy.
            mPasserelleParams = new PasserelleParamsDaoImpl(this).find(mEnvironment);
        } catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                        .setDescription(StackTraceUtils.print(e))
                        .setFatal(false)
                        .build());
        }
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.discount_swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        // The spinner is started before any task runs; it is stopped by DiscountsTask on success
        // or failure, or by SamplerPasserelleTask when it finds no record or fails.
        mSwipeLayout.setRefreshing(true);
        RecyclerView rv = (RecyclerView) findViewById(R.id.discount_list);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        rv.setLayoutManager(lm);
        mAdapter = new DiscountAdapter(this, mEnvironment);
        rv.setAdapter(mAdapter);
    }

    /**
     * call in the resume of the activity
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Looks up the local record for the current sampler's server PK; on a DaoException the
            // field keeps what it held before, which is null on the first resume after onCreate.
            mSamplerPasserelle = new SamplerPasserelleDaoImpl(this).findByServerPK(mEnvironment, mEnvironment.getSampler().getServerPK());
        } catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(e))
                    .setFatal(false)
                    .build());
        }
        // No local record means the account screen and the auto-login path stay blocked until the
        // server refresh reports back.
        if (mSamplerPasserelle == null) {
            accountEnable = false;
            samplerPasserelleExist = false;
        }
        // The server refresh always runs; when a local record already exists, discounts are
        // fetched from it at once, and a SamplerPasserelleTask that returns a record then starts a
        // further DiscountsTask with the refreshed value.
        new SamplerPasserelleTask(this, mEnvironment).execute();
        if (mSamplerPasserelle != null) {
            new DiscountsTask(this, mEnvironment).execute();
        }
    }

    /**
     * create option menu
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_private_sales, menu);
        return true;
    }

    /**
     * call when an item is selected
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String url;
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_account) {
            // accountEnable is false only between an onResume that found no local record and the
            // next successful SamplerPasserelleTask, so during that window the user gets a wait
            // message instead of the account screen.
            if (accountEnable) {
                startActivity(AccountPrivateSalesActivity.newInstance(this));
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.private_sales_wait_info_title)
                        .setMessage(R.string.private_sales_wait_info_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
            return true;
        }
        if (id == R.id.action_websit) {
            // With a known record the server is asked for an auto-login URL; otherwise the shop
            // page opens directly, preferring the parameter URL over the fixed address.
            if (samplerPasserelleExist) {
                new AutoLoginTask(this, mEnvironment).execute();
            } else {
                if (mPasserelleParams != null) {
                    url = mPasserelleParams.getVpWsUrl();
                } else {
                    url = "http://www.shop.example";
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * call when the swip is refresh
     */
    @Override
    public void onRefresh() {
        // Same sequence as onResume but without rereading the local store, so it relies on
        // whatever mSamplerPasserelle the last refresh left.
        new SamplerPasserelleTask(this, mEnvironment).execute();
        if (mSamplerPasserelle != null) {
            new DiscountsTask(this, mEnvironment).execute();
        }
    }

    /**
     * get a new instance of the activity
     *
     * @param context
     * @return
     */
    public static Intent newInstance(Context context) {
        // The attached bundle is empty, so the result is a plain explicit intent for this
        // activity.
        Intent intent = new Intent(context, PrivateSalesActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * class to get discounts with network
     */
    private class DiscountsTask extends PadAsyncTask<Void, Void, Void> {
        /**
         * constructor
         *
         * @param context
         * @param environment
         */
        DiscountsTask(Context context, Environment environment) {
            super(context, environment);
        }

        /**
         * do it and return result
         *
         * @param voids no voids
         * @return the result
         * @throws DaoException
         * @throws LoginException
         * @throws UpdateException
         * @throws ResetException
         */
        @Override
        protected Void doIt(Void... voids) throws DaoException, LoginException, UpdateException, ResetException {
            // Callers start this task only after checking mSamplerPasserelle for null, because
            // getVpPk() is read without a check.
            try {
                // A DaoException is reported and then rethrown, so onFailExecute runs instead of
                // pushing the previous mDiscounts.
                mDiscounts = new DiscountDaoImpl(getContext()).findByVpPk(getEnvironment(), mSamplerPasserelle.getVpPk());
            } catch (DaoException e) {
                ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                        .setDescription(StackTraceUtils.print(e))
                        .setFatal(false)
                        .build());
                throw e;
            }
            return null;
        }

        /**
         * call in success
         * set the adapter and the swip
         *
         * @param result
         */
        @Override
        protected void onSuccessExecute(Void result) {
            // The list is swapped into the adapter only here, notifyDataSetChanged redraws every
            // row, and the spinner started in onCreate or by the swipe is stopped.
            mAdapter.setmDiscounts(mDiscounts);
            mAdapter.notifyDataSetChanged();
            mSwipeLayout.setRefreshing(false);
        }

        /**
         * call in fail
         * set the swip
         *
         * @param e
         */
        @Override
        protected void onFailExecute(Exception e) {
            super.onFailExecute(e);
            // Stopping the spinner keeps the swipe gesture usable after a failed load; the list
            // keeps its previous content.
            mSwipeLayout.setRefreshing(false);
        }

    }

    /**
     * class to get url to autologin in the private sales site
     */
    private class AutoLoginTask extends PadAsyncTask<Void, String, String> {
        /**
         * Created in onPreExecute and dismissed and nulled in both completion handlers, so it
         * exists only while the auto-login request is pending.
         */
        private ProgressDialog mProgressDialog;

        /**
         * constructor
         *
         * @param context
         * @param environment
         */
        AutoLoginTask(Context context, Environment environment) {
            super(context, environment);
        }

        /**
         * call before starting async
         * create the progress dialog
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(PrivateSalesActivity.this);
            // Not cancelable: the dialog covers the screen until a completion handler dismisses it
            // and opens the browser.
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
            // Only the first string is shown; doIt publishes a single message before the request.
            mProgressDialog.setMessage(progress[0]);
        }

        /**
         * do it and return url
         *
         * @param voids no voids
         * @return the url
         * @throws DaoException
         * @throws LoginException
         * @throws UpdateException
         * @throws ResetException
         */
        @Override
        protected String doIt(Void... voids) throws DaoException, LoginException, UpdateException, ResetException {
            String url = null;
            try {
                publishProgress(getContext().getString(R.string.private_sales_auto_login));
                // Asks the server for the auto-login target of the current sampler; a DaoException
                // is reported and leaves url null, which onSuccessExecute treats like an empty
                // answer.
                url = new AutoLoginDaoImpl(getContext()).findBySamplerPk(getEnvironment(), getEnvironment().getSampler().getServerPK()).getUrl();
            } catch (DaoException e) {
                ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                        .setDescription(StackTraceUtils.print(e))
                        .setFatal(false)
                        .build());
            }
            return url;
        }

        /**
         * call in success
         * open browser with this url
         * remove progress dialog
         *
         * @param s the url
         */
        @Override
        protected void onSuccessExecute(String s) {
            String url = null;
            mProgressDialog.dismiss();
            mProgressDialog = null;
            // URL choice, in order: a non-empty server URL, then mPasserelleParams.getVpWsUrl(),
            // then the fixed shop address; for example a null answer with parameters loaded opens
            // the parameter URL.
            if ((s == null) || (s.length() == 0)) {
                if (mPasserelleParams != null) {
                    url = mPasserelleParams.getVpWsUrl();
                } else {
                    url = "http://www.shop.example";
                }
            } else {
                url = s;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        /**
         * call in fail
         * do the same than in the success
         *
         * @param e exception
         */
        @Override
        protected void onFailExecute(Exception e)
        {
            super.onFailExecute(e);
            String url = null;
            // On failure the server URL is skipped and the same two fallbacks apply, so the
            // website action still ends with a browser being opened.
            mProgressDialog.dismiss();
            mProgressDialog = null;
            if (mPasserelleParams != null) {
                url = mPasserelleParams.getVpWsUrl();
            } else {
                url = "http://www.shop.example";
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * class to get samplePasserelle and PasserelleParams with network
     */
    private class SamplerPasserelleTask extends PadAsyncTask<Void, String, Void> {
        /**
         * constructor
         *
         * @param context
         * @param environment
         */
        SamplerPasserelleTask(Context context, Environment environment) {
            super(context, environment);
        }

        /**
         * do it and return result
         *
         * @param voids no voids
         * @return the result
         * @throws DaoException
         * @throws LoginException
         * @throws UpdateException
         * @throws ResetException
         */
        @Override
        protected Void doIt(Void... voids) throws DaoException, LoginException, UpdateException, ResetException {
            try {
                // The REST DAOs are fully qualified because the simple names are already imported
                // from the sql package; parameters are fetched before the record, so if the first
                // call throws, neither field is reassigned.
                mPasserelleParams = new fr.raldario.thuit_core.dao.rest.PasserelleParamsDaoImpl(getContext()).find(getEnvironment());
                mSamplerPasserelle = new fr.raldario.thuit_core.dao.rest.SamplerPasserelleDaoImpl(getContext()).find(getEnvironment(), getEnvironment().getSampler().getServerPK());
            } catch (DaoException e) {
                ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                        .setDescription(StackTraceUtils.print(e))
                        .setFatal(false)
                        .build());
            }
            // DaoExceptions are reported and swallowed, so onSuccessExecute runs even when the
            // server could not be read; unchecked exceptions such as ResourceAccessException
            // escape doIt, and onFailExecute tests for that type.
            return null;
        }

        /**
         * call in success
         * if find return launch discount task
         * else no personnal web site
         *
         * @param result nothing
         */
        @Override
        protected void onSuccessExecute(Void result) {
            // accountEnable is restored even without a record so the account screen can be opened
            // to create one; samplerPasserelleExist turns true only when a record exists.
            accountEnable = true;
            if (mSamplerPasserelle != null) {
                samplerPasserelleExist = true;
                // Chaining the discount fetch here makes it use the freshly fetched record; the
                // spinner is then stopped by that task, not by this branch.
                new DiscountsTask(getContext(), getEnvironment()).execute();
            } else {
                // Without a record no discount load follows, so this branch shows a dialog whose
                // OK button opens the account screen and stops the spinner itself.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.private_sales_no_account_title)
                        .setMessage(R.string.private_sales_no_account_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = AccountPrivateSalesActivity.newInstance(PrivateSalesActivity.this);
                                startActivity(intent);
                            }
                        })
                        .create()
                        .show();
                mSwipeLayout.setRefreshing(false);
            }
        }

        /**
         * call in fail
         * dismiss the swip
         *
         * @param e exception
         */
        @Override
        protected void onFailExecute(Exception e) {
            super.onFailExecute(e);
            // ResourceAccessException is Spring's unchecked error for I/O failures during a REST
            // call, so this branch asks for a network connection.
            if (e instanceof ResourceAccessException) {
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.account_private_sales_error_title))
                        .setMessage(getString(R.string.account_private_sales_error_need_connection))
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();

            } else if (!samplerPasserelleExist) {
                // For other failures, the no-account dialog with its link to the account screen
                // appears only while no record has been found.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.private_sales_no_account_title)
                        .setMessage(R.string.private_sales_no_account_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = AccountPrivateSalesActivity.newInstance(PrivateSalesActivity.this);
                                startActivity(intent);
                            }
                        })
                        .create()
                        .show();
            }
            // Runs for every failure so the swipe spinner does not stay on.
            mSwipeLayout.setRefreshing(false);
        }
    }
}
