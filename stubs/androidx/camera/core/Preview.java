/*
 * Stand-in for CameraX (not served here; the camera is a device): frames come from the image
 * file named by the system property smartphobos.camera.image, or are plain mid-grey.
 */
package androidx.camera.core;

public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    public interface SurfaceProvider {
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
