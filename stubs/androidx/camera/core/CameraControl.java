/*
 * Stand-in for CameraX (not served here; the camera is a device): frames come from the image
 * file named by the system property smartphobos.camera.image, or are plain mid-grey.
 */
package androidx.camera.core;

public final class CameraControl {
    private final CameraInfo info;

    CameraControl(CameraInfo info) {
        this.info = info;
    }

    public void setZoomRatio(float ratio) {
        float max = info.zoomState.getValue().getMaxZoomRatio();
        info.zoomState.postValue(new ZoomState(Math.max(1f, Math.min(max, ratio))));
    }

    public void enableTorch(boolean on) {
        info.torchState.postValue(on);
    }
}
