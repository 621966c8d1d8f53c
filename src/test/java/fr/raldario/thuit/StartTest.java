/*
 * Checks that the manifest's application is the gateway application, and that logging in leads to
 * the appointments screen.
 */
package fr.raldario.thuit;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import fr.raldario.passerelle.IDELabApplication;
import fr.raldario.thuit.activities.AppointmentsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends LabServerTest {

    @Test
    public void startsOnLoginAndLogsInOnline() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IDELabApplication);
        // logIn returns the intent started by the login screen, so only its target class is
        // compared.
        Intent next = logIn();
        assertEquals(AppointmentsActivity.class.getName(), next.getComponent().getClassName());
    }
}
