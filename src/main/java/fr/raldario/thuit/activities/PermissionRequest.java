/*
 * Checks Android runtime permissions through the Nammu library. If every requested permission is
 * already granted, the callback's permissionGranted runs at once. Otherwise a rationale dialog is
 * shown first when Android asks for one, and the permissions are then requested through Nammu. The
 * three public entry points map camera, phone-call and location requests onto the single- and
 * multi-permission helpers.
 */
package fr.raldario.thuit.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import fr.raldario.thuit.R;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class PermissionRequest {

    private static void checkPermissions(final Activity pActivity, final String[] pPermissions, final int pMessageId, PermissionCallback pCallback) {

        // Every permission must be granted; the first missing one stops the scan. For example,
        // with coarse location granted but fine location missing, both are requested together.
        boolean permissionsGranted = true;
        for (String permission : pPermissions) {
            if (!Nammu.checkPermission(permission)) {
                permissionsGranted = false;
                break;
            }
        }

        if (!permissionsGranted) {
            // A rationale for any single permission shows the message once for the whole group.
            boolean showMessage = false;

            for (String permission : pPermissions) {
                if (Nammu.shouldShowRequestPermissionRationale(pActivity, permission)) {
                    showMessage = true;
                    break;
                }
            }

            if(showMessage) {
                new AlertDialog.Builder(pActivity)
                        .setMessage(pActivity.getString(pMessageId))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request for the whole array is made only after the user
                                // presses OK.
                                Nammu.askForPermission(pActivity, pPermissions, pCallback);
                            }
                        })
                        .create()
                        .show();
            } else {
                Nammu.askForPermission(pActivity, pPermissions, pCallback);
            }
        } else {
            // Runs synchronously when nothing needs asking.
            pCallback.permissionGranted();
        }
    }


    private static void checkPermission(final Activity pActivity, final String pPermission, final int pMessageId, PermissionCallback pCallback) {

        // Single-permission form of the same flow: grant, then rationale, then request.
        if (Nammu.checkPermission(pPermission)) {
            pCallback.permissionGranted();
        } else {
            if (Nammu.shouldShowRequestPermissionRationale(pActivity, pPermission)) {
                new AlertDialog.Builder(pActivity)
                        .setMessage(pActivity.getString(pMessageId))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Nammu.askForPermission(pActivity, pPermission, pCallback);
                            }
                        })
                        .create()
                        .show();
            } else {
                // No rationale to show: ask for the permission directly
                Nammu.askForPermission(pActivity, pPermission, pCallback);
            }
        }
    }


    public static void checkCameraPermission(final Activity pActivity, final int pMessageId, PermissionCallback pCallback) {

        checkPermission(pActivity, Manifest.permission.CAMERA, pMessageId, pCallback);
    }

    public static void checkCallPermission(final Activity pActivity, PermissionCallback pCallback) {

        // The phone permission uses a fixed rationale string, while the camera check takes its
        // message id from the caller.
        checkPermission(pActivity, Manifest.permission.CALL_PHONE, R.string.permission_label_phone_rationale, pCallback);
    }

    public static void checkLocationPermission(final Activity pActivity, PermissionCallback pCallback) {
        // Coarse and fine location are checked and requested as one group, sharing one rationale.
        checkPermissions(pActivity, new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        }, R.string.permission_label_location_rationale, pCallback);
    }
}
