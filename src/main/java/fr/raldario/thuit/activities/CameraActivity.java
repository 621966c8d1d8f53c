/*
 * Runs a full-screen photo capture screen on the legacy Camera API and returns the saved file name
 * to the caller. Each onResume opens a camera, sets the largest supported picture size and the
 * current flash mode, then adds a preview; onPause releases the camera again. A tap on the preview
 * starts autofocus, then capture, and the picture callback writes the JPEG bytes to a private file
 * with a random name. That file name goes back as EXTRA_FILENAME, either directly or after
 * FilterActivity has processed it, with onActivityResult relaying its answer. Capture is gated by
 * the static safeToTakePicture flag, which setSafeToTakePicture raises and which a tap or onPause
 * lowers.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;

import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.utils.CameraPreview;
import fr.raldario.thuit.activities.utils.ThuitActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

public class CameraActivity extends ThuitActivity {

    private Camera mCamera;
    private CameraPreview mPreview;
    private boolean mUseFilter;
    private FilterActivity.Filter mFilter;
    /**
     * Flash mode in the cycle AUTO, ON, OFF; onResume applies it to each newly opened camera.
     */
    private Flash flashState = Flash.AUTO;
    private LinearLayout mCameraOptionsLayout;
    private RelativeLayout mFramePreview;
    public static final String EXTRA_SCALE = "fr.raldario.thuit.activities.CameraActivity.scale";
    public static final String EXTRA_USE_FILTER = "fr.raldario.thuit.activities.CameraActivity.useFilter";
    public static final String EXTRA_FILTER = "fr.raldario.thuit.activities.CameraActivity.filter";
    public static final String EXTRA_FILENAME = "fr.raldario.thuit.activities.CameraActivity.filename";
    /**
     * True once takePicture has been called, so releaseCamera keeps the preview view on screen
     * while the capture finishes.
     */
    private boolean mIsTakingPhoto;
    private static final String TAG = "fr.raldario";
    /**
     * Nothing here assigns this, so getCameraInstance falls back to camera id 0.
     */
    private static int CAMERA_ID;
    private String mFilname;
    private FilterActivity.Scale mScale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        mCameraOptionsLayout = (LinearLayout) findViewById(R.id.camera_options);

        getSupportActionBar().hide();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // A saved state takes priority over the launching intent's extras, so filter settings
        // survive recreation.
        Bundle b = savedInstanceState;
        if(b == null)
            b = getIntent().getExtras();

        mUseFilter = b.getBoolean(EXTRA_USE_FILTER, false);
        // Filter and scale are only read when filtering is on, so they stay null otherwise.
        if(mUseFilter){
            mFilter =  (FilterActivity.Filter)b.getSerializable(EXTRA_FILTER);
            mScale = (FilterActivity.Scale)b.getSerializable(EXTRA_SCALE);
        }

        mFramePreview = (RelativeLayout)findViewById(R.id.camera_preview);
        mIsTakingPhoto = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_USE_FILTER, mUseFilter);
        // These are written even when filtering is off, in which case they are null.
        outState.putSerializable(EXTRA_FILTER, mFilter);
        outState.putSerializable(EXTRA_SCALE, mScale);
    }

    public static Intent newInstance(Context context){
        return newInstance(context, false, null, null);
    }

    public static Intent newInstance(Context context, boolean useFilter, FilterActivity.Filter filter, FilterActivity.Scale scale) {
        Intent intent = new Intent(context, CameraActivity.class);
        Bundle b = new Bundle();

        // The flag is stored as a boxed Boolean; onCreate's getBoolean still reads it because the
        // stored value is a Boolean.
        b.putSerializable(EXTRA_USE_FILTER, useFilter);
        b.putSerializable(EXTRA_FILTER, filter);
        b.putSerializable(EXTRA_SCALE, scale);
        intent.putExtras(b);

        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_camera, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // The camera is opened fresh on every resume, because onPause releases it.
        mCamera = getCameraInstance();
        // With no camera available, no preview or tap listener is set up, so nothing can be
        // captured.
        if(mCamera == null)
            return;

        // pick the supported picture size with the largest surface
        Camera.Parameters p = mCamera.getParameters();
        // For example, 4000x3000 (12,000,000) beats 1920x1080 (2,073,600). Because the comparison
        // is strict, the earlier size wins a tie.
        int maxArea = 0, indexBestSize = 0;
        Camera.Size s = null;
        int area = 0;
        List<Camera.Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
        for(int i=0; i<sizes.size(); i++){
            s = sizes.get(i);
            area = s.height * s.width;
            if(area > maxArea){
                indexBestSize = i;
                maxArea = area;
            }
        }


        if(hasFlash()){
            if(flashState ==Flash.AUTO)
                p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            else if(flashState ==Flash.ON)
                p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            else if(flashState ==Flash.OFF)
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }else {
            // Without a usable flash, the options bar holding the flash button is hidden.
            mCameraOptionsLayout.setVisibility(View.GONE);
        }

        p.setPictureSize(sizes.get(indexBestSize).width, sizes.get(indexBestSize).height);
        mCamera.setParameters(p);
        p = mCamera.getParameters();
        p.setPictureSize(sizes.get(indexBestSize).width, sizes.get(indexBestSize).height);

        // The preview is added on every resume; releaseCamera removes it on pause unless a photo
        // was in progress.
        mPreview = new CameraPreview(this, mCamera);
        mFramePreview.addView(mPreview);
        mFramePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the listener and lowering the flag before capturing means one tap
                // starts at most one capture.
                if (safeToTakePicture) {
                    mFramePreview.setOnClickListener(null);
                    safeToTakePicture = false;
                    takePhoto();
                }
            }
        });
    }

    public boolean hasFlash() {
        if (mCamera == null) {
            return false;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // A null current flash mode counts as no flash, as do no supported modes or a list
        // containing only "off".
        if (parameters.getFlashMode() == null) {
            return false;
        }
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (supportedFlashModes == null || supportedFlashModes.isEmpty() || supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPause(){
        super.onPause();
        safeToTakePicture = false;
        releaseCamera();
    }

    private Camera getCameraInstance(){
        Camera c = null;
        try {
            // The no-argument open returns null when there is no back-facing camera; then id
            // CAMERA_ID is tried.
            c = Camera.open();

            if(c == null)
                c = Camera.open(CAMERA_ID);
        } catch (RuntimeException e) {
            c = null;
        }

        return c;
    }

    private void releaseCamera(){
        if (mCamera != null){
            mCamera.stopPreview();
            // The preview registered itself as its holder's callback; detaching it keeps surface
            // events from reaching a released camera.
            mPreview.getHolder().removeCallback(mPreview);

            mCamera.release();
            if(!mIsTakingPhoto)
                mFramePreview.removeView(mPreview);
            // Nulling the field makes a second call a no-op and makes onFlashClick and hasFlash
            // ignore the camera.
            mCamera = null;
        }
    }

    public void takePhoto(){
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                // Capture runs whether or not focusing succeeded, so a failed focus still yields a
                // picture.
                mCamera.takePicture(null, null, picture);
                mIsTakingPhoto = true;
            }
        });

    }

    public void onFlashClick(View v){
       if(mCamera == null)
           return;

        ImageButton mButton = (ImageButton)v;

        String flashMode = null;
        // Each click advances one step and wraps: AUTO becomes ON, ON becomes OFF, OFF becomes
        // AUTO, and the new mode is applied at once.
        if(flashState ==Flash.AUTO){
            flashState = Flash.ON;
            mButton.setImageResource(R.drawable.ic_flash_on_white_36dp);
            flashMode = Camera.Parameters.FLASH_MODE_ON;
        }else if(flashState ==Flash.ON){
            flashState = Flash.OFF;
            mButton.setImageResource(R.drawable.ic_flash_off_white_36dp);
            flashMode = Camera.Parameters.FLASH_MODE_OFF;
        }else if(flashState ==Flash.OFF){
            flashState = Flash.AUTO;
            mButton.setImageResource(R.drawable.ic_flash_auto_white_36dp);
            flashMode = Camera.Parameters.FLASH_MODE_AUTO;
        }

        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(flashMode);
        mCamera.setParameters(parameters);
    }

    /**
     * Shared by every instance because it is static; only setSafeToTakePicture raises it.
     */
    private static boolean safeToTakePicture = false;

    final Camera.PictureCallback picture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            // A random UUID plus ".jpeg" gives a unique name in the app's private files directory.
            mFilname = String.format("%s.jpeg", UUID.randomUUID().toString());
            OutputStream outStream = null;
            boolean writeFailed = false;
            try{
                outStream = openFileOutput(mFilname, Context.MODE_PRIVATE);
                outStream.write(bytes);
            }catch (IOException e){
                writeFailed = true;
                ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                        .setDescription(StackTraceUtils.print(e))
                        .setFatal(false).build());

            }finally {
                try{
                    // If openFileOutput threw, outStream is still null here, so this close throws
                    // and the broad catch below also marks the write as failed.
                    outStream.close();
                }catch (Exception e){
                    writeFailed = true;
                    ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                            .setDescription(StackTraceUtils.print(e))
                            .setFatal(false).build());
                }

            }

            // Any write or close failure cancels the whole capture instead of returning a partial
            // file.
            if(writeFailed){
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            // With a filter, the file goes to FilterActivity under request code FILTER_REQUEST, and
            // the result returns through onActivityResult.
            if(mUseFilter){
                Intent i = FilterActivity.newInstance(CameraActivity.this, mFilname, mFilter, mScale);
                startActivityForResult(i, ActivityRequest.FILTER_REQUEST);
            }else {
                Bundle b = new Bundle();
                b.putString(EXTRA_FILENAME, mFilname);
                Intent returnIntent = new Intent();
                returnIntent.putExtras(b);
                setResult(RESULT_OK, returnIntent);
                finish();
            }

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent){
        super.onActivityResult(requestCode, resultCode, returnIntent);

        // Only a successful result for request FILTER_REQUEST is passed on, with FilterActivity's
        // filename re-keyed as EXTRA_FILENAME. Any other result leaves this activity open.
        if(resultCode == RESULT_OK && requestCode == ActivityRequest.FILTER_REQUEST){
            Bundle b = new Bundle();
            b.putString(EXTRA_FILENAME, returnIntent.getStringExtra(FilterActivity.EXTRA_FILENAME));
            Intent i = new Intent();
            i.putExtras(b);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    private enum Flash{
        AUTO,
        ON,
        OFF
    }

    public static void setSafeToTakePicture(boolean isSafeToTakePicture){
        safeToTakePicture = isSafeToTakePicture;
    }
}
