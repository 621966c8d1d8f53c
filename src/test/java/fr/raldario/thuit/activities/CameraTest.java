/*
 * Exercises the camera screen with Robolectric's shadow camera. shoot opens the screen and
 * simulates a capture. One test checks that a plain capture returns a jpeg file name. Another
 * checks that the intent built by the prescription screen sends the photo through the filter
 * screen and passes on the filter's result. A third checks the chosen picture size and the flash
 * button's cycle. Each test logs in first.
 */
package fr.raldario.thuit.activities;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraTest extends LabServerTest {

    /**
     * Opens the camera screen and takes a picture as the user does: a tap on the preview, then the
     * end of the autofocus. Robolectric's surface holder has no Surface, so the preview never gets
     * to allow the capture itself; the test allows it as the preview does once it runs.
     */
    private static CameraActivity shoot(Intent intent) {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        CameraActivity.setSafeToTakePicture(true);
        activity.findViewById(R.id.camera_preview).performClick();
        // The camera is read from the private field mCamera by reflection, so renaming that field
        // breaks these tests.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        // Passes true for success and the same camera object as the callback's camera argument.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        return activity;
    }

    @Test
    public void capturesThePictureAndReturnsItsFileWithoutFilter() throws Exception {
        logIn();
        CameraActivity activity = shoot(CameraActivity.newInstance(RuntimeEnvironment.getApplication()));

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String name = shadow.getResultIntent().getStringExtra(CameraActivity.EXTRA_FILENAME);
        // The returned name is relative to the files directory, which is where the next assertion
        // finds the file.
        assertTrue(name.endsWith(".jpeg"));
        assertTrue(new File(activity.getFilesDir(), name).isFile());
    }

    @Test
    public void goesOnToTheFilterOfTheParamsAndReturnsItsFile() throws Exception {
        logIn();
        // the prescription and attachment screens open the camera this way
        CameraActivity activity = shoot(PrescriptionActivity.newCameraIntent(RuntimeEnvironment.getApplication(), environment()));

        // Instead of finishing, the camera starts the filter screen for a result, passing the
        // photo's name, greyscale and SCALE4.
        ShadowActivity.IntentForResult filter = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilterActivity.class.getName(), filter.intent.getComponent().getClassName());
        String photo = filter.intent.getStringExtra(FilterActivity.EXTRA_FILENAME);
        assertTrue(new File(activity.getFilesDir(), photo).isFile());
        assertEquals(FilterActivity.Filter.GREYSCALE, filter.intent.getSerializableExtra(FilterActivity.EXTRA_FILTER));
        assertEquals(FilterActivity.Scale.SCALE4, filter.intent.getSerializableExtra(FilterActivity.EXTRA_SCALE));

        // a filter screen left without validating keeps the camera open
        shadowOf(activity).receiveResult(filter.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());

        // On success, the camera returns the filter's file name rather than its own photo's name.
        shadowOf(activity).receiveResult(filter.intent, Activity.RESULT_OK,
                new Intent().putExtra(FilterActivity.EXTRA_FILENAME, "filtered.jpeg"));
        assertTrue(activity.isFinishing());
        assertEquals("filtered.jpeg", shadowOf(activity).getResultIntent().getStringExtra(CameraActivity.EXTRA_FILENAME));
    }

    @Test
    public void takesTheLargestPictureAndCyclesTheFlash() throws Exception {
        logIn();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                CameraActivity.newInstance(RuntimeEnvironment.getApplication())).setup().get();
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        // 800 is the width the test expects for the largest picture size the shadow camera offers.
        assertEquals(800, camera.getParameters().getPictureSize().width);

        // The flash toggle is the options row's first child. Each click moves to the next mode, in
        // the order on, off, auto, starting from the camera's initial mode.
        ImageButton flash = (ImageButton) ((LinearLayout) activity.findViewById(R.id.camera_options)).getChildAt(0);
        String[] modes = {Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO};
        for (String mode : modes) {
            flash.performClick();
            assertEquals(mode, camera.getParameters().getFlashMode());
        }
    }
}
