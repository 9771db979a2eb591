/*
 * Stand-in for CameraX (not served here; the camera is a device): frames come from the image
 * file named by the system property smartphobos.camera.image, or are plain mid-grey.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final long FRAME_INTERVAL_MS = 200;
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable frameLoop;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new Done<>(INSTANCE);
    }

    /** Once bound, every 200 ms while the owner is resumed, each analysis gets a frame. */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        unbindAll();
        frameLoop = new Runnable() {
            @Override
            public void run() {
                Lifecycle.State state = owner.getLifecycle().getCurrentState();
                if (state == Lifecycle.State.DESTROYED) return;
                if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                    for (UseCase useCase : useCases) {
                        if (useCase instanceof ImageAnalysis) ((ImageAnalysis) useCase).deliverFrame();
                    }
                }
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        };
        handler.postDelayed(frameLoop, FRAME_INTERVAL_MS);
        return new Camera();
    }

    public void unbindAll() {
        if (frameLoop != null) handler.removeCallbacks(frameLoop);
        frameLoop = null;
    }

    /** A future that is complete when it is handed out. */
    private static final class Done<V> implements ListenableFuture<V> {
        private final V value;

        Done(V value) {
            this.value = value;
        }

        @Override public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }
        @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
        @Override public boolean isCancelled() { return false; }
        @Override public boolean isDone() { return true; }
        @Override public V get() { return value; }
        @Override public V get(long timeout, TimeUnit unit) { return value; }
    }
}
