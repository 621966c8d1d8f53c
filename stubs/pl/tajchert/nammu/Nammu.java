/*
 * Stand-in for Nammu of the Nammu permission library (pl.tajchert:nammu), which no package
 * registry serves. It works through Android's runtime permission API of the support library.
 */
package pl.tajchert.nammu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks and requests runtime permissions, and hands the answers to the callbacks of the requests.
 * The activities must pass their onRequestPermissionsResult on to
 * {@link #onRequestPermissionsResult(int, String[], int[])}. Used from the main thread.
 */
public class Nammu {

    private static Context sContext;

    /**
     * Callbacks of the requests waiting for an answer, by request code.
     */
    private static final Map<Integer, PermissionCallback> sPendingRequests = new HashMap<>();

    private static int sNextRequestCode;

    private Nammu() {
    }

    /**
     * Must be called before any check, e.g. from Application.onCreate.
     *
     * @param context any context of the application
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * @param permission e.g. Manifest.permission.CAMERA
     * @return true when the application holds the permission
     */
    public static boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(sContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return true when the user refused the permission before and the request should be explained
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void askForPermission(Activity activity, String permission, PermissionCallback callback) {
        askForPermission(activity, new String[]{permission}, callback);
    }

    /**
     * Asks for the permissions together; the callback gets the answer.
     *
     * @param activity   activity that forwards its permission results
     * @param permissions permissions to ask for
     * @param callback   receives the answer
     */
    public static void askForPermission(Activity activity, String[] permissions, PermissionCallback callback) {
        // Request codes of a support activity must fit in 16 bits.
        int requestCode = sNextRequestCode++ & 0xffff;
        sPendingRequests.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Hands an answer to the callback of its request; answers to other requests are ignored.
     *
     * @param requestCode  request code of the answer
     * @param permissions  permissions asked for
     * @param grantResults one result per permission, empty when the request was cancelled
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = sPendingRequests.remove(requestCode);
        if (callback == null) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            callback.permissionGranted();
        } else {
            callback.permissionRefused();
        }
    }
}
