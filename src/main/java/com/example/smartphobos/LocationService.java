/*
 * Tracks the device's GPS position and compass heading and streams the position to a Socket.IO
 * server through one shared instance. start() needs a connected socket; it then requests fused
 * location updates on the main looper, registers orientation sensors (the rotation vector, or the
 * accelerometer plus magnetometer) and starts a timer that emits "position_update" every 500 ms.
 * Location and sensor callbacks write the current* fields, the timer thread reads them, and
 * listeners are told of each change. The first accurate fix after start forces one send. stop()
 * undoes all three registrations and drops every listener, and reset() also zeroes the cached
 * state.
 */
package com.example.smartphobos;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers reach the one shared instance through getInstance(); stop() and reset() leave that same
 * object ready for the next start().
 */
public class LocationService {
    private static final String TAG = "LocationService";

    /**
     * Created lazily by the synchronized getInstance() and kept for the life of the process.
     */
    private static LocationService instance;

    /**
     * Obtained afresh on each start() and set to null by reset().
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Stays null when location permission is missing, so stop() then has no location updates to
     * remove.
     */
    private LocationCallback locationCallback;
    private SensorManager sensorManager;
    private Sensor rotationVectorSensor;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Holds whichever listener the orientation setup registered, so stop() can unregister it from
     * every sensor at once.
     */
    private SensorEventListener sensorEventListener;
    private Timer locationTimer;
    private TimerTask sendTask;

    /**
     * The application context, so the singleton does not hold on to an Activity.
     */
    private Context context;
    private boolean isRunning = false;

    // Current location data
    private double currentLatitude = 0.0;
    /**
     * A value of 0.0 in both coordinates means no fix yet; calculateDistance and
     * trySendInitialLocation rely on this.
     */
    private double currentLongitude = 0.0;
    private float currentAccuracy = 0.0f;
    private float currentSpeed = 0.0f;
    /**
     * Degrees in [0, 360), set by the sensor listeners.
     */
    private float currentAzimuth = 0.0f;
    private float currentPitch = 0.0f;
    private float currentRoll = 0.0f;

    // Last sent location
    private double lastSentLatitude = 0.0;
    /**
     * The coordinates of the last emitted update; 0.0 means nothing has been sent yet, which
     * forces the next send.
     */
    private double lastSentLongitude = 0.0;

    // Location update listener
    private LocationUpdateListener updateListener;

    // Additional custom listeners
    private List<LocationListener> customListeners = new ArrayList<>();

