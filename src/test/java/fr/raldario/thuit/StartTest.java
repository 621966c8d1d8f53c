package fr.raldario.thuit;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import fr.raldario.passerelle.IDELabApplication;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends LabServerTest {

    @Test
    public void startsOnLoginAndLogsInOnline() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IDELabApplication);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_login)).setText(LOGIN);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        ((EditText) login.findViewById(R.id.login_labo)).setText(LABO);
        ((Button) login.findViewById(R.id.login_connect)).performClick();

        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(AppointmentsActivity.class.getName(), next.getComponent().getClassName());
    }
}
