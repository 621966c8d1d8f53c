/*
 * Shows one order received as a serialized extra and lets the user pick its care laboratory and
 * its collector or deposit, and edit its comment, while the order has no status key. The finished
 * order goes back to the caller as the activity result. onCreate reads the order, fills both
 * spinners through loadLaboratoryCareAdapter and loadCollectors, then selects the order's current
 * keys. The spinner listeners write each choice straight into mOrder. EXTRA_ORDER carries the
 * order in, through recreation via onSaveInstanceState, and back out via backAction. Saving sets a
 * status, stores the order locally, then starts ArticlesTask to create it on the server. An order
 * that already has a status is read-only and offers duplication instead of saving.
 */
package fr.raldario.thuit.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.FloatLabelSpinner;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.adapter.ArticleAdapter;
import fr.raldario.thuit.activities.adapter.CollectorAdapter;
import fr.raldario.thuit.activities.adapter.LaboratoryCareAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl;
import fr.raldario.thuit_core.dao.sql.OrderHeaderDaoImpl;
import fr.raldario.thuit_core.dao.sql.ThuitEnterpriseDaoImpl;

import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class OrderActivity extends ThuitActivity {

    private static final String TAG = "fr.raldario";

    /**
     * Key used for the incoming intent extra, the saved instance state and the result intent
     * alike.
     */
    public static final String EXTRA_ORDER = "fr.raldario.thuit.activities.OrderActivity.order";

    /**
     * Edited in place by both spinner listeners and by save, and returned whole to the caller by
     * backAction.
     */
    private OrderHeaderBeans mOrder;

    private LaboratoryCareAdapter mLaboratoryCareAdapter;
    private CollectorAdapter mCollectorAdapter;
    /**
     * Read only in save, so comment edits reach mOrder only when the order is saved.
     */
    private EditText mComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        Bundle extras;
        // On first launch the order comes from the intent. After recreation the saved bundle holds
        // mOrder as last edited, so spinner choices survive instead of reverting to the intent's
        // copy.
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
        } else {
            extras = savedInstanceState;
        }

        mOrder = (OrderHeaderBeans) extras.getSerializable(EXTRA_ORDER);

        TextView orderDate = (TextView) findViewById(R.id.order_date);
        // Short date plus short time in the device's default locale.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        orderDate.setText(format.format(mOrder.getOrderDate()));

        TextView status = (TextView) findViewById(R.id.order_status);
        // A null status key marks an order that was never saved, so no status label is shown.
        // Otherwise the label is looked up by server key in the local catalog; if no entry is
        // found, the view keeps its layout text, and a DaoException is reported as non-fatal
        // without stopping the screen.
        if (mOrder.getStatusPK() == null) {
            status.setVisibility(View.GONE);
        } else {
            try {
                CatalogBeans catalog = new CatalogDaoImpl(this).findByServerPK(mEnvironment, mOrder.getStatusPK());
                if (catalog != null) {
                    status.setText(catalog.getLabel());
                }
            } catch (DaoException e) {
                ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                        .setDescription(StackTraceUtils.print(e))
                        .setFatal(false)
                        .build());
            }
        }

        // Must run before the next lines, because it creates the mLaboratoryCareAdapter they
        // dereference.
        loadLaboratoryCareAdapter();
        FloatLabelSpinner laboratoryCare = (FloatLabelSpinner) findViewById(R.id.order_laboratory_care);
        laboratoryCare.getSpinner().setAdapter(mLaboratoryCareAdapter);
        // The spinner is disabled when the adapter lists no laboratory.
        laboratoryCare.setEnabled(!mLaboratoryCareAdapter.getLaboratories().isEmpty());
        laboratoryCare.setSelection(mLaboratoryCareAdapter.getPosition(mOrder.getLaboratoryCarePK()));
        laboratoryCare.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
            @Override
            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                // On prend l'item à la position demandé
                EnterpriseBeans enterprise = (EnterpriseBeans) mLaboratoryCareAdapter.getItem(position);
                // Every position maps to an enterprise here, unlike the deposit spinner, which
                // reserves position 0.
                mOrder.setLaboratoryCarePK(enterprise.getServerPK());
            }
            @Override
            public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {
            }
        });

        loadCollectors();
        FloatLabelSpinner deposit = (FloatLabelSpinner) findViewById(R.id.order_deposit);
        deposit.getSpinner().setAdapter(mCollectorAdapter);
        deposit.setEnabled(!mCollectorAdapter.getCollectors().isEmpty());
        deposit.setSelection(mCollectorAdapter.getPosition(mOrder.getCollectorPK()));
        deposit.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
            @Override
            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                // Position 0 clears the collector key. Any other position stores the server key of
                // the adapter item there; choosing position 3 stores the key of item 3.
                if (position == 0) {
                    // La première position n'a pas de collecteur
                    mOrder.setCollectorPK(null);
                } else {
                    // On prend l'item à la position demandé
                    EnterpriseBeans enterprise = (EnterpriseBeans) mCollectorAdapter.getItem(position);
                    mOrder.setCollectorPK(enterprise.getServerPK());
                }
            }
            @Override
            public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {
            }
        });

        RecyclerView articles = (RecyclerView) findViewById(R.id.order_articles);
        articles.setLayoutManager(new LinearLayoutManager(this));
        ArticleAdapter adapter = new ArticleAdapter(this, mEnvironment);
        articles.setAdapter(adapter);
        // Article rows come from the order's own lines rather than a separate query.
        adapter.setOrderLines(mOrder.getOrderLineList());

        mComment = (EditText) findViewById(R.id.order_comment);
        mComment.setText(mOrder.getComment());

        // Si la commande est déjà valide, d'autre champs seront bloqué
        if (mOrder.getStatusPK() != null) {
            // Besides disabling, removing the background drawable drops the spinner's dropdown
            // look, so the field reads as plain text.
            laboratoryCare.getSpinner().setEnabled(false);
            laboratoryCare.getSpinner().setBackground(null);
            deposit.getSpinner().setEnabled(false);
            deposit.getSpinner().setBackground(null);
            mComment.setEnabled(false);
        }

        // Ferme automatiquement le clavier quand on ouvre l'activité
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the edited mOrder, which onCreate's savedInstanceState branch reads back.
        outState.putSerializable(EXTRA_ORDER, mOrder);
    }

    /**
     * Loads enterprises of entity type -112 for the sampler's server key and the office's deposit
     * racing id (null when there is no office). It sorts them by name and adds the environment's
     * default care establishment when no loaded enterprise shares its server key. On DaoException
     * the adapter is never given a list.
     */
    private void loadLaboratoryCareAdapter() {
        mLaboratoryCareAdapter = new LaboratoryCareAdapter(this, mEnvironment);
        mLaboratoryCareAdapter.setCenterText(true);
        try {
            // Charge l'ensemble des établissements lié au préleveur
            List<EnterpriseBeans> enterprises = new ThuitEnterpriseDaoImpl(this).findByEntityType(mEnvironment,
                    -112L,
                    mEnvironment.getSampler().getServerPK(),
                    mEnvironment.getOffice() != null ? mEnvironment.getOffice().getDepositRacingId() : null);

            // A TreeSet with a case-insensitive name comparator gives alphabetical order. Two
            // enterprises whose names differ only by case count as one, and the first one added is
            // kept.
            TreeSet<EnterpriseBeans> enterprisesTree = new TreeSet<>(new Comparator<EnterpriseBeans>() {
                @Override
                public int compare(EnterpriseBeans lhs, EnterpriseBeans rhs) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });

            // The match uses server keys, not names, so the default is added again only when its
            // key is absent.
            Boolean containLastUsed = false;
            for (EnterpriseBeans e : enterprises) {
                if (mEnvironment.getEstablishmentCareDefault().getServerPK().equals(e.getServerPK())) {
                    containLastUsed = true;
                }
            }

            enterprisesTree.addAll(enterprises);
            // Ajoute l'établissement de soins par défaut, s'il n'existe pas déjà
            if (!containLastUsed) {
                // Added after the loaded list, so if its name equals a loaded one ignoring case,
                // the TreeSet keeps the loaded entry. A loaded "Labo Nord" and a default "labo
                // nord" with different keys show as one row, the loaded one.
                enterprisesTree.add(mEnvironment.getEstablishmentCareDefault());
            }
            mLaboratoryCareAdapter.setLaboratories(enterprisesTree);
            mLaboratoryCareAdapter.notifyDataSetChanged();
        } catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(e))
                    .setFatal(false)
                    .build());
        }
    }

    /**
     * Merges collectors found for the user's server key with enterprises of entity type -321 for
     * the sampler's server key into one name-sorted set. Both queries share the same office
     * deposit racing id filter.
     */
    private void loadCollectors() {
        mCollectorAdapter = new CollectorAdapter(this, mEnvironment);
        mCollectorAdapter.setCenterText(true);
        try {
            // Charge l'ensemble des collecteurs liés au préleveur
            List<EstablishmentSampleBeans> establishments = new EstablishmentSampleDaoImpl(this).findCollector(mEnvironment,
                    mEnvironment.getUser().getServerPK(),
                    mEnvironment.getOffice() != null ? mEnvironment.getOffice().getDepositRacingId() : null);
            // Charge l'ensemble des dépot liés au préleveur
            List<EnterpriseBeans> deposits = new ThuitEnterpriseDaoImpl(this).findByEntityType(mEnvironment,
                    -321L,
                    mEnvironment.getSampler().getServerPK(),
                    mEnvironment.getOffice() != null ? mEnvironment.getOffice().getDepositRacingId() : null);

            TreeSet<EnterpriseBeans> collectors = new TreeSet<>(new Comparator<EnterpriseBeans>() {
                @Override
                public int compare(EnterpriseBeans lhs, EnterpriseBeans rhs) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });

            // Establishments go in before deposits, so when an establishment and a deposit have
            // names equal ignoring case, the establishment is the one kept.
            collectors.addAll(establishments);
            collectors.addAll(deposits);

            mCollectorAdapter.setCollectors(collectors);
            mCollectorAdapter.notifyDataSetChanged();
        } catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(e))
                    .setFatal(false)
                    .build());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order, menu);
        // Exactly one of save and duplicate stays visible, chosen by whether the order has a
        // status key.
        if (mOrder.getStatusPK() == null) {
            // Masque la duplication de la commande
            menu.findItem(R.id.action_duplicate).setVisible(false);
        } else {
            // Pour les commandes déjà effectué, ne permet pas la sauvegarder
            menu.findItem(R.id.action_save).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_save) {
            // save runs before backAction, so the returned order already carries the new status
            // and comment.
            save();
            // retour arrière
            backAction();
            return true;
        } else if (id == R.id.action_duplicate) {
            // Ferme l'activité sur lequel on est
            finish();
            // Commande que l'on duplique dans la nouvelle activité
            OrderHeaderBeans bean = new OrderHeaderBeans(mOrder);
            // The copy gets the current date and a null status, so ArticlesActivity receives it as
            // an unsaved order.
            bean.setOrderDate(new Date());
            bean.setStatusPK(null);
            // lance une activité par dupplication de la commande
            startActivity(ArticlesActivity.newInstance(this, bean));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour, so leaving by back also returns mOrder as the
        // result.
        backAction();
    }

    private void backAction() {
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_ORDER, mOrder);

        Intent returnIntent = new Intent();
        returnIntent.putExtras(extras);
        // The result is RESULT_OK even when nothing was changed.
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void save() {
        // The status is set before the local save, so the stored order and the returned one both
        // have a status key. Such an order opens read-only the next time.
        mOrder.setStatusPK("-70094");
        mOrder.setComment(mComment.getText().toString());

        // A failed local save is only reported. The server task below is still started with the
        // in-memory order.
        try {
            // sauvegarde en local
            new OrderHeaderDaoImpl(this).save(mEnvironment, mOrder);
        } catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(e))
                    .setFatal(false)
                    .build());
        }

        // envoi sur le serveur les données modifiées
        new ArticlesTask(this, mEnvironment).execute(mOrder);
    }

    /**
     * Counterpart of onCreate's read: the order travels under EXTRA_ORDER.
     */
    public static Intent newInstance(Context context, OrderHeaderBeans order) {
        Intent intent = new Intent(context, OrderActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_ORDER, order);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Sends one order to the REST create call in the background. It has no result value.
     */
    private class ArticlesTask extends PadAsyncTask<OrderHeaderBeans, Void, Void> {

        private ArticlesTask(Context context, Environment environment) {
            super(context, environment);
        }

        @Override
        protected Void doIt(OrderHeaderBeans... params) throws DaoException, LoginException {
            OrderHeaderBeans order = params[0];
            // An order with a server key already exists remotely, so nothing is sent.
            if (order.getServerPK() != null) {
                // Déjà présente sur le serveur
                return null;
            }
            // DaoException is caught and reported as non-fatal here, so only LoginException can
            // leave doIt.
            try {
                new fr.raldario.thuit_core.dao.rest.OrderHeaderDaoImpl(getContext()).create(getEnvironment(), order);
            } catch (DaoException e) {
                ((ThuitApplication) OrderActivity.this.getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                        .setDescription(StackTraceUtils.print(e))
                        .setFatal(false)
                        .build());
            }
            return null;
        }
    }
}
