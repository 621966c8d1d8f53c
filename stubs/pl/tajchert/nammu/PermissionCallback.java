/*
 * Stand-in for PermissionCallback of the Nammu permission library (pl.tajchert:nammu), which no
 * package registry serves.
 */
package pl.tajchert.nammu;

/**
 * Receives the user's answer to a permission request.
 */
public interface PermissionCallback {

    /**
     * Every permission asked for was granted.
     */
    void permissionGranted();

    /**
     * At least one permission asked for was refused, or the request was cancelled.
     */
    void permissionRefused();
}
