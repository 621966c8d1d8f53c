package fr.raldario.thuit;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.table.TableUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import fr.raldario.core.beans.Synchronize;
import fr.raldario.core.dao.rest.utils.RestManager;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.thuit.activities.LoginActivity;
import fr.raldario.thuit.environment.Environment;
import labserver.LabServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the lab server stand-in, started in-process on a free
 * port; the app is pointed at it through {@link Environment#URL}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LabServerTest {

    public static final String LABO = "demo";
    public static final String LOGIN = "ide.demo";
    public static final String PASSWORD = "demo1234";

    protected LabServer server;

    @Before
    public void startServer() throws Exception {
        server = LabServer.start(0, Paths.get("stubs/labserver/data.json"));
        Environment.URL = "http://127.0.0.1:" + server.port() + "/%1$s";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Logs in through the login screen as the sampler of the data, and returns the screen it starts
     * (the appointments). The application then holds the logged-in environment.
     */
    protected static Intent logIn() throws Exception {
        return logIn(LOGIN, PASSWORD);
    }

    protected static Intent logIn(String mnemonic, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_login)).setText(mnemonic);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((EditText) login.findViewById(R.id.login_labo)).setText(LABO);
        login.findViewById(R.id.login_connect).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected static Environment environment() {
        return ((ThuitApplication) RuntimeEnvironment.getApplication()).getEnvironment();
    }

    /**
     * The phone forgets when it last downloaded each list, as a database upgrade makes it: the
     * next downloads bring everything again.
     */
    protected static void forgetDownloads() throws Exception {
        TableUtils.clearTable(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), environment()).getConnectionSource(), Synchronize.class);
    }

    /** Points the app's REST calls at the URL. */
    public static void point(String url) {
        environment().setUrl(url);
        RestManager.init(RuntimeEnvironment.getApplication(), environment());
    }

    /** A server that answers every call with the status, the app pointed at it. */
    protected static HttpServer statusServer(AtomicInteger status) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        point("http://127.0.0.1:" + server.getAddress().getPort() + "/%1$s");
        return server;
    }

    /**
     * Runs the main looper until the condition holds (background tasks post their results to it).
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