    // Sensor data buffers
    private float[] rotationMatrix = new float[9];
    private float[] orientationAngles = new float[3];
    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];

    // Sensor availability flags
    private boolean useRotationVector = false;
    /**
     * Makes sure only one forced send happens per start(); it is cleared in start() and reset().
     */
    private boolean initialLocationSent = false;

    // Compass accuracy settings
    private int currentCompassAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

    // Magnetic declination
    private float magneticDeclination = 0.0f;

    // GPS sending flag
    private boolean isGpsSendingEnabled = true;

    /**
     * Used both as the fused location request interval and as the timer period, in milliseconds.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 500;
    /**
     * Updates that moved less than this many metres since the last send are skipped.
     */
    private static final float MIN_DISTANCE_CHANGE_METERS = 2.0f;
    /**
     * Minimum gap in milliseconds between compass stability checks.
     */
    private static final int STABILITY_CHECK_INTERVAL = 500;
    /**
     * Only the newest 20 headings are kept for the stability check.
     */
    private static final int MAX_AZIMUTH_HISTORY = 20;

    /**
     * Interface for location updates
     */
    public interface LocationUpdateListener {
        void onLocationUpdated(Location location);
        void onAzimuthUpdated(float azimuth);
        void onOrientationUpdated(float azimuth, float pitch, float roll);
        void onSensorAccuracyChanged(int sensor, int accuracy);
    }

    /**
     * Only one listener is held; setting a new one replaces the old, and stop() clears it.
     */
    public void setUpdateListener(LocationUpdateListener listener) {
        this.updateListener = listener;
    }

    public static synchronized LocationService getInstance() {
        if (instance == null) {
            instance = new LocationService();
        }
        return instance;
    }

    /**
     * Does nothing unless the socket is connected. A second call while running only retries the
     * first send and does not register anything again.
     */
    public void start(Context context) {
        SocketManager socketManager = SocketManager.getInstance();
        Socket socket = socketManager.getSocket();

        if (socket == null || !socket.connected()) {
            Log.w(TAG, "Socket not connected, cannot start LocationService");
            return;
        }

        if (isRunning) {
            Log.d(TAG, "LocationService already running, checking state...");
            trySendInitialLocation();
            return;
        }

        initialLocationSent = false;

        // The context passed in is reduced to the application context before it is stored.
        this.context = context.getApplicationContext();
        isRunning = true;
        Log.d(TAG, "LocationService starting...");

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        // The order matters: initLocation uses the client created above, and the timer starts last
        // so it reads values once they are being filled.
        initLocation();
        initOrientationSensors();
        startPeriodicSend();

        Log.d(TAG, "✅ LocationService started successfully");
    }

    /**
     * Cancels the timer, removes location updates and unregisters the sensors. It then clears both
     * kinds of listener, so callers must register them again after the next start().
     */
    public void stop() {
        if (!isRunning) {
            return;
        }

        Log.d(TAG, "Stopping LocationService...");

        if (sendTask != null) {
            sendTask.cancel();
            sendTask = null;
        }

        if (locationTimer != null) {
            locationTimer.cancel();
            // purge() removes the cancelled task from the timer's queue.
            locationTimer.purge();
            locationTimer = null;
        }

        if (fusedLocationClient != null && locationCallback != null) {
            try {
                fusedLocationClient.removeLocationUpdates(locationCallback);
                Log.d(TAG, "Location updates removed");
            } catch (Exception e) {
                Log.e(TAG, "Error removing location updates", e);
            }
            locationCallback = null;
        }

        if (sensorManager != null && sensorEventListener != null) {
            try {
                sensorManager.unregisterListener(sensorEventListener);
                Log.d(TAG, "Sensor listeners unregistered");
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering sensors", e);
            }
            sensorEventListener = null;
        }

        if (customListeners != null) {
            customListeners.clear();
        }

        updateListener = null;
        isRunning = false;

        Log.d(TAG, "LocationService stopped");
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Builds a new Location with the "gps" provider from the cached fields. It carries no
     * altitude, bearing or time.
     */
    public Location getCurrentLocation() {
        Location location = new Location("gps");
        location.setLatitude(currentLatitude);
        location.setLongitude(currentLongitude);
        location.setAccuracy(currentAccuracy);
        location.setSpeed(currentSpeed);
        return location;
    }

    public float getCurrentAzimuth() {
        return currentAzimuth;
    }

    public float getCurrentPitch() {
        return currentPitch;
    }

    public float getCurrentRoll() {
        return currentRoll;
    }

    public int getCompassAccuracy() {
        return currentCompassAccuracy;
    }

    /**
     * Maps the computed compass status to a coloured circle. The default branch covers
     * SENSOR_STATUS_UNRELIABLE and any other value.
     */
    public String getCompassAccuracyString() {
        switch (currentCompassAccuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                return "🟢";
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                return "🟡";
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                return "🟠";
            default:
                return "🔴";
        }
    }

    /**
     * Listeners are compared with equals, so adding the same one twice keeps a single entry.
     */
    public void addLocationListener(LocationListener listener) {
        if (!customListeners.contains(listener)) {
            customListeners.add(listener);
        }
    }

    public void removeLocationListener(LocationListener listener) {
        customListeners.remove(listener);
    }

    /**
     * Send attack data to server via WebSocket
     */
    public void sendAttack(String type, double latitude, double longitude, float azimuth) {
        // Sends with no drone data; a null droneId leaves both drone fields out of the payload.
        sendAttack(type, latitude, longitude, azimuth, null, 0.0f);
    }

    /**
     * Send attack data with drone info to server via WebSocket
     */
    public void sendAttack(String type, double latitude, double longitude, float azimuth,
                           String droneId, float droneAltitude) {

        Socket socket = SocketManager.getInstance().getSocket();

        // If the socket is not connected, the attack is logged as not sent and is not queued.
        if (socket == null || !socket.connected()) {
            Log.w(TAG, "Socket not connected, cannot send attack");
            SocketLogger.getInstance().addLog("❌ Cannot send attack - socket not connected");
            return;
        }

        JSONObject attackData = new JSONObject();
        try {
            attackData.put("type", type);
            attackData.put("latitude", latitude);
            attackData.put("longitude", longitude);
            attackData.put("azimuth", azimuth);
            // Wall-clock epoch milliseconds at the time of sending, not the time of the fix.
            attackData.put("timestamp", System.currentTimeMillis());

            if (droneId != null) {
                attackData.put("droneId", droneId);
                attackData.put("droneAltitude", droneAltitude);
            }

            socket.emit("attack", attackData);

            Log.d(TAG, String.format("Attack sent: %s at (%.6f, %.6f) azimuth: %.1f°",
                    type, latitude, longitude, azimuth));
            SocketLogger.getInstance().addLog("📤 attack",
                    String.format("type=%s, azimuth=%.1f°", type, azimuth));

        } catch (JSONException e) {
            Log.e(TAG, "JSON error sending attack", e);
        }
    }

    /**
     * Without fine location permission it returns before registering anything, and the position
     * stays at 0.0 until start() runs again with permission.
     */
    private void initLocation() {
        if (ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Location permission not granted");
            return;
        }

        LocationRequest locationRequest = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                LOCATION_UPDATE_INTERVAL)
                .setMinUpdateIntervalMillis(LOCATION_UPDATE_INTERVAL)
                .build();

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Guards against a result with no location, which is skipped.
                if (locationResult == null || locationResult.getLastLocation() == null) {
                    return;
                }

                Location location = locationResult.getLastLocation();

                updateLocation(location);

                // Custom listeners get only live updates, not the last-known location fetched
                // below.
                for (LocationListener listener : customListeners) {
                    listener.onLocationChanged(location);
                }
            }
        };

        // Callbacks are delivered on the main thread, so updateLocation and the listeners run
        // there.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,
                Looper.getMainLooper());

        // Seeds the cached position from the last known fix so a value is present before the first
        // live update arrives.
        fusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                Location location = task.getResult();
                updateLocation(location);
            }
        });
    }

    /**
     * Prefers the fused rotation-vector sensor; the accelerometer and magnetometer pair is used
     * only when that sensor is missing.
     */
    private void initOrientationSensors() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager == null) {
            Log.e(TAG, "SensorManager is null");
            return;
        }

        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        if (rotationVectorSensor != null) {
            useRotationVector = true;
            setupRotationVectorListener();
            Log.d(TAG, "Using Rotation Vector Sensor");
        } else {
            useRotationVector = false;
            setupFallbackSensors();
            Log.d(TAG, "Rotation Vector not available, using accelerometer + magnetometer");
        }
    }

    /**
     * The anonymous listener keeps its own heading history and check time, so a new listener after
     * restart starts with an empty history.
     */
    private void setupRotationVectorListener() {
        sensorEventListener = new SensorEventListener() {
            private final List<Float> azimuthHistory = new ArrayList<>();
            private long lastStabilityCheck = 0;

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                    // Turns the rotation vector into a 3x3 matrix, then into azimuth, pitch and
                    // roll in radians.
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                    SensorManager.getOrientation(rotationMatrix, orientationAngles);

                    float azimuthRad = orientationAngles[0];
                    float azimuthDeg = (float) Math.toDegrees(azimuthRad);
                    // Adding 360 and taking the remainder maps the range -180..180 to 0..360: -30
                    // becomes 330.
                    azimuthDeg = (azimuthDeg + 360) % 360;

                    // Rotates the heading by a quarter turn: 330 becomes 60.
                    azimuthDeg = (azimuthDeg + 90) % 360;

                    // Adds the local magnetic declination from the last fix: 60 plus a declination
                    // of 5.5 gives 65.5. The extra 360 keeps a negative sum in range.
                    currentAzimuth = (azimuthDeg + magneticDeclination + 360) % 360;
                    currentPitch = (float) Math.toDegrees(orientationAngles[1]);
                    currentRoll = (float) Math.toDegrees(orientationAngles[2]);

                    // Pitch is clamped to -90..90, and roll is wrapped to 0..360, so -45 becomes
                    // 315.
                    currentPitch = Math.max(-90, Math.min(90, currentPitch));
                    currentRoll = (currentRoll + 360) % 360;

                    azimuthHistory.add(currentAzimuth);
                    // Drops the oldest entries until at most 20 remain.
                    while (azimuthHistory.size() > MAX_AZIMUTH_HISTORY) {
                        azimuthHistory.remove(0);
                    }

                    long now = System.currentTimeMillis();
                    // Reruns the stability check at most every 500 ms, and only once at least five
                    // headings are stored.
                    if (now - lastStabilityCheck >= STABILITY_CHECK_INTERVAL && azimuthHistory.size() >= 5) {
                        lastStabilityCheck = now;
                        updateCompassAccuracy(azimuthHistory);
                    }

                    if (updateListener != null) {
                        updateListener.onAzimuthUpdated(currentAzimuth);
                        updateListener.onOrientationUpdated(currentAzimuth, currentPitch, currentRoll);
                    }
                }
            }

            // This listener ignores the platform's accuracy reports, so on this path compass
            // accuracy comes only from updateCompassAccuracy.
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // Not used for rotation vector
            }
        };

        // SENSOR_DELAY_GAME gives frequent updates, so each one is passed to the listener.
        sensorManager.registerListener(sensorEventListener, rotationVectorSensor,
                SensorManager.SENSOR_DELAY_GAME);
    }

    private void setupFallbackSensors() {
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // If either sensor is missing, no listener is registered and the heading, pitch and roll
        // stay at their last values.
        if (accelerometer == null || magnetometer == null) {
            Log.e(TAG, "Required sensors not available");
            return;
        }

        sensorEventListener = new SensorEventListener() {
            private final List<Float> azimuthHistory = new ArrayList<>();
            private long lastStabilityCheck = 0;

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Each event fills only one of the two buffers; the other keeps the last reading
                // from its own sensor.
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    System.arraycopy(event.values, 0, gravity, 0, 3);
                }
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                }

                if (gravity != null && geomagnetic != null) {
                    float[] R = new float[9];
                    float[] I = new float[9];

                    // getRotationMatrix returns false when the readings cannot give a valid
                    // orientation, and the event is then skipped.
                    if (SensorManager.getRotationMatrix(R, I, gravity, geomagnetic)) {
                        SensorManager.getOrientation(R, orientationAngles);

                        float azimuthRad = orientationAngles[0];
                        float azimuthDeg = (float) Math.toDegrees(azimuthRad);
                        azimuthDeg = (azimuthDeg + 360) % 360;

                        azimuthDeg = (azimuthDeg + 90) % 360;

                        // Takes the quarter-turned heading as is, with no declination added.
                        currentAzimuth = azimuthDeg;

                        currentPitch = (float) Math.toDegrees(orientationAngles[1]);
                        currentRoll = (float) Math.toDegrees(orientationAngles[2]);

                        currentPitch = Math.max(-90, Math.min(90, currentPitch));
                        currentRoll = (currentRoll + 360) % 360;

                        azimuthHistory.add(currentAzimuth);
                        while (azimuthHistory.size() > MAX_AZIMUTH_HISTORY) {
                            azimuthHistory.remove(0);
                        }

                        long now = System.currentTimeMillis();
                        if (now - lastStabilityCheck >= STABILITY_CHECK_INTERVAL && azimuthHistory.size() >= 5) {
                            lastStabilityCheck = now;
                            updateCompassAccuracy(azimuthHistory);
                        }

                        if (updateListener != null) {
                            updateListener.onAzimuthUpdated(currentAzimuth);
                            updateListener.onOrientationUpdated(currentAzimuth, currentPitch, currentRoll);
                        }
                    }
                }
            }

            // On this path the platform's raw accuracy for each of the two sensors is passed on,
            // as well as the computed compass status.
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                if (updateListener != null) {
                    updateListener.onSensorAccuracyChanged(sensor.getType(), accuracy);
                }
            }
        };

        sensorManager.registerListener(sensorEventListener, accelerometer,
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(sensorEventListener, magnetometer,
                SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Rates compass steadiness from how much the recent headings spread: a standard deviation of
     * 5° or less is high, 15° medium, 30° low, and anything above that unreliable.
     */
    private void updateCompassAccuracy(List<Float> history) {
        if (history.size() < 3) return;

        // The mean heading is taken round the circle, so 359 and 1 average to 0, not 180.
        double sinSum = 0, cosSum = 0;
        for (float v : history) {
            sinSum += Math.sin(Math.toRadians(v));
            cosSum += Math.cos(Math.toRadians(v));
        }
        float mean = (float) ((Math.toDegrees(Math.atan2(sinSum, cosSum)) + 360) % 360);

        float variance = 0;
        for (float v : history) {
            // Wraps the difference the short way round the circle: 359 against a mean of 0 gives
            // 359, which becomes 1. With history {359, 1} the variance is 1 and stdDev is 1, so
            // the rating is high.
            float diff = v - mean;
            if (Math.abs(diff) > 180) diff = 360 - Math.abs(diff);
            variance += diff * diff;
        }
        variance /= history.size();
        float stdDev = (float) Math.sqrt(variance);

        int newAccuracy;
        if (stdDev <= 5.0f) {
            newAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        } else if (stdDev <= 15.0f) {
            newAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
        } else if (stdDev <= 30.0f) {
            newAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_LOW;
        } else {
            newAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
        }

        // The listener hears only of changes, reported under the sensor type of the active path.
        if (newAccuracy != currentCompassAccuracy) {
            currentCompassAccuracy = newAccuracy;
            if (updateListener != null) {
                int sensor = useRotationVector ? Sensor.TYPE_ROTATION_VECTOR : Sensor.TYPE_MAGNETIC_FIELD;
                updateListener.onSensorAccuracyChanged(sensor, currentCompassAccuracy);
            }
        }
    }

    /**
     * Runs sendLocationToServer on a daemon timer thread, first at once and then every 500 ms,
     * until stop() cancels it.
     */
    private void startPeriodicSend() {
        sendTask = new TimerTask() {
            @Override
            public void run() {
                sendLocationToServer();
            }
        };

        locationTimer = new Timer(true);
        locationTimer.schedule(sendTask, 0, LOCATION_UPDATE_INTERVAL);
    }

    /**
     * Does nothing if sending is paused or the socket is down. Otherwise it emits only when the
     * device has moved at least 2 m, or when nothing has been sent yet.
     */
    private void sendLocationToServer() {
        if (!isGpsSendingEnabled) return;

        SocketManager socketManager = SocketManager.getInstance();
        Socket socket = socketManager.getSocket();

        if (socket == null || !socket.connected()) {
            return;
        }

        float distance = calculateDistance(currentLatitude, currentLongitude,
                lastSentLatitude, lastSentLongitude);

        // With lastSentLatitude at 0 nothing has been sent yet, so the distance check is skipped.
        // When the stored point is (0,0), calculateDistance also returns Float.MAX_VALUE.
        if (distance < MIN_DISTANCE_CHANGE_METERS && lastSentLatitude != 0) {
            return;
        }

        // The sent point is recorded before the payload is built, so the next distance check is
        // measured from here even if building the JSON fails.
        lastSentLatitude = currentLatitude;
        lastSentLongitude = currentLongitude;

        JSONObject locationData = new JSONObject();
        try {
            locationData.put("latitude", currentLatitude);
            locationData.put("longitude", currentLongitude);
            locationData.put("accuracy", currentAccuracy);
            locationData.put("speed", currentSpeed);
            locationData.put("timestamp", System.currentTimeMillis());

            socket.emit("position_update", locationData);

        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        }
    }

    /**
     * Returns the distance in metres between two points. When either point is exactly (0,0), it
     * returns Float.MAX_VALUE so that any threshold check passes.
     */
    private float calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        if (lat1 == 0 && lon1 == 0) return Float.MAX_VALUE;
        if (lat2 == 0 && lon2 == 0) return Float.MAX_VALUE;

        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /**
     * Clearing the last-sent point makes the next send ignore the distance rule. It still sends
     * nothing while sending is paused.
     */
    public void forceSendLocation() {
        SocketManager socketManager = SocketManager.getInstance();
        Socket socket = socketManager.getSocket();

        if (socket != null && socket.connected()) {
            lastSentLatitude = 0.0;
            lastSentLongitude = 0.0;
            sendLocationToServer();
        }
    }

    /**
     * Runs for each live fix and for the last-known fix. It caches the values, updates the
     * declination and notifies the listener, then may trigger the first send.
     */
    private void updateLocation(Location location) {
        currentLatitude = location.getLatitude();
        currentLongitude = location.getLongitude();
        currentAccuracy = location.getAccuracy();
        // A fix with no speed is stored as 0.
        currentSpeed = location.hasSpeed() ? location.getSpeed() : 0.0f;

        updateGeomagneticField(location);

        if (updateListener != null) {
            updateListener.onLocationUpdated(location);
        }

        // The mock check is wrapped in try/catch so that an exception counts as not mocked.
        boolean isMock = false;
        try {
            isMock = location.isFromMockProvider();
        } catch (Exception e) {
            // Ignore
        }

        // A fix counts as accurate only if it is not mocked and reports an accuracy above 0 and at
        // most 100 m.
        boolean isAccurate = !isMock
                && location.hasAccuracy()
                && location.getAccuracy() > 0
                && location.getAccuracy() <= 100;

        // Forces one send for the first accurate fix after start(), as long as the socket is
        // connected.
        if (!initialLocationSent && isAccurate && SocketManager.getInstance().isConnected()) {
            forceSendLocation();
            initialLocationSent = true;
        }
    }

    /**
     * Declination is in degrees, positive east. It depends on latitude, longitude, altitude in
     * metres and the current time in milliseconds.
     */
    private void updateGeomagneticField(Location location) {
        if (location != null) {
            GeomagneticField geomagneticField = new GeomagneticField(
                    (float) location.getLatitude(),
                    (float) location.getLongitude(),
                    (float) location.getAltitude(),
                    System.currentTimeMillis()
            );
            magneticDeclination = geomagneticField.getDeclination();
        }
    }

    /**
     * Called by start() when already running, and open to outside callers. It sends once if the
     * cached fix looks valid and no first send has happened yet.
     */
    public void trySendInitialLocation() {
        SocketManager socketManager = SocketManager.getInstance();
        Socket socket = socketManager.getSocket();

        if (socket == null || !socket.connected()) {
            return;
        }

        // Unlike updateLocation, this check cannot see whether the fix was mocked, and it rejects
        // a fix if either coordinate is exactly 0.
        boolean hasValidLocation = currentLatitude != 0.0 && currentLongitude != 0.0 &&
                currentAccuracy > 0 &&
                currentAccuracy <= 100;

        if (!initialLocationSent && hasValidLocation && socket.connected()) {
            forceSendLocation();
            initialLocationSent = true;
        }
    }

    /**
     * After stop(), it restores every cached value to its start state, so the next start() behaves
     * like the first.
     */
    public void reset() {
        stop();
        currentLatitude = 0.0;
        currentLongitude = 0.0;
        currentAccuracy = 0.0f;
        currentSpeed = 0.0f;
        currentAzimuth = 0.0f;
        currentPitch = 0.0f;
        currentRoll = 0.0f;
        lastSentLatitude = 0.0;
        lastSentLongitude = 0.0;
        initialLocationSent = false;
        isGpsSendingEnabled = true;

        context = null;
        fusedLocationClient = null;

        Log.d(TAG, "LocationService reset");
    }

    /**
     * Pauses only the position updates; the timer keeps running and sendAttack is not affected.
     */
    public void stopGpsSending() {
        isGpsSendingEnabled = false;
        Log.d(TAG, "GPS sending stopped");
    }

    public void resumeGpsSending() {
        isGpsSendingEnabled = true;
        Log.d(TAG, "GPS sending resumed");
    }
}
