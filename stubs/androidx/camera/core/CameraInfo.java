/*
 * Stand-in for CameraX (not served here; the camera is a device): frames come from the image
 * file named by the system property smartphobos.camera.image, or are plain mid-grey.
 */
package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class CameraInfo {
    final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(new ZoomState(1f));
    final MutableLiveData<Boolean> torchState = new MutableLiveData<>(false);

    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }

    public LiveData<Boolean> getTorchState() {
        return torchState;
    }

    public boolean hasFlashUnit() {
        return true;
    }
}
