/*
 * Drives the photo-filter screen under Robolectric with pictures drawn by OpenCV. open() paints a
 * light quadrilateral on a dark ground, writes it as a JPEG into the app's files directory, starts
 * FilterActivity on it and returns once the view holds edge points. click() presses a button and,
 * once the progress bar is gone, returns the picture that shown() reads from the view's drawable.
 * The tests cover corner detection, crop sizes, filters keeping the crop size, the validated file
 * against the server parameters, the quarter turn of landscape photos and the return of the photo
 * from saved state.
 */
package fr.raldario.thuit.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.utils.FilterImageView;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilterTest extends LabServerTest {

    /**
     * Writes, as the camera would, a photo of a light quadrilateral (corners in picture pixels) on
     * a dark ground, and opens the filter screen on it with the original filter; waits until the
     * picture is shown and its corners are searched.
     */
    private static FilterActivity open(int width, int height, Point... corners) throws Exception {
        // initDebug loads the OpenCV native library. Every Mat, drawing and codec call below
        // depends on it, so the test stops here if it cannot load.
        assertTrue(OpenCVLoader.initDebug());
        // Mat takes rows before columns, so height comes first: three 8-bit channels, with each
        // pixel at 40 in every channel.
        Mat photo = new Mat(height, width, CvType.CV_8UC3, new Scalar(40, 40, 40));
        // Corners are in photo pixels and must be given in order around the shape. Every channel
        // becomes 230, far from the ground's 40, so detection and the brightness checks get a
        // clear edge.
        Imgproc.fillConvexPoly(photo, new MatOfPoint(corners), new Scalar(230, 230, 230));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpeg");
        // imwrite reports failure by returning false rather than by throwing, hence the assert.
        assertTrue(Imgcodecs.imwrite(file.getPath(), photo));
        // Only the file name goes into the intent, so the screen has to find the photo in the
        // files directory where it was just written.
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class, FilterActivity.newInstance(
                RuntimeEnvironment.getApplication(), file.getName(), FilterActivity.Filter.ORIGINAL, FilterActivity.Scale.SCALE4)).setup().get();
        FilterImageView view = activity.findViewById(R.id.crop_image);
        // Edge points stay null until the corner search has run, so the test reads the screen only
        // after that.
        waitFor(() -> view.getEdgePoints() != null);
        return activity;
    }

    private static Bitmap shown(FilterActivity activity) {
        return ((BitmapDrawable) ((FilterImageView) activity.findViewById(R.id.crop_image)).getDrawable()).getBitmap();
    }

    /** Clicks a button of the screen and waits for the filtered picture. */
    private static Bitmap click(FilterActivity activity, int button) throws Exception {
        activity.findViewById(button).performClick();
        View progress = activity.findViewById(R.id.prescription_progressBar);
        // The picture is read only once the progress bar is gone, which marks the end of the work
        // the click started.
        waitFor(() -> progress.getVisibility() == View.GONE);
        return shown(activity);
    }

    private static void assertNear(double expected, double actual) {
        // The tolerance is 5% of the expected value. For 801.6 expected, anything from about 761.5
        // to 841.7 passes, which leaves room for detection and JPEG rounding.
        assertEquals(expected, actual, expected * 0.05);
    }

    @Test
    public void findsTheCornersCropsFiltersAndValidatesAJpegWithinTheParams() throws Exception {
        logIn();
        Point[] corners = {new Point(300, 400), new Point(1200, 450), new Point(1150, 2000), new Point(350, 1950)};
        FilterActivity activity = open(1500, 2400, corners);
        FilterImageView view = activity.findViewById(R.id.crop_image);
        Bitmap whole = shown(activity);

        // the corners found are those of the quadrilateral, in view pixels
        List<Map<String, String>> hits = ((ThuitApplication) activity.getApplication()).getDefaultTracker().getHits();
        // Each hit is a map of fields. One whose &el field equals "detect square" shows that the
        // corner search was reported to the tracker.
        assertTrue(hits.stream().anyMatch(hit -> "detect square".equals(hit.get("&el"))));
        // sx and sy turn photo pixels into view pixels, taking the view to show the whole 1500 x
        // 2400 photo.
        double sx = view.getWidth() / 1500.0, sy = view.getHeight() / 2400.0;
        for (Point corner : corners) {
            boolean found = false;
            for (Point edge : view.getEdgePoints()) {
                // found becomes true if any edge point lies within 10 view pixels of the scaled
                // corner on both axes, so the order of the edge points does not matter.
                found |= Math.abs(edge.x - corner.x * sx) < 10 && Math.abs(edge.y - corner.y * sy) < 10;
            }
            assertTrue("corner " + corner, found);
        }

        // the crop keeps the shorter of the opposite sides, at the scale of the shown picture
        assertTrue(activity.findViewById(R.id.image_button_crop).isEnabled());
        Bitmap cut = click(activity, R.id.image_button_crop);
        // The top side runs hypot(900, 50) ≈ 901.4 and the bottom hypot(800, 50) ≈ 801.6, so the
        // expected width is 801.6. Both upright sides run hypot(50, 1550) ≈ 1550.8 for the height.
        // Both are scaled by the shown bitmap's width over the photo's 1500.
        double scale = (double) whole.getWidth() / 1500;
        assertNear(Math.hypot(800, 50) * scale, cut.getWidth());
        assertNear(Math.hypot(50, 1550) * scale, cut.getHeight());
        activity.findViewById(R.id.image_button_filter).performClick();
        // Each filter in turn must keep the size of the cut, whatever it does to the pixels.
        for (int button : new int[]{R.id.button_filter_threshold, R.id.button_filter_grey, R.id.button_filter_original}) {
            Bitmap filtered = click(activity, button);
            assertEquals(cut.getWidth(), filtered.getWidth());
            assertEquals(cut.getHeight(), filtered.getHeight());
        }
        // After the filter button is pressed again, a crop click restores the whole picture, as
        // the sizes checked next show.
        activity.findViewById(R.id.image_button_filter).performClick();
        Bitmap back = click(activity, R.id.image_button_crop);
        assertEquals(whole.getWidth(), back.getWidth());
        assertEquals(whole.getHeight(), back.getHeight());
        // A third crop click cuts the quadrilateral again, so the file validated below holds the
        // cut picture.
        click(activity, R.id.image_button_crop);

        shadowOf(activity).clickMenuItem(R.id.action_valid);
        // Validating finishes the screen with its result. Waiting on isFinishing keeps the result
        // code from being read too early.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File jpeg = new File(activity.getFilesDir(), shadowOf(activity).getResultIntent().getStringExtra(FilterActivity.EXTRA_FILENAME));
        ThuitParamsBeans params = environment().getParams();
        // length() is the file's size in bytes on disk, bounded here by the server's maximum
        // weight.
        assertTrue(jpeg.length() <= params.getPrescriptionWeightMax());
        Mat result = Imgcodecs.imread(jpeg.getPath());
        assertTrue(result.width() <= params.getPrescriptionWidth() && result.height() <= params.getPrescriptionHeight());
        // the whole picture went to 1000 x 1600, then the quadrilateral was cut out of it
        assertNear(Math.hypot(800, 50) * 1000 / 1500, result.width());
        assertNear(Math.hypot(50, 1550) * 1000 / 1500, result.height());
    }

    @Test
    public void turnsALandscapePhotoAQuarterClockwise() throws Exception {
        logIn();
        // a light band on the left of a landscape photo
        FilterActivity activity = open(2400, 1500, new Point(200, 300), new Point(1000, 300), new Point(1000, 1200), new Point(200, 1200));
        Bitmap shown = shown(activity);

        // turned clockwise, the left of the photo is its top: 1500 x 2400 with the band at x 300..1200, y 200..1000
        assertNear(2400.0 / 1500, (double) shown.getHeight() / shown.getWidth());
        // scale turns pixels of the turned, 1500-wide photo into bitmap pixels.
        double scale = shown.getWidth() / 1500.0;
        // Only red is tested because the picture is grey. The threshold of 150 lies between 40 and
        // 230, which leaves room for JPEG noise. The point (750, 600) lies inside the band.
        assertTrue(Color.red(shown.getPixel((int) (750 * scale), (int) (600 * scale))) > 150);
        // The point (750, 1800) lies below the band, whose y ends at 1000.
        assertFalse(Color.red(shown.getPixel((int) (750 * scale), (int) (1800 * scale))) > 150);
        // The point (250, 600) lies left of the band, whose x starts at 300.
        assertFalse(Color.red(shown.getPixel((int) (250 * scale), (int) (600 * scale))) > 150);
    }

    @Test
    public void keepsItsPhotoWhenRecreated() throws Exception {
        logIn();
        Bundle state = new Bundle();
        // The only thing the new screen receives is this saved state.
        open(800, 600, new Point(100, 100), new Point(700, 100), new Point(700, 500), new Point(100, 500)).onSaveInstanceState(state);

        // This activity gets an intent with no extras, so reaching edge points shows that the
        // photo and its search came back from the bundle alone.
        FilterActivity recreated = Robolectric.buildActivity(FilterActivity.class).setup(state).get();
        FilterImageView view = recreated.findViewById(R.id.crop_image);
        waitFor(() -> view.getEdgePoints() != null);
    }
}
