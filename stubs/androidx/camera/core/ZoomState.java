/*
 * Stand-in for CameraX (not served here; the camera is a device): frames come from the image
 * file named by the system property smartphobos.camera.image, or are plain mid-grey.
 */
package androidx.camera.core;

public final class ZoomState {
    private final float zoomRatio;

    public ZoomState(float zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    public float getZoomRatio() {
        return zoomRatio;
    }

    public float getMinZoomRatio() {
        return 1f;
    }

    public float getMaxZoomRatio() {
        return 8f;
    }
}
