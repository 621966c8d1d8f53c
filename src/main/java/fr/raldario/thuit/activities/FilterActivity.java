package fr.raldario.thuit.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.utils.FilterImageView;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

/**
 * Activity Filter
 */
public class FilterActivity extends ThuitActivity implements FilterImageView.FilterImageCallback, ImageProcessingCompleted {

    /**
     * Bundle keys for the launch extras and the saved state. EXTRA_FILENAME names the source image
     * on input and the compressed JPEG in the result, and EXTRA_SCALE carries a Scale value.
     */
    public static final String EXTRA_FILENAME = "fr.raldario.thuit.activities.FilterActivity.filename";
    public static final String EXTRA_FILTER   = "fr.raldario.thuit.activities.FilterActivity.filter";
    public static final String EXTRA_SCALE    = "fr.raldario.thuit.activities.FilterActivity.crop";

    private FilterImageView       mImgViewCrop;
    private ProgressBar           mProgressBar;
    private RelativeLayout        mFilterRelativeLayout;
    private LinearLayout          mScaleLinearLayout;
    private ImageButton           mImageButtonCrop;
    private ImageButton           mImageButtonFilter;
    private ImageButton           mButtonFilterOriginal;
    private TextView              mTextViewFilterOriginal;
    private ImageButton           mButtonFilterThreshold;
    private TextView              mTextViewFilterThreshold;
    private ImageButton           mButtonFilterGrey;
    private TextView              mTextViewFilterGrey;
    private Button                mButtonScale1;
    private Button                mButtonScale2;
    private Button                mButtonScale3;
    private Button                mButtonScale4;
    private Button                mButtonScale5;
    private Button                mButtonScale6;
    private Button                mButtonScale7;
    /**
     * mFilename is the source image inside getFilesDir() and is deleted on validation;
     * mFilenameCompress is written by ImageProcessing on a worker thread and read on the UI thread
     * when the result is returned.
     */
    private String                mFilename;
    private String                mFilenameCompress;
    /**
     * Current selections, read by changeFilter from both the preview tasks and the compression
     * task.
     */
    private Filter                mFilterValue;
    private Scale                 mScaleValue;
    /**
     * Full-size image in RGB order and portrait orientation, read from disk once by loadOriginal;
     * callers only ever receive clones.
     */
    private Mat                   mOriginal;
    /**
     * Copy fitted to the view size on the first call of loadOriginalSampledSize; later calls reuse
     * it whatever size they pass.
     */
    private Mat                   mOriginalSampledSize;
    /**
     * The compression task currently in flight, replaced by each restart.
     */
    private ImageProcessing       mImageProcessing;
    /**
     * When true, changeFilter ends by warping the image to the quadrilateral chosen in the crop
     * view.
     */
    private boolean               mCut;
    /**
     * Set when the user validates before compression has finished, so onTaskCompleted knows to
     * return the result and close.
     */
    private boolean               mValid = false;
    private ProgressDialog        mProgressDialog;

    /**
     * Create the image view and fill the list of filters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        // On a fresh start the launch extras are read with the same keys that onSaveInstanceState
        // writes, so both sources are handled alike.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }
        // newInstance stores the filename with putSerializable, hence it is read back the same way
        // and cast.
        mFilename = (String) savedInstanceState.getSerializable(EXTRA_FILENAME);
        mFilterValue = (Filter) savedInstanceState.getSerializable(EXTRA_FILTER);
        mScaleValue = (Scale) savedInstanceState.getSerializable(EXTRA_SCALE);
        mImgViewCrop = findViewById(R.id.crop_image);
        mProgressBar = findViewById(R.id.prescription_progressBar);
        mProgressDialog = new ProgressDialog(this);
        mFilterRelativeLayout = findViewById(R.id.filter_relative_layout);
        mScaleLinearLayout = findViewById(R.id.scale_linear_layout);
        mImageButtonCrop = findViewById(R.id.image_button_crop);
        mImageButtonFilter = findViewById(R.id.image_button_filter);
        mButtonFilterOriginal = findViewById(R.id.button_filter_original);
        mTextViewFilterOriginal = findViewById(R.id.text_view_filter_original);
        mButtonFilterThreshold = findViewById(R.id.button_filter_threshold);
        mTextViewFilterThreshold = findViewById(R.id.text_view_filter_threshold);
        mButtonFilterGrey = findViewById(R.id.button_filter_grey);
        mTextViewFilterGrey = findViewById(R.id.text_view_filter_grey);
        mButtonScale1 = findViewById(R.id.button_scale_1);
        mButtonScale2 = findViewById(R.id.button_scale_2);
        mButtonScale3 = findViewById(R.id.button_scale_3);
        mButtonScale4 = findViewById(R.id.button_scale_4);
        mButtonScale5 = findViewById(R.id.button_scale_5);
        mButtonScale6 = findViewById(R.id.button_scale_6);
        mButtonScale7 = findViewById(R.id.button_scale_7);
        mImgViewCrop.setmCallback(this);
        mImgViewCrop.setScaleType(ImageView.ScaleType.FIT_XY);
        // Handle sizes are given in dp and converted to pixels; at a density factor of 2.0, 20 dp
        // becomes 40 px and 50 dp becomes 100 px.
        mImgViewCrop.setRadiusSmallCircle((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
        mImgViewCrop.setRadiusCircle((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        mImgViewCrop.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        // The work waits for the first layout because loadOriginalSampledSize and crop both use
        // the view's width and height, which are still 0 before layout. The listener removes
        // itself first so this runs once.
        mImgViewCrop.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //noinspection deprecation
                        mImgViewCrop.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Crop always starts off, and the restored or default filter and contrast
                        // buttons are highlighted before any image is shown.
                        mCut = false;
                        selectFilter();
                        selectFilterValue();

                        // initDebug tries an OpenCV library bundled with the app; if that fails,
                        // initAsync asks the OpenCV Manager for version 3.1.0. Either path ends in
                        // the same onManagerConnected handler.
                        if (!OpenCVLoader.initDebug()) {
                            OpenCVLoader.initAsync("3.1.0", FilterActivity.this, getLoaderCallback());
                        } else {
                            getLoaderCallback().onManagerConnected(LoaderCallbackInterface.SUCCESS);
                        }
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filter, menu);
        return true;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The validate action has two paths: if compression has already finished, the JPEG exists
        // and is returned now; otherwise the buttons are locked and a non-cancellable progress
        // dialog waits for onTaskCompleted to do the same steps.
        if (id == R.id.action_valid) {

            // A null task means OpenCV has not finished loading yet; this also takes the waiting
            // path.
            if (mImageProcessing != null && mImageProcessing.getStatus().equals(AsyncTask.Status.FINISHED)) {
                // delete the extract of the prescription
                File file = new File(getFilesDir(), mFilename);
                // The source image is removed only once the compressed file is known to exist; the
                // result carries the compressed name under EXTRA_FILENAME.
                file.delete();

                Bundle result = new Bundle();
                result.putString(EXTRA_FILENAME, mFilenameCompress);
                Intent intent = new Intent();
                intent.putExtras(result);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                mValid = true;
                disableButton();
                // The new dialog replaces the field, so ImageProcessing, which always reads
                // mProgressDialog, reports its progress to the dialog that is shown.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMessage(this.getString(R.string.filter_dialog_compress));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMax(100);
                mProgressDialog.show();
            }

            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Load the prescription in full size.
     *
     * @return the prescription rotate
     */
    private synchronized Mat loadOriginal() {
        // Synchronized because preview tasks and the compression task can call it at the same time
        // on the thread pool. The clone lets callers filter in place without altering the cache.
        if (mOriginal != null) {
            return mOriginal.clone();
        } else {
            // imread yields BGR channels; they are swapped to RGB here, and a landscape image is
            // turned 90° clockwise into portrait. Every later step assumes this RGB, portrait
            // layout.
            mOriginal = Imgcodecs.imread(new File(getFilesDir(), mFilename).getAbsolutePath());

            // ORIENTATION_LANDSCAPE -> turn 90
            Imgproc.cvtColor(mOriginal, mOriginal, Imgproc.COLOR_BGR2RGB);
            if (mOriginal.width() > mOriginal.height()) {
                mOriginal = rotate(mOriginal, 90D);
            }
            return mOriginal.clone();
        }
    }

