/*
 * Exercises LoginActivity and the screens it opens: a fresh launcher start, online and offline
 * logins, counting failures and locking, special server status codes, the about screen and the
 * emergency call. start() clears the application's environment and launches the screen as the
 * launcher would. attempt() types credentials, presses connect and waits for a dialog, a toast or
 * a started screen. answer() points the app at a raw loopback socket that replies with a chosen
 * status and Date header. That socket is kept in answering, so the next answer() and the @After
 * method can close it. Several tests rewrite the static Environment.URL, a format string with a
 * %1$s placeholder.
 */
package fr.raldario.thuit.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import fr.raldario.core.utils.StringUtils;
import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.sql.SamplerDaoImpl;
import fr.raldario.thuit_core.dao.sql.ThuitParamsDaoImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and the login screen, against the lab server stand-in.
 */
public class LoginTest extends LabServerTest {

    /**
     * The number expected in the tel: URI of the call intent.
     */
    private static final String EMERGENCY_PHONE = "04 00 00 02 01";

    /**
     * This is the socket opened by the last answer(). Closing it makes its accept loop throw and
     * then end. It stays null in tests that never call answer().
     */
    private ServerSocket answering;

    @Test
    public void startShowsTheLoginScreenThenTheRememberedLaboAndItsEmergencyCall() throws Exception {
        // The launcher intent must target the login screen.
        assertEquals(LoginActivity.class.getName(), launcher().getComponent().getClassName());
        LoginActivity first = start();
        // On a first start no labo is remembered, so the field is empty and editable, and the
        // emergency call stays hidden.
        assertEquals("", text(first, R.id.login_labo));
        assertTrue(first.findViewById(R.id.login_labo).isEnabled());
        assertFalse(menu(first).findItem(R.id.action_apps_call).isVisible());

        logIn();
        LoginActivity again = start();
        // After a login, the labo is remembered and locked, and the call becomes available.
        assertEquals(LABO, text(again, R.id.login_labo));
        assertFalse(again.findViewById(R.id.login_labo).isEnabled());
        assertTrue(menu(again).findItem(R.id.action_apps_call).isVisible());
    }

    @Test
    public void onlineLoginStoresTheSamplerAndTheLabDataInTheLaboDatabase() throws Exception {
        logIn();
        Environment env = environment();
        SamplerBeans sampler = new SamplerDaoImpl(app()).findByServerPK(env, "101");
        // The stored password is the SHA-256 of the typed one, which is what an offline login can
        // compare against.
        assertEquals(StringUtils.sha256(PASSWORD), sampler.getPassword());
        // The 5 read here matches the lock test, where the fifth failure is the one that locks.
        assertEquals(5, new ThuitParamsDaoImpl(app()).find(env).getLoginQuantityMax());
        assertEquals("BERNARDIN", new fr.raldario.core.dao.sql.PatientDaoImpl(app()).findByServerPK(env, "1501").getName());
        assertEquals(2, new fr.raldario.core.dao.sql.VideoDaoImpl(app()).find(env).size());
        assertEquals("301", env.getOffice().getServerPK());
        assertEquals("201", env.getEstablishmentCareDefault().getServerPK());
        // The labo is recorded in the PREF_DATABASES set, next to a database file named after it.
        assertTrue(prefs().getStringSet(LoginActivity.PREF_DATABASES, null).contains(LABO));
        assertTrue(app().getDatabasePath(LABO + ".sqlite").exists());
    }

