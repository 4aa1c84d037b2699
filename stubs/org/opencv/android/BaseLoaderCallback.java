// Stand-in for OpenCV's Android loader callback: it hears whether OpenCV could be loaded.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class BaseLoaderCallback {

    protected final Context context;

    public BaseLoaderCallback(Context context) {
        this.context = context;
    }

    /**
     * 0 means OpenCV is ready. Any other status means it could not be loaded, so the screen that
     * needs it is closed.
     */
    public void onManagerConnected(int status) {
        if (status != 0) {
            Log.e("OpenCVLoader", "OpenCV could not be loaded, status " + status);
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }
}
