package fr.raldario.thuit;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the program as Android would, under Robolectric: the lab server stand-in (by
 * {@link LabServerTest}, which points {@code Environment.URL} at it), the manifest's application,
 * then the activity of its launcher intent; prints what that screen shows. Not a test (its name
 * matches no surefire pattern); run it with
 * {@code mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false}.
 */
public class Launcher extends LabServerTest {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Activity> screen = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        System.out.println(app.getClass().getName() + " started " + screen.getName() + " against " + fr.raldario.thuit.environment.Environment.URL);
        print(activity.getWindow().getDecorView());
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                System.out.println("menu: " + item.getTitle());
            }
        }
    }

    /** The shown texts and hints of the view and its children. */
    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
    }
}
