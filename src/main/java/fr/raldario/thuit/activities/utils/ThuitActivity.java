/*
 * Gives every activity a shared base for three jobs. First, it keeps the Environment across
 * recreation, taking it from the saved bundle or else from the application. Second, it records in
 * the default shared preferences whether an activity is in the foreground. Third, while resumed,
 * it listens for the online/offline broadcast, stores the flag in the application and shows or
 * dismisses an offline snackbar. The receiver is registered in onResume and unregistered in
 * onPause, so the two calls must stay paired.
 */
package fr.raldario.thuit.activities.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;

import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;

/**
 * Activité du projet pour avoir la partie commune à toutes les activités
 */
public abstract  class ThuitActivity extends AppCompatActivity {

    private static final String EXTRA_ENVIRONMENT = "fr.raldario.thuit.activities.utils.ThuitActivity.environment";

    protected Environment                     mEnvironment;

    private Snackbar                          mSnackbar;

    /**
     * Reads the boolean extra stored under PadAsyncTask.OFFLINE_MODE, defaulting to true when it
     * is absent, passes it to setOnline, then reads isOnline back to choose between showing and
     * hiding the snackbar.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ThuitApplication app = (ThuitApplication) getApplication();
            app.setOnline(intent.getBooleanExtra(PadAsyncTask.OFFLINE_MODE, true));
            if(app.isOnline()) {
                hideOfflineSnackbar();
            } else {
                showOfflineSnackbar();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the environment saved in the bundle wins and is pushed back into the
        // application, so the application's copy matches this activity's.
        if(savedInstanceState != null) {
            mEnvironment = (Environment) savedInstanceState.getSerializable(EXTRA_ENVIRONMENT);
            ((ThuitApplication)getApplication()).setEnvironment(mEnvironment);
        } else {
            mEnvironment = ((ThuitApplication)getApplication()).getEnvironment();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_ENVIRONMENT, mEnvironment);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // l'activité est au premier plan
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // The key is shared by every subclass, so the flag reflects whichever activity wrote last;
        // Android runs the old activity's onPause before the new one's onResume, so a switch ends
        // with true.
        editor.putBoolean(IN_FOREGROUND, true);
        editor.apply();
        // Écoute le passage en ligne / hors ligne
        registerReceiver(receiver, new IntentFilter(PadAsyncTask.OFFLINE_MODE));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // l'activité n'est plus au premier plan
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IN_FOREGROUND, false);
        editor.apply();
        // Must mirror the registerReceiver in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
    }

    // constante pour l'attribut dans les préférences indiquant si l'activité est au premier plan ou non.
    private static final String IN_FOREGROUND = "isInForeground";

    /**
     * Savoir si l'activité est au premier plan.
     *
     * @param context le contexte
     * @return {@code true} si elle l'est, {@code false} sinon.
     */
    public static boolean isInForeground(Context context) {
        // Returns false until some activity has resumed at least once.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(IN_FOREGROUND, false);
    }

    private void showOfflineSnackbar() {
        // LENGTH_INDEFINITE keeps the message until hideOfflineSnackbar dismisses it; each call
        // builds a new snackbar and overwrites the field.
        mSnackbar = Snackbar.make(findViewById(android.R.id.content), R.string._label_offline, Snackbar.LENGTH_INDEFINITE);
        mSnackbar.show();
    }

    private void hideOfflineSnackbar() {
        // The field is null when the device goes online before any offline broadcast, so there is
        // nothing to dismiss.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }
}