    /**
     * Load the prescription in sampled size
     *
     * @param width  the width
     * @param height the height
     * @return the prescription resize
     */
    private synchronized Mat loadOriginalSampledSize(int width, int height) {
        // Only the first call's width and height matter; later calls return a clone of the cached
        // copy.
        if (mOriginalSampledSize != null) {
            return mOriginalSampledSize.clone();
        } else {
            // loadOriginal already returns a clone, and resize may hand back that same object when
            // no shrinking is needed, so the cache never shares memory with mOriginal.
            mOriginalSampledSize = resize(loadOriginal(), width, height);

            return mOriginalSampledSize.clone();
        }
    }

    /**
     * The rotation of the image
     *
     * @param image   the image of the prescription
     * @param degrees the degree for the rotation
     * @return the prescription rotate
     */
    private Mat rotate(Mat image, double degrees) {
        // Works out the bounding box of the turned image from |sin| and |cos|. For a 4000x3000
        // image at 90°, cos is about 6e-17 and sin is 1, so newWidth is 3000 and newHeight is
        // 4000. The result is written back into the input Mat, which is also returned.
        Log.i("ContentValues", "               +---------------------------------- Rotation de l'image de " + String.format("%.2f", degrees) + " ° ");
        Log.i("ContentValues", "               |");
        double radians = Math.toRadians(degrees);
        double sin = Math.abs(Math.sin(radians)), cos = Math.abs(Math.cos(radians));
        int newWidth = (int) (image.width() * cos + image.height() * sin), newHeight = (int) (image.width() * sin + image.height() * cos);
        Mat rotatedImage;
        // OpenCV treats a positive angle as counter-clockwise, so negating it turns the image
        // clockwise.
        // The image turns about its own centre, then is shifted into the new bounds.
        rotatedImage = Imgproc.getRotationMatrix2D(new Point((image.width() - 1) / 2.0, (image.height() - 1) / 2.0), -degrees, 1.0);
        // The translation column is moved by half of the growth in each axis. In the 4000x3000
        // example, x moves by (3000 - 4000) / 2 = -500 and y by +500, so the turned image lands
        // inside the new bounds.
        rotatedImage.put(0, 2, rotatedImage.get(0, 2)[0] + (newWidth - image.width()) / 2.0);
        rotatedImage.put(1, 2, rotatedImage.get(1, 2)[0] + (newHeight - image.height()) / 2.0);
        Imgproc.warpAffine(image, image, rotatedImage, new Size(newWidth, newHeight), Imgproc.INTER_LINEAR | Imgproc.WARP_FILL_OUTLIERS);

        return image;
    }

    /**
     * @param src    the prescription
     * @param width  the maximum width
     * @param height the maximum height
     * @return the prescription resized
     */
    private Mat resize(Mat src, int width, int height) {
        // A zero bound means no limit, and the same Mat is returned rather than a copy.
        if (width == 0 || height == 0) {
            return src;
        }

        float ratioX = (float) width / (float) src.width();
        float ratioY = (float) height / (float) src.height();

        // The image is never enlarged; it is returned unchanged when it already fits both bounds.
        if (ratioX >= 1 && ratioY >= 1) {
            return src;
        }

        // The smaller ratio keeps the aspect ratio and satisfies both bounds. A 3000x4000 image
        // fitted into 1080x1200 gives ratioX 0.36 and ratioY 0.3, so the result is 900x1200.
        float ratio = Math.min(ratioX, ratioY);

        Mat dst = new Mat();

        Imgproc.resize(src, dst, new Size(src.width() * ratio, src.height() * ratio));

        return dst;
    }

