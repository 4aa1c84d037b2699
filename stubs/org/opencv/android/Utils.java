// Stand-in for OpenCV's Android Utils, whose natives are built for Android only: it copies the
// pixels between a Bitmap and a Mat in Java. A Bitmap's Mat is RGBA, CV_8UC4.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * Fills mat with the bitmap's pixels. Without unPremultiplyAlpha the colours are stored
     * multiplied by their alpha, as a Bitmap holds them.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] argb = new int[width * height];
        bmp.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            int alpha = argb[i] >>> 24;
            int scale = unPremultiplyAlpha ? 255 : alpha;
            rgba[4 * i] = (byte) (((argb[i] >> 16) & 0xff) * scale / 255);
            rgba[4 * i + 1] = (byte) (((argb[i] >> 8) & 0xff) * scale / 255);
            rgba[4 * i + 2] = (byte) ((argb[i] & 0xff) * scale / 255);
            rgba[4 * i + 3] = (byte) alpha;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Writes mat into a bitmap of the same size. CV_8UC1 is gray, CV_8UC3 RGB and CV_8UC4 RGBA.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        if (width != bmp.getWidth() || height != bmp.getHeight() || mat.depth() != CvType.CV_8U
                || channels == 2 || channels > 4) {
            throw new IllegalArgumentException("Mat of " + mat + " does not fit the bitmap");
        }
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int r = data[i * channels] & 0xff;
            int g = channels == 1 ? r : data[i * channels + 1] & 0xff;
            int b = channels == 1 ? r : data[i * channels + 2] & 0xff;
            int a = channels == 4 ? data[i * channels + 3] & 0xff : 255;
            argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(argb, 0, width, 0, 0, width, height);
    }
}
