/*
 * Base fragment that resolves its Environment from, in order, the saved bundle, its own arguments
 * and then the host application. It saves the Environment again for recreation. getActivity is
 * called in onCreate, so the fragment must already be attached.
 */
package fr.raldario.thuit.activities.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;

public abstract class ThuitFragment extends Fragment {
    private static final String EXTRA_ENVIRONMENT = "fr.raldario.thuit.activities.utils.ThuitFragment.environment";

    protected Environment mEnvironment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved environment wins and is copied into the application.
        if(savedInstanceState != null) {
            mEnvironment = (Environment) savedInstanceState.getSerializable(EXTRA_ENVIRONMENT);
            ((ThuitApplication)getActivity().getApplication()).setEnvironment(mEnvironment);
        } else {
            Bundle arguments = getArguments();
            // An environment passed in the arguments overrides the application's and is pushed
            // into it; without one, the application's is used.
            mEnvironment = arguments != null ? (Environment) arguments.getSerializable(EXTRA_ENVIRONMENT) : null;
            if(mEnvironment == null) {
                mEnvironment = ((ThuitApplication)getActivity().getApplication()).getEnvironment();
            } else {
                ((ThuitApplication) getActivity().getApplication()).setEnvironment(mEnvironment);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_ENVIRONMENT, mEnvironment);
    }
}