    /**
     * Get the callback OpenCV
     *
     * @return the base callback
     */
    private BaseLoaderCallback getLoaderCallback() {
        return new BaseLoaderCallback(this) {
            @Override
            public void onManagerConnected(int status) {
                switch (status) {
                    case SUCCESS:
                        // Two separate clones are taken because displayProcess works on tmp in the
                        // background while changeFilter changes original in place on this thread;
                        // with one Mat they would interfere.
                        final Mat tmp = loadOriginalSampledSize(mImgViewCrop.getWidth(), mImgViewCrop.getHeight());

                        displayProcess(tmp);

                        final Mat original = loadOriginalSampledSize(mImgViewCrop.getWidth(), mImgViewCrop.getHeight());

                        Mat filter = changeFilter(original);

                        // The filtered preview is drawn right away on the UI thread; detection and
                        // thumbnails arrive later from displayProcess.
                        displayMat(filter);

                        // Créer une instance du worker
                        mImageProcessing = new ImageProcessing(FilterActivity.this);

                        // Lancement de la tache avec un executeur standard
                        mImageProcessing.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        break;
                    default:
                        // Any status other than SUCCESS is left to BaseLoaderCallback's own
                        // handling.
                        super.onManagerConnected(status);
                        break;
                }
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mCut is not saved; the layout listener sets it back to false on each creation.
        outState.putSerializable(EXTRA_FILENAME, mFilename);
        outState.putSerializable(EXTRA_FILTER, mFilterValue);
        outState.putSerializable(EXTRA_SCALE, mScaleValue);
    }

    /**
     * Make the intent to the activity.
     *
     * @param filename  the filename
     * @param context   the context
     * @return the intent to the activity
     */
    public static Intent newInstance(Context context, String filename) {
        // Defaults to the unchanged image at SCALE4, the level at which changeFilter applies no
        // contrast change.
        return newInstance(context, filename, Filter.ORIGINAL, Scale.SCALE4);
    }

    /**
     * Make the intent to the activity.
     *
     * @param filename  the filename
     * @param context   the context
     * @param filter    the filter
     * @param scale     the scale 
     * @return the intent to the activity
     */
    public static Intent newInstance(Context context, String filename, Filter filter, Scale scale) {
        Intent intent = new Intent(context, FilterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_FILENAME, filename);
        bundle.putSerializable(EXTRA_FILTER, filter);
        bundle.putSerializable(EXTRA_SCALE, scale);
        intent.putExtras(bundle);

        return intent;
    }

    /**
     * Display the value for the activity.
     */
    private void displayProcess(final Mat toDisplay) {

        // Runs detection and thumbnail building off the UI thread. The thumbnails and square
        // fields are written in doInBackground and read in onPostExecute.
        new AsyncTask<Void, Void, Mat>() {

            List<Bitmap> thumbnails;

            List<Point> square;

            @Override
            protected void onPreExecute() {
                // prevent click event
                disableButton();
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Mat doInBackground(Void... params) {

                // Thumbnails are built only here, from the first sampled copy, using the contrast
                // level current at that moment; they are not rebuilt later.
                thumbnails = createThumbnails(toDisplay);

                Tracker mTracker = ((ThuitApplication) getApplication()).getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("image_process")
                        .setAction("prescription_detection")
                        .setLabel("detect").build());

                // A quadrilateral found from edges is tried first; if none qualifies, the bright,
                // low-saturation region is used instead. The analytics events record which method
                // succeeded.
                square = detectSquare(toDisplay);

                if (square == null) {
                    // Détecter les parties blanche
                    square = detectWhite(toDisplay);

                    if (square != null) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("image_process")
                                .setAction("prescription_detection")
                                .setLabel("detect white").build());
                    }
                } else {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("image_process")
                            .setAction("prescription_detection")
                            .setLabel("detect square").build());
                }


                return toDisplay;
            }

            @Override
            protected void onPostExecute(Mat result) {
                // The indexes follow the order in which createThumbnails adds them: unchanged,
                // threshold, grey.
                mButtonFilterOriginal.setImageBitmap(thumbnails.get(0));
                mButtonFilterThreshold.setImageBitmap(thumbnails.get(1));
                mButtonFilterGrey.setImageBitmap(thumbnails.get(2));

                // With no detection the view falls back to its own default corners, so the crop
                // view always has four points.
                if (square != null) {
                    mImgViewCrop.setPoints(square);
                } else {
                    mImgViewCrop.setDefautPoints();
                }
                mImgViewCrop.invalidate();

                mProgressBar.setVisibility(View.GONE);
                // Event can occur
                enableButton();
            }

        }.execute();
    }

    /**
     * Apply the filter
     */
    private void filter(final FilterCallback callback) {
        // Shared path for every preview update: it restarts compression, rebuilds the sampled
        // preview with the current settings, and passes the result to the callback on the UI
        // thread.
        new AsyncTask<Void, Void, Mat>() {
            private int width;
            private int height;

            @Override
            protected void onPreExecute() {
                disableButton();
                mProgressBar.setVisibility(View.VISIBLE);
                // A running compression is cancelled. Its onCancelled calls onTaskCanceled, which
                // starts a fresh task, so the final file always reflects the latest filter, scale
                // and crop. When no compression is running, a new one is started directly.
                if (mImageProcessing != null && mImageProcessing.getStatus() == Status.RUNNING) {
                    mImageProcessing.cancel(true);
                } else {
                    // Créer une instance du worker
                    mImageProcessing = new ImageProcessing(FilterActivity.this);

                    // Lancement de la tache avec un executeur standard
                    mImageProcessing.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // The view size is read here on the UI thread and kept for doInBackground, which
                // runs on a worker thread.
                width = mImgViewCrop.getWidth();
                height = mImgViewCrop.getHeight();
            }

            @Override
            protected Mat doInBackground(Void... params) {
                // Gets a fresh clone of the cached copy, so the in-place filters in changeFilter
                // start from the unfiltered image each time.
                Mat original = loadOriginalSampledSize(width, height);
                return changeFilter(original);
            }

            @Override
            protected void onPostExecute(Mat result) {
                mProgressBar.setVisibility(View.GONE);
                callback.onFilterCompleted(result);
                // Event can occur
                enableButton();
            }
        }.execute();
    }

    /**
     * Indicate the end of the process. The intent is return and the activity is finish.
     */
    @Override
    public void onTaskCompleted() {
        // When the user has not validated yet, nothing happens here; the file stays ready for the
        // menu's fast path.
        if (mValid) {
            // delete the extract of the prescription
            new File(getFilesDir(), mFilename).delete();
            mProgressDialog.dismiss();
            Bundle result = new Bundle();
            result.putString(EXTRA_FILENAME, mFilenameCompress);
            Intent intent = new Intent();
            intent.putExtras(result);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Relaunch the image processing task.
     */
    @Override
    public void onTaskCanceled() {
        // Relaunch of the task
        mImageProcessing = new ImageProcessing(this);

        // Lancement de la tache avec un executeur standard
        mImageProcessing.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Compression is done in this background task.
     */
    private class ImageProcessing extends AsyncTask<Void, Void, Void> {
        /**
         * Receives the completion or cancellation call; in this class the listener is the activity
         * itself.
         */
        private ImageProcessingCompleted listener;

        ImageProcessing(ImageProcessingCompleted listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.setProgress(0);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Cancellation is checked between steps. onTaskCanceled is then called from
            // onCancelled, on the UI thread.
            if (isCancelled()) {
                return null;
            }

            // Compression starts from the full-size image, not the preview copy, so the output
            // resolution is bounded only by the width and height from getParams().
            final Mat original = loadOriginal();
            ThuitParamsBeans params = mEnvironment.getParams();

            mProgressDialog.setProgress(10);

            // cancel(false) marks the task cancelled, so onCancelled runs instead of onPostExecute
            // once this method returns.
            if (isCancelled() || original == null) {
                cancel(false);
                return null;
            }

            // Uses the same changeFilter as the preview, so filter, contrast and crop match what
            // the user sees; crop scales the view's points to this larger image.
            Mat image = resize(original, params.getPrescriptionWidth(), params.getPrescriptionHeight());
            image = changeFilter(image);

            mProgressDialog.setProgress(20);

            // Each run writes to a new random name, so the name returned is that of the run that
            // completed.
            mFilenameCompress = String.format("%s.jpeg", UUID.randomUUID().toString());
            if (isCancelled()) {
                return null;
            }
            compress(image, new File(getFilesDir(), mFilenameCompress), this);
            if (isCancelled()) {
                return null;
            }

            return null;
        }

        /**
         * Compress the prescription
         *
         * @param mat the prescription
         * @param file the file destination
         * @param task the task
         */
        private void compress(Mat mat, File file, AsyncTask<Void, Void, Void> task) {
            // To have the right color
            if (mFilterValue == Filter.ORIGINAL) {
                // imwrite expects BGR, while loadOriginal produced RGB; only the unchanged filter
                // keeps three channels, whereas threshold and grey are single-channel and need no
                // swap.
                Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2BGR);
            }

            // The target window is from 90% of the maximum size up to the maximum; for a maximum
            // of 300000 bytes the lower bound is 270000.
            int maxSize = mEnvironment.getParams().getPrescriptionWeightMax();
            int minSize = (int) (maxSize * 0.90f);

            // Binary search on JPEG quality, starting at 50 between 0 and 100. If quality 50 gives
            // 400000 bytes against a 300000 maximum, quality drops by round(50 / 2) = 25 to 25 and
            // qMax becomes 50. If 25 then gives 200000 bytes, quality rises by round(12.5) = 13 to
            // 38 and qMin becomes 25.
            int qMin = 0;
            int qMax = 100;
            int qCurrent = 50;
            int j = 0;
            int i = 0;
            long fileSize;
            do {
                if (task.isCancelled()) {
                    return;
                }

                // Progress moves from 30 in steps of 10, one step per encoding, up to 90 on the
                // seventh try.
                mProgressDialog.setProgress(30 + (10) * j++);

                i = qCurrent;
                MatOfInt params = new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, qCurrent);
                Imgcodecs.imwrite(file.getAbsolutePath(), mat, params);

                fileSize = file.length();

                if (fileSize > maxSize) {
                    qCurrent -= Math.round((qCurrent - qMin) / 2f);
                    qMax = i;
                } else if (fileSize < minSize) {
                    qCurrent += Math.round((qMax - qCurrent) / 2f);
                    qMin = i;
                }
            }
            while ((fileSize > maxSize || fileSize < minSize) && qMin != qMax && qCurrent >= 1 && qCurrent <= 99 && j < 7);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // AsyncTask calls onPostExecute only for a task that was not cancelled; cancelled runs
            // go to onCancelled, which asks the listener to start a new task.
            mProgressDialog.setProgress(100);
            listener.onTaskCompleted();
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
            listener.onTaskCanceled();
        }
    }

    /**
     * To found the square in the prescription
     *
     * @param image the prescription
     * @return the square detect. null if nothing has been found.
     */
    private List<Point> detectSquare(final Mat image) {
        // A median blur of 9 px removes fine detail such as text before edges and contours are
        // searched.
        Mat blurred = new Mat();
        Imgproc.medianBlur(image, blurred, 9);
        Mat gray0 = new Mat(blurred.size(), CvType.CV_8UC1);
        Mat tmp = gray0.clone();
        List<MatOfPoint> contours = new ArrayList<>();
        List<Mat> mat = new ArrayList<>(), mat0 = new ArrayList<>();
        mat.add(blurred);
        mat0.add(gray0);
        ArrayList<MatOfPoint> squares = new ArrayList<>();

        // Les couleurs
        for (int c = 0; c < 3; c++) {
            int ch[] = {c, 0};
            MatOfInt fromto = new MatOfInt(ch);
            Core.mixChannels(mat, mat0, fromto);

            // Trouver les bords et les lignes du contour
            for (int l = 0; l < 2; l++) {
                if (l == 0) {
                    Imgproc.Canny(gray0, tmp, 75, 200, 3, false);
                    Imgproc.dilate(tmp, tmp, new Mat(), new Point(-1, -1), 1);
                } else {
                    Core.compare(gray0, new Mat(gray0.size(), gray0.type(), new Scalar((l + 1) * 255 / 2)), tmp, Core.CMP_GE);
                }

                // Trouver les contours
                Imgproc.findContours(tmp, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

                for (MatOfPoint cnt : contours) {
                    MatOfPoint2f c2f1 = new MatOfPoint2f(cnt.toArray());
                    double peri = Imgproc.arcLength(c2f1, true);
                    MatOfPoint2f c2f2 = new MatOfPoint2f();
                    Imgproc.approxPolyDP(c2f1, c2f2, peri * 0.02, true);
                    MatOfPoint approxf1 = new MatOfPoint(c2f2.toArray());

                    // Si c'est un carré
                    if (c2f2.toArray().length == 4 && Math.abs(Imgproc.contourArea(c2f2)) > 1000 && Imgproc.isContourConvex(approxf1)) {

                        double maxCosine = 0;

                        // With j from 2 to 4, the cosine is taken at corners 1, 2 and 3, each
                        // between its two neighbours. A limit of 0.3 keeps those angles between
                        // about 72.5° and 107.5°.
                        for (int j = 2; j < 5; j++) {
                            double cosine = Math.abs(angle(c2f2.toArray()[j % 4], c2f2.toArray()[j - 2], c2f2.toArray()[j - 1]));
                            maxCosine = maxCosine < cosine ? cosine : maxCosine;
                        }

                        if (maxCosine < 0.3) {
                            squares.add(approxf1);
                        }
                    }
                }
            }
        }

        // Among all near-rectangles, the largest one covering more than 20% of the image is
        // chosen.
        return largestSquare(squares, image);
    }

    /**
     * To found the white parts in the prescription
     *
     * @param image the prescription
     * @return the square detect. null if nothing has been found.
     */
    private List<Point> detectWhite(final Mat image) {
        Mat hsv0;
        List<MatOfPoint> contours = new ArrayList<>();
        // OpenCV's 8-bit HSV uses hue 0..180 and saturation and value 0..255. These bounds accept
        // any hue with saturation at most 38 and value at least 170, that is, bright, nearly
        // colourless pixels.
        Scalar lBound = new Scalar(0, 0, 170, 0);
        Scalar uBound = new Scalar(180, 38, 255, 1);
        Mat hierarchy = new Mat();
        hsv0 = new Mat(image.size(), CvType.CV_8UC1);
        // medianBlur reallocates hsv0 to the input's type, so the CV_8UC1 given at creation does
        // not last. The input is RGB, hence the RGB2HSV conversion.
        Imgproc.medianBlur(image, hsv0, 3);
        Imgproc.cvtColor(hsv0, hsv0, Imgproc.COLOR_RGB2HSV);
        Core.inRange(hsv0, lBound, uBound, hsv0);

        // On recherche les contours
        Imgproc.findContours(hsv0, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

        hierarchy.release();

        hsv0.release();

        // The mask's outer shapes go through the same 20% and four-corner test as the square
        // candidates.
        return largestSquare(contours, image);
    }

    /**
     * Find the largest square.
     *
     * @param contours the list of the contours
     * @param image the prescription
     * @return the square detect. null if nothing has been found.
     */
    private List<Point> largestSquare(List<MatOfPoint> contours, final Mat image) {
        // Récupère le plus grand carré
        Collections.sort(contours, new Comparator<MatOfPoint>() {
            @Override
            public int compare(MatOfPoint s1, MatOfPoint s2) {
                Double area1 = Imgproc.contourArea(s1);
                Double area2 = Imgproc.contourArea(s2);

                return area2.compareTo(area1);
            }
        });
        for (MatOfPoint cnt : contours) {
            // A contour must cover more than 20% of the image; for a 900x1200 image that is 216000
            // px².
            if (Imgproc.contourArea(cnt) > image.size().width * image.size().height * 0.2) {
                MatOfPoint2f c2f1 = new MatOfPoint2f(cnt.toArray());
                double peri = Imgproc.arcLength(c2f1, true);
                MatOfPoint2f c2f2 = new MatOfPoint2f();
                Imgproc.approxPolyDP(c2f1, c2f2, 0.02 * peri, true);

                Point[] points = c2f2.toArray();

                if (points.length == 4) {
                    // The corners come back in approxPolyDP's order; crop puts them in order
                    // later.
                    return new ArrayList<>(Arrays.asList(points));
                }
            }
        }

        return null;
    }

    /**
     * Retourne le cosinus de l'angle entre les vecteurs pt1-pt0 et pt2-pt0
     */
    private double angle(Point pt1, Point pt2, Point pt0) {
        // Cosine of the angle at pt0 between the vectors to pt1 and pt2. With pt0 (0,0), pt1 (1,0)
        // and pt2 (0,1) the dot product is 0, giving 0 for a right angle. The 1e-10 keeps the
        // square root positive when points coincide.
        double dx1 = pt1.x - pt0.x;
        double dy1 = pt1.y - pt0.y;
        double dx2 = pt2.x - pt0.x;
        double dy2 = pt2.y - pt0.y;

        return (dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1e-10);
    }

    /**
     * Create the thumbnails of the prescription for the filters,
     * @param image prescription sampled
     * @return the thumbnails
     */
    private List<Bitmap> createThumbnails(Mat image) {
        List<Bitmap> result = new ArrayList<>(3);
        float dpi = getResources().getDisplayMetrics().densityDpi;
        // This is 66 dp in pixels from the logical screen density; for example, 320 dpi gives
        // 132.
        int size = Math.round(66 * (dpi / 160));

        // Each thumbnail is converted at full size and then centre-cropped and scaled to a
        // size-by-size square by extractThumbnail.
        Bitmap bitmapNormal = Bitmap.createBitmap(image.width(), image.height(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(image, bitmapNormal);
        bitmapNormal = ThumbnailUtils.extractThumbnail(bitmapNormal, size, size);
        result.add(bitmapNormal);

        Bitmap bitmapThreshold = Bitmap.createBitmap(image.width(), image.height(), Bitmap.Config.RGB_565);
        // Threshold and grey work on clones, because they change their Mat in place and the
        // unchanged image is still needed.
        Mat threshold = image.clone();
        threshold(threshold);
        Utils.matToBitmap(threshold, bitmapThreshold);
        bitmapThreshold = ThumbnailUtils.extractThumbnail(bitmapThreshold, size, size);
        result.add(bitmapThreshold);

        Bitmap bitmapGray = Bitmap.createBitmap(image.width(), image.height(), Bitmap.Config.RGB_565);
        Mat gray = image.clone();
        grayscale(gray);
        Utils.matToBitmap(gray, bitmapGray);
        bitmapGray = ThumbnailUtils.extractThumbnail(bitmapGray, size, size);
        result.add(bitmapGray);

        return result;
    }

    /**
     * Crop.
     * <ul>
     *     <li> if true : apply the CUT and change the image for the one cut. </li>
     *     <li> if false : remove the CUT and change the image for a full prescription </li>
     * </ul>
     * @param view the view sender
     */
    public void onClickCrop(View view) {
        // Toggles crop. The flag and the view's cut state are set before filter() so both the
        // preview and the restarted compression use the new state. The button icon changes at
        // once, while the image changes when the task ends.
        if (mCut) {
            mCut = false;
            mImgViewCrop.setCut(false);
            filter(new FilterCallback() {
                @Override
                public void onFilterCompleted(Mat result) {
                    // The full image is stretched with FIT_XY, which matches the linear
                    // view-to-image mapping that crop uses. The cropped result has its own
                    // proportions, so FIT_CENTER keeps them.
                    mImgViewCrop.setScaleType(ImageView.ScaleType.FIT_XY);
                    displayMat(result);
                }
            });
            mImageButtonCrop.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_cut));
        } else {
            Tracker mTracker = ((ThuitApplication) getApplication()).getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("button_press")
                    .setLabel("crop image").build());

            mCut = true;
            mImgViewCrop.setCut(true);
            filter(new FilterCallback() {
                @Override
                public void onFilterCompleted(Mat result) {
                    mImgViewCrop.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    displayMat(result);
                }
            });
            mImageButtonCrop.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_cancel));
        }
    }

    /**
     * Affiche vue avec les paramètres concernant les filtres.
     *
     * @param view the view sender
     */
    public void onClickDisplayFilterView(View view) {
        // Shows or hides both panels together. The crop button is disabled while they are visible,
        // and enableButton follows the same rule.
        if (mFilterRelativeLayout.getVisibility() == View.VISIBLE) {
            mFilterRelativeLayout.setVisibility(View.GONE);
            mScaleLinearLayout.setVisibility(View.GONE);
            mImgViewCrop.setFilter(false);
            mImageButtonCrop.setEnabled(true);
        } else {
            mFilterRelativeLayout.setVisibility(View.VISIBLE);
            mScaleLinearLayout.setVisibility(View.VISIBLE);
            mImgViewCrop.setFilter(true);
            mImageButtonCrop.setEnabled(false);
        }

        mImgViewCrop.invalidate();
        invalidateOptionsMenu();
    }

    /**
     * When the user selects a filter. Original
     *
     * @param view the view sender
     */
    public void onClickOriginal(View view) {
        onClickFilter(view, Filter.ORIGINAL);
    }

    /**
     * When the user selects a filter. Threshold
     *
     * @param view the view sender
     */
    public void onClickThreshold(View view) {
        onClickFilter(view, Filter.BLACK_WHITE);
    }

    /**
     * When the user selects a filter. Gray shade.
     *
     * @param view the view sender
     */
    public void onClickGrayShade(View view) {
        onClickFilter(view, Filter.GREYSCALE);
    }

    /**
     * Apply the filter
     *
     * @param view  the view sender
     * @param value the filter
     */
    public void onClickFilter(View view, Filter value) {
        Tracker mTracker = ((ThuitApplication) getApplication()).getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("button_press")
                .setLabel("filter action").build());

        // Choosing the filter already active does nothing. unselectFilter must run before the
        // assignment because it reads the previous value.
        if (mFilterValue != value) {
            unselectFilter();
            mFilterValue = value;
            selectFilter();
            filter(new FilterCallback() {
                @Override
                public void onFilterCompleted(Mat result) {
                    displayMat(result);
                }
            });
        }
    }

    /**
     * When the user selects a filter. Level contrast
     *
     * @param view the view sender
     */
    public void onClickValue1(View view) {
        onClickValue(view, Scale.SCALE1);
    }

    /**
     * When the user selects a filter. Level contrast
     *
     * @param view the view sender
     */
    public void onClickValue2(View view) {
        onClickValue(view, Scale.SCALE2);
    }

    /**
     * When the user selects a filter. Level contrast
     *
     * @param view the view sender
     */
    public void onClickValue3(View view) {
        onClickValue(view, Scale.SCALE3);
    }

    /**
     * When the user selects a filter. Level contrast
     *
     * @param view the view sender
     */
    public void onClickValue4(View view) {
        onClickValue(view, Scale.SCALE4);
    }

    /**
     * When the user selects a filter. Level contrast
     *
     * @param view the view sender
     */
    public void onClickValue5(View view) {
        onClickValue(view, Scale.SCALE5);
    }

    /**
     * When the user selects a filter. Level contrast
     *
     * @param view the view sender
     */
    public void onClickValue6(View view) {
        onClickValue(view, Scale.SCALE6);
    }

    /**
     * When the user selects a filter. Level contrast
     *
     * @param view the view sender
     */
    public void onClickValue7(View view) {
        onClickValue(view, Scale.SCALE7);
    }

    /**
     * Apply
     * @param view the view sender
     * @param value the value
     */
    private void onClickValue(View view, Scale value) {
        // Same pattern as onClickFilter: the old contrast button is reset while mScaleValue still
        // holds the previous level.
        if (mScaleValue != value) {
            unselectFilterValue();
            mScaleValue = value;
            selectFilterValue();
            filter(new FilterCallback() {
                @Override
                public void onFilterCompleted(Mat result) {
                    displayMat(result);
                }
            });
        }
    }

    /**
     * Remove selection
     */
    private void unselectFilter() {
        // The default branch also covers ORIGINAL, so an unexpected value resets the
        // unchanged-image button.
        switch (mFilterValue) {
            case BLACK_WHITE:
                mButtonFilterThreshold.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
                mTextViewFilterThreshold.setTextColor(getResources().getColor(R.color.white));
                break;
            case GREYSCALE:
                mButtonFilterGrey.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                mTextViewFilterGrey.setTextColor(getResources().getColor(R.color.white));
                break;
            case ORIGINAL:
            default:
                mButtonFilterOriginal.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                mTextViewFilterOriginal.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * Apply selection
     */
    private void selectFilter() {
        switch (mFilterValue) {
            case BLACK_WHITE:
                mButtonFilterThreshold.setBackgroundResource(R.drawable.button_border_filter);
                mTextViewFilterThreshold.setTextColor(getResources().getColor(R.color.primary));
                break;
            case GREYSCALE:
                mButtonFilterGrey.setBackgroundResource(R.drawable.button_border_filter);
                mTextViewFilterGrey.setTextColor(getResources().getColor(R.color.primary));
                break;
            case ORIGINAL:
            default:
                mButtonFilterOriginal.setBackgroundResource(R.drawable.button_border_filter);
                mTextViewFilterOriginal.setTextColor(getResources().getColor(R.color.primary));
                break;
        }
    }

    /**
     * Remove selection
     */
    private void unselectFilterValue() {
        // Each contrast button gets back its own plain colour; selectFilterValue swaps in the
        // matching bordered drawable.
        switch (mScaleValue) {
            case SCALE1:
                mButtonScale1.setBackgroundColor(getResources().getColor(R.color.scale_1));
                break;
            case SCALE2:
                mButtonScale2.setBackgroundColor(getResources().getColor(R.color.scale_2));
                break;
            case SCALE3:
                mButtonScale3.setBackgroundColor(getResources().getColor(R.color.scale_3));
                break;
            case SCALE4:
                mButtonScale4.setBackgroundColor(getResources().getColor(R.color.scale_4));
                break;
            case SCALE5:
                mButtonScale5.setBackgroundColor(getResources().getColor(R.color.scale_5));
                break;
            case SCALE6:
                mButtonScale6.setBackgroundColor(getResources().getColor(R.color.scale_6));
                break;
            case SCALE7:
                mButtonScale7.setBackgroundColor(getResources().getColor(R.color.scale_7));
                break;
        }
    }

    /**
     * Apply selection
     */
    private void selectFilterValue() {
        switch (mScaleValue) {
            case SCALE1:
                mButtonScale1.setBackgroundResource(R.drawable.button_border_scale_1);
                break;
            case SCALE2:
                mButtonScale2.setBackgroundResource(R.drawable.button_border_scale_2);
                break;
            case SCALE3:
                mButtonScale3.setBackgroundResource(R.drawable.button_border_scale_3);
                break;
            case SCALE4:
                mButtonScale4.setBackgroundResource(R.drawable.button_border_scale_4);
                break;
            case SCALE5:
                mButtonScale5.setBackgroundResource(R.drawable.button_border_scale_5);
                break;
            case SCALE6:
                mButtonScale6.setBackgroundResource(R.drawable.button_border_scale_6);
                break;
            case SCALE7:
                mButtonScale7.setBackgroundResource(R.drawable.button_border_scale_7);
                break;
        }
    }

    /**
     * Change the filter
     *
     * @param mat the prescription
     * @return the prescription change
     */
    private Mat changeFilter(Mat mat) {

        // SCALE4 is the neutral level: the unchanged and grey filters skip contrast there.
        // Black-and-white uses the level in its threshold constant instead of a gain.
        if (mFilterValue == Filter.ORIGINAL) {
            if (mScaleValue != Scale.SCALE4) {
                contrast(mat);
            }
        } else {
            if (mFilterValue == Filter.BLACK_WHITE) {
                threshold(mat);
            } else {
                grayscale(mat);
                if (mScaleValue != Scale.SCALE4) {
                    contrast(mat);
                }
            }
        }

        // Cropping comes after filtering and returns a new Mat; otherwise the given Mat is changed
        // in place and returned.
        if (mCut) {
            mat = crop(mat);
        }

        return mat;
    }

    /**
     * Apply grayscale
     *
     * @param mat the prescription
     */
    private void grayscale(Mat mat) {
        // Reduces the Mat in place to one channel.
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
    }

    /**
     * Apply threshold
     *
     * @param mat the prescription
     */
    private void threshold(Mat mat) {
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
        // Each pixel is compared with the mean of its 15x15 neighbourhood minus C, where C = level
        // * 3 + 4, giving 16 at SCALE4 and 25 at SCALE7; pixels above that become 255. A larger C
        // turns more pixels white.
        Imgproc.adaptiveThreshold(mat, mat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 15, mScaleValue.getValue() * 3 + 4);
    }

    /**
     * Crop
     *
     * @param image the prescription
     * @return the prescription crop
     */
    private Mat crop(Mat image) {
        // The crop view's corners are in view pixels and are scaled to this image's size. In a
        // 1080-wide view over a 900-wide image, x = 540 becomes 450.
        Point corner1 = new Point(mImgViewCrop.getEdgePoints().get(0).x * image.width() / mImgViewCrop.getWidth(), mImgViewCrop.getEdgePoints().get(0).y * image.height() / mImgViewCrop.getHeight());
        Point corner2 = new Point(mImgViewCrop.getEdgePoints().get(1).x * image.width() / mImgViewCrop.getWidth(), mImgViewCrop.getEdgePoints().get(1).y * image.height() / mImgViewCrop.getHeight());
        Point corner3 = new Point(mImgViewCrop.getEdgePoints().get(2).x * image.width() / mImgViewCrop.getWidth(), mImgViewCrop.getEdgePoints().get(2).y * image.height() / mImgViewCrop.getHeight());
        Point corner4 = new Point(mImgViewCrop.getEdgePoints().get(3).x * image.width() / mImgViewCrop.getWidth(), mImgViewCrop.getEdgePoints().get(3).y * image.height() / mImgViewCrop.getHeight());
        // corner5 is where the diagonals 1-3 and 2-4 cross. The pair of neighbouring corners that
        // both lie above it (smaller y) is taken as the top edge.
        Point corner5 = intersectionOfLineFrom(corner1, corner3, corner2, corner4);
        List<Point> pointList;

        if (corner1.y < corner5.y && corner2.y < corner5.y) {
            pointList = orderOfPoint(corner1, corner2, corner3, corner4);
        } else if (corner2.y < corner5.y && corner3.y < corner5.y) {
            pointList = orderOfPoint(corner2, corner3, corner4, corner1);
        } else if (corner3.y < corner5.y && corner4.y < corner5.y) {
            pointList = orderOfPoint(corner3, corner4, corner1, corner2);
        } else {
            pointList = orderOfPoint(corner4, corner1, corner2, corner3);
        }

        // largeur values are the top and bottom edge lengths, and longueur values are the left and
        // right edges. The shorter of each pair sets the output size; a top of 800 and a bottom of
        // 760 give a width of 760.
        int largeur1 = (int) Math.sqrt(Math.pow(pointList.get(0).x - pointList.get(1).x, 2) + Math.pow(pointList.get(0).y - pointList.get(1).y, 2));
        int largeur2 = (int) Math.sqrt(Math.pow(pointList.get(2).x - pointList.get(3).x, 2) + Math.pow(pointList.get(2).y - pointList.get(3).y, 2));
        int longueur1 = (int) Math.sqrt(Math.pow(pointList.get(0).x - pointList.get(3).x, 2) + Math.pow(pointList.get(0).y - pointList.get(3).y, 2));
        int longueur2 = (int) Math.sqrt(Math.pow(pointList.get(1).x - pointList.get(2).x, 2) + Math.pow(pointList.get(1).y - pointList.get(2).y, 2));
        int taille_largeur = Math.min(largeur1, largeur2);
        int taille_longueur = Math.min(longueur1, longueur2);

        Mat source = Converters.vector_Point2f_to_Mat(pointList);
        List<Point> dstPointList = new ArrayList<>();
        dstPointList.add(new Point(0, 0));
        dstPointList.add(new Point(taille_largeur, 0));
        dstPointList.add(new Point(taille_largeur, taille_longueur));
        dstPointList.add(new Point(0, taille_longueur));
        Mat destination = Converters.vector_Point2f_to_Mat(dstPointList);
        // Maps the ordered quadrilateral onto an upright rectangle whose corners are listed in the
        // same top-left, top-right, bottom-right, bottom-left order. Pixels that fall outside the
        // source get the constant border value 1.
        Mat PerspectiveTransform = Imgproc.getPerspectiveTransform(source, destination);
        Size size = new Size(taille_largeur, taille_longueur);
        Scalar value = new Scalar(1);
        Mat crop = new Mat();
        Imgproc.warpPerspective(image, crop, PerspectiveTransform, size, Imgproc.INTER_LINEAR | Imgproc.WARP_FILL_OUTLIERS, Core.BORDER_CONSTANT, value);

        return crop;
    }

    /**
     * Apply contrast
     *
     * @param mat the prescription
     */
    private void contrast(Mat mat) {
        // Sends an analytics event on every call, including calls made from background tasks and
        // from each compression run.
        Tracker mTracker = ((ThuitApplication) getApplication()).getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("button_press")
                .setLabel("scale action").build());

        // The level sets a gain with no offset: 0.6, 0.8 and 1.0 for levels 1 to 3, and 1.4, 1.6
        // and 1.8 for levels 5 to 7. convertTo keeps the type and saturates, so 150 at SCALE7
        // gives 270, which is stored as 255. SCALE4 falls to the default branch and is left
        // unchanged.
        switch (mScaleValue) {
            case SCALE1:
                mat.convertTo(mat, -1, 0.6, 0);
                break;
            case SCALE2:
                mat.convertTo(mat, -1, 0.8, 0);
                break;
            case SCALE3:
                mat.convertTo(mat, -1, 1, 0);
                break;
            case SCALE5:
                mat.convertTo(mat, -1, 1.4, 0);
                break;
            case SCALE6:
                mat.convertTo(mat, -1, 1.6, 0);
                break;
            case SCALE7:
                mat.convertTo(mat, -1, 1.8, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Disable all button.
     */
    private void disableButton() {
        // Called while a task runs, so a second click cannot start overlapping recomputations.
        mImageButtonCrop.setEnabled(false);
        mImageButtonFilter.setEnabled(false);
        mButtonFilterOriginal.setEnabled(false);
        mButtonFilterThreshold.setEnabled(false);
        mButtonFilterGrey.setEnabled(false);
        mButtonScale1.setEnabled(false);
        mButtonScale2.setEnabled(false);
        mButtonScale3.setEnabled(false);
        mButtonScale4.setEnabled(false);
        mButtonScale5.setEnabled(false);
        mButtonScale6.setEnabled(false);
        mButtonScale7.setEnabled(false);
    }

    /**
     * Enable all buttons; the crop button only when the filter views are hidden.
     */
    private void enableButton() {
        // The crop button is left disabled while the filter panels are visible, matching
        // onClickDisplayFilterView.
        if (mFilterRelativeLayout.getVisibility() != View.VISIBLE
                && mScaleLinearLayout.getVisibility() != View.VISIBLE) {
            mImageButtonCrop.setEnabled(true);
        }
        mImageButtonFilter.setEnabled(true);
        mButtonFilterOriginal.setEnabled(true);
        mButtonFilterThreshold.setEnabled(true);
        mButtonFilterGrey.setEnabled(true);
        mButtonScale1.setEnabled(true);
        mButtonScale2.setEnabled(true);
        mButtonScale3.setEnabled(true);
        mButtonScale4.setEnabled(true);
        mButtonScale5.setEnabled(true);
        mButtonScale6.setEnabled(true);
        mButtonScale7.setEnabled(true);
    }

    /**
     * Button trim is enable or disable.
     *
     * @param enable true to enable the crop button.
     */
    @Override
    public void croppable(Boolean enable) {
        // Called by the crop view to turn the crop button on or off.
        if (enable) {
            mImageButtonCrop.setEnabled(true);
        } else {
            mImageButtonCrop.setEnabled(false);
        }
    }

    /**
     * Remove the filter.
     */
    @Override
    public void undisplay() {
        // Same hiding steps as onClickDisplayFilterView, applied only when the panels are open.
        if (mFilterRelativeLayout.getVisibility() == View.VISIBLE) {
            mFilterRelativeLayout.setVisibility(View.GONE);
            mScaleLinearLayout.setVisibility(View.GONE);
            mImgViewCrop.setFilter(false);
            mImageButtonCrop.setEnabled(true);
            mImgViewCrop.invalidate();
            invalidateOptionsMenu();
        }
    }

    /**
     * Intersection of two segments
     *
     * @param debutA début vecteur A
     * @param finA   fin vecteur A
     * @param debutB debut vecteur B
     * @param finB   fin vecteur B
     * @return Point, or null if the segments do not intersect
     */
    private Point intersectionOfLineFrom(Point debutA, Point finA, Point debutB, Point finB) {
        // Treats the segments as A + r(finA - A) and B + s(finB - B). A zero cross product means
        // they are parallel. For A (0,0)-(2,2) and B (0,2)-(2,0), the denominator is -8, r = -4 /
        // -8 = 0.5 and s = 0.5, giving (1,1).
        Double denominateur = (finA.x - debutA.x) * (finB.y - debutB.y) - (finA.y - debutA.y) * (finB.x - debutB.x);

        if (denominateur == 0)
            return null;
        else {
            Double r = ((debutB.x - debutA.x) * (finB.y - debutB.y) - (debutB.y - debutA.y) * (finB.x - debutB.x)) / denominateur;
            Double s = ((debutB.x - debutA.x) * (finA.y - debutA.y) - (debutB.y - debutA.y) * (finA.x - debutA.x)) / denominateur;
            // A crossing outside either segment, where r or s is outside 0..1, also returns null.
            if ((r < 0 || r > 1) || (s < 0 || s > 1)) {
                return null;
            } else {
                return new Point(debutA.x + r * (finA.x - debutA.x), debutA.y + r * (finA.y - debutA.y));
            }
        }

    }

    /**
     * @param pA Point
     * @param pB Point
     * @param pC Point
     * @param pD Point
     * @return List<Point>
     */
    private List<Point> orderOfPoint(Point pA, Point pB, Point pC, Point pD) {
        // The first pair is put left to right and the second pair right to left. With the top pair
        // first, this gives top-left, top-right, bottom-right, bottom-left, the order crop's
        // destination rectangle expects.
        List<Point> result = new ArrayList<>();
        if (pA.x > pB.x) {
            result.add(pB);
            result.add(pA);
        } else {
            result.add(pA);
            result.add(pB);
        }
        if (pC.x > pD.x) {
            result.add(pC);
            result.add(pD);
        } else {
            result.add(pD);
            result.add(pC);
        }

        return result;
    }

    /**
     * Display the prescription
     *
     * @param mat the prescription
     */
    private void displayMat(Mat mat) {
        // The bitmap takes the Mat's own size; one-channel results from grey and threshold convert
        // as well as three-channel ones.
        Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(mat, bitmap);
        mImgViewCrop.setImageBitmap(bitmap);
    }


    /**
     * Receives the filtered preview on the UI thread from filter()'s onPostExecute.
     */
    private interface FilterCallback {

        void onFilterCompleted(Mat result);
    }

    enum Filter {
        ORIGINAL,
        BLACK_WHITE,
        GREYSCALE
    }

    /**
     * The number is used only in the threshold constant; contrast gains are chosen by the constant
     * itself.
     */
    enum Scale {
        SCALE1(1),
        SCALE2(2),
        SCALE3(3),
        SCALE4(4),
        SCALE5(5),
        SCALE6(6),
        SCALE7(7);

        private final int value;

        Scale(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
        
        @Override
        public String toString() {
            return "ScaleValue{"
                    + "value=" + value + '}';
        }
    }
}
