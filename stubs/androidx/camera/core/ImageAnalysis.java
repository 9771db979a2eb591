/*
 * Stand-in for CameraX (not served here; the camera is a device): frames come from the image
 * file named by the system property smartphobos.camera.image, or are plain mid-grey.
 */
package androidx.camera.core;

import android.graphics.ImageFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    private static final int GREY_WIDTH = 640;
    private static final int GREY_HEIGHT = 480;

    private Executor executor;
    private Analyzer analyzer;
    private volatile boolean frameOpen;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Hands the analyzer one frame unless the last one is still open. */
    public void deliverFrame() {
        if (analyzer == null || frameOpen) return;
        frameOpen = true;
        ImageProxy frame = nextFrame();
        executor.execute(() -> analyzer.analyze(frame));
    }

    private ImageProxy nextFrame() {
        String path = System.getProperty("smartphobos.camera.image");
        if (path != null) {
            try {
                byte[] jpeg = Files.readAllBytes(Paths.get(path));
                // Unlike CameraX, whose frames report their real size, a file frame here has width
                // and height 0 and one JPEG plane.
                return new Frame(ImageFormat.JPEG, 0, 0, new Plane(jpeg, 0, 0));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read camera image " + path, e);
            }
        }
        byte[] luma = new byte[GREY_WIDTH * GREY_HEIGHT];
        byte[] chroma = new byte[GREY_WIDTH * GREY_HEIGHT / 4];
        Arrays.fill(luma, (byte) 128);
        Arrays.fill(chroma, (byte) 128);
        return new Frame(ImageFormat.YUV_420_888, GREY_WIDTH, GREY_HEIGHT,
                new Plane(luma, GREY_WIDTH, 1),
                new Plane(chroma, GREY_WIDTH / 2, 1),
                new Plane(chroma.clone(), GREY_WIDTH / 2, 1));
    }

    public static final class Builder {
        /**
         * The strategy is ignored here; deliverFrame drops any frame while the last is still open,
         * as keep-only-latest does in CameraX.
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    private final class Frame implements ImageProxy {
        private final int format;
        private final int width;
        private final int height;
        private final PlaneProxy[] planes;

        Frame(int format, int width, int height, PlaneProxy... planes) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public PlaneProxy[] getPlanes() { return planes; }
        @Override public void close() { frameOpen = false; }
    }

    private static final class Plane implements ImageProxy.PlaneProxy {
        private final byte[] data;
        private final int rowStride;
        private final int pixelStride;

        Plane(byte[] data, int rowStride, int pixelStride) {
            this.data = data;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
    }
}
