/*
 * Runs a landscape rifle screen. It shows the back camera, checks a 200-pixel square at the centre
 * of each analysed frame with an ONNX person detector, and lets the player fire only while a
 * detected box covers the crosshair. Frames go from the CameraX analyzer through a YUV-to-RGB
 * conversion, the centre crop, a planar float tensor and the model. The best-scoring box is then
 * mapped back to frame coordinates and, on the UI thread, to view coordinates. Firing flashes the
 * torch, draws a shot line, passes the LocationService position and azimuth to
 * LocationService.sendAttack and opens the reload screen, and a RESULT_OK from that screen re-arms
 * the weapon. The model loads only after the camera is bound, and every frame is dropped until
 * then, while socket session state and LocationService readings drive the lobby return and the
 * status line.
 */
package com.example.smartphobos;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds two kinds of state: detection state, used on cameraExecutor's thread, and weapon and view
 * state, used on the UI thread. runOnUiThread carries each detection result from the first to the
 * second.
 */
public class RifleActivity extends BaseActivity {
    
    private static final String TAG = "PersonDetector";
    private static final int REQUEST_CAMERA_PERMISSION = 200;
    private static final int REQUEST_LOCATION_PERMISSION = 201;
    private static final int REQUEST_RELOAD = 300;
    private static final int REQUEST_ZEUS_SUMMON = 400;
    private static final int REQUEST_DEATH = 1001;
    /**
     * A best score must be strictly greater than this for analyzeResults to return a box, so a
     * score of exactly 0.7 is rejected.
     */
    private static final float CONFIDENCE_THRESHOLD = 0.7f;
    private static final long DETECTION_INTERVAL_MS = 200; // ~5 FPS
    
    private PreviewView previewView;
    private View detectionBox;
    private TextView statusText;
    private TextView fps;
    
    private OrtEnvironment ortEnvironment;
    private OrtSession ortSession;
    
    /**
     * Side of the square model input. shape, the direct buffers and the scaling in DetectionResult
     * are all derived from it, so they must change together.
     */
    private int inputSize = 640;
    /**
     * Built once from inputSize when the object is constructed, in batch, channel, height, width
     * order, which matches the planar layout that bitmapToFloatArray writes.
     */
    private long[] shape = {1, 3, inputSize, inputSize};
    
    private ExecutorService cameraExecutor;
    private long lastDetectionTime = 0;
    private boolean isModelReady = false;
    private boolean isDetecting = false;
    private volatile boolean isProcessing = false;
    private Camera camera;
    private CameraManager cameraManager;
    private String cameraId;
    
    /**
     * Cache for the frame-to-view mapping in updateDetectionBox. The -1 sizes never match a real
     * size, so the first box always computes the mapping.
     */
    private int cachedViewWidth = -1;
    private int cachedViewHeight = -1;
    private float cachedFrameWidth = -1;
    private float cachedFrameHeight = -1;
    private float cachedScale = 1.0f;
    private float cachedOffsetX = 0;
    private float cachedOffsetY = 0;
    /**
     * Direct native-order buffer for 640 * 640 * 3 floats, which is 4,915,200 bytes, reused for
     * every inference. floatBuffer below is a float view over the same memory.
     */
    private ByteBuffer byteBuffer;
    private FloatBuffer floatBuffer;
    private SeekBar zoomSeekBar;
    private TextView zoomLevelText;
    private float currentZoomRatio = 1.0f;
    /**
     * Caps the zoom seek bar even when the camera supports more; when the camera's own maximum is
     * lower, that lower value applies.
     */
    private final float MAX_ZOOM = 10.0f; // Максимальный зум
    private final float MIN_ZOOM = 1.0f;   // Минимальный зум
    private Button attackButton;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private Location lastLocation;
    private PendingIntent pendingIntent;
    private double currentLatitude = 0.0;
    private double currentLongitude = 0.0;
    private float currentAccuracy = 0.0f;
    private float currentSpeed = 0.0f;
    
