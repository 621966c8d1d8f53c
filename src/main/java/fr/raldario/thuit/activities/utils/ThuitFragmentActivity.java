/*
 * FragmentActivity counterpart of the activity base: it restores the Environment from the saved
 * bundle when recreated, otherwise takes it from the application, and saves it again on state
 * save. It has no foreground or offline handling.
 */
package fr.raldario.thuit.activities.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;

public abstract class ThuitFragmentActivity extends FragmentActivity {

    private static final String EXTRA_ENVIRONMENT = "fr.raldario.thuit.activities.utils.ThuitFragmentActivity.environment";

    protected Environment mEnvironment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved environment is copied into the application so both hold the same instance.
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

}
