// Stand-in for the helper that binds OpenCV Manager, another app on a device that is not
// rebuilt here. Nothing answers the binding, and the install call reports the failure.
package org.opencv.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

public class AsyncServiceHelper {

    private static final int INIT_FAILED = 255;

    public final ServiceConnection mServiceConnection;

    public AsyncServiceHelper(String version, Context context, final BaseLoaderCallback callback) {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                callback.onManagerConnected(INIT_FAILED);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    /**
     * OpenCV Manager cannot be installed from here: the callback hears that OpenCV failed.
     */
    public static boolean InstallService(Context context, BaseLoaderCallback callback) {
        callback.onManagerConnected(INIT_FAILED);
        return false;
    }
}