    // для компаса
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];
    private float currentAzimuth = 0f;
    private float currentPitch = 0f;
    private float currentRoll = 0f;
    private SensorEventListener sensorEventListener;
    private Button droneModeButton;
    /**
     * Set true once updateDetectionBox enables the button. While it is still false, onResume
     * disables the button.
     */
    private boolean isAttackButtonActive = false;
    /**
     * True when loaded. performAttack clears it, and only a RESULT_OK from the reload screen sets
     * it back.
     */
    private boolean isWeaponReady = true;
    private boolean isGameActive = true;
    private Button weaponSelectButton;
    
    /**
     * Volatile because the analyzer reads it on cameraExecutor's thread while onDestroy clears it
     * on the UI thread.
     */
    private volatile boolean isActivityActive = true;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards flashLight so that a second shot during a running 50 ms pulse does not stack torch
     * commands.
     */
    private boolean isTorchShotEffectRunning = false;
    private View shotLine;
    private ObjectAnimator shotAnimator;
    
    /**
     * The analyzer counts the frames it accepts in each wall-clock second; that count drives the
     * fps label.
     */
    private long lastFpsTime = 0;
    private int frameCount = 0;
    private float currentFps = 0;

    private Handler exitHandler = new Handler();
    private boolean exitPending = false;
    private static final int EXIT_CONFIRM_DELAY_MS = 2000;

    private Button exitButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_rifle);

        // Обновляем трещины на старте
        updateCrackEffect();

        checkGpsStatus();
        
        previewView = findViewById(R.id.previewView);
        detectionBox = findViewById(R.id.detectionBox);
        statusText = findViewById(R.id.statusText);
        fps = findViewById(R.id.fps);
        zoomSeekBar = findViewById(R.id.zoomSeekBar);
        zoomLevelText = findViewById(R.id.zoomLevelText);
        
       
        // One thread runs both the analyzer callbacks and the detection tasks they submit, so
        // tasks run one after another and never share the buffers at the same moment.
        cameraExecutor = Executors.newSingleThreadExecutor();
        
        // Binding finishes later in a listener on the main executor. No frame reaches detection
        // before the buffers below exist, because frames are dropped until loadModel, which is
        // called at the end of binding, has finished.
        startCamera();
        // Sized from inputSize to hold exactly one 1 x 3 x 640 x 640 float tensor.
        byteBuffer = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * Float.BYTES).order(ByteOrder.nativeOrder());
        floatBuffer = byteBuffer.asFloatBuffer();
        
        setupWeaponSelect();
        setupZoomControls();
        attachLocationStatusListener();
        attackButton = findViewById(R.id.attackButton);
        attackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button has two jobs: it fires when the weapon is loaded and opens the reload
                // screen when it is not. updateDetectionBox sets the label and background to
                // match.
                if (attackButton.isEnabled()) {
                    // Если оружие заряжено - атакуем
                    if (isWeaponReady) {
                        performAttack();
                    } 
                    // Если оружие разряжено - перезаряжаемся
                    else {
                        startReload();
                    }
                }
            }
        });
        
        shotLine = findViewById(R.id.shotLine);
        
        // регистрируем активити в GameEventManager
        GameEventManager.getInstance().registerActivity(this);
        
        // ставим пустой слушатель результата атаки
        GameEventManager.getInstance().setAttackResultListener(new GameEventManager.OnAttackResultListener() {
            @Override
            public void onAttackResult(boolean success, String message, int damage, boolean killed, int newHealth, String deathMessage, double distance) {
            }
        });
        
        showCompassCalibrationHint();
        // camera is still null at this point, so this call only resets the slider and the label;
        // applyZoom does nothing until binding completes.
        resetZoom();
        droneModeButton = findViewById(R.id.droneModeButton);
        droneModeButton.setOnClickListener(v -> openDroneMode());


        // получаем сессию из Intent
        String sessionId = getIntent().getStringExtra("sessionId");
        // Without the sessionId extra, setCurrentSession is not called here.
        if (sessionId != null) {
            // запоминаем сессию
            setCurrentSession(sessionId);
            SocketLogger.getInstance().addLog("Playing in session: " + sessionId);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        attachLocationStatusListener(); // Переподключаемся к сервису
        // Registered on every resume; onPause removes it only when the screen is finishing.
        setupSessionStateListener();
        // The button stays disabled until a target has been shown since this screen was created.
        if (!isAttackButtonActive) {
            attackButton.setEnabled(false);
        }
        // Requests the player state from the socket layer each time the screen comes to the front.
        SocketManager.getInstance().getPlayerState();
        // Регистрируем активити в GameEventManager
        GameEventManager.getInstance().registerActivity(this);
        if (!SocketManager.getInstance().isConnected()) {
            Log.d(TAG, "Socket not connected in onResume, reconnecting...");
            SocketManager.getInstance().connect();
        }
        // Проверяем, нужно ли перезапустить LocationService
        if (SocketManager.getInstance().isConnected() && !LocationService.getInstance().isRunning()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) 
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Restarting LocationService in onResume");
                LocationService.getInstance().start(this);
                // После рестарта сервиса, перерегистрируемся на сервере
                registerOnServer();
            }
        }
        // Zoom returns to 1x on every resume, which drops any ratio set before the screen went to
        // the background.
        resetZoom();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The session_state handler is removed as the screen closes, before the screen below
        // attaches its own; onResume adds it again.
        if (isFinishing()) {
            SocketManager.getInstance().off("session_state");
        }
    }
    
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy started");
        // Останавливаем источники событий
        isActivityActive = false;
        // isActivityActive is already false at this point, and isModelReady is cleared here, so
        // the analyzer closes each new frame at once instead of submitting work.
        isDetecting = false;
        isModelReady = false;
        
        
        // Закрываем executor
        if (cameraExecutor != null && !cameraExecutor.isShutdown()) {
            // Queued detection tasks get 500 ms to finish. After that, shutdownNow interrupts the
            // worker and drops any tasks still queued.
            cameraExecutor.shutdown();
            try {
                if (!cameraExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                    cameraExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                cameraExecutor.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared, so callers further up
                // can still see it.
                Thread.currentThread().interrupt();
            }
            cameraExecutor = null;
        }
        
        
        if (sensorManager != null && sensorEventListener != null) {
            try {
                sensorManager.unregisterListener(sensorEventListener);
                Log.d(TAG, "Sensors unregistered");
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering sensors", e);
            }
        }

        
        // Очищаем буферы
        if (byteBuffer != null) {
            // The buffers are released only after the executor has stopped, because detection
            // tasks write into floatBuffer.
            byteBuffer.clear();
            byteBuffer = null;
        }
        if (floatBuffer != null) {
            floatBuffer.clear();
            floatBuffer = null;
        }
        
        // Гасим фонарик
        try {
            // Turns the torch off in case a flash pulse was still on when the screen closed.
            if (camera != null && camera.getCameraInfo().hasFlashUnit()) {
                camera.getCameraControl().enableTorch(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to disable torch in onDestroy", e);
        }

        super.onDestroy();
        // The ONNX environment and session are not closed here; loadModel handed both to
        // OnnxManager.
        Log.d(TAG, "Resources cleaned up (ONNX kept alive)");
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the system bars again whenever focus returns, for example after another screen or
        // a dialog took it.
        if (hasFocus) {
            hideSystemUI();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Only the first grant result is checked. A denied or empty result closes the screen,
            // because nothing here works without the camera.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
                loadModel();
            } else {
                Toast.makeText(this, "Camera permission required", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
    
    private void loadModel() {
        Log.d(TAG, "loadModel started");
        
        // Skips the reload when a session is already live; both startCamera and the permission
        // result call this method.
        if (isModelReady && ortSession != null) {
            Log.d(TAG, "Model already loaded, skipping");
            return;
        }
        // Reading the asset and creating the session happen on a new thread, because this method
        // is called from the binding listener on the main thread.
        new Thread(() -> {
            try {
                if (ortEnvironment != null) {
                    ortEnvironment.close();
                }
                if (ortSession != null) {
                    ortSession.close();
                }
                ortEnvironment = OrtEnvironment.getEnvironment();
                
                InputStream inputStream = getAssets().open("models/person-detection.onnx");
                byte[] modelBytes = new byte[inputStream.available()];
                inputStream.read(modelBytes);
                inputStream.close();
                
                OrtSession.SessionOptions sessionOptions = new OrtSession.SessionOptions();
                // Limits the ONNX runtime to two threads within each operator.
                sessionOptions.setIntraOpNumThreads(2);
                
                ortSession = ortEnvironment.createSession(modelBytes, sessionOptions);
                // Set only after createSession succeeds, and the analyzer drops frames until then.
                // Either caught failure leaves it false, so detection never starts.
                isModelReady = true;
                // Hands the environment and session to OnnxManager; onDestroy leaves them open.
                OnnxManager.getInstance().setEnvironment(ortEnvironment);
                OnnxManager.getInstance().setSession(ortSession);

                Log.d(TAG, "✅ Model loaded successfully!");
                
            } catch (IOException e) {
                Log.e(TAG, "❌ Failed to read model from assets", e);
                isModelReady = false;
            } catch (OrtException e) {
                Log.e(TAG, "❌ Failed to create ONNX session", e);
                isModelReady = false;
            }
        }).start();
    }
    
    private void startCamera() {

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = 
                ProcessCameraProvider.getInstance(this);
        
        // Runs on the main executor once the provider is ready, so binding and the zoom setup
        // below happen on the main thread.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                
                // KEEP_ONLY_LATEST replaces a waiting frame with a newer one rather than queueing
                // it, so detection works on a recent image.
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                
                imageAnalysis.setAnalyzer(cameraExecutor, new ImageAnalysis.Analyzer() {
                    // A flag local to the analyzer, separate from the activity field of the same
                    // name. It is set before a frame's task is submitted and cleared in that
                    // task's finally, so frames that arrive in between are closed without
                    // processing.
                    private volatile boolean isProcessing = false;
                    @Override
                    public void analyze(ImageProxy image) {
                        // Every early return must close the image; CameraX does not deliver new
                        // frames while the current one is held.
                        if (!isActivityActive || !isModelReady) {
                            image.close();
                            return;
                        }
                        
                        if (isProcessing) {
                            image.close();
                            return;
                        }
                        
                        isProcessing = true;
                        
                        // Counts only frames that passed both checks above. Once 1000 ms or more
                        // have passed, the count becomes the shown rate and starts again, so 5
                        // accepted frames in that window display as 5 fps.
                        frameCount++;
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastFpsTime >= 1000) {
                            currentFps = frameCount;
                            frameCount = 0;
                            lastFpsTime = currentTime;
                            
                            runOnUiThread(() -> {
                                if (fps != null) {
                                    fps.setText(String.format("🚀 %d fps", (int)currentFps));
                                }
                            });
                        }
                        
                        // The image is not closed in this callback. The submitted task owns it and
                        // closes it in finally after conversion, together with clearing the flag.
                        // That task queues on the same single thread, behind this callback.
                        cameraExecutor.submit(() -> {
                            Bitmap bitmap = null;
                            try {
                                bitmap = imageProxyToBitmap(image);
                                
                                if (bitmap != null) {
                                    detectPersonWithSlidingWindow(bitmap);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Detection error", e);
                            } finally {
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                                image.close();
                                isProcessing = false;
                            }
                        });
                    }
                });
                
                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();
                
                // Unbinding first lets a second call, made after the permission result, replace
                // the use cases bound earlier.
                cameraProvider.unbindAll();
                this.camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);
                
                if (this.camera != null) {
                    ZoomState zoomState = this.camera.getCameraInfo().getZoomState().getValue();
                    if (zoomState != null) {
                        float maxZoomRatio = zoomState.getMaxZoomRatio();
                        
                       
                        // Seek bar progress is (zoom - 1) * 100, with zoom capped at the smaller
                        // of MAX_ZOOM and the camera's maximum. A 5x camera gives 400; a 30x
                        // camera is capped at 10x and gives 900.
                        final int maxProgress = (int)((Math.min(MAX_ZOOM, maxZoomRatio) - 1) * 100);
                        runOnUiThread(() -> zoomSeekBar.setMax(maxProgress));
                    }
                }

                ZoomState zoomState = camera.getCameraInfo().getZoomState().getValue();
                if (zoomState != null) {
                    float maxZoom = zoomState.getMaxZoomRatio();  
                    final int maxProgress = (int)((Math.min(MAX_ZOOM, maxZoom) - 1) * 100);
                    runOnUiThread(() -> zoomSeekBar.setMax(maxProgress));
                }
                
                // The model loads only after binding succeeds. If binding throws, the catch below
                // skips this call and no detection runs.
                loadModel();
                
            } catch (Exception e) {
                Log.e(TAG, "Camera start failed", e);
            }
        }, ContextCompat.getMainExecutor(this));
    }
    
    private Bitmap imageProxyToBitmap(ImageProxy image) {
        // YUV_420_888, the default analysis format, is converted by hand. Any other format is
        // treated as one compressed plane and decoded by BitmapFactory, which returns null for
        // bytes it cannot decode; the caller then skips detection.
        int format = image.getFormat();
        
        if (format == ImageFormat.YUV_420_888) {
            return yuv420888ToBitmap(image);
        } else {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            int size = buffer.remaining();
            byte[] jpegBytes = new byte[size];
            buffer.get(jpegBytes);
            return BitmapFactory.decodeByteArray(jpegBytes, 0, size);
        }
    }
    
    /**
     * Converts each pixel with the full-range YUV-to-RGB formulas. Chroma is read at half
     * resolution in both directions, so each 2x2 block of pixels shares one U sample and one V
     * sample.
     */
    private Bitmap yuv420888ToBitmap(ImageProxy image) {
        ImageProxy.PlaneProxy[] planes = image.getPlanes();
        int width = image.getWidth();
        int height = image.getHeight();
        
        ByteBuffer yBuffer = planes[0].getBuffer();
        int ySize = yBuffer.remaining();
        
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        
        int[] rgb = new int[width * height];
        
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luma is addressed as row stride plus x, one byte per pixel. Chroma uses halved
                // coordinates with the U plane's row and pixel strides for both U and V; for
                // example, x=5, y=3 with row stride 320 and pixel stride 2 gives index 1*320 + 2*2
                // = 324.
                int yIndex = y * planes[0].getRowStride() + x;
                int uvIndex = (y / 2) * planes[1].getRowStride() + (x / 2) * planes[1].getPixelStride();
                
                int yVal = yBuffer.get(yIndex) & 0xFF;
                int uVal = uBuffer.get(uvIndex) & 0xFF;
                int vVal = vBuffer.get(uvIndex) & 0xFF;
                
                // Example: Y=128, U=128, V=200 gives r = 128 + 1.402*72 ≈ 228, g = 128 - 0.714*72
                // ≈ 76 and b = 128. The next lines clamp any result outside 0-255.
                int r = (int)(yVal + 1.402 * (vVal - 128));
                int g = (int)(yVal - 0.344 * (uVal - 128) - 0.714 * (vVal - 128));
                int b = (int)(yVal + 1.772 * (uVal - 128));
                
                r = Math.max(0, Math.min(255, r));
                g = Math.max(0, Math.min(255, g));
                b = Math.max(0, Math.min(255, b));
                
                // Packs an opaque ARGB pixel: alpha 0xFF, then the red, green and blue bytes.
                rgb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        
        return Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);
    }
    
    private boolean detectPerson(Bitmap bitmap, int roiLeft, int roiTop, int roiWidth, int roiHeight, int originalFrameWidth, int originalFrameHeight) {
        // Returns false without running the model until both ONNX objects exist.
        if (ortSession == null || ortEnvironment == null) return false;
        // An unloaded weapon skips inference entirely and only hides the box; the reload button
        // stays as updateDetectionBox last left it.
        if (!isWeaponReady) {
            runOnUiThread(() -> detectionBox.setVisibility(View.GONE));
            return false;
        }
        boolean personDetected = false;
        Bitmap resized = null;
        OnnxTensor inputTensor = null;
        try {
            // The 200 px crop is scaled up 3.2x to the 640x640 model input. The shape and
            // DetectionResult use the same inputSize.
            resized = Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, true);
            float[] input = bitmapToFloatArray(resized);
            // floatBuffer is shared across frames. clear, put and then rewind put the position
            // back at the first float, which is where the tensor starts reading.
            floatBuffer.clear();
            floatBuffer.put(input);
            floatBuffer.rewind();
            inputTensor = OnnxTensor.createTensor(ortEnvironment, floatBuffer, shape);
            // The tensor is fed under the model's first input name, whatever that name is.
            String inputName = ortSession.getInputNames().iterator().next();
            Map<String, OnnxTensor> inputs = Collections.singletonMap(inputName, inputTensor);
            OrtSession.Result result = ortSession.run(inputs);
            DetectionResult detection = analyzeResults(result, roiLeft, roiTop, roiWidth, roiHeight, originalFrameWidth, originalFrameHeight);
            // Posted even when nothing is found, so a null result clears the box and, through
            // loseTarget, disables a loaded weapon's button.
            runOnUiThread(() -> updateDetectionBox(detection));
            if (detection != null) {
                personDetected = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Detection error", e);
        } finally {
            // The scaled copy and the tensor are freed for every frame; the input bitmap is owned
            // by the caller.
            if (resized != null) resized.recycle();
            if (inputTensor != null) {
                try { inputTensor.close(); } catch (Exception e) { Log.e(TAG, "Error closing tensor", e); }
            }
        }
        return personDetected;
    }
    /**
     * Runs detection on a single 200 by 200 crop centred on the frame. For example, a 640x480
     * frame gives left (640-200)/2 = 220 and top (480-200)/2 = 140.
     */
    private boolean detectPersonWithSlidingWindow(Bitmap bitmap) {
        final int windowSize = 200;
        int frameWidth = bitmap.getWidth();
        int frameHeight = bitmap.getHeight();
        
        int left = (frameWidth - windowSize) / 2;
        int top = (frameHeight - windowSize) / 2;
        
        // A frame narrower or shorter than 200 pixels makes left or top negative. Such a frame is
        // rejected here without touching the UI.
        if (left < 0 || top < 0 || left + windowSize > frameWidth || top + windowSize > frameHeight) {
            return false;
        }
        
        Bitmap roi = Bitmap.createBitmap(bitmap, left, top, windowSize, windowSize);
        boolean detected = detectPerson(roi, left, top, windowSize, windowSize, frameWidth, frameHeight);
        // The crop is recycled here; the full frame is recycled in the analyzer task's finally.
        roi.recycle();
        
        return detected;
    }
    /**
     * A box in full-frame pixel coordinates, converted from the model's centre-and-size output on
     * the 640-pixel input. For the 640x480 example, the crop at (220, 140) scales by 200/640 =
     * 0.3125, so output x=320, y=320, w=128, h=256 becomes centre (320, 240), size 40 by 80 and
     * corners (300, 200) and (340, 280).
     */
    private class DetectionResult {
        float confidence;
        float originalWidth, originalHeight;
        float x1, y1, x2, y2;
        int roi;
        
        DetectionResult(float confidence, float x, float y, float w, float h, 
                        float roiLeft, float roiTop, float roiWidth, float roiHeight,
                        float originalWidth, float originalHeight) {
            this.confidence = confidence;
            this.originalWidth = originalWidth;
            this.originalHeight = originalHeight;
            
            // inputSize is the size the crop was scaled to in detectPerson.
            float scaleX = roiWidth / inputSize;
            float scaleY = roiHeight / inputSize;
            
            float centerX = x * scaleX + roiLeft;
            float centerY = y * scaleY + roiTop;
            float width = w * scaleX;
            float height = h * scaleY;
            
            this.x1 = centerX - width / 2;
            this.y1 = centerY - height / 2;
            this.x2 = centerX + width / 2;
            this.y2 = centerY + height / 2;
            this.roi = (int) roiLeft;
        }
    }

    /**
     * Writes the pixels in planar order: all red values, then all green, then all blue, each
     * divided by 255 to fall in 0-1. For 640x640, the green plane starts at index 409,600 and the
     * blue plane at 819,200.
     */
    private float[] bitmapToFloatArray(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        float[] floats = new float[3 * w * h];
        for (int i = 0; i < w * h; i++) {
            int p = pixels[i];
            floats[i] = ((p >> 16) & 0xFF) / 255f;                    // R
            floats[i + w * h] = ((p >> 8) & 0xFF) / 255f;           // G
            floats[i + 2 * w * h] = (p & 0xFF) / 255f;              // B
        }
        return floats;
    }
    
    private void setupZoomControls() {
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the zoom. The setProgress(0) call in resetZoom also
                // reaches this callback, but with fromUser false, so it is ignored.
                if (fromUser) {
                    // Reverses the seek bar scale, so progress 250 gives 3.5x.
                    currentZoomRatio = 1.0f + progress / 100f;
                    updateZoomLevelText();
                    applyZoom(currentZoomRatio);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    private void updateZoomLevelText() {
        runOnUiThread(() -> {
            zoomLevelText.setText(String.format("%.1fx", currentZoomRatio));
        });
    }

    /**
     * Reads currentZoomRatio rather than its argument, so callers must set the field first, as
     * both the seek bar listener and resetZoom do. The ratio is clamped to between 1x and the
     * camera's reported maximum. Nothing happens while camera or its zoom state is missing.
     */
    private void applyZoom(float ratio) {
        if (camera != null) {
            try {
                ZoomState zoomState = camera.getCameraInfo().getZoomState().getValue();
                if (zoomState != null) {
                    float maxZoom = zoomState.getMaxZoomRatio();
                    float realZoom = Math.min(currentZoomRatio, maxZoom);
                    realZoom = Math.max(realZoom, 1.0f);
                    
                    camera.getCameraControl().setZoomRatio(realZoom);
                    Log.d(TAG, "Zoom applied: " + realZoom + "x");
                }
            } catch (Exception e) {
                Log.e(TAG, "Zoom error", e);
            }
        }
    }
    
    private void updateDetectionBox(DetectionResult detection) {
        if (detection == null) {
            loseTarget();
            return;
        }
        
        int previewWidth = previewView.getWidth();
        int previewHeight = previewView.getHeight();
        // Before layout the preview size is zero. The frame is then skipped and the box and button
        // stay as they were.
        if (previewWidth == 0 || previewHeight == 0) return;
        
        float frameWidth = detection.originalWidth;
        float frameHeight = detection.originalHeight;
        
        float scale;
        float offsetX, offsetY;
        
        // если размеры изменились пересчитываем, иначе берем из кэша
        if (cachedViewWidth != previewWidth || cachedViewHeight != previewHeight ||
            cachedFrameWidth != frameWidth || cachedFrameHeight != frameHeight) {
            
            // Recomputes the fit only when the view size or the frame size changes; otherwise the
            // cached scale and offsets are reused.
            float viewRatio = (float) previewWidth / previewHeight;
            float frameRatio = frameWidth / frameHeight;
            
            // Fits the whole frame inside the view: a relatively wider frame fills the width and
            // is centred vertically, and a taller one fills the height and is centred
            // horizontally. A 640x480 frame in a 1920x1080 view gives scale 1080/480 = 2.25,
            // offsetX (1920 - 1440)/2 = 240 and offsetY 0.
            if (frameRatio > viewRatio) {
                scale = previewWidth / frameWidth;
                offsetX = 0;
                offsetY = (previewHeight - frameHeight * scale) / 2;
            } else {
                scale = previewHeight / frameHeight;
                offsetX = (previewWidth - frameWidth * scale) / 2;
                offsetY = 0;
            }
            
            // сохраняем в кэш
            cachedViewWidth = previewWidth;
            cachedViewHeight = previewHeight;
            cachedFrameWidth = frameWidth;
            cachedFrameHeight = frameHeight;
            cachedScale = scale;
            cachedOffsetX = offsetX;
            cachedOffsetY = offsetY;
        } else {
            // используем кэш
            scale = cachedScale;
            offsetX = cachedOffsetX;
            offsetY = cachedOffsetY;
        }
        
        // Continuing that example, corners (300, 200) and (340, 280) map to left 915, top 450,
        // right 1005 and bottom 630.
        int left = (int) (detection.x1 * scale + offsetX);
        int top = (int) (detection.y1 * scale + offsetY);
        int right = (int) (detection.x2 * scale + offsetX);
        int bottom = (int) (detection.y2 * scale + offsetY);
        
        // A box that truncates to zero width or zero height is hidden, and the button is left as
        // it is.
        if (right <= left || bottom <= top) {
            if (detectionBox.getVisibility() != View.GONE) {
                detectionBox.setVisibility(View.GONE);
            }
            return;
        }
        
        // The crosshair is taken as the view centre. In the example, (960, 540) lies within
        // 915-1005 and 450-630, so the detection counts as a target.
        int centerX = previewWidth >> 1;
        int centerY = previewHeight >> 1;
        boolean centerInBox = (left <= centerX && right >= centerX && 
                               top <= centerY && bottom >= centerY);
        
        // A box off the crosshair counts as no target, as no detection does.
        if (!centerInBox) {
            loseTarget();
            return;
        }
        
        // Обновляем позицию рамки, только если она изменилась
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) detectionBox.getLayoutParams();
        // paramsChanged marks that a margin or size changed. setLayoutParams is called only then,
        // which avoids a layout pass on every frame.
        boolean paramsChanged = false;
        
        // Проверяем, изменились ли параметры
        if (frameParams.leftMargin != left) {
            frameParams.leftMargin = left;
            paramsChanged = true;
        }
        if (frameParams.topMargin != top) {
            frameParams.topMargin = top;
            paramsChanged = true;
        }
        
        int newWidth = right - left;
        int newHeight = bottom - top;
        if (frameParams.width != newWidth) {
            frameParams.width = newWidth;
            paramsChanged = true;
        }
        if (frameParams.height != newHeight) {
            frameParams.height = newHeight;
            paramsChanged = true;
        }
        
        if (paramsChanged) {
            detectionBox.setLayoutParams(frameParams);
        }
        
        // Показываем рамку, только если она скрыта
        if (detectionBox.getVisibility() != View.VISIBLE) {
            detectionBox.setVisibility(View.VISIBLE);
        }
        
        // Активируем кнопку
        if (attackButton != null) {
            // Both states enable the button and differ only in label and background;
            // isAttackButtonActive records that a target has been seen.
            if (isWeaponReady) {
                // Оружие заряжено - стреляем
                attackButton.setEnabled(true);
                attackButton.setText("💥");
                attackButton.setBackgroundResource(R.drawable.circle_button);
            } else {
                // Оружие разряжено - перезаряжаемся
                attackButton.setEnabled(true);
                attackButton.setText("🔃");
                attackButton.setBackgroundResource(R.drawable.circle_button_reload);
            }
            isAttackButtonActive = true;
        }
    }
    
    
    /**
     * Hides the box when nothing is under the crosshair. Only a loaded weapon loses its button
     * here; an unloaded weapon keeps its reload button enabled.
     */
    private void loseTarget() {
        if (detectionBox.getVisibility() != View.GONE) {
            detectionBox.setVisibility(View.GONE);
        }
        // The reload button is kept enabled so that reloading never depends on having a target.
        if (isWeaponReady) {
            attackButton.setEnabled(false);
        }
    }

    /**
     * Reads each output tensor of shape [1, 84, N], laid out row by row with N values per row.
     * Rows 0 to 3 hold centre x, centre y, width and height, and row 4 holds the score, so with
     * N=100 the score of detection 7 is at index 407. Only the single highest score is kept, and a
     * box is returned only when that score beats CONFIDENCE_THRESHOLD. Tensors of any other shape
     * are skipped, which yields null.
     */
    private DetectionResult analyzeResults(OrtSession.Result result, float roiLeft, float roiTop, float roiWidth, float roiHeight, float originalFrameWidth, float originalFrameHeight) {
        float maxConfidence = 0;
        float bestX = 0, bestY = 0, bestW = 0, bestH = 0;
        try {
            for (int i = 0; i < result.size(); i++) {
                OnnxValue value = result.get(i);
                if (value instanceof OnnxTensor) {
                    OnnxTensor tensor = (OnnxTensor) value;
                    long[] tensorShape = tensor.getInfo().getShape();
                    FloatBuffer fb = tensor.getFloatBuffer();
                    float[] output = new float[fb.remaining()];
                    fb.get(output);
                    if (tensorShape.length == 3 && tensorShape[0] == 1 && tensorShape[1] == 84) {
                        int numDetections = (int) tensorShape[2];
                        for (int j = 0; j < numDetections; j++) {
                            float x = output[j];
                            float y = output[numDetections + j];
                            float w = output[numDetections * 2 + j];
                            float h = output[numDetections * 3 + j];
                            float conf = output[numDetections * 4 + j];
                            // The strict comparison keeps the first of equal scores. Because the
                            // running best starts at 0, a detection with a score of 0 or below is
                            // never chosen.
                            if (conf > maxConfidence) {
                                maxConfidence = conf;
                                bestX = x; bestY = y; bestW = w; bestH = h;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the scan but still lets a best score found before it produce a
            // box.
            Log.e(TAG, "Error analyzing results", e);
        }
        if (maxConfidence > CONFIDENCE_THRESHOLD) {
            return new DetectionResult(maxConfidence, bestX, bestY, bestW, bestH, roiLeft, roiTop, roiWidth, roiHeight, originalFrameWidth, originalFrameHeight);
        }
        return null;
    }
    
   
    private void performAttack() {
        // Проверяем возможность атаки
        if (!PlayerStatsManager.getInstance().canAttack()) {
            Toast.makeText(this, "Вы не можете атаковать!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Reaching this line means canAttack allowed the attack; a refusal above returns before
        // any effect, leaving the weapon loaded.
        Log.d(TAG, "Attack performed!");
        flashLight();
        attackButton.animate()
                .scaleX(0.9f).scaleY(0.9f)
                .setDuration(100)
                .withEndAction(() -> {
                    attackButton.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                })
                .start();
        // The shot line is drawn before the attack is sent, so the visual does not wait on
        // LocationService.
        animateShot();
        sendAttackToServer();
        // The weapon is marked unloaded before the reload screen opens. If that screen is
        // cancelled, the next detection shows the reload state on the button.
        isWeaponReady = false;
        startReload();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful reload re-arms the rifle; a cancelled one leaves it unloaded.
        if (requestCode == REQUEST_RELOAD && resultCode == RESULT_OK) {
            isWeaponReady = true;
        }
        if (requestCode == REQUEST_DEATH && resultCode == RESULT_OK) {
            // Вернулись с DeathActivity после воскрешения
            SocketLogger.getInstance().addLog("RifleActivity", "Returned from DeathActivity");
            SocketManager.getInstance().getPlayerState();
        }
    }

    /**
     * Sends the position and azimuth held by LocationService, not this activity's own location
     * fields, tagged with the weapon name RIFLE.
     */
    private void sendAttackToServer() {
        Location loc = LocationService.getInstance().getCurrentLocation();
        double lat = loc.getLatitude();
        double lng = loc.getLongitude();
        float azimuth = LocationService.getInstance().getCurrentAzimuth();
        
        LocationService.getInstance().sendAttack("RIFLE", lat, lng, azimuth);
    }

    public float getCurrentAzimuth() {
        return LocationService.getInstance().getCurrentAzimuth();
    }
    
    
    /**
     * Acts only when the button is enabled, so the flag is cleared and the log written once for
     * each deactivation.
     */
    private void deactivateAttackButton() {
        if (attackButton != null && attackButton.isEnabled()) {
            attackButton.setEnabled(false);
            isAttackButtonActive = false;
            Log.d(TAG, "Attack button deactivated");
        }
    }
    
    
    /**
     * Draws an 8-pixel-high line from the attack button to just above the view centre. The line is
     * sized to the distance between the points and rotated about its left end. For example, start
     * (1700, 900) and end (960, 450) give dx -740, dy -450, a length of about 866 and an angle of
     * about -148.7 degrees.
     */
    private void animateShot() {
            Log.d(TAG, "Animating shot...");
        
        // Получаем координаты кнопки
        int[] buttonLocation = new int[2];
        attackButton.getLocationOnScreen(buttonLocation);
        
        int startX = buttonLocation[0];
        int startY = buttonLocation[1];
        
        int endX = previewView.getWidth()/2;
        int endY = previewView.getHeight()/2-90; // Центр экрана (где прицел)
        
        // Вычисляем длину и угол линии
        int dx = endX - startX;
        int dy = endY - startY;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        
        // Настраиваем линию
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int)length, 8);
        params.leftMargin = startX;
        // The line starts at the button's left edge and at its vertical middle.
        params.topMargin = startY + attackButton.getHeight()/2;
        shotLine.setLayoutParams(params);
        shotLine.setPivotX(0);
        shotLine.setPivotY(0);
        shotLine.setRotation(angle);
        
        // Показываем линию
        shotLine.setVisibility(View.VISIBLE);
        
        // затем плавно скрываем
        shotLine.animate()
                .alpha(1f)
                .setDuration(200)
                .withEndAction(() -> {
                    // The preceding step animates alpha to 1, its current value, so it acts as a
                    // 200 ms hold before this 300 ms fade. Alpha is restored to 1 after hiding so
                    // that the next shot starts opaque.
                    shotLine.animate()
                            .alpha(0f)
                            .setDuration(300)
                            .withEndAction(() -> {
                                shotLine.setVisibility(View.GONE);
                                shotLine.setAlpha(1f);
                            })
                            .start();
                })
                .start();
    }

    /**
     * Queries provider states and last known locations. The last-known-location queries are
     * guarded by the fine location permission check.
     */
    private void checkGpsStatus() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        
        boolean fineLocation = ContextCompat.checkSelfPermission(this, 
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        
        if (fineLocation) {
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        
        Log.d(TAG, "================================");
    }

    
    /**
     * Opens the reload screen for a result. Only RESULT_OK in onActivityResult re-arms the weapon,
     * so any other exit from that screen leaves isWeaponReady false.
     */
    private void startReload() {
            Log.d(TAG, "Starting reload...");
        
        attackButton.animate()
                .scaleX(0.9f).scaleY(0.9f)
                .setDuration(100)
                .withEndAction(() -> {
                    attackButton.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                })
                .start();
        
        Intent intent = new Intent(this, ReloadActivity.class);
        startActivityForResult(intent, REQUEST_RELOAD);
    }
    
    
    /**
     * Opens the summon screen for a result under REQUEST_ZEUS_SUMMON; onActivityResult has no
     * branch for that code.
     */
    private void setupWeaponSelect() {
        weaponSelectButton = findViewById(R.id.weaponSelectButton);
        weaponSelectButton.setOnClickListener(v -> {
            Intent intent = new Intent(RifleActivity.this, ZeusSummonActivity.class);
            startActivityForResult(intent, REQUEST_ZEUS_SUMMON);
        });
    }

    /**
     * Shows the figure-eight hint only on devices that report a rotation vector sensor.
     */
    private void checkCompassCalibration() {
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        if (rotationVector != null) {
            Toast.makeText(this,
                    "Для калибровки компаса сделайте восьмерку телефоном в воздухе",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks once, 5 seconds after creation.
     */
    private void showCompassCalibrationHint() {
        // Показываем подсказку через 5 секунд после запуска
        new Handler().postDelayed(() -> {
            float azimuth = LocationService.getInstance().getCurrentAzimuth();
            // An azimuth of exactly 0 from LocationService is taken to mean the compass is not
            // working.
            if (azimuth == 0) {
                // если компас не работает, покажем подсказку
                checkCompassCalibration();
            }
        }, 5000);
    }

    /**
     * The field is set before applyZoom is called, because applyZoom reads currentZoomRatio.
     */
    private void resetZoom() {
        zoomSeekBar.setProgress(0);
        zoomLevelText.setText("1.0x");
        currentZoomRatio = 1.0f;
        applyZoom(1.0f);
    }

    /**
     * Pulses the torch for 50 ms. The flag is cleared in finally, so a failing torch-off still
     * allows the next flash, and the catch clears it when turning the torch on fails.
     */
    private void flashLight() {
        if (camera == null) {
            return;
        }

        if (!camera.getCameraInfo().hasFlashUnit()) {
            return;
        }

        if (isTorchShotEffectRunning) {
            return;
        }

        isTorchShotEffectRunning = true;

        try {
            // включаем фонарик
            camera.getCameraControl().enableTorch(true);

            // через 50 мс выключаем
            mainHandler.postDelayed(() -> {
                try {
                    if (camera != null) {
                        camera.getCameraControl().enableTorch(false);
                    }
                } finally {
                    isTorchShotEffectRunning = false;
                }
            }, 50);

        } catch (Exception e) {
            isTorchShotEffectRunning = false;
            Log.e(TAG, "Torch flash failed", e);
        }
    }

    /**
     * Stops LocationService before opening drone mode and leaves this screen in the back stack;
     * onResume restarts the service on return if the socket is connected and permission is
     * granted.
     */
    private void openDroneMode() {
    Log.d(TAG, "Opening DroneActivity");
    LocationService.getInstance().stop();
    Intent intent = new Intent(this, DroneActivity.class);
    startActivity(intent);
    }

    /**
     * Each location, azimuth or accuracy callback rebuilds the whole status line on the UI thread
     * from LocationService's current values. Orientation updates are ignored.
     */
    private void attachLocationStatusListener() {
        LocationService.getInstance().setUpdateListener(new LocationService.LocationUpdateListener() {
            @Override
            public void onLocationUpdated(Location location) {
                updateStatusText();
            }
            
            @Override
            public void onAzimuthUpdated(float azimuth) {
                updateStatusText();
            }
            
            @Override
            public void onOrientationUpdated(float azimuth, float pitch, float roll) {
            }
            
            @Override
            public void onSensorAccuracyChanged(int sensorType, int accuracy) {
                updateStatusText();
            }
            
            private void updateStatusText() {
                runOnUiThread(() -> {
                    Location loc = LocationService.getInstance().getCurrentLocation();
                    float azimuth = LocationService.getInstance().getCurrentAzimuth();
                    float accuracy = loc.getAccuracy();
                    String compassSignal = LocationService.getInstance().getCompassAccuracyString();
                    
                    // GPS accuracy in metres picks the dot: below 5 is green, below 10 yellow,
                    // below 30 orange, and anything else red. So 7 m shows yellow and exactly 30 m
                    // shows red.
                    String gpsSignal = accuracy < 5 ? "🟢" : accuracy < 10 ? "🟡" : accuracy < 30 ? "🟠" : "🔴";
                    
                    String statusInfo = String.format("📡 ±%.0fм %s\t\t 🧭 %.0f° %s",
                            accuracy, gpsSignal,
                            azimuth, compassSignal);
                    
                    statusText.setText(statusInfo);
                });
            }
        });
    }

    /**
     * Handles the session_state event. An inactive session clears activities above the lobby,
     * opens it and finishes this screen; an active one stores its session id and logs its players.
     */
    private void setupSessionStateListener() {
        SocketManager.getInstance().on("session_state", args -> {
            if (args.length > 0) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    boolean active = data.optBoolean("active", false);
                    
                    Log.d(TAG, "📡 session_state received: active=" + active);
                    
                    if (!active) {
                        // Сессия не найдена или удалена на сервере возвращаем в лобби
                        Log.d(TAG, "No active session, returning to lobby");
                        runOnUiThread(() -> {
                            Toast.makeText(RifleActivity.this, "Сессия не найдена, возврат в лобби", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(RifleActivity.this, LobbyActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        });
                        return;
                    }
                    
                    // Сессия существует и активна
                    String sessionId = data.getString("sessionId");
                    String status = data.getString("status");
                    int totalPlayers = data.getInt("totalPlayers");
                    JSONArray players = data.optJSONArray("players");
                    
                    Log.d(TAG, "   Session: " + sessionId + ", status=" + status + ", players=" + totalPlayers);
                    
                    // Сохраняем сессию
                    setCurrentSession(sessionId);
                    
                    // Логируем игроков
                    if (players != null) {
                        for (int i = 0; i < players.length(); i++) {
                            JSONObject player = players.getJSONObject(i);
                            Log.d(TAG, "   Player in session: " + player.getString("username") + ", online=" + player.optBoolean("isOnline", false));
                        }
                    }
                    
                    // Если сессия активна, продолжаем игру
                    if ("RUNNING".equals(status)) {
                        // Only a RUNNING status logs and shows the reconnect toast; for other
                        // active statuses the session is only stored.
                        SocketLogger.getInstance().addLog("Session " + sessionId + " is running, continuing game");
                        runOnUiThread(() -> {
                            Toast.makeText(RifleActivity.this, "Переподключено к сессии", Toast.LENGTH_SHORT).show();
                        });
                    }
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing session_state", e);
                }
            }
        });
    }
}
