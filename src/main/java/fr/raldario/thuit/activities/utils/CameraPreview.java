package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import fr.raldario.thuit.activities.CameraActivity;

import java.io.IOException;
import java.util.List;

/**
 * Un objet permettant de gérer la vue provenant de la camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private List<Camera.Size> mSupportedPreviewSizes;
    /**
     * Chosen in surfaceChanged(); null until a matching size is found.
     */
    private Camera.Size mPreviewSize;

    public CameraPreview(Context pContext, Camera pCamera) {
        super(pContext);
        mCamera = pCamera;

        // Mémorise les différentes tailles pour la prévisualisation de la matrice CCD de la camera
        Camera.Parameters parameters = mCamera.getParameters();
        // Read once here. The camera passed in must be open for getParameters() to work.
        mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();

        // Enregistre cette vue comme callback du SurfaceHolder
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder pHolder) {
        try {
            SurfaceTexture dummy = new SurfaceTexture(0);
            mCamera.setPreviewTexture(dummy);
            mCamera.setPreviewDisplay(pHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            // The error is only logged; the preview then stays stopped.
            Log.d("PAD", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder pSurfaceHolder) {
        // rien à faire
    }

    @Override
    public void surfaceChanged(SurfaceHolder pSurfaceHolder, int pFormat, int pW, int pH) {
        Log.d("PAD", "surfaceChanged");
        // Avant de changer l'apparence de la surface nous devons rendre inactive la préview
        if (mHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        mCamera.stopPreview();

        // On recherche la taille qui est le mieux adapté à l'écran
        float LARGE;
        float SMALL;
        // Uses long side over short side, so the ratio is the same in portrait and landscape:
        // 1080x1920 gives 1920/1080 = 1.778.
        if(pW > pH) {
            LARGE = pW;
            SMALL = pH;
        } else {
            LARGE = pH;
            SMALL = pW;
        }
        float bestRatio = LARGE/SMALL;
        // Only sizes whose ratio is within 1.0 are taken. If none is, mPreviewSize keeps its
        // previous value, which is null on the first call.
        float bestDifference = 1.0F;
        for(Camera.Size size : mSupportedPreviewSizes) {
            // For a 1.778 screen, 1280x720 differs by 0 and 640x480 by 0.444. With a strict <
            // test, the first size of equal difference wins.
            float difference = bestRatio - (float)size.width / (float)size.height;
            if(difference < 0) {
                difference *= -1;
            }
            if(difference < bestDifference) {
                mPreviewSize = size;
                bestDifference = difference;
            }
        }

        // Les paramètres de la camera pour changer la taille de la prévisualisation
        Camera.Parameters parameters = mCamera.getParameters();
        // 100 is the highest JPEG quality.
        parameters.setJpegQuality(100);
        parameters.setPictureFormat(ImageFormat.JPEG);
        // Nous testons si nous pouvons afficher l'auto-focus lors de la prise de vue
        String focusMode = getFocusMode();
        if (focusMode != null) {
            parameters.setFocusMode(focusMode);
        }
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        // "rotation" turns the saved picture, while setDisplayOrientation turns only the preview;
        // both use 90 so they stay aligned.
        parameters.set("rotation", 90);
        mCamera.setParameters(parameters);
        mCamera.setDisplayOrientation(90);


        // start preview with new settings
        mCamera.startPreview();
        // Set only after the preview restarts, so no picture is taken while it is stopped.
        CameraActivity.setSafeToTakePicture(true);
    }

    /**
     * Prefers continuous focus, then auto. null leaves the camera's default mode.
     */
    private String getFocusMode() {
        List<String> FocusModes = mCamera.getParameters().getSupportedFocusModes();
        if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ) {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ) {
            return Camera.Parameters.FOCUS_MODE_AUTO;
        }
        return null;
    }
}
