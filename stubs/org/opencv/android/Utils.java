/*
 * Stand-in for Utils of OpenCV's Android glue (org.opencv.android), which no package registry
 * serves. The Mats are those of the served org.openpnp:opencv jar.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Copies pixels between OpenCV Mats and Android Bitmaps.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Copies a Mat into a Bitmap of the same size. A CV_8UC1 Mat is grey, a CV_8UC3 Mat RGB and a
     * CV_8UC4 Mat RGBA; the first two are opaque. The Bitmap's config (ARGB_8888, RGB_565...)
     * takes the colors as Bitmap.setPixels does.
     *
     * @param mat    source
     * @param bitmap destination, mutable
     * @throws IllegalArgumentException when the Mat's type or size does not fit
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int type = mat.type();
        if (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4) {
            throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4: " + CvType.typeToString(type));
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (mat.cols() != width || mat.rows() != height) {
            throw new IllegalArgumentException("Mat " + mat.cols() + "x" + mat.rows()
                    + " does not fit bitmap " + width + "x" + height);
        }
        int channels = mat.channels();
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int offset = i * channels;
            int r = data[offset] & 0xff;
            int g = channels == 1 ? r : data[offset + 1] & 0xff;
            int b = channels == 1 ? r : data[offset + 2] & 0xff;
            int a = channels == 4 ? data[offset + 3] & 0xff : 0xff;
            pixels[i] = a << 24 | r << 16 | g << 8 | b;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
