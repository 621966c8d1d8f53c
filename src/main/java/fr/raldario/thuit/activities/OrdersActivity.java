/*
 * Lists the current sampler's orders, read first from the local database and again after
 * OrdersTask has called the web service for articles and orders. The list is reloaded from the
 * local database at creation, in each onResume, on each SyncService.SYNC_ORDER broadcast with
 * extras received between onResume and onPause, and when OrdersTask ends with a non-empty list.
 * Pull-to-refresh reruns that task. Tapping a row opens OrderActivity for that order, and the add
 * button opens ArticlesActivity. The menu offers an emergency call, gated on the phone permission
 * and hidden when no number is configured.
 */
package fr.raldario.thuit.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.adapter.OrdersAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.services.SyncService;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.dao.rest.ArticleDaoImpl;
import fr.raldario.thuit_core.dao.sql.OrderHeaderDaoImpl;

import java.util.List;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class OrdersActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "fr.raldario";

    /**
     * Turned on in onCreate and turned off by every OrdersTask outcome handler.
     */
    private SwipeRefreshLayout swipeLayout;

    private OrdersAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.orders_refresh);
        swipeLayout.setOnRefreshListener(this);
        // Shown from the start because onCreate ends by launching OrdersTask, whose handlers hide
        // it.
        swipeLayout.setRefreshing(true);

        RecyclerView listView = (RecyclerView) findViewById(R.id.orders_list);
        listView.setLayoutManager(new LinearLayoutManager(this));

        // The list gets its adapter even when the local read below fails, so the later refreshes
        // always have one to fill.
        mAdapter = new OrdersAdapter(this, mEnvironment);
        mAdapter.setSelectedListener(mSelectedListener);
        listView.setAdapter(mAdapter);
        try {
            // Va chercher les commandes dans la base de données locale
            List<OrderHeaderBeans> list = new OrderHeaderDaoImpl(this).findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK());

            // On DaoException the adapter keeps no orders until a later reload succeeds.
            mAdapter.setOrders(list);
        } catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(e))
                    .setFatal(false)
                    .build());
        }

        // Opens ArticlesActivity without an order, unlike duplication in OrderActivity, which
        // passes one.
        findViewById(R.id.orders_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ArticlesActivity.newInstance(OrdersActivity.this);
                startActivity(intent);
            }
        });

        // Récupère les articles et les commandes depuis le serveur
        new OrdersTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Écoute les synchros de commandes
        registerReceiver(receiver, new IntentFilter(SyncService.SYNC_ORDER));
        // Rereads local orders on each return to the screen, picking up any changes made while it
        // was paused, such as a save from OrderActivity.
        try {
            // Rafraichissement de la liste des commandes
            List<OrderHeaderBeans> list = new OrderHeaderDaoImpl(this).findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK());
            mAdapter.setOrders(list);
            mAdapter.notifyDataSetChanged();
        } catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(e))
                    .setFatal(false)
                    .build());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored. With extras, the list is reread from the
            // local database rather than from the intent.
            if (intent.getExtras() != null) {
                // on charge les valeurs depuis la base de données
                try {
                    List<OrderHeaderBeans> list = new OrderHeaderDaoImpl(OrdersActivity.this).findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK());
                    // Rafraichissement de la liste des commandes
                    mAdapter.setOrders(list);
                    mAdapter.notifyDataSetChanged();
                } catch (DaoException e) {
                    ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                            .setDescription(StackTraceUtils.print(e))
                            .setFatal(false)
                            .build());
                }
            }
        }
    };

    @Override
    public void onRefresh() {
        // Each pull starts a new OrdersTask, the same work onCreate runs.
        new OrdersTask().execute();
    }

    /**
     * The position indexes mAdapter.getOrders(), so it relies on that list matching the rows
     * displayed.
     */
    private SelectedListener mSelectedListener = new SelectedListener() {
        @Override
        public void onSelectedItem(Context context, Environment environment, View view, int position) {
            // Récupère la commande à l'activité
            OrderHeaderBeans order = mAdapter.getOrders().get(position);
            Intent intent = OrderActivity.newInstance(OrdersActivity.this, order);
            startActivity(intent);
        }

        @Override
        public boolean onLongPressItem(Context context, Environment environment, View view, int position) {
            // Returning false leaves the long press unconsumed.
            return false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_orders, menu);
        // The call item is hidden only when the environment has no emergency phone.
        if (mEnvironment.getEmergencyPhone() == null) {
            // Si l'utilisateur n'a pas paramètré de numéro d'urgence, n'affiche pas l'option
            menu.findItem(R.id.action_apps_call).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_apps_call) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("button_press")
                    .setLabel("emergency phone call")
                    .build());

            // The call starts only after the phone permission is granted. A refusal shows an error
            // dialog with a single OK button.
            PermissionRequest.checkCallPermission(this, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    // ACTION_CALL dials the configured number through a tel: URI.
                    intent.setData(Uri.parse(String.format("tel:%s", mEnvironment.getEmergencyPhone())));
                    startActivity(intent);
                }

                @Override
                public void permissionRefused() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(OrdersActivity.this);
                    builder.setTitle(getString(R.string._error));
                    builder.setMessage(getString(R.string.permission_error_phone));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.create().show();
                }
            });

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs no extras; the bundle put here is empty.
     */
    public static Intent newInstance(Context context) {
        Intent intent = new Intent(context, OrdersActivity.class);
        Bundle extras = new Bundle();
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Pulls articles, then the sampler's orders, from the web service. It returns the local list
     * read after both calls.
     */
    private class OrdersTask extends PadAsyncTask<Void, List<OrderHeaderBeans>, List<OrderHeaderBeans>> {

        OrdersTask() {
            super(OrdersActivity.this, mEnvironment);
        }

        @Override
        protected List<OrderHeaderBeans> doIt(Void... params) throws DaoException, LoginException {

            try {
                // Va chercher les informations des nouveaux articles dans le webservice pour enrichir les données
                new ArticleDaoImpl(getContext()).find(getEnvironment());

                // Va chercher les informations des nouvelles commandes dans le webservice
                new fr.raldario.thuit_core.dao.rest.OrderHeaderDaoImpl(getContext()).findBySampler(getEnvironment(), getEnvironment().getSampler().getServerPK());

                // Va chercher les commandes dans la base de données locale
                return new OrderHeaderDaoImpl(getContext()).findBySampler(getEnvironment(), getEnvironment().getSampler().getServerPK());
            } catch (DaoException e) {
                // A DaoException from any of the three calls is only logged, and null is returned
                // instead of a list.
                Log.w(TAG, "warning", e);
            }

            return null;
        }

        @Override
        protected void onSuccessExecute(List<OrderHeaderBeans> list) {
            //si la liste est vide, la page reste similaire
            if (list != null && !list.isEmpty()) {
                // Applied only when the list is non-null and non-empty. Otherwise the rows already
                // shown stay.
                mAdapter.setOrders(list);
                mAdapter.notifyDataSetChanged();
            }

            // All three outcome handlers stop the indicator.
            swipeLayout.setRefreshing(false);
        }

        @Override
        protected void onFailExecute(Exception e) {
            swipeLayout.setRefreshing(false);
            Log.e(TAG, "erreur: ", e);
        }

        @Override
        protected void onLoginFailExecute(LoginException e) {
            swipeLayout.setRefreshing(false);
            // Stops the indicator, then falls back to PadAsyncTask's own login-failure handling.
            super.onLoginFailExecute(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards every permission result to Nammu unchanged, so it can answer the
        // PermissionCallback registered for the emergency call.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
