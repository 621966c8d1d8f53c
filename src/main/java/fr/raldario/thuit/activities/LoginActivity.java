package fr.raldario.thuit.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import fr.raldario.core.beans.ApplicationParamsBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.BiologyAnalysisDaoImpl;
import fr.raldario.core.dao.rest.CatalogDaoImpl;
import fr.raldario.core.dao.rest.ColorDaoImpl;
import fr.raldario.core.dao.rest.MedicationDaoImpl;
import fr.raldario.core.dao.rest.VideoDaoImpl;
import fr.raldario.core.dao.rest.VideoSeenDaoImpl;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.Asynchronous;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.RestManager;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.sql.UserKeyDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.HourException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.core.utils.StringUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.services.PurgeService;
import fr.raldario.thuit.services.Services;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.dao.rest.AesDaoImpl;
import fr.raldario.thuit_core.dao.rest.AnalysisResultHeaderDaoImpl;
import fr.raldario.thuit_core.dao.rest.EstablishmentSampleDaoImpl;
import fr.raldario.thuit_core.dao.rest.PatientSamplerDaoImpl;
import fr.raldario.thuit_core.dao.rest.SamplerDaoImpl;
import fr.raldario.thuit_core.dao.sql.RacingDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerEstablishmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.ThuitParamsDaoImpl;
import fr.raldario.thuit_core.dao.sql.util.ThuitCoreDatabaseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class LoginActivity extends ThuitActivity {

    /**
     * Log tag shared with the inner task.
     */
    protected static final String TAG = "fr.raldario";

    public static final String PREF_LABO = "PREF_LABO";
    /**
     * This key holds the set of every labo that has connected on this device.
     */
    public static final String PREF_DATABASES = "PREF_DBS";
    public static final String PREF_NB_LOG_ERROR = "PREF_NB_LOG_ERROR";
    public static final String PREF_LAST_LOG_ERROR = "PREF_LAST_LOG_ERROR";
    /**
     * This flag defaults to true when absent, so changing the key name makes every device behave
     * as on its first connection again.
     */
    public static final String PREF_FIRST_CONNECTION = "PREF_FIRST_CONNECTION_4_4";

    private static final String PASS_REGEX = "^((?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])|(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%&\\/=?_.,:;\\\\-])|(?=.*[a-z])(?=.*[0-9])(?=.*[!@#$%&\\/=?_.,:;\\\\-])|(?=.*[A-Z])(?=.*[0-9])(?=.*[!@#$%&\\/=?_.,:;\\\\-])).{8,}$";


    private EditText mLogin;
    private EditText mPassword;
    private EditText mLabo;
    private Button mConnect;

    private String mEmergencyPhone;

    private final Handler handler = new Handler();

    private View.OnClickListener connectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            connexion();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        /*
         * Initialisation des vues
         */
        mLogin = (EditText) findViewById(R.id.login_login);
        mPassword = (EditText) findViewById(R.id.login_password);

        // Action pour le bouton de connexion
        mLabo = (EditText) findViewById(R.id.login_labo);
        mConnect = (Button) findViewById(R.id.login_connect);
        mConnect.setOnClickListener(connectListener);

        /*
         * Si une mémoire mémorise un labo, alors le labo est automatique et le mot de passe et le login existe dans la base de données et donc le 
         * mot de passe et une action pour se connecter est définie.
         */
        SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        String labo = preferences.getString(PREF_LABO, null);
        // A remembered labo means this device has already connected. In that case, pressing Done
        // on the password field starts the login.
        if (labo != null) {
            mPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        connexion();
                        return true;
                    }
                    return false;
                }
            });
            mLabo.setText(labo);


            /*
             * Lecture du numéro du centre d'appel d'urgence du labo
             */
            Environment environment = new Environment();
            environment.setLabo(labo);
            // The database helper is bound to the remembered labo so that the lock check and the
            // emergency phone lookup can read its local data.
            ThuitCoreDatabaseHelper.init(this, environment);

            // on vérifie si on doit vérouiller la UI
            if (shouldLocked()) {
                lock();
            }

            try {
                EnterpriseDaoImpl enterprUpTraceDB = new EnterpriseDaoImpl(this);
                List<EnterpriseBeans> enterprUpList = enterprUpTraceDB.findByEntityType(environment, EnterpriseBeans.ENTITY_TYPE_ETAB_INTERN.longValue(), Long.valueOf(-290L));
                if (enterprUpList != null) {
                    // The first entry with a phone number is used. If there is none,
                    // mEmergencyPhone stays null and onCreateOptionsMenu hides the call item.
                    for (EnterpriseBeans enterprUp : enterprUpList) {
                        if (enterprUp.getTel() != null) {
                            mEmergencyPhone = enterprUp.getTel();
                            break;
                        }
                    }
                }
            } catch (DaoException e) {
                ((ThuitApplication) getApplication()).getDefaultTracker().send(
                        new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build()
                );
            }
        }
        // This re-enables the connect button even if lock() ran above. The countdown Runnable
        // queued by lock() with handler.post only runs after onCreate returns, and its
        // displayLockTime call disables the button again. The lock therefore still holds on
        // screen.
        enabled(true);

        /*
         * Si le labo n'existe pas, alors l'action consiste à lancer le connexion voir les actions onEditorAction
         * En effet, l'utilisateur doit appuyer sur le bouton entrée clavier pour lancer la connexion
         */
        mLabo.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mLabo.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    connexion();
                    return true;
                }
                return false;
            }
        });
    }



    /**
     * Action du bouton connexion. Des vérifications sont initiés avant de valider la connexion.
     */
    private void connexion() {
        // All input is disabled first so the login cannot be started twice. It is re-enabled by
        // the task's failure handlers. On success the activity finishes instead.
        enabled(false);

        // Récupération du login, du mot de passe et du labo
        String login = mLogin.getText().toString().trim();
        String password = mPassword.getText().toString().trim();
        String labo = mLabo.getText().toString().trim();

        // En mode debug, on remplace les valeurs de connexion si celles-ci n'existe pas pour accélérer les tests
        if (Environment.DEBUG) {
            if (login == null || login.isEmpty()) {
                login = Environment.LOGIN;
            }

            if (password == null || password.isEmpty()) {
                password = Environment.PASSWORD;
            }

            if (labo == null || labo.isEmpty()) {
                labo = Environment.LABORATORY;
            }
        }

        int version = Environment.VERSION_CODE;

        String api = Environment.API;
        String url = Environment.URL;

        // On récupère l'environnement pour se connecter
        mEnvironment = initEnvironment(login, password, labo, api, version, url);

        try {
            // The security provider is updated before any network call is set up. Either Play
            // services failure is only reported, and the login still goes ahead.
            ProviderInstaller.installIfNeeded(getApplication());
        } catch (GooglePlayServicesRepairableException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(
                    new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build()
            );
        } catch (GooglePlayServicesNotAvailableException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(
                    new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build()
            );
        }

        // On définit l'environnement pour les accés à la base de données et réseaux
        RestManager.init(this, mEnvironment);
        ThuitCoreDatabaseHelper.init(this, mEnvironment);

        // on vérifie si on doit vérouiller la UI, sinon on lance l'action asynchrone de connexion
        if (shouldLocked()) {
            lock();
        } else {
            new LoginTask(mEnvironment).execute();
        }
    }

    private boolean shouldLocked() {
        SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        long lastLog = preferences.getLong(PREF_LAST_LOG_ERROR, -1);
        int nbError = preferences.getInt(PREF_NB_LOG_ERROR, 0);

        try {
            /*
             * On récupère les informations concernant le vérrouillage / dévérrouillage de la connexion
             */
            ThuitParamsDaoImpl applicationParamsDB = new ThuitParamsDaoImpl(LoginActivity.this);
            ApplicationParamsBeans applicationParamsBeans = applicationParamsDB.find(mEnvironment);

            // Si les paramètres ne sont pas définis alors on ne verrouille pas l'appli
            if (applicationParamsBeans == null || applicationParamsBeans.getLoginDelay() == 0 || applicationParamsBeans.getLoginQuantityMax() == 0 || lastLog == -1) {
                return false;
            }

            // The login delay is in minutes and is turned into milliseconds here. For example, a
            // delay of 5 gives 300000 ms, so a last error at T keeps the lock until T + 300000.
            // The deadline is counted from the most recent failed attempt, because connectOffline
            // overwrites PREF_LAST_LOG_ERROR on every failure.
            long time = applicationParamsBeans.getLoginDelay() * 60000;
            Date deadLine = new Date(lastLog + time);
            // si l'attente est terminée, on n'attend plus
            if (deadLine.before(new Date())) {
                // Once the deadline has passed, both the error time and the error count are reset.
                // The next failure then starts a fresh count at 1 rather than relocking at once.
                // This reset happens even when the count never reached the maximum.
                SharedPreferences.Editor edit = preferences.edit();
                edit.putLong(PREF_LAST_LOG_ERROR, -1);
                edit.apply();
                edit = preferences.edit();
                edit.putInt(PREF_NB_LOG_ERROR, 0);
                edit.apply();
                return false;
            } else if (nbError >= applicationParamsBeans.getLoginQuantityMax()) {
                return true;
            }
        } catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(
                    new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build()
            );
        }

        return false;
    }

    private void lock() {
        SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        long lastLog = preferences.getLong(PREF_LAST_LOG_ERROR, -1);

        try {
            /*
             * On récupère les informations concernant le vérrouillage / dévérrouillage de la connexion
             */
            ThuitParamsDaoImpl applicationParamsDB = new ThuitParamsDaoImpl(LoginActivity.this);
            ApplicationParamsBeans applicationParamsBeans = applicationParamsDB.find(mEnvironment);

            // Si les paramètres ne sont pas définis alors on ne verrouille pas
            if (applicationParamsBeans == null || applicationParamsBeans.getLoginDelay() == 0 || applicationParamsBeans.getLoginQuantityMax() == 0 || lastLog == -1) {
                return;
            }

            long time = applicationParamsBeans.getLoginDelay() * 60000;
            final Date deadLine = new Date(lastLog + time);
            // The remaining time is shown at once, so the button never displays its normal label
            // during the lock.
            displayLockTime(deadLine);

            // The countdown on the button is refreshed every second. When the deadline passes,
            // unlock() restores the button and the fields. The lock preferences are cleared later,
            // by the next shouldLocked() call.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    displayLockTime(deadLine);

                    // tant que l'heure n'est pas dépassée, on boucle sur cette tache d'affichage du temps
                    if (deadLine.after(new Date())) {
                        handler.postDelayed(this, 1000);
                    } else {
                        unlock();
                    }
                }
            });
            mConnect.setBackgroundColor(ContextCompat.getColor(this, android.R.color.darker_gray));
        } catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(
                    new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build()
            );
        }
    }

    private void displayLockTime(Date deadLine) {
        // The delta is in milliseconds and can be zero or negative on the last tick.
        long delta = deadLine.getTime() - System.currentTimeMillis();
        String timeString = DateUtils.getFormattedTimeInterval(this, delta);
        mConnect.setText(getString(R.string.login_error_lock_connexion_time, timeString));
        mConnect.setEnabled(false);
    }

    private void unlock() {
        mConnect.setText(R.string.login_button_connection);
        // The fields too, which connexion() disabled if it was started during the lock.
        enabled(true);
        mConnect.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * On définit l'environnement pour les accés à la base de données et réseaux
     *
     * @param login    Login (matricule)
     * @param password Mot de passe
     * @param labo     Numéro du labo
     * @param api      Version de l'api
     * @param version  Version de l'application
     * @param url      URL du serveur de connexion
     * @return L'environnement initilisé
     */
    private Environment initEnvironment(String login, String password, String labo, String api, int version, String url) {
        // The user carries the password as typed, in clear. The connect steps replace this user
        // with the sampler that is found, keeping the same password.
        Environment environment = new Environment();
        SamplerBeans sampler = new SamplerBeans();
        sampler.setMnemonic(login);
        sampler.setPassword(password);
        environment.setUser(sampler);
        environment.setLabo(labo);
        environment.setApi(api);
        environment.setVersion(version);
        environment.setUrl(url);
        return environment;
    }

    /***
     * Construction du menu pour le login
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        // mEmergencyPhone is only set when a labo was remembered in onCreate, so the call item is
        // hidden on a first connection.
        if (mEmergencyPhone == null) {
            menu.findItem(R.id.action_apps_call).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_about) {
            Intent i = AboutActivity.newInstance(this);
            startActivity(i);
            return true;
        } else if (id == R.id.action_apps_call) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(
                    new HitBuilders.EventBuilder()
                            .setCategory("ui_action")
                            .setAction("button_press")
                            .setLabel("emergency phone call")
                            .build()
            );
            // ACTION_CALL dials straight away and needs the phone permission, so the intent is
            // only sent after the permission is granted.
            PermissionRequest.checkCallPermission(this, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse(String.format("tel:%s", mEmergencyPhone)));
                    startActivity(callIntent);
                }

                @Override
                public void permissionRefused() {
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle(getString(R.string._error))
                            .setMessage(getString(R.string.permission_error_phone))
                            .setPositiveButton(android.R.string.ok, null).create().show();
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Classe utilsitaire permettant d'exécuter plusieurs tâches asynchrones lors de la connexion.
     */
    class LoginTask extends Asynchronous<Void, String, Void> {

        /**
         * Steps run in this order: authenticate, parameters, establishment, racings, laboratories,
         * then extra data. Each step calls the next one, and a LoginException at any point stops
         * the chain.
         */
        private static final String TAG = "fr.raldario";
        /***
         * Dialogue d'attente
         */
        private ProgressDialog mProgressDialog;

        /***
         * Environnement
         */
        private Environment mEnvironment;


        /**
         * Création de la tache asynchrone de connexion
         *
         */
        public LoginTask(Environment environment) {
            super(LoginActivity.this);
            this.mEnvironment = environment;
        }

        /**
         * Avant la tache, on affiche une attente
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(LoginActivity.this);
            // The dialog cannot be cancelled, so the user cannot interact with the screen while
            // the chain runs.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        }

        /**
         * Affichage du message d'attente pour une tache précise
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Only the first value is shown. Every publishProgress call passes a single message.
            mProgressDialog.setMessage(values[0]);
        }

        /**
         * Fin, on supprime la boite de dialogue
         */
        @Override
        protected void onPostExecute(AsyncTaskResult<Void> result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        /**
         * Liste des tâches à faire lors de l'initialisation de l'application
         *
         */
        @Override
        protected Void doIt(Void... params) throws LoginException {

            /*
             * On se connecte
             */
            publishProgress(getString(R.string.login_label_load_user));

            boolean connected = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivityManager.getActiveNetworkInfo();
            // Having an active network only decides which path is tried first. connectOnline can
            // still fall back to offline.
            if (network != null && network.isConnected()) {
                connected = true;
            }

            if (connected) {
                connectOnline();
            } else {
                connectOffline();
            }

            return null;
        }

        /**
         * Le mobile est connecté à internet, donc on se connecte à distance. En cas d'erreur on se connecte hors ligne.
         *
         * @throws LoginException
         */
        private void connectOnline() {
            try {
                // Connexion via le serveur
                SamplerDaoImpl samplerDB = new SamplerDaoImpl(LoginActivity.this);
                SamplerBeans sampler = samplerDB.connect(mEnvironment);
                // mot de passe issue du serveur => SHA
                sampler.setPassword(StringUtils.sha256(mEnvironment.getUser().getPassword()));

                // Sauvegarde du collecteur dans la base de données. Recherche s'il l'utilisateur connecté existe déjà ou non
                fr.raldario.thuit_core.dao.sql.SamplerDaoImpl samplerTraceDB = new fr.raldario.thuit_core.dao.sql.SamplerDaoImpl(LoginActivity.this);
                // The sampler is stored locally with the SHA-256 hash of the typed password, set
                // just above. The next line puts the clear password back into the in-memory user,
                // because later steps and the offline connect expect the clear value in
                // mEnvironment.
                sampler = samplerTraceDB.saveByServerPK(mEnvironment, sampler);
                sampler.setPassword(mEnvironment.getUser().getPassword());
                mEnvironment.setUser(sampler);
                connected(true);

            } catch (LoginException exception) {
                // A LoginException from the server never falls back to offline, because the server
                // has actually rejected the credentials. HTTP 423 LOCKED shows the lock message.
                // Any other status shows the generic credentials message.
                if (exception.getStatusCode() == HttpStatus.LOCKED) {
                    throw new LoginException(getString(R.string.login_error_lock_connexion));
                } else {
                    throw new LoginException(getString(R.string.login_error_info_connexion));
                }
            } catch (ResourceAccessException e) {
                // A ResourceAccessException (server unreachable, I/O failure) falls back to the
                // local database, as do HTTP errors other than 404.
                connectOffline();
            } catch (HttpStatusCodeException exception) {
                // A 404 is read as an unknown labo only while no connection has ever succeeded,
                // since there is then no local data to fall back on. After that, a 404 is treated
                // like any other server failure and login continues offline.
                if (exception.getStatusCode() == HttpStatus.NOT_FOUND) {
                    // labo inconnu si l'application ne s'est jamais connectée, sinon connexion offline
                    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
                    boolean firstConnection = sharedPref.getBoolean(PREF_FIRST_CONNECTION, true);
                    if (firstConnection) {
                        throw new LoginException(getString(R.string.login_error_unknow_laboratory));
                    } else {
                        connectOffline();
                    }
                } else {
                    connectOffline();
                }
            }
        }

        /**
         * Le mobile n'est pas connecté à l'instant. Dans ce cas on cherche le collecteur dans la base de données si celui-ci a déjà été chargé.
         *
         * @throws LoginException
         */
        private void connectOffline() {

            /*
             * On regarde s'il s'agit de la première connexion
             */
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
            boolean firstConnection = sharedPref.getBoolean(PREF_FIRST_CONNECTION, true);

            // il faut impérativement être en ligne
            if (firstConnection) {
                throw new LoginException(getString(R.string.login_error_need_connexion));
            } else {
                try {
                    // Connexion via la base de données
                    fr.raldario.thuit_core.dao.sql.SamplerDaoImpl samplerTraceDB = new fr.raldario.thuit_core.dao.sql.SamplerDaoImpl(LoginActivity.this);
                    SamplerBeans sampler = samplerTraceDB.connect(mEnvironment);
                    if (sampler == null) {

                        // A null result from the local database means the mnemonic and password
                        // did not match. The failure time and the incremented count are written
                        // before shouldLocked() runs, so the message shown reflects this failure.
                        // Only offline (local) failures are counted here. Server rejections in
                        // connectOnline do not touch these preferences.
                        int nbError = sharedPref.getInt(PREF_NB_LOG_ERROR, 0);

                        // On enregistre l'heure de l'erreur (à récupérer lors de l'attente)
                        SharedPreferences.Editor edit = sharedPref.edit();
                        edit.putLong(PREF_LAST_LOG_ERROR, (new Date()).getTime());
                        edit.apply();
                        edit = sharedPref.edit();
                        // On incrémente le nombre d'erreur depuis le dernier log pour après savoir le bloquer sur une période définie
                        edit.putInt(PREF_NB_LOG_ERROR, nbError + 1);
                        edit.apply();

                        if (shouldLocked()) {
                            throw new LoginException(getString(R.string.login_error_lock_connexion));
                        } else {
                            throw new LoginException(getString(R.string.login_error_info_connexion));
                        }
                    }
                    // mot de passe issue de l'application => clair
                    sampler.setPassword(mEnvironment.getUser().getPassword());
                    mEnvironment.setUser(sampler);
                    connected(false);
                } catch (DaoException exception) {
                    // ne doit jamais arriver
                    ((ThuitApplication) getApplication()).getDefaultTracker().send(
                            new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(exception)).setFatal(false).build()
                    );
                    throw new LoginException(getString(R.string.login_error_info_connexion));
                }
            }
        }

        /**
         * On a connecté le collecteur soit à distance soit en hors ligne. On enregistre ce collecteur et on met à jour la préférence
         *
         * @param online
         */
        private void connected(boolean online) {
            // on initialise le traqueur avec l'identifiant du collecteur pour avoir des log par laboratoire et par collecteur
            ((ThuitApplication) getApplication()).getDefaultTracker().set("&uid", mEnvironment.getLabo() + "-" + mEnvironment.getUser().getMnemonic());

            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
            // The set returned by getStringSet is copied before it is changed. Android does not
            // allow the returned instance to be modified, and an in-place change may not be saved.
            // The result is the set of every labo that has ever connected on this device.
            Set<String> dbs = new HashSet<>(sharedPref.getStringSet(PREF_DATABASES, new HashSet<String>()));
            dbs.add(mEnvironment.getLabo());

            sharedPref.edit().putStringSet(PREF_DATABASES, dbs).apply();
            ((ThuitApplication) getApplication()).setEnvironment(mEnvironment);
            findParams(online);
        }

        /**
         * On recherche les paramètres propres au SI labo
         *
         * @param online
         */
        private void findParams(boolean online) {
            publishProgress(getString(R.string.login_label_load_params));

            try {
                if (online) {
                    try {
                        fr.raldario.thuit_core.dao.rest.ThuitParamsDaoImpl paramsDB = new fr.raldario.thuit_core.dao.rest.ThuitParamsDaoImpl(LoginActivity.this);
                        ThuitParamsBeans params = paramsDB.find(mEnvironment);
                        mEnvironment.setParams(params);
                        loadEtablissement(true);
                    } catch (HttpStatusCodeException e) {
                        // If the parameter web service returns an HTTP error, the parameters
                        // stored locally are used instead. A DaoException in either path fails the
                        // login with the parameters message.
                        findParamsOffline();
                    }
                } else {
                    findParamsOffline();
                }
            } catch (DaoException e) {
                ((ThuitApplication) getApplication()).getDefaultTracker().send(
                        new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build()
                );
                throw new LoginException(getString(R.string.login_error_load_params));
            }
        }

        /**
         * On recherche les paramètres propres au SI labo dans la base de données
         */
        private void findParamsOffline() throws DaoException {
            ThuitParamsDaoImpl paramsTraceDB = new ThuitParamsDaoImpl(LoginActivity.this);
            ThuitParamsBeans params = paramsTraceDB.find(mEnvironment);
            mEnvironment.setParams(params);
            loadEtablissement(false);
        }

        /**
         * On charge l'établissement
         *
         * @param online
         */
        private void loadEtablissement(boolean online) {
            publishProgress(getString(R.string.login_label_load_establishment_sample));
            // Samplers with the replacement function get their office from the dated
            // sampler-establishment list. All other samplers use their single establishment.
            if (SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT.equals(mEnvironment.getSampler().getFonctionId())) {
                loadSubstituesEstablishment(online);
            } else {
                loadSamplerEstablishment(online);
            }
        }

        /**
         * On charge les établissements de la fonction de remplacement
         *
         * @param online
         */
        private void loadSubstituesEstablishment(boolean online) {

            try {
                /*
                 * On charge les établissements de la fonction de remplacement propre à cet utilisateur
                 */
                if (online) {
                    try {
                        EstablishmentSampleDaoImpl establishmentSampleDB = new EstablishmentSampleDaoImpl(LoginActivity.this);
                        // The returned list is not kept. subtitutesOffice reads the establishments
                        // from the local database afterwards. HTTP errors are ignored so that the
                        // cached rows are used.
                        establishmentSampleDB.findByAlternateSampler(mEnvironment, Long.parseLong(mEnvironment.getSampler().getServerPK()));
                    } catch (HttpStatusCodeException e) {
                        /*
                         * On laisse passer car on se sert du cache local
                         */
                    }
                }
                loadRacings(online);
            } catch (DaoException e) {
                ((ThuitApplication) getApplication()).getDefaultTracker().send(
                        new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build()
                );
                throw new LoginException(getString(R.string.login_error_load_params));
            }

            // If no active establishment is found, the office stays null and the login fails just
            // below.
            subtitutesOffice();

            /*
             * Si aucun établissement n'est trouvé (cas d'erreur), la connexion échoue
             */
            if (mEnvironment.getOffice() == null) {
                throw new LoginException(getString(R.string.login_error_load_establishment_sample));
            }
            loadLaboratyCare(online);
        }

        /**
         * Recherche l'établissement courant dans la liste des établissement actif actuellement dans la fonction de remplacement de l'utilisateur
         */
        private void subtitutesOffice() {
            Date current = new Date();

            /**
             *
             * Recherche de l'établissement local qui doit être associé à l'utilisateur connecté
             *
             */
            Iterator<UserKeyBeans> iterator = new LinkedList<UserKeyBeans>(mEnvironment.getUser().getKeys()).iterator();
            UserKeyBeans establishmentSamplerKey = null;
            while (iterator.hasNext()) {
                UserKeyBeans key = iterator.next();
                if (key.getFormFieldId().equals(UserKeyBeans.REMPLACEMENT_SAMPLER_ESTABLISHMENT_SAMPLE)) {
                    establishmentSamplerKey = key;
                    break;
                }
            }

            /*
             *
             * Si l'utilisateur local est celui d'un remplaçant et qu'en plus cette clé est encore active, alors on lance la création / mise à jour
             *
             *
             */
            if (establishmentSamplerKey != null) {
                try {
                    fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl establishmentTraceDB = new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(LoginActivity.this);
                    EstablishmentSampleBeans office = establishmentTraceDB.findByServerPK(mEnvironment, Long.toString(establishmentSamplerKey.getDataId()));
                    SamplerEstablishmentDaoImpl samplerEstablishmentDB = new SamplerEstablishmentDaoImpl(LoginActivity.this);
                    SamplerEstablishmentBeans samplerEstablishmentBeans = samplerEstablishmentDB.findByEstablishmentSample(mEnvironment, Long.parseLong(office.getServerPK()));
                    // An existing replacement key is kept only if its establishment's begin date
                    // is unset or not in the future. In that case the method returns without
                    // creating or changing any key.
                    if (samplerEstablishmentBeans.getBeginDate() == null || current.after(samplerEstablishmentBeans.getBeginDate()) || current.equals(samplerEstablishmentBeans.getBeginDate())) {
                        mEnvironment.setOffice(office);
                        return;
                    }
                } catch (DaoException e) {
                    // ne doit jamais arriver
                    ((ThuitApplication) getApplication()).getDefaultTracker().send(
                            new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build()
                    );
                }
            }

            /**
             *
             * On recherche l'établissement associé au collecteur qui est actif pour le remplacement
             *
             */
            for (SamplerEstablishmentBeans current2 : mEnvironment.getSampler().getSamplerEstablishmentList()) {

                /*
                 * La date courante doit être postérieure ou égale à la date de début, et la date de fin soit nulle, soit postérieure
                 */
                if (current2.getBeginDate() != null && !current.after(current2.getBeginDate()) && !current.equals(current2.getBeginDate())) {
                    continue;
                }
                if (current2.getEndDate() != null && !current.before(current2.getEndDate())) {
                    continue;
                }

                /*
                 *
                 * On créer ou modifie l'association local entre le labo local et le labo distant
                 *
                 */
                if (establishmentSamplerKey == null) {
                    establishmentSamplerKey = new UserKeyBeans();
                    establishmentSamplerKey.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);
                    establishmentSamplerKey.setUserId(Long.valueOf(mEnvironment.getUser().getServerPK()));
                    establishmentSamplerKey.setDataId(current2.getEstablishmentSampleId());
                    establishmentSamplerKey.setFormFieldId(UserKeyBeans.REMPLACEMENT_SAMPLER_ESTABLISHMENT_SAMPLE);
                    mEnvironment.getUser().getKeys().add(establishmentSamplerKey);
                } else {
                    // The key is taken out before its data id changes and added back afterwards,
                    // so the collection ends up with one replacement key pointing at the new
                    // establishment.
                    mEnvironment.getUser().getKeys().remove(establishmentSamplerKey);
                    establishmentSamplerKey.setDataId(current2.getEstablishmentSampleId());
                    mEnvironment.getUser().getKeys().add(establishmentSamplerKey);
                }
                // The user is marked as not synchronised, because its keys have just changed.
                mEnvironment.getUser().setSync(false);

                /**
                 * Lecture dans la base de données local (si un tel établissement est déjà associé). Dans ce cas, on le récupère
                 */
                try {
                    fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl establishmentTraceDB = new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(LoginActivity.this);
                    EstablishmentSampleBeans office = establishmentTraceDB.findByServerPK(mEnvironment, Long.toString(current2.getEstablishmentSampleId()));
                    mEnvironment.setOffice(office);
                } catch (DaoException e) {
                    // ne doit jamais arriver
                    ((ThuitApplication) getApplication()).getDefaultTracker().send(
                            new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build()
                    );
                }
                // The office has changed, so the deposit keys are rebuilt for the new
                // establishment's racing.
                resetRacingKey();
                return;
            }
        }

        /**
         * On charge l'établissement du collecteur et les laboratoires de départ.
         *
         * @param online
         */
        private void loadSamplerEstablishment(boolean online) {

            /**
             * On charge l'établissement du collecteur et tous les labos de départ liés à cet établissement
             */
            if (mEnvironment.getSampler().getEstablishmentSamplerPK() != null) {
                /*
                 * On lit les informations locales actuelles (base locale)
                 */
                try {
                    fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl establishmentTraceDB = new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(LoginActivity.this);
                    EstablishmentSampleBeans current = establishmentTraceDB.findByServerPK(mEnvironment, mEnvironment.getSampler().getEstablishmentSamplerPK());

                    /*
                     * On charge depuis le serveur s'il est connecté
                     */
                    if (online) {
                        EstablishmentSampleDaoImpl establishmentSampleDB = new EstablishmentSampleDaoImpl(LoginActivity.this);
                        establishmentSampleDB.find(mEnvironment, mEnvironment.getSampler().getEstablishmentSamplerPK());
                    }

                    /*
                     * On relit les information (si le ws n'est pas connecté ou en erreur et si on venait à les trouver)
                     */
                    establishmentTraceDB = new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(LoginActivity.this);
                    // The establishment is read again after the server call, so mEnvironment gets
                    // the refreshed row if the call updated it. If the call failed, it gets the
                    // row that was already cached.
                    EstablishmentSampleBeans newXHour = establishmentTraceDB.findByServerPK(mEnvironment, mEnvironment.getSampler().getEstablishmentSamplerPK());
                    mEnvironment.setOffice(newXHour);
                    // Departure racings are loaded before the comparison below, because
                    // resetRacingKey reads racings from the local database.
                    loadRacings(online);

                    Long dep1Id = null;
                    Long dep2Id = null;
                    if (current != null) {
                        dep1Id = current.getDepositRacingId();
                    }
                    if (newXHour != null) {
                        dep2Id = newXHour.getDepositRacingId();
                    }

                    /*
                     * On supprime les anciennes clés et on les recréée
                     */
                    if ((current == null && newXHour != null) || (current != null && newXHour == null) || (dep1Id == null && dep2Id != null) || (dep1Id != null && dep2Id == null) || (dep1Id != null && !dep1Id.equals(dep2Id))) {
                        resetRacingKey();
                    }

                    loadLaboratyCare(online);
                } catch (DaoException e) {
                    // ne doit jamais arriver
                    ((ThuitApplication) getApplication()).getDefaultTracker().send(
                            new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build()
                    );
                    throw new LoginException(getString(R.string.login_error_load_establishment_sample));
                }
            }
            /*
             * Ceci ne doit pas arriver
             */
            else {
                loadLaboratyCare(online);
            }
        }

        /**
         * On supprime les anciennes clés de départ et on les récréée
         */
        private void resetRacingKey() {

            /**
             * On supprime les clés concernant les anciens labos / depots
             */
            Iterator<UserKeyBeans> it = new LinkedList<UserKeyBeans>(mEnvironment.getUser().getKeys()).iterator();
            while (it.hasNext()) {
                UserKeyBeans keyBeans = it.next();
                if (keyBeans.getFormFieldId().equals(UserKeyBeans.SAMPLER_KEY_LABORATORYCARE) || keyBeans.getFormFieldId().equals(UserKeyBeans.SAMPLER_KEY_DEPOSITPLACE_PHARMACIE) || keyBeans.getFormFieldId().equals(UserKeyBeans.SAMPLER_KEY_DEPOSITPLACE)) {
                    mEnvironment.getUser().getKeys().remove(keyBeans);
                }
            }

            /**
             * On recherche le labo de départ et on le créé
             */
            if (mEnvironment.getOffice() != null && mEnvironment.getOffice().getDepositRacingId() != null) {
                RacingBeans racing = null;
                try {
                    RacingDaoImpl racingDB = new fr.raldario.thuit_core.dao.sql.RacingDaoImpl(LoginActivity.this);
                    racing = racingDB.findByServerPK(mEnvironment, Long.toString(mEnvironment.getOffice().getDepositRacingId()));
                } catch (DaoException e) {
                    // ne doit jamais arriver
                    ((ThuitApplication) getApplication()).getDefaultTracker().send(
                            new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build()
                    );
                }
                if (racing != null) {
                    for (RacingDepositBeans deposit : racing.getDepositList()) {
                        UserKeyBeans urgenceLaboratory = new UserKeyBeans();
                        urgenceLaboratory.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);
                        urgenceLaboratory.setUserId(Long.valueOf(mEnvironment.getUser().getServerPK()));
                        urgenceLaboratory.setDataId(Long.parseLong(deposit.getDeposit().getServerPK()));
                        // Each deposit of the racing becomes one user key. The form field is
                        // chosen from the deposit's entity type, so one racing can produce keys of
                        // several kinds.
                        urgenceLaboratory.setFormFieldId(UserKeyDaoImpl.recoverFormField(deposit.getDeposit().getEntityType()));
                        mEnvironment.getUser().getKeys().add(urgenceLaboratory);
                    }
                }
            }
        }

        /**
         * On recherche les orgines de départ des labos.
         *
         * @param online
         */
        private void loadRacings(boolean online) {

            /*
             * Si internet, on recherche les origines de départ du labo de chaque échantillon.
             * Hors connexion, on travaille uniquement avec le cache local, donc pas possible de charger de nouveaux labos de départ
             */
            if (online) {
                publishProgress(getString(R.string.login_label_load_racing));

                // On recherche les informations des labos locaux
                List<EstablishmentSampleBeans> establishmentSampleList = new ArrayList<EstablishmentSampleBeans>();
                if (mEnvironment.getSampler().getFonctionId().equals(SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT)) {
                    fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl establishmentTraceDB;
                    for (SamplerEstablishmentBeans current : mEnvironment.getSampler().getSamplerEstablishmentList()) {
                        EstablishmentSampleBeans establishmentSample = null;
                        try {
                            establishmentTraceDB = new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(LoginActivity.this);
                            establishmentSample = establishmentTraceDB.findByServerPK(mEnvironment, Long.toString(current.getEstablishmentSampleId()));
                        } catch (DaoException e) {
                            ((ThuitApplication) getApplication()).getDefaultTracker().send(
                                    new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build()
                            );
                        }

                        if (establishmentSample != null && establishmentSample.getDepositRacingId() != null) {
                            establishmentSampleList.add(establishmentSample);
                        }
                    }
                } else {
                    if (mEnvironment.getOffice() != null && mEnvironment.getOffice().getDepositRacingId() != null) {
                        establishmentSampleList.add(mEnvironment.getOffice());
                    }
                }
                loadRacings(establishmentSampleList);
            }
        }

        /**
         * On charge depuis le serveur les labo de départs pour les labos locaux. Dans le cas où le web service est indisponble,
         * on fait reporte sur le cache local lors du chargement
         *
         * @param establishmentSampleList Les labos locaux
         */
        private void loadRacings(List<EstablishmentSampleBeans> establishmentSampleList) {

            // Chargement des origines de départ de chaque labo local
            fr.raldario.thuit_core.dao.rest.RacingDaoImpl racingDB;
            for (EstablishmentSampleBeans someEstablishmentSample : establishmentSampleList) {
                try {
                    racingDB = new fr.raldario.thuit_core.dao.rest.RacingDaoImpl(LoginActivity.this);
                    racingDB.find(mEnvironment, Long.toString(someEstablishmentSample.getDepositRacingId()));
                } catch (DaoException e) {
                    ((ThuitApplication) getApplication()).getDefaultTracker().send(
                            new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build()
                    );
                }
            }
        }


        /**
         * On charge les établissement du collecteur
         *
         * @param online
         */
        private void loadLaboratyCare(boolean online) {
            publishProgress(getString(R.string.login_label_load_laboratory));

            /**
             * Chargement des établissements du serveur vers la base de données
             */
            try {
                if (online) {
                    try {
                        // The result of findAll is not kept. setDefaultLaboratoryCare then reads
                        // the laboratory from the local database. HTTP errors are ignored so that
                        // an unreachable server still allows a login from the cache.
                        fr.raldario.core.dao.rest.EnterpriseDaoImpl enterpriseDB = new fr.raldario.core.dao.rest.EnterpriseDaoImpl(LoginActivity.this);
                        // Mise à jour des établissements local en base de données.
                        // Remarque : la liste des établissements locaux récupérée ici n'est pas mémorisé
                        enterpriseDB.findAll(mEnvironment);
                    } catch (HttpStatusCodeException e) {
                        /*
                         * Cas ou le serveur n'est pas joignable ou ne répond pas
                         */
                    }
                }

                /*
                 * Après être récupérer depuis le serveur, on cherche l'établissement labo du collecteur dans la base de données
                 */
                setDefaultLaboratoryCare();

                /*
                 * On charge les données en plus :   - les catalogues, les médications
                 */
                if (online) {
                    // première connexion : chargement immédiat, sinon chargement en tâche de fond
                    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
                    boolean firstConnection = sharedPref.getBoolean(PREF_FIRST_CONNECTION, true);
                    if (firstConnection) {
                        // On a first connection the extra data is loaded inside the login task and
                        // passed online = false, even though the device is online. In loadData and
                        // every loadX method that flag means "foreground": progress messages are
                        // shown and a DaoException becomes a LoginException that fails the login.
                        // On later connections loadData(true) runs in a separate background task
                        // instead, with no progress text, and local errors are ignored so the
                        // cache already on the device is used.
                        loadData(false);
                    } else {
                        // Background refresh for devices that have connected before. The login
                        // task does not wait for it, so the appointments screen can open while
                        // catalogues, patients and the rest are still being fetched. Its empty
                        // onLoginFailExecute means a login error raised during this refresh is
                        // dropped and shows no dialog.
                        new PadAsyncTask<Void, Void, Void>(LoginActivity.this, mEnvironment) {
                            @Override
                            protected Void doIt(Void... tasks) {
                                loadData(true);
                                return null;
                            }

                            @Override
                            protected void onLoginFailExecute(LoginException e) {

                            }
                        }.execute();
                    }
                } else {/*
                 * On indique que l'ensemble du processus est fini
				 */
                    publishProgress(getString(R.string.login_label_load_finish));
                }
            } catch (DaoException e) {
                throw new LoginException(getString(R.string.login_error_load_laboratory));
            }
        }

        /**
         * On recherche l'établissement du laboratoire défini pour le collecteur local.
         */
        private void setDefaultLaboratoryCare() {
            EnterpriseBeans defaultLaboratory = null;

            try {
                EnterpriseDaoImpl enterpriseTraceDB;

                /**
                 * On recherche le labo par défaut de l'utilisateur local
                 */
                // (cas du remplacement) => labo de l'établissement de remplacement
                if (SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT.equals(mEnvironment.getSampler().getFonctionId())) {
                    SamplerEstablishmentBeans samplerEstablishmentBEans;
                    SamplerEstablishmentDaoImpl samplerEstablishmentDB = new SamplerEstablishmentDaoImpl(LoginActivity.this);
                    // For a replacement sampler, the default laboratory comes from the
                    // sampler-establishment row of the current office. The office must therefore
                    // already be set, which subtitutesOffice ensures.
                    samplerEstablishmentBEans = samplerEstablishmentDB.findByEstablishmentSample(mEnvironment, Long.parseLong(mEnvironment.getOffice().getServerPK()));
                    enterpriseTraceDB = new fr.raldario.core.dao.sql.EnterpriseDaoImpl(LoginActivity.this);
                    defaultLaboratory = enterpriseTraceDB.findByServerPK(mEnvironment, Long.toString(samplerEstablishmentBEans.getLaboratoryCareDefaultId()));
                } else {
                    enterpriseTraceDB = new fr.raldario.core.dao.sql.EnterpriseDaoImpl(LoginActivity.this);
                    defaultLaboratory = enterpriseTraceDB.findByServerPK(mEnvironment, mEnvironment.getSampler().getLaboratoryCareDefaultPK());
                }
            } catch (DaoException e) {
                ((ThuitApplication) getApplication()).getDefaultTracker().send(
                        new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build()
                );
            }

            /* Si l'utilisateur n'a pas d'établissement par défaut alors problème */
            if (defaultLaboratory == null) {
                throw new LoginException(getString(R.string.login_error_load_laboratory));
            }

            mEnvironment.setEstablishmentCareDefault(defaultLaboratory) ;
        }

        /**
         * On lance le chargement des données complémentaires ensuite
         */
        private void loadData(boolean online) {

             /*
             * On charge les collecteurs
             */
            loadCollector(online);

            /*
             * On charge les catalogues
             */
            loadCatalogues(online);

            /*
             * On charge les examens biologiques et leur correspondance.
             * Les couleurs des tubes sont également chargées car utilisées avec ces examens
             */
            loadBioAnalysis(online);

            /*
             * On charge les médications
             */
            loadMedication(online);

            /*
             * Chargement des résultats d'analyses du collecteur si paramétré.
             */
            loadAnalysisResult(online);

            /*
             * On charge les patients du collecteur
             */
            loadPatients(online);

            /*
             * On charge les aes
             * On charge le détail des aes
             */
            loadAes(online);


            /*
             * On charge les vidéos
             */
            loadVideo(online);

            // On met à jour le collecteur en base de données
            try {
                // The sampler is saved after all the loads, first to the local database and then
                // to the server. A failure in either save is only reported and does not fail the
                // login.
                fr.raldario.thuit_core.dao.sql.SamplerDaoImpl samplerTraceDB = new fr.raldario.thuit_core.dao.sql.SamplerDaoImpl(LoginActivity.this);
                samplerTraceDB.save(mEnvironment, mEnvironment.getSampler());

                SamplerDaoImpl samplerDB = new SamplerDaoImpl(LoginActivity.this);
                samplerDB.update(mEnvironment, mEnvironment.getSampler());
            } catch (DaoException e) {
                ((ThuitApplication) getApplication()).getDefaultTracker().send(
                        new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build()
                );
            }
        }

        /**
         * On charge les collecteurs
         */
        private void loadCollector(boolean online) {
            if (!online) {
                publishProgress(getString(R.string.login_label_load_collector));
            }
            try {
                // All loadX methods follow the same rule. In the foreground they show a progress
                // message and fail the login on a DaoException. In the background they stay silent
                // and ignore local errors. HTTP errors are always ignored so that cached data is
                // used.
                fr.raldario.thuit_core.dao.rest.EstablishmentSampleDaoImpl collectorTableDB = new EstablishmentSampleDaoImpl(LoginActivity.this);
                collectorTableDB.findCollector(mEnvironment);
            } catch (DaoException e) {
                // si connecté alors on ne fait rien
                if (!online) {
                    throw new LoginException(getString(R.string.login_error_load_collector));
                }
            } catch (HttpStatusCodeException e) {
                /*
                 * On laisse passer car on se sert du cache local
                 */
            }
        }

        /**
         * On charge les catalogues
         */
        private void loadCatalogues(boolean online) {
            if (!online) {
                publishProgress(getString(R.string.login_label_load_catalog));
            }
            try {
                CatalogDaoImpl catalogDB = new CatalogDaoImpl(LoginActivity.this);
                catalogDB.findByTypes(
                        mEnvironment,
                        new Long[]{
                                CatalogDao.TYPE_TRANSMISSION_PATIENT,
                                CatalogDao.TYPE_DRUG, // Medication
                                CatalogDao.TYPE_ANTICOAGULANT, // Anticoagulant
                                CatalogDao.TYPE_COMMENT, // Commentaire
                                CatalogDao.TYPE_SCAN,
                                CatalogDao.TYPE_FACT_DOCUMENT_TYPE, // Type de documents
                                CatalogDao.TYPE_ARTICLE_FAMILY, // Familles d'articles
                                CatalogDao.TYPE_ORDER_STATUS,
                                CatalogDao.TYPE_VOD
                        }
                );
            } catch (DaoException e) {
                // si connecté alors on ne fait rien
                if (!online) {
                    throw new LoginException(getString(R.string.login_error_load_catalog));
                }
            } catch (HttpStatusCodeException e) {
                /*
                 * On laisse passer car on se sert du cache local
                 */
            }
        }


        /**
         * On charge les examens biologiques
         */
        private void loadBioAnalysis(boolean online) {
            if (!online) {
                publishProgress(getString(R.string.login_label_load_examens));
            }

            try {
                ColorDaoImpl colorDB = new ColorDaoImpl(LoginActivity.this);
                // Tube colours are loaded before the biology analyses because the analyses use
                // them.
                colorDB.find(mEnvironment);

                BiologyAnalysisDaoImpl biologyAnalysisDB = new BiologyAnalysisDaoImpl(LoginActivity.this);
                biologyAnalysisDB.findByLaboratory(mEnvironment, mEnvironment.getSampler().getLaboratoryPerformerPK());
            } catch (DaoException e) {
                // si connecté alors on ne fait rien
                if (!online) {
                    throw new LoginException(getString(R.string.login_error_load_examens));
                }
            } catch (HttpStatusCodeException e) {
                /*
                 * On laisse passer car on se sert du cache local
                 */
            }
        }

        /**
         * On charge les médications
         */
        private void loadMedication(boolean online) {
            if (!online) {
                publishProgress(getString(R.string.login_label_load_medications));
            }

            try {
                MedicationDaoImpl medicationDB = new MedicationDaoImpl(LoginActivity.this);
                medicationDB.find(mEnvironment);
            } catch (DaoException e) {
                // si connecté alors on ne fait rien
                if (!online) {
                    throw new LoginException(getString(R.string.login_error_load_medications));
                }
            } catch (HttpStatusCodeException e) {
                /*
                 * On laisse passer car on se sert du cache local
                 */
            }
        }

        /**
         * On charge résultats d'analyses du collecteur si paramétré.
         */
        private void loadAnalysisResult(boolean online) {
            // si non paramétré (en fonction des paramètres du laboratoire), on ne charge pas
            if (!mEnvironment.getParams().isAnalysisResultActive()) {
                return;
            }

            if (!online) {
                publishProgress(getString(R.string.login_label_load_analysis_result));
            }

            try {
                AnalysisResultHeaderDaoImpl analysisResultHeaderDB = new AnalysisResultHeaderDaoImpl(LoginActivity.this);
                analysisResultHeaderDB.findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK());
                ((ThuitApplication) getApplication()).updateBadge();
            } catch (DaoException e) {
                // si connecté alors on ne fait rien
                if (!online) {
                    throw new LoginException(getString(R.string.login_error_load_analysis_result));
                }
            } catch (HttpStatusCodeException e) {
                /*
                 * On laisse passer car on se sert du cache local
                 */
            }
        }

        /**
         * On charge les patients du collecteur
         */
        private void loadPatients(boolean online) {
            if (!online) {
                publishProgress(getString(R.string.login_label_load_patients));
            }

            try {
                PatientSamplerDaoImpl patientSamplerPatientDB = new PatientSamplerDaoImpl(LoginActivity.this);
                patientSamplerPatientDB.findBySampler(mEnvironment);
            } catch (DaoException e) {
                // si connecté alors on ne fait rien
                if (!online) {
                    throw new LoginException(getString(R.string.login_error_load_patients));
                }
            } catch (HttpStatusCodeException e) {
                /*
                 * On laisse passer car on se sert du cache local
                 */
            }
        }

        /**
         * On charge les aes du collecteur et le détail
         */
        private void loadAes(boolean online) {
            if (!online) {
                publishProgress(getString(R.string.login_label_load_aes));
            }

            try {
                AesDaoImpl aesDB = new AesDaoImpl(LoginActivity.this);
                aesDB.findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK());
            } catch (DaoException e) {
                // si connecté alors on ne fait rien
                if (!online) {
                    throw new LoginException(getString(R.string.login_error_load_aes));
                }
            } catch (HttpStatusCodeException e) {
                /*
                 * On laisse passer car on se sert du cache local
                 */
            }
        }

        /**
         * On charge les vidéos et les vidéos vues
         */
        private void loadVideo(boolean online) {
            if (!online) {
                publishProgress(getString(R.string.login_label_load_video));
            }

            try {
                VideoDaoImpl videoDB = new VideoDaoImpl(LoginActivity.this);
                videoDB.find(mEnvironment);

                VideoSeenDaoImpl videoSeenDB = new VideoSeenDaoImpl(LoginActivity.this);
                videoSeenDB.find(mEnvironment);
            } catch (DaoException e) {
                // si connecté alors on ne fait rien
                if (!online) {
                    throw new LoginException(getString(R.string.login_error_load_video));
                }
            } catch (HttpStatusCodeException e) {
                /*
                 * On laisse passer car on se sert du cache local
                 */
            }
        }

        /**
         * Traitement suivant le succès du chargement.
         */
        @Override
        protected void onSuccessExecute(Void data) {
            ((ThuitApplication) getApplication()).setEnvironment(mEnvironment);

            // Démarrage des services (jobs à exécuter)
            Services.startJobs(getBaseContext());

            // Purge des fichiers
            PurgeService.startActionSync(LoginActivity.this);

            /*
             * Mémorisation du Si du labo
             */
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
            // The labo and the end of the first connection are recorded only after a full success.
            // A failed first attempt therefore keeps the labo field editable and the online-only
            // rule in place.
            sharedPref.edit().putString(PREF_LABO, mEnvironment.getLabo()).apply();
            sharedPref.edit().putBoolean(PREF_FIRST_CONNECTION, false).apply();

            // On lance l'écran des rendez-vous
            Intent i = AppointmentsActivity.newInstance(LoginActivity.this, null, false);
            startActivity(i);
            // The activity finishes so that the back button cannot return to the login screen.
            finish(); // on n'affiche pas la possibilité de revenir

            String appName = getString(getApplicationInfo().labelRes);
            // If the package lookup fails, the version stays null and is logged as "null".
            String appVersion = null;
            try {
                PackageInfo pInfo = LoginActivity.this.getPackageManager().getPackageInfo(LoginActivity.this.getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                ((ThuitApplication) getApplication()).getDefaultTracker().send(
                        new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build()
                );
            }

            String deviceModel = Build.MANUFACTURER + ' ' + Build.MODEL;
            String androidVersion = Build.VERSION.RELEASE;

            Logger.log(LogLevel.INFO, LoginActivity.this, mEnvironment, "Connexion (" + appName + "/" + appVersion + " " + deviceModel + " " + androidVersion + ")", getClass(), "onSuccessExecute");
        }

        /**
         * Traitement suivant l'échec du chargement.
         */
        @Override
        protected void onFailExecute(Exception exception) {
            // on affiche le message de fin
            enabled(true);
            if (exception instanceof DaoException) {
                // Only a DaoException shows its own message. Any other exception shows the generic
                // error text.
                new AlertDialog.Builder(LoginActivity.this).setMessage(exception.getMessage()).setPositiveButton(android.R.string.ok, null).create().show();
            } else {
                new AlertDialog.Builder(LoginActivity.this).setMessage(R.string._error).setPositiveButton(android.R.string.ok, null).create().show();
            }
        }

        /**
         * Traitement suivant l'échec d'un chargement dans le cas particulier où une erreur de connexion est renvoyée.
         */
        @Override
        protected void onLoginFailExecute(LoginException exception) {
            super.onLoginFailExecute(exception);

            // on affiche le message de fin
            enabled(true);
            new AlertDialog.Builder(LoginActivity.this).setMessage(exception.getMessage()).setPositiveButton(android.R.string.ok, null).create().show();

            // on vérifie si on doit vérouiller la UI
            if (shouldLocked()) {
                lock();
            }
        }

        @Override
        protected void onHourException(HourException exception) {
            super.onHourException(exception);
            enabled(true);
        }

        @Override
        protected void onUpdateException(UpdateException exception) {
            super.onUpdateException(exception);
            enabled(true);
        }

        @Override
        protected void onResetException(ResetException exception) {
            super.onResetException(exception);
            enabled(true);
        }
    }

    /**
     * Met en cours d'utilisation ou pas l'UI
     *
     * @param value Vrai, si l'application est utilisable, faux sion
     */
    public void enabled(boolean value) {

        mLogin.setEnabled(value);
        mPassword.setEnabled(value);
        mConnect.setEnabled(value);

        // si aucun labo mémorisé alors première connexion (labo modifiable)
        if (!Environment.DEBUG) {
            SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
            String labo = preferences.getString(PREF_LABO, null);
            // Outside debug builds the labo can only be edited until one has been remembered, that
            // is, until the first successful login. In debug builds it stays editable.
            mLabo.setEnabled(value && labo == null);
        } else {
            mLabo.setEnabled(value);
        }
    }
}
