/*
 * Stand-in for CameraX (not served here; the camera is a device): frames come from the image
 * file named by the system property smartphobos.camera.image, or are plain mid-grey.
 */
package androidx.camera.core;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

public final class CameraControl {
    private final CameraInfo info;

    CameraControl(CameraInfo info) {
        this.info = info;
    }

    public void setZoomRatio(float ratio) {
        float max = info.zoomState.getValue().getMaxZoomRatio();
        update(info.zoomState, new ZoomState(Math.max(1f, Math.min(max, ratio))));
    }

    public void enableTorch(boolean on) {
        update(info.torchState, on);
    }

    private static <T> void update(MutableLiveData<T> state, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            state.setValue(value);
        } else {
            state.postValue(value);
        }
    }
}
