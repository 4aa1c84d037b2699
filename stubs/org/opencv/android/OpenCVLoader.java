// Stand-in for OpenCV's Android loader, whose natives are built for Android only: it loads the
// Linux natives that org.openpnp:opencv ships for org.opencv.core and org.opencv.imgproc.
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {

    private static boolean loaded;

    /**
     * Loads the natives once and tells whether they are there.
     */
    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                Log.e("OpenCVLoader", "OpenCV natives could not be loaded", e);
            }
        }
        return loaded;
    }
}