    @Test
    public void offlineASamplerWhoLoggedInBeforeGetsInAgainstTheLocalDatabase() throws Exception {
        logIn();
        // A second sampler logs in online so that both are in the local database. Reading the next
        // started screen empties the queue.
        LoginActivity lilas = start();
        attempt(lilas, "ide.lilas", "lilas1234");
        shadowOf(lilas).getNextStartedActivity();
        // A null active network is what the app sees as being offline.
        noNetwork();
        LoginActivity login = start();
        attempt(login, LOGIN, "wrong-password");
        assertEquals(app().getString(R.string.login_error_info_connexion), message());
        // An offline failure counts too: the counter under PREF_NB_LOG_ERROR goes from 0 to 1.
        assertEquals(1, prefs().getInt(LoginActivity.PREF_NB_LOG_ERROR, 0));

        attempt(login, LOGIN, PASSWORD);
        assertEquals(AppointmentsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("101", environment().getSampler().getServerPK());

        // With a network but the server out of reach, the login falls back on the local database too.
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Binding to port 0 picks a free port. Closing the socket at once leaves the URL pointing
        // at a port where nothing listens, so connections are refused even though a network is up.
        try (ServerSocket closed = new ServerSocket(0)) {
            Environment.URL = "http://127.0.0.1:" + closed.getLocalPort() + "/%1$s";
        }
        LoginActivity unreachable = start();
        attempt(unreachable, LOGIN, PASSWORD);
        // Any started screen is enough here; its class is checked in the offline case above.
        assertNotNull(shadowOf(unreachable).getNextStartedActivity());
        attempt(start(), "ide.lilas", "lilas1234");
        // The environment now holds the second sampler, so the local login switches between
        // samplers and does not reuse the last one.
        assertEquals("102", environment().getSampler().getServerPK());
    }

    @Test
    public void aFirstLoginNeedsTheNetworkAndAKnownLabo() throws Exception {
        // No logIn() first, so nothing exists locally. An unknown labo is refused with its own
        // message.
        LoginActivity login = start();
        ((EditText) login.findViewById(R.id.login_labo)).setText("nowhere");
        attempt(login, LOGIN, PASSWORD);
        assertEquals(app().getString(R.string.login_error_unknow_laboratory), message());

        noNetwork();
        ((EditText) login.findViewById(R.id.login_labo)).setText(LABO);
        attempt(login, LOGIN, PASSWORD);
        // A known labo with no network still fails, because there is no local data to fall back
        // on.
        assertEquals(app().getString(R.string.login_error_need_connexion), message());
    }

    @Test
    public void wrongOrEmptyCredentialsOnlineAreRefused() throws Exception {
        LoginActivity login = start();
        ((EditText) login.findViewById(R.id.login_labo)).setText(LABO);
        attempt(login, LOGIN, "wrong-password");
        assertEquals(app().getString(R.string.login_error_info_connexion), message());
        // After a failure the button comes back, so the user can try again.
        assertTrue(login.findViewById(R.id.login_connect).isEnabled());

        attempt(login, "", "");
        assertEquals(app().getString(R.string.login_error_info_connexion), message());
        // Empty credentials start no screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordsPastTheMaximumLockTheButtonUntilTheDelayRunsOut() throws Exception {
        logIn();
        noNetwork();
        LoginActivity login = start();
        for (int i = 1; i < 5; i++) {
            attempt(login, LOGIN, "wrong-password");
            assertEquals(app().getString(R.string.login_error_info_connexion), message());
        }
        attempt(login, LOGIN, "wrong-password");
        assertEquals(app().getString(R.string.login_error_lock_connexion), message());
        Button connect = login.findViewById(R.id.login_connect);
        assertFalse(connect.isEnabled());
        // While locked, the button shows a countdown, so only the label's fixed start is compared.
        assertTrue(connect.getText().toString().startsWith("Connexion bloquée ("));

        // The lock counts from the last failure (device clock): one that ended the 5 minutes but
        // a moment ago locks the screen at its start, and the countdown unlocks it when it runs out.
        long end = System.currentTimeMillis() + 2000;
        // The lock ends 5 minutes after the last failure. Setting that failure to end - 5 min
        // makes the lock end at end, 2 seconds from now.
        prefs().edit().putLong(LoginActivity.PREF_LAST_LOG_ERROR, end - 5 * 60000).apply();
        LoginActivity later = start();
        Button button = later.findViewById(R.id.login_connect);
        assertFalse(button.isEnabled());
        // The keyboard's Done during the lock leaves the fields to correct once it ends.
        ((EditText) later.findViewById(R.id.login_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The lock is measured on the device clock, not on the looper's fake time, so real time
        // must pass beyond end; the extra 50 ms is a margin.
        Thread.sleep(Math.max(0, end - System.currentTimeMillis()) + 50);
        // Running the main looper for one second lets the countdown's pending ticks see that the
        // lock has ended.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(button.isEnabled());
        assertTrue(later.findViewById(R.id.login_login).isEnabled());
        assertTrue(later.findViewById(R.id.login_password).isEnabled());
        // With the lock over, the button shows its normal label again.
        assertEquals(app().getString(R.string.login_button_connection), button.getText().toString());
    }

    @Test
    public void serverAnswersTreatedApart() throws Exception {
        LoginActivity login = start();
        ((EditText) login.findViewById(R.id.login_labo)).setText(LABO);
        // device clock 20 minutes behind the server's
        answer(200, 20);
        attempt(login, LOGIN, PASSWORD);
        assertEquals("Mettez votre smarphone à l'heure pour vous connecter!!!", ShadowToast.getTextOfLatestToast());

        answer(410, 0);
        attempt(login, LOGIN, PASSWORD);
        // 410 leads to the update message.
        assertEquals(app().getString(fr.raldario.core.R.string.asynchronous_label_update), message());

        // 423 is the server's lock of the account, a login failure; 421 asks for a reset
        answer(423, 0);
        attempt(login, LOGIN, PASSWORD);
        assertEquals(app().getString(R.string.login_error_lock_connexion), message());

        answer(421, 0);
        attempt(login, LOGIN, PASSWORD);
        // After the reset message, the button is usable again.
        assertEquals(app().getString(fr.raldario.core.R.string.asynchronous_label_reset), message());
        assertTrue(login.findViewById(R.id.login_connect).isEnabled());
    }

    @Test
    public void aboutShowsTheBuildVersionAndTheUrlOnALongPressOnTheLogo() throws Exception {
        LoginActivity login = start();
        login.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        Intent intent = shadowOf(login).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
        // The version text is built as "Version name (code)" from the installed package info.
        assertEquals("Version " + info.versionName + " (" + info.versionCode + ")", text(about, R.id.about_version));

        View url = about.findViewById(R.id.about_url);
        // The URL stays hidden until the logo gets a long press.
        assertEquals(View.GONE, url.getVisibility());
        about.findViewById(R.id.about_logo).performLongClick();
        assertEquals(View.VISIBLE, url.getVisibility());
        // The URL shown is the static Environment.URL as it stands during the test.
        assertEquals(Environment.URL, text(about, R.id.about_url));
    }

    @Test
    public void emergencyCallOnceThePhonePermissionIsGrantedElseTheErrorDialog() throws Exception {
        logIn();
        LoginActivity login = start();
        // With the permission granted, the menu item places the call directly.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        login.onOptionsItemSelected(new RoboMenuItem(R.id.action_apps_call));
        Intent call = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number is used as is, spaces included, after tel:.
        assertEquals("tel:" + EMERGENCY_PHONE, call.getData().toString());

        // With the permission denied, the menu item asks for it instead. The denial is then fed
        // back through onRequestPermissionsResult.
        shadowOf(app()).denyPermissions(Manifest.permission.CALL_PHONE);
        login.onOptionsItemSelected(new RoboMenuItem(R.id.action_apps_call));
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app().getString(R.string.permission_error_phone), message());
        // the only screen started is the permission request: no call
        assertNotEquals(Intent.ACTION_CALL, shadowOf(login).getNextStartedActivity().getAction());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /* helpers */

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // These preferences are named after the app, and the tests read and write them with
        // LoginActivity's PREF_ keys.
        return app().getSharedPreferences(app().getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /** The manifest's launcher intent. */
    private static Intent launcher() {
        // This is the intent the package manager gives for the manifest's launcher entry.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** The login screen as the launcher starts it, in a new process (no logged-in environment). */
    private static LoginActivity start() {
        ((ThuitApplication) app()).setEnvironment(null);
        // setup() runs create, start and resume, so the screen's fields and state can be read at
        // once.
        return Robolectric.buildActivity(LoginActivity.class, launcher()).setup().get();
    }

    private static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // The screen's own onCreateOptionsMenu fills the menu, so the visibility of its items can
        // be checked.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static void noNetwork() {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    /** Types the credentials, presses the button and waits for the task's end (dialog, toast or next screen). */
    private static void attempt(final LoginActivity login, String mnemonic, String password) throws Exception {
        // Resetting both first means a dialog or toast from an earlier attempt cannot end this
        // wait at once.
        ShadowDialog.reset();
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.login_login)).setText(mnemonic);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_connect).performClick();
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A ProgressDialog is what shows while the task runs, so it does not count as the end.
            return (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing())
                    || ShadowToast.getLatestToast() != null || shadowOf(login).peekNextStartedActivity() != null;
        });
    }

