/*
 * Keeps a static reference to the Application object and stops the location, socket and ONNX
 * managers when the process terminates.
 */
package com.example.smartphobos;

import android.app.Application;
import android.util.Log;

public class SmartPhobosApplication extends Application {
    private static final String TAG = "SmartPhobosApp";
    private static SmartPhobosApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this runs.
        instance = this;
        Log.d(TAG, "Application created");
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "Application terminating, cleaning up...");
        // Each shutdown has its own try block, so one failure doesn't skip the others; the
        // platform calls onTerminate only in emulated processes.
        try {
            LocationService.getInstance().stop();
        } catch (Exception e) { Log.e(TAG, "Error stopping LocationService", e); }

        try {
            SocketManager.getInstance().disconnect();
        } catch (Exception e) { Log.e(TAG, "Error disconnecting Socket", e); }

        try {
            OnnxManager.getInstance().shutdown();
        } catch (Exception e) { Log.e(TAG, "Error shutting down ONNX", e); }

        super.onTerminate();
    }

    public static SmartPhobosApplication getInstance() {
        return instance;
    }
}
