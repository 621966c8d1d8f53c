package fr.raldario.thuit.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the tests of the screens that the appointments' menu and the patient's menu open
 * (renewable prescriptions, videos, AES, settings, deposits).
 */
public abstract class MiscScreensTest extends LabServerTest {

    /**
     * The appointments screen that the login opens, once its first refresh from the server has
     * stored the sampler's appointments and listed the day's ones.
     */
    protected static ActivityController<AppointmentsActivity> appointments() throws Exception {
        final ActivityController<AppointmentsActivity> controller = Robolectric.buildActivity(AppointmentsActivity.class, logIn()).setup();
        final RecyclerView list = controller.get().findViewById(R.id.apps_list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return controller;
    }

    /** Builds the screen that the activity started last, checking its class. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The list of the screen, laid out after its last change. */
    protected static RecyclerView list(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(id);
    }
}