    /** Message of the dialog shown last. */
    private static String message() {
        // The message view of the latest dialog. This fails if no dialog has been shown since the
        // last reset.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Points the app at a server that answers every call with this status and a Date header this
     * many minutes ahead of the device clock (a plain socket: the JDK's HttpServer sets its own Date).
     */
    private void answer(final int status, final int minutesAhead) throws Exception {
        // Closing the previous socket first ends its thread before a new port takes over.
        stopAnswering();
        // Port 0 picks a free port and backlog 0 takes the default. The socket listens on loopback
        // only.
        final ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        answering = socket;
        new Thread(() -> {
            // The loop runs until stopAnswering() closes the socket. After that, accept throws,
            // the exception is swallowed, and the loop check ends the thread.
            while (!socket.isClosed()) {
                try (Socket call = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(call.getInputStream(), StandardCharsets.ISO_8859_1));
                    // The request is read only up to the blank line that ends its headers; any
                    // request body is left unread.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        // request line and headers
                    }
                    // RFC 1123 format in UTC is the form HTTP expects for the Date header, shifted
                    // by the chosen minutes.
                    String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(minutesAhead));
                    String body = "{\"beans\":[],\"size\":0}";
                    // Content-Length is body.length(): the body is plain ASCII and is sent as
                    // ISO-8859-1, so characters equal bytes. Connection: close, together with
                    // try-with-resources, ends the exchange after each reply.
                    call.getOutputStream().write(("HTTP/1.1 " + status + " X\r\nDate: " + date + "\r\nContent-Type: application/json\r\nContent-Length: "
                            + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    // closed
                }
            }
        }).start();
        // The URL keeps the %1$s placeholder and swaps the host and port for the local socket.
        Environment.URL = "http://127.0.0.1:" + socket.getLocalPort() + "/%1$s";
    }

    @After
    public void stopAnswering() throws IOException {
        if (answering != null) {
            answering.close();
        }
    }
}
