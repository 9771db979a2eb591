/*
 * Drives a drone control screen over a Google map. The rotation-vector sensor sets the drone's
 * heading, and a smoothed tilt value sets its target altitude. A 50 ms loop moves the drone
 * forward along that heading at droneSpeed, while a 200 ms loop uploads its position over the
 * socket. Launch, destruction, recharge, item pick-up, item detonation and session events arrive
 * as socket handlers registered in onResume. Game-state snapshots passed to onGameStateUpdated
 * redraw other players, other drones and items through id-keyed marker maps. isDroneActive,
 * currentDroneId and carryingItemId are the shared state that starts and stops both loops, picks
 * the button label and decides which events apply to this player's drone.
 */
package com.example.smartphobos;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity, whose hooks this screen overrides or calls: initNetwork,
 * onGameStateUpdated, setCurrentSession, checkNearbyDrones and updateCrackEffect. Implements the
 * map-ready callback because the map arrives asynchronously, so googleMap stays null until
 * onMapReady runs.
 */
public class DroneActivity extends BaseActivity implements OnMapReadyCallback {

    private static final String TAG = "DroneActivity";
    private static final String PREFS_NAME = "drone_upgrades";

    // UI
    private TextView batteryText, altitudeValue, dronesCountText;
    /**
     * Display-only gauge: initUI swallows every touch, and updateDroneControls writes the
     * whole-metre altitude into it.
     */
    private SeekBar altitudeSeekBar;
    private Button launchButton;
    private Button cancelButton;

    // Sensors
    private SensorManager sensorManager;
    private Sensor rotationVectorSensor;
    private SensorEventListener rotationListener;

    // Map
    private GoogleMap googleMap;
    private Marker droneMarker;
    private Circle rangeCircle;

    // Drone state
    private boolean isDroneActive = false;
    /**
     * Simulated drone position in degrees, advanced by updateDronePosition and reset to the
     * player's location on each drone_launched.
     */
    private double droneLatitude, droneLongitude;
    private float droneAzimuth = 0;
    /**
     * Starts at 5, and drone_launched resets it to 5; updateDroneControls attacks once it drops
     * below 5, and the altitude label subtracts 4 from it.
     */
    private float currentAltitude = 5;
    /**
     * Time of the last attack in device-clock milliseconds; updateDroneControls only attacks again
     * once ATTACK_COOLDOWN_MS has passed since then.
     */
    private long lastAttackTime = 0;
    private static final long ATTACK_COOLDOWN_MS = 1500;
    private static final float MIN_ALTITUDE = 0.0f;

    /**
     * Tilt on a 0..100 scale where 50 means the camera axis is level; it is always a copy of
     * filteredTilt.
     */
    private float cameraTilt = 50;
    private float filteredTilt = 50;
    /**
     * Weight of the previous value in lowPassFilter, so each new reading contributes 70 percent.
     */
    private static final float SENSOR_ALPHA = 0.3f;

    /**
     * Battery percentage as last reported by the server in drone_launched or drone_state; only
     * updateUI renders it.
     */
    private float currentBattery = 100;
    /**
     * Defaults used until drone_launched carries maxRange, maxAltitude or speed; range is in
     * metres, altitude in metres and speed in metres per second.
     */
    private float droneMaxRange = 200.0f;
    private float droneMaxAltitude = 30.0f;
    private float droneSpeed = 10.0f;

    /**
     * Reused buffers, so each sensor event fills the same 3x3 row-major arrays instead of
     * allocating new ones.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] remappedMatrix = new float[9];
    /**
     * Heading in degrees from SensorManager.getOrientation, which reports -180..180, so the modulo
     * leaves it unchanged; it is copied into droneAzimuth only while a drone is flying.
     */
    private float currentAzimuth = 0;
    /**
     * Last state key applied by updateLaunchButtonState; the button is only rewritten when the
     * computed state differs from this.
     */
    private String lastButtonState = "";

    // Handlers
    private Handler updateHandler = new Handler();
    private Handler dronePositionHandler = new Handler();
    private Runnable dronePositionRunnable;
    /**
     * 200 ms gives five position uploads a second; the 50 ms movement tick below gives twenty
     * moves a second.
     */
    private static final long DRONE_POSITION_SEND_INTERVAL = 200;
    private static final long UPDATE_INTERVAL_MS = 50;

    // Active drone
    private String currentDroneId = null;
    private String carryingItemId = null;
    /**
     * Set by performDroneAttack so position uploads stop at once, before the delayed recall;
     * cleared again on the next launch.
     */
    private boolean isDroneDestroyed = false;
    /**
     * The device ANDROID_ID, sent as playerId in get_drone_state and as ownerId in drone_position.
     */
    private String playerId;

    // Маркеры
    private Map<String, Marker> otherPlayersMarkers = new HashMap<>();
    private Map<String, Marker> otherDronesMarkers = new HashMap<>();
    private final Map<String, Marker> itemMarkers = new HashMap<>();

    /**
     * Drones available to launch; set from preferences on resume, then overwritten by
     * drone_state_response, drone_launched, drone_recharged and drone_destroyed.
     */
    private int dronesCount = 0;

    // Explosion
    private List<BitmapDescriptor> explosionFrames = new ArrayList<>();
    private List<BitmapDescriptor> destructionFrames = new ArrayList<>();

    /**
     * Ids of items announced as detonating; updateItemsOnMap skips them, so a later snapshot that
     * still lists such an item neither redraws nor keeps its marker.
     */
    private Set<String> detonatingItems = new HashSet<>();
    /**
     * One handler shared by every animation; frame changes from animations that overlap simply
     * interleave on it.
     */
    private final Handler explosionHandler = new Handler();

    /**
     * Runs initUI before updateUI, because updateUI writes into batteryText. The map binds later
     * through onMapReady, and the sprite sheets are decoded once here so that explosions can play
     * at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drone);

        // НЕ инициализируем сеть
        updateCrackEffect(); // Только анимация трещин
        initUI();
        initMap();
        initTiltSensor();
        updateUI();

        // The same check repeats in onResume, so the location service is running whenever a
        // launch, range circle or camera move asks it for the current location.
        if (!LocationService.getInstance().isRunning()) {
            LocationService.getInstance().start(this);
        }

        // Read after initUI and before onResume, where requestDroneState refuses to send without
        // it.
        playerId = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Log.d(TAG, "DroneActivity created, ");
        preloadExplosion();
        preloadDroneDestruction();
    }

    /**
     * Binds the views and gives the launch button its two roles.
     */
    private void initUI() {
        batteryText = findViewById(R.id.batteryText);

        altitudeSeekBar = findViewById(R.id.altitudeSeekBar);
        // The bar stays enabled so it draws normally, but the touch listener returns true for
        // every event, which keeps the user from dragging it.
        altitudeSeekBar.setEnabled(true);
        altitudeSeekBar.setClickable(false);
        altitudeSeekBar.setFocusable(false);
        altitudeSeekBar.setOnTouchListener((v, event) -> true);

        altitudeValue = findViewById(R.id.altitudeValue);

        launchButton = findViewById(R.id.launchDroneButton);
        // While idle the click launches; while flying with an item it drops the item. While flying
        // empty-handed nothing happens, and updateLaunchButtonState keeps the button disabled in
        // that state anyway.
        launchButton.setOnClickListener(v -> {
            if (!isDroneActive) {
                launchDrone();
            } else if (carryingItemId != null) {
                dropItem();
            }
        });

        cancelButton = findViewById(R.id.cancelButton);
        // Closes the screen and reports RESULT_CANCELED to whatever started it, with no socket
        // message.
        cancelButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        dronesCountText = findViewById(R.id.dronesCountText);
    }

    /**
     * If the fragment is missing, onMapReady never runs and googleMap stays null, so the marker
     * helpers, range circle and animations all return early.
     */
    private void initMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.droneMap);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Without a rotation-vector sensor, rotationListener stays null and onResume registers
     * nothing, so tilt stays at 50 and heading stays at 0.
     */
    private void initTiltSensor() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        if (rotationVectorSensor == null) {
            Toast.makeText(this, "Сенсоры не поддерживаются", Toast.LENGTH_LONG).show();
            return;
        }

        rotationListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Ignores events from other sensor types, since the listener could be registered
                // to more than one.
                if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;

                // Builds the rotation matrix and remaps it to the axes the screen uses, so tilt
                // and heading are both read from remappedMatrix.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, remappedMatrix);

                // Smooths the new tilt before using it: with an old value of 50 and a reading of
                // 100, the stored tilt becomes 0.3*50 + 0.7*100 = 85.
                float tilt0to100 = getCameraTilt0to100(remappedMatrix);
                filteredTilt = lowPassFilter(tilt0to100, filteredTilt, SENSOR_ALPHA);
                cameraTilt = filteredTilt;

                // Stores its result in currentAzimuth instead of returning it.
                getAzimuth(remappedMatrix);

                updateTiltDisplay();

                // Altitude and heading follow the phone only while a drone is flying; when idle,
                // only the button label reacts to the tilt.
                if (isDroneActive) {
                    updateDroneControls();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        };
    }

    // alpha — доля старого значения
    private float lowPassFilter(float newReading, float oldValue, float alpha) {
        // Exponential smoothing where alpha weights the old value: with alpha 0.3, old 50 and new
        // 100, the result is 15 + 70 = 85.
        return alpha * oldValue + (1 - alpha) * newReading;
    }

    /**
     * Takes the third row of the remapped 3x3 matrix (indices 6..8), normalises it, and converts
     * the asin of its Y part into a pitch in degrees. That pitch maps linearly onto 0..100, with 0
     * degrees giving 50. For example, 45 degrees gives 50 + 25 = 75, and -90 degrees gives 0. A
     * zero-length row leaves normY at 0 and so returns 50; the final clamp keeps rounding inside
     * 0..100.
     */
    private float getCameraTilt0to100(float[] matrix) {
        float cameraZX = matrix[6];
        float cameraZY = matrix[7];
        float cameraZZ = matrix[8];

        float length = (float) Math.sqrt(cameraZX * cameraZX + cameraZY * cameraZY + cameraZZ * cameraZZ);
        float normX = 0, normY = 0, normZ = 0;

        if (length > 0) {
            normX = cameraZX / length;
            normY = cameraZY / length;
            normZ = cameraZZ / length;
        }

        float pitchRad = (float) Math.asin(normY);
        float pitchDeg = (float) Math.toDegrees(pitchRad);

        float convertedTilt = 50.0f + (pitchDeg * 50.0f / 90.0f);
        return Math.max(0, Math.min(100, convertedTilt));
    }

    /**
     * Reads orientation[0], the azimuth in radians, and converts it to degrees for currentAzimuth.
     */
    private void getAzimuth(float[] matrix) {
        float[] orientation = new float[3];
        SensorManager.getOrientation(matrix, orientation);
        float azimuthRad = orientation[0];
        float azimuthDeg = (float) Math.toDegrees(azimuthRad);
        currentAzimuth = azimuthDeg % 360;
    }

    private void updateTiltDisplay() {
        updateLaunchButtonIcon();
    }

    /**
     * Moves altitude toward a target set linearly by tilt: with the default maximum of 30, a tilt
     * of 50 targets 15 m. Each sensor event moves altitude by at most 0.03 m, so going from 5 to
     * 15 m takes about 334 events. Sinking below 5 m triggers a drone attack, limited by the 1500
     * ms cooldown. The label shows the whole-metre altitude minus 4, so 15.2 m reads as 11 m.
     */
    private void updateDroneControls() {
        // Камера наклонена ВВЕРХ (tilt = 100) -> дрон летит ВВЕРХ (altitude = droneMaxAltitude)
        // Камера наклонена ВНИЗ (tilt = 0) -> дрон летит ВНИЗ (altitude = 0)
        float targetAltitude = MIN_ALTITUDE + (cameraTilt / 100.0f) * droneMaxAltitude;

        float altitudeDiff = targetAltitude - currentAltitude;
        float maxAltitudeChange = 0.03f;
        altitudeDiff = Math.max(-maxAltitudeChange, Math.min(maxAltitudeChange, altitudeDiff));
        currentAltitude += altitudeDiff;


        if (currentAltitude < 5) {
            long now = System.currentTimeMillis();
            if (now - lastAttackTime >= ATTACK_COOLDOWN_MS) {
                performDroneAttack();
            }
        }

        // Heading is copied from the sensor only here, so updateDronePosition steers by the last
        // heading seen while the drone was active.
        droneAzimuth = currentAzimuth;
        altitudeValue.setText(String.format("Высота полета \n%d м.", (int)currentAltitude - 4));
        altitudeSeekBar.setProgress((int)currentAltitude);
    }

    /**
     * Only sends the request. The drone becomes active when drone_launched arrives, and a refusal
     * comes back as drone_launch_failed.
     */
    private void launchDrone() {
        // Checks the locally held count; the server can still refuse, and then drone_launch_failed
        // reports the reason.
        if (dronesCount <= 0) {
            Toast.makeText(this, "Нет доступных дронов! Ждите пополнения (5 минут).", Toast.LENGTH_LONG).show();
            return;
        }

        carryingItemId = null;

        // Disables the button and shows an hourglass while the request is pending;
        // updateLaunchButtonState sets the button again once a reply arrives.
        launchButton.setEnabled(false);
        launchButton.setText("⏳");

        Location location = LocationService.getInstance().getCurrentLocation();
        if (location == null) {
            updateLaunchButtonState();
            Toast.makeText(this, "Не удалось определить местоположение", Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject data = new JSONObject();
        try {
            data.put("latitude", location.getLatitude());
            data.put("longitude", location.getLongitude());
            // The altitude sent is whatever currentAltitude holds now; drone_launched then resets
            // it to 5.
            data.put("altitude", currentAltitude);

            SocketManager.getInstance().emit("launch_drone", data);
            SocketLogger.getInstance().addLog(TAG, "Launch drone request sent");
        } catch (JSONException e) {
            Log.e(TAG, "Error sending launch_drone", e);
            updateLaunchButtonState();
        }
    }

    /**
     * Removes the previous circle first, so at most one range circle is drawn. If location or map
     * is missing, the old circle is still removed and no new one appears. The circle is centred on
     * the player, not the drone, with a radius of droneMaxRange metres.
     */
    private void drawRangeCircle() {
        if (rangeCircle != null) rangeCircle.remove();
        Location location = LocationService.getInstance().getCurrentLocation();
        if (location == null || googleMap == null) return;

        LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
        rangeCircle = googleMap.addCircle(new CircleOptions()
                .center(center)
                .radius(droneMaxRange)
                .strokeColor(0xCC00FF00)
                .fillColor(0x1100FF00)
                .strokeWidth(2));
    }

    /**
     * Starts a self-reposting tick every 50 ms. The chain ends on the first tick that finds
     * isDroneActive false, and onDestroy also clears anything still pending.
     */
    private void startDroneUpdates() {
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDroneActive) {
                    updateDronePosition();
                    updateHandler.postDelayed(this, UPDATE_INTERVAL_MS);
                }
            }
        }, UPDATE_INTERVAL_MS);
    }

    /**
     * Moves the drone a fixed distance along droneAzimuth each tick: 10 m/s * 50 ms = 0.5 m.
     * Latitude changes by metres/111320 per degree. Longitude is further divided by cos(latitude),
     * because degrees of longitude shrink toward the poles. At heading 0 the drone moves north
     * only; at 90 it moves east only.
     */
    private void updateDronePosition() {
        double distance = droneSpeed * UPDATE_INTERVAL_MS / 1000.0f;
        double deltaLat = (distance * Math.cos(Math.toRadians(droneAzimuth))) / 111320.0;
        double deltaLon = (distance * Math.sin(Math.toRadians(droneAzimuth))) / (111320.0 * Math.cos(Math.toRadians(droneLatitude)));

        droneLatitude += deltaLat;
        droneLongitude += deltaLon;

        runOnUiThread(() -> {
            if (droneMarker != null) {
                droneMarker.setPosition(new LatLng(droneLatitude, droneLongitude));
                droneMarker.setRotation(droneAzimuth);

                // Zooms out as the drone climbs: at 0 m the zoom is 20, and at 30 m with a maximum
                // of 30 it is 15. The clamp keeps the zoom within 5..20.
                float zoom = 20.0f - (currentAltitude / droneMaxAltitude) * 5.0f;
                zoom = Math.max(5.0f, Math.min(20.0f, zoom));
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(droneLatitude, droneLongitude), zoom));
            }
        });
    }

    /**
     * Requires a flying drone and PlayerStatsManager's permission. It stops position uploads at
     * once through isDroneDestroyed and reports a DRONE attack at the drone's position, heading
     * and altitude. The marker is hidden and the camera centres on the spot. After 400 ms the
     * drone is recalled and the battery text is reset to a full green 100%.
     */
    private void performDroneAttack() {
        if (!isDroneActive || !PlayerStatsManager.getInstance().canAttack()) return;

        // Set before sendAttack, so the 200 ms upload loop sends nothing more for this drone even
        // before the recall runs.
        isDroneDestroyed = true;
        lastAttackTime = System.currentTimeMillis();
        LocationService.getInstance().sendAttack("DRONE", droneLatitude, droneLongitude, droneAzimuth, currentDroneId, currentAltitude);

        // Скрываем дрон мгновенно (без playAnimation)
        runOnUiThread(() -> {
            if (droneMarker != null) {
                droneMarker.setVisible(false);
            }
            // Плавно камеру к месту (чтобы не прыгала)
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(droneLatitude, droneLongitude), 18f));
        });

        new Handler().postDelayed(() -> {
            // Возвращаем дрон в гараж
            recallDrone();
            isDroneActive = false;
            carryingItemId = null;

            // Сброс интерфейса
            batteryText.setText("🔋 100%");
            batteryText.setTextColor(0xFF00FF00);
            runOnUiThread(() -> launchButton.setEnabled(true));
        }, 400);
    }

    /**
     * Clears the drone identity and item first, so pending movement ticks, position uploads and
     * item events all stop applying. The marker is only hidden, not removed; drone_launched
     * removes it before drawing a new one. The camera returns to the player after a 600 ms delay.
     */
    private void recallDrone() {
        isDroneActive = false;
        currentDroneId = null;
        carryingItemId = null;

        // Останавливаем отправку позиции
        stopSendingDronePosition();

        runOnUiThread(() -> {
            if (droneMarker != null) droneMarker.setVisible(false);
            if (rangeCircle != null) {
                rangeCircle.remove();
                rangeCircle = null;
            }
            launchButton.setEnabled(true);

            // Камера на игрока
            new Handler().postDelayed(() -> {
                Location loc = LocationService.getInstance().getCurrentLocation();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(loc.getLatitude(), loc.getLongitude()), 17f));
            }, 600);
        });
    }

    /**
     * Shows the battery capped at 100, coloured red below 20, amber below 50 and green otherwise;
     * for example, 35 is shown in amber.
     */
    private void updateUI() {
        runOnUiThread(() -> {
            int battery = (int) currentBattery;
            battery = Math.min(battery, 100);
            batteryText.setText(String.format("🔋 %d%%", battery));
            if (battery < 20) batteryText.setTextColor(0xFFFF4444);
            else if (battery < 50) batteryText.setTextColor(0xFFFFAA00);
            else batteryText.setTextColor(0xFF00FF00);
        });
    }

    @SuppressWarnings("unused")
    private void setupAttackListener_off() {
        GameEventManager.getInstance().setAttackResultListener(new GameEventManager.OnAttackResultListener() {
            @Override
            public void onAttackResult(boolean hit, String attackType, int damage,
                                       boolean targetDestroyed, int targetHealth,
                                       String targetId, double distance) {
                if (attackType.equals("DRONE")) {
                    if (hit) {
                        runOnUiThread(() -> Toast.makeText(DroneActivity.this,
                                "🎯 Попадание в " + targetId, Toast.LENGTH_SHORT).show());
                    }
                    if (targetDestroyed) {
                        runOnUiThread(() -> Toast.makeText(DroneActivity.this,
                                targetId + " уничтожен", Toast.LENGTH_SHORT).show());
                    }
                }
            }
        });
    }

    /**
     * Overrides the BaseActivity hook with a log line only; all traffic here goes through the
     * SocketManager singleton as it already stands.
     */
    @Override
    protected void initNetwork() {
        Log.d(TAG, "DroneActivity: Network init SKIPPED");
    }

    /**
     * Shows the my-location layer only when fine location is granted, then styles the map and
     * jumps to the player at zoom 17.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        configureMapStyle(googleMap);
        Location loc = LocationService.getInstance().getCurrentLocation();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(loc.getLatitude(), loc.getLongitude()), 17f));
    }

    /**
     * Turns off tilt, rotate and other controls so the camera keeps bearing 0 and tilt 0, which
     * keeps marker rotation relative to north. setMapStyle returns false when the JSON cannot be
     * parsed, and a missing raw resource throws NotFoundException. Both cases only log, and the
     * default style stays.
     */
    private void configureMapStyle(GoogleMap map) {
        if (map == null) return;
        map.setBuildingsEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        try {
            if (!map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style)))
                Log.w(TAG, "Map style parsing failed");
            else Log.d(TAG, "Map style applied successfully");
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Map style resource not found", e);
        }

        // Keeps the current target but forces zoom 17, bearing 0 and tilt 0.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder()
                        .target(map.getCameraPosition().target)
                        .zoom(17)
                        .bearing(0)
                        .tilt(0)
                        .build()));
    }


    /**
     * Sensor registration and every socket handler are set up again on each resume. The handlers
     * are registered before requestDroneState so that its drone_state_response reply is caught.
     * The count loaded from preferences shows at once and is overwritten when that reply arrives.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (rotationListener != null && rotationVectorSensor != null)
            sensorManager.registerListener(rotationListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
        if (!LocationService.getInstance().isRunning())
            LocationService.getInstance().start(this);
        setupDroneLaunchListeners();
        setupItemAttachedListener();
        setupItemDetonatingListener();
        loadDronesFromPreferences();

        // Ignored unless a drone is flying. Both integers are required, or the whole event is
        // dropped. Battery is applied on the UI thread, and health at or below 0 recalls the
        // drone.
        SocketManager.getInstance().on("drone_state", args -> {
            if (args.length > 0 && isDroneActive) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    int battery = data.getInt("battery");
                    int health = data.getInt("health");
                    runOnUiThread(() -> {
                        currentBattery = battery;
                        updateUI();
                        if (health <= 0) recallDrone();
                    });
                } catch (JSONException e) { Log.e(TAG, "Error parsing drone_state", e); }
            }
        });

        setupDroneStateResponseListener();
        requestDroneState();
        setupDroneDestroyedListener();
        setupDroneRechargedListener();
        setupSessionStateListener();
    }


    /**
     * Unregisters the sensor, so neither tilt nor altitude changes while the screen is not in
     * front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null && rotationListener != null)
            sensorManager.unregisterListener(rotationListener);
        // Events the game screen below listens for too are given up as this screen closes,
        // before that screen resumes and attaches its own.
        if (isFinishing()) {
            SocketManager.getInstance().off("drone_destroyed");
            SocketManager.getInstance().off("session_state");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The movement loop and the position upload stop here. Socket handlers are removed by
        // event name.
        updateHandler.removeCallbacksAndMessages(null);
        stopSendingDronePosition();
        SocketManager.getInstance().off("drone_state");
        SocketManager.getInstance().off("drone_launched");
        SocketManager.getInstance().off("drone_launch_failed");
        SocketManager.getInstance().off("drone_recharged");
        SocketManager.getInstance().off("drone_state_response");
        SocketManager.getInstance().off("item_attached");
        SocketManager.getInstance().off("item_detonating");
    }

    /**
     * The first upload goes out at once through post, then repeats every 200 ms until a tick finds
     * the drone inactive. Only the latest runnable is kept for stopSendingDronePosition to remove.
     */
    private void startSendingDronePosition() {
        dronePositionRunnable = new Runnable() {
            @Override
            public void run() {
                sendDronePositionToServer();
                if (isDroneActive) {
                    dronePositionHandler.postDelayed(this, DRONE_POSITION_SEND_INTERVAL);
                }
            }
        };
        dronePositionHandler.post(dronePositionRunnable);
    }


    private void stopSendingDronePosition() {
        if (dronePositionRunnable != null) {
            dronePositionHandler.removeCallbacks(dronePositionRunnable);
        }
    }

    /**
     * Sends nothing without a flying, intact drone with a known id. Otherwise it sends the id,
     * owner, position, altitude and the device clock in milliseconds.
     */
    private void sendDronePositionToServer() {
        if (!isDroneActive || isDroneDestroyed || currentDroneId == null) return;

        JSONObject data = new JSONObject();
        try {
            data.put("droneId", currentDroneId);
            data.put("ownerId", playerId);
            data.put("latitude", droneLatitude);
            data.put("longitude", droneLongitude);
            data.put("altitude", currentAltitude);
            data.put("timestamp", System.currentTimeMillis());
            SocketManager.getInstance().emit("drone_position", data);
        } catch (JSONException e) {
            Log.e(TAG, "Error sending drone position", e);
        }
    }


    /**
     * With the default maximum altitude of 30, a tilt below about 16.7 targets less than 5 m, the
     * attack height. The warning at 20 therefore appears before that.
     */
    private boolean isDangerousTilt() {
        return cameraTilt < 20; // Ниже 20 - опасно
    }

    /**
     * Runs on every sensor event. While idle it writes the label directly, with a warning at
     * dangerous tilt, without touching lastButtonState or the enabled flag. It therefore also
     * replaces the hourglass set by launchDrone on the next reading. While flying, it defers to
     * updateLaunchButtonState.
     */
    private void updateLaunchButtonIcon() {
        runOnUiThread(() -> {
            if (!isDroneActive) {
                boolean dangerous = isDangerousTilt();
                if (dangerous) {
                    launchButton.setText("⚠️🚁");
                    launchButton.setTextSize(28);
                } else {
                    launchButton.setText("🚁");
                    launchButton.setTextSize(32);
                }
            } else {
                updateLaunchButtonState();
            }
        });
    }

    /**
     * Syncs player markers with the snapshot: existing ids are moved, recoloured and re-labelled,
     * new ids get a marker, and ids not seen are removed. An entry missing id, username, lat or
     * lon throws before its id is recorded, so that player's old marker is removed too.
     */
    private void updatePlayersOnMap(List<JSONObject> players) {
        if (googleMap == null) return;

        Set<String> currentPlayerIds = new HashSet<>();

        for (JSONObject player : players) {
            try {
                String id = player.getString("id");
                String username = player.getString("username");
                double lat = player.getDouble("lat");
                double lon = player.getDouble("lon");
                float azimuth = (float) player.optDouble("azimuth", 0);
                int health = player.optInt("health", 100);

                currentPlayerIds.add(id);

                LatLng position = new LatLng(lat, lon);
                // Colours by health: 25 is red, 50 is orange and 80 is green.
                float hue = (health < 30) ? BitmapDescriptorFactory.HUE_RED :
                        (health < 70) ? BitmapDescriptorFactory.HUE_ORANGE :
                                BitmapDescriptorFactory.HUE_GREEN;

                if (otherPlayersMarkers.containsKey(id)) {
                    Marker marker = otherPlayersMarkers.get(id);
                    if (marker != null) {
                        marker.setPosition(position);
                        marker.setRotation(azimuth);
                        marker.setIcon(BitmapDescriptorFactory.defaultMarker(hue));
                        marker.setSnippet("❤️ " + health + "%");
                    }
                } else {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(position)
                            .title(username)
                            .snippet("❤️ " + health + "%")
                            .icon(BitmapDescriptorFactory.defaultMarker(hue))
                            .rotation(azimuth)
                            .anchor(0.5f, 0.5f)
                            .zIndex(5);
                    Marker marker = googleMap.addMarker(markerOptions);
                    if (marker != null) {
                        otherPlayersMarkers.put(id, marker);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing player", e);
            }
        }

        // Удаление ушедших игроков
        List<String> toRemove = new ArrayList<>();
        for (String id : otherPlayersMarkers.keySet()) {
            if (!currentPlayerIds.contains(id)) {
                Marker m = otherPlayersMarkers.get(id);
                if (m != null) m.remove();
                toRemove.add(id);
            }
        }
        for (String id : toRemove) otherPlayersMarkers.remove(id);
    }

    /**
     * Same keyed sync as for players, for drones. Drones flagged isMine are skipped and drawn only
     * through droneMarker. The icon is set only when a marker is created; later snapshots update
     * its position, title and snippet.
     */
    private void updateDronesOnMap(List<JSONObject> drones) {
        if (googleMap == null) return;

        Set<String> currentIds = new HashSet<>();

        for (JSONObject drone : drones) {
            try {
                String id = drone.getString("id");
                boolean isMine = drone.optBoolean("isMine", false);
                if (isMine) continue; // Свой дрон не показываем здесь

                String ownerName = drone.getString("ownerName");
                double lat = drone.getDouble("lat");
                double lon = drone.getDouble("lon");
                float altitude = (float) drone.optDouble("altitude", 0);
                int health = drone.optInt("health", 10);
                int maxHealth = drone.optInt("maxHealth", 10);
                String carryingItemId = drone.optString("carryingItemId", null);

                currentIds.add(id);

                LatLng position = new LatLng(lat, lon);

                // Индикатор здоровья в подписи маркера
                int healthPercent = maxHealth > 0 ? (int)((float)health / maxHealth * 100) : 0;
                String healthColor = (healthPercent < 30) ? "🔴" : (healthPercent < 70) ? "🟡" : "🟢";

                // Значок 📦, если дрон несёт предмет
                String itemIcon = (carryingItemId != null && !carryingItemId.isEmpty() && !carryingItemId.equals("null")) ? " 📦" : "";

                if (otherDronesMarkers.containsKey(id)) {
                    Marker marker = otherDronesMarkers.get(id);
                    if (marker != null) {
                        marker.setPosition(position);
                        marker.setTitle("🚁 " + ownerName + "'s drone" + itemIcon);
                        marker.setSnippet(healthColor + " " + health + "/" + maxHealth + " HP | 📊 " + (int)altitude + "m");
                    }
                } else {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(position)
                            .title("🚁 " + ownerName + "'s drone" + itemIcon)
                            .snippet(healthColor + " " + health + "/" + maxHealth + " HP | 📊 " + (int)altitude + "m")
                            .icon(getDroneIcon())
                            .anchor(0.5f, 0.5f)
                            .zIndex(10);
                    Marker marker = googleMap.addMarker(markerOptions);
                    if (marker != null) {
                        otherDronesMarkers.put(id, marker);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing drone", e);
            }
        }

        // Удаление ушедших дронов
        List<String> toRemove = new ArrayList<>();
        for (String id : otherDronesMarkers.keySet()) {
            if (!currentIds.contains(id)) {
                toRemove.add(id);
            }
        }
        for (String id : toRemove) {
            Marker marker = otherDronesMarkers.remove(id);
            if (marker != null) marker.remove();
        }
    }

    /**
     * Same keyed sync for items, iterating over a copy of the list. Detonating items and entries
     * without an id are left out of currentItemIds, so any marker they still have is removed at
     * the end. Existing markers are moved, and their snippet is written only when its text
     * changed.
     */
    private void updateItemsOnMap(List<JSONObject> items) {
        if (googleMap == null) return;

        Set<String> currentItemIds = new HashSet<>();

        if (items != null) {
            List<JSONObject> safeItems = new ArrayList<>(items);

            for (JSONObject item : safeItems) {

                String id = item.optString("id");

                if (detonatingItems.contains(id)) continue;

                double lat = item.optDouble("lat");
                double lon = item.optDouble("lon");
                String type = item.optString("type");
                String rarity = item.optString("rarity");

                if (id == null || id.isEmpty()) continue;

                currentItemIds.add(id);

                LatLng position = new LatLng(lat, lon);

                Marker marker = itemMarkers.get(id);

                if (marker == null) {

                    MarkerOptions options = new MarkerOptions()
                            .position(position)
                            .title(getItemTitle(type))
                            .snippet(getItemSnippet(item))
                            .icon(getItemIcon(type, rarity))
                            .anchor(0.5f, 0.5f)
                            .zIndex(1);

                    Marker newMarker = googleMap.addMarker(options);
                    if (newMarker != null) {
                        itemMarkers.put(id, newMarker);
                    }

                } else {

                    marker.setPosition(position);

                    String snippet = getItemSnippet(item);
                    if (!snippet.equals(marker.getSnippet())) {
                        marker.setSnippet(snippet);
                    }
                }
            }
        }

        // удаляем исчезнувшие
        List<String> toRemove = new ArrayList<>();
        for (String id : itemMarkers.keySet()) {
            if (!currentItemIds.contains(id)) {
                toRemove.add(id);
            }
        }

        for (String id : toRemove) {
            Marker marker = itemMarkers.remove(id);
            if (marker != null) marker.remove();
        }
    }

    /**
     * A missing type arrives as an empty string from optString and gets the generic label.
     */
    private String getItemTitle(String type) {
        switch (type) {
            case "medkit": return "💊 MedKit";
            case "powerup": return "✨ PowerUp";
            default: return "📦 Thing";
        }
    }

    /**
     * Medkits show their heal amount, defaulting to 10, and powerups show their effect name; any
     * other type gets an empty snippet.
     */
    private String getItemSnippet(JSONObject item) {
        String type = item.optString("type");
        if ("medkit".equals(type)) {
            int heal = item.optInt("heal", 10);
            return "+" + heal + " HP";
        } else if ("powerup".equals(type)) {
            String effectType = item.optString("effectType", "undef");
            return getEffectDisplayName(effectType);
        }
        return "";
    }

    /**
     * Unknown effect keys, including the undef default from getItemSnippet, are shown as raw text.
     */
    private String getEffectDisplayName(String effectType) {
        switch (effectType) {
            case "drone_max_count": return "📦 Макс. дронов +3";
            case "drone_health": return "❤️ Здоровье дрона +10";
            case "drone_damage": return "💥 Урон дрона +10";
            case "drone_range": return "📡 Дальность +50м";
            case "drone_battery": return "🔋 Батарея +10%";
            case "drone_radius": return "💢 Радиус +5м";
            case "rifle_damage": return "🔫 Урон винтовки +5";
            case "rifle_distance": return "🔫 Дальность винтовки +50м";
            case "zeus_damage": return "⚡ Урон Зевса +10";
            case "zeus_cooldown": return "⚡ Кулдаун Зевса -200мс";
            case "extra_health": return "❤️ +20 HP";
            case "shield": return "🛡️ Щит";
            default: return effectType;
        }
    }

    /**
     * Medkits and powerups decode their drawable anew on every call and scale it to 48x48 px. A
     * rarity of rare picks the rare powerup art. Any other type returns the blue default marker
     * without decoding.
     */
    private BitmapDescriptor getItemIcon(String type, String rarity) {
        int resId = R.drawable.powerup;
        switch (type) {
            case "medkit": resId = R.drawable.medkit; break;
            case "powerup": resId = (rarity.equals("rare")) ? R.drawable.powerup_rare : R.drawable.powerup; break;
            default: return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE);
        }
        Bitmap scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), resId), 48, 48, false);
        return BitmapDescriptorFactory.fromBitmap(scaled);
    }

    /**
     * Decodes and scales the drone art to 96x96 px on every call; it is used for the player's own
     * drone and for other drones.
     */
    private BitmapDescriptor getDroneIcon() {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.drone);
        Bitmap scaled = Bitmap.createScaledBitmap(icon, 96, 96, false);
        return BitmapDescriptorFactory.fromBitmap(scaled);
    }

    /**
     * Player and drone markers are updated first. updateMyDroneState then reads carryingItemId
     * from the same drone list, so the button state computed next reflects it. Only the item
     * update is wrapped in runOnUiThread; the others run on whichever thread calls this. Range
     * circle redraws follow the player's latest location.
     */
    @Override
    protected void onGameStateUpdated(List<JSONObject> players, List<JSONObject> drones, List<JSONObject> items) {
        checkNearbyDrones();
        updatePlayersOnMap(players);
        updateDronesOnMap(drones);
        updateMyDroneState(drones);
        updateLaunchButtonState();
        drawRangeCircle();

        // Обновляем предметы на карте
        runOnUiThread(() -> {
            updateItemsOnMap(items);
        });

        super.onGameStateUpdated(players, drones, items);
        if (items != null && !items.isEmpty()) {
            Log.d("DRONE_ITEMS", "Items visible: " + items.size());
        }
    }

    private void updateDroneCountUI() {
        runOnUiThread(() -> {
            if (dronesCountText != null) {
                dronesCountText.setText("📦 " + dronesCount);
            }
        });
    }

    /**
     * Registers both replies to launch_drone.
     */
    private void setupDroneLaunchListeners() {
        // Every one of the five integer fields is required, or nothing is applied. The state is
        // set on the UI thread before both loops start, because each loop stops as soon as it sees
        // isDroneActive false. maxRange, maxAltitude and speed replace the defaults only when
        // present. The drone starts at the player's location; without one, it keeps its last
        // coordinates.
        SocketManager.getInstance().on("drone_launched", args -> {
            if (args.length > 0) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    String droneId = data.getString("droneId");
                    int battery = data.getInt("battery");
                    int health = data.getInt("health");
                    int level = data.getInt("level");
                    int dronesLeft = data.getInt("dronesLeft");

                    runOnUiThread(() -> {
                        currentDroneId = droneId;
                        currentBattery = battery;
                        dronesCount = dronesLeft;
                        isDroneDestroyed = false;
                        isDroneActive = true;
                        currentAltitude = 5;


                        if (data.has("maxRange")) droneMaxRange = (float) data.optDouble("maxRange", 200);
                        if (data.has("maxAltitude")) droneMaxAltitude = (float) data.optDouble("maxAltitude", 25);
                        if (data.has("speed")) droneSpeed = (float) data.optDouble("speed", 10);

                        Location loc = LocationService.getInstance().getCurrentLocation();
                        if (loc != null) {
                            droneLatitude = loc.getLatitude();
                            droneLongitude = loc.getLongitude();
                        }

                        // Removes the hidden marker left by a previous flight, so only one
                        // own-drone marker exists.
                        if (droneMarker != null) droneMarker.remove();
                        MarkerOptions markerOpts = new MarkerOptions()
                                .position(new LatLng(droneLatitude, droneLongitude))
                                .icon(getDroneIcon())
                                .title("🚁 Дрон")
                                .anchor(0.5f, 0.5f)
                                .zIndex(10);
                        droneMarker = googleMap.addMarker(markerOpts);

                        drawRangeCircle();
                        updateDroneCountUI();
                        updateUI();
                        startDroneUpdates();

                        startSendingDronePosition();

                        updateLaunchButtonState();

                        SocketLogger.getInstance().addLog(TAG, "Drone launched: " + droneId + ", battery=" + battery + ", drones left=" + dronesLeft);
                    });
                } catch (JSONException e) { Log.e(TAG, "Error parsing drone_launched", e); }
            }
        });

        SocketManager.getInstance().on("drone_launch_failed", args -> {
            if (args.length > 0) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    String reason = data.getString("reason");
                    runOnUiThread(() -> {
                        // Cleared, so the state is applied again over the hourglass of the launch.
                        lastButtonState = "";
                        updateLaunchButtonState();

                        switch (reason) {
                            case "already_active":
                                Toast.makeText(this, "У вас уже есть активный дрон!", Toast.LENGTH_SHORT).show();
                                break;
                            case "no_drones":
                                Toast.makeText(this, "Нет доступных дронов! Ждите пополнения.", Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(this, "Ошибка запуска дрона", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        SocketLogger.getInstance().addLog(TAG, "Drone launch failed: " + reason);
                    });
                } catch (JSONException e) { Log.e(TAG, "Error parsing drone_launch_failed", e); }
            }
        });
    }

    /**
     * Ignores replies whose success is false. Only the drone count is applied; the active drone id
     * and the recharge time are just logged.
     */
    private void setupDroneStateResponseListener() {
            SocketManager.getInstance().on("drone_state_response", args -> {
            if (args.length > 0) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    boolean success = data.getBoolean("success");
                    if (success) {
                        int dronesCountState = data.getInt("dronesCount");
                        int maxDrones = data.getInt("maxDrones");
                        String activeDroneId = data.optString("activeDroneId", null);
                        int nextRechargeSeconds = data.optInt("nextRechargeSeconds", 0);

                        SocketLogger.getInstance().addLog(TAG, "Got drones count=" + dronesCountState);

                        runOnUiThread(() -> {
                            dronesCount = dronesCountState;
                            updateDroneCountUI();

                            if (activeDroneId != null && !activeDroneId.equals("null")) {
                                if (!isDroneActive) {
                                    SocketLogger.getInstance().addLog(TAG, "Server shows active drone: " + activeDroneId);
                                }
                            }

                            if (nextRechargeSeconds > 0 && dronesCount < maxDrones) {
                                SocketLogger.getInstance().addLog(TAG, "Next drone recharge in " + nextRechargeSeconds + "s");
                            }

                            SocketLogger.getInstance().addLog(TAG, "Drone state: " + dronesCount + "/" + maxDrones + " drones");
                        });
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing drone_state_response", e);
                }
            }
        });
    }


    /**
     * Does nothing, apart from logging, without a playerId or a connected socket, and does not
     * retry. session_state with a RUNNING status and the own-drone destroyed path call it again.
     */
    private void requestDroneState() {
        if (playerId == null || playerId.isEmpty()) {
            SocketLogger.getInstance().addLog(TAG, "requestDroneState: playerId is NULL, cannot request");
            return;
        }
        SocketLogger.getInstance().addLog(TAG, "requestDroneState called, playerId=" + playerId);
        if (!SocketManager.getInstance().isConnected()) {
            SocketLogger.getInstance().addLog(TAG, "requestDroneState: socket not connected");
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("playerId", playerId);
            SocketManager.getInstance().emit("get_drone_state", data);
        } catch (JSONException e) {
            SocketLogger.getInstance().addLog(TAG, "Error requesting drone state");
            Log.e(TAG, "Error requesting drone state", e);
        }
    }

    /**
     * Treats the event as this player's loss only when yourDrone is set and the id matches the
     * flying drone; a yourDrone event for any other id is ignored. A loss by attack plays the
     * unrotated explosion, and any other reason plays the destruction frames turned to the
     * marker's rotation. The drone is then recalled, the count set from dronesLeft (defaulting to
     * 0) and the state re-requested. Another player's drone explodes at its marker, which is then
     * removed.
     */
    private void setupDroneDestroyedListener() {
        SocketManager.getInstance().on("drone_destroyed", args -> {
            if (args.length > 0) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    String droneId = data.getString("droneId");
                    String reason = data.optString("reason", "");
                    String destroyedBy = data.optString("destroyedBy", "system");
                    boolean isYourDrone = data.optBoolean("yourDrone", false);
                    int dronesLeft = data.optInt("dronesLeft", 0);

                    SocketLogger.getInstance().addLog(TAG, String.format(
                            "drone_destroyed: %s, reason=%s, destroyedBy=%s, isYourDrone=%s",
                            droneId, reason, destroyedBy, isYourDrone));

                    runOnUiThread(() -> {
                        if (isYourDrone && currentDroneId != null && currentDroneId.equals(droneId)) {
                            SocketLogger.getInstance().addLog(TAG, "💥 YOUR drone destroyed: " + droneId + ", reason: " + reason);
                            Toast.makeText(this, getDroneDestroyedMessage(reason, destroyedBy), Toast.LENGTH_LONG).show();
                            if (droneMarker != null) {
                                // Всегда берем актуальную позицию маркера
                                LatLng lastPos = droneMarker.getPosition();
                                float rotation = droneMarker.getRotation();

                                droneMarker.setVisible(false); // Сначала прячем иконку дрона

                                if ("attack".equals(reason)) {
                                    playAnimation(lastPos, explosionFrames, 0f);
                                } else {
                                    // Анимация разрушения повёрнута так же, как маркер дрона
                                    playAnimation(lastPos, destructionFrames, rotation);
                                }
                            }
                            recallDrone();
                            dronesCount = dronesLeft;
                            updateDroneCountUI();
                            requestDroneState();
                        } else if (!isYourDrone) {
                            // чужой дрон уничтожен
                            Marker marker = otherDronesMarkers.get(droneId);
                            if (marker != null) {

                                playAnimation(marker.getPosition(), explosionFrames, 0);

                                marker.remove();
                                otherDronesMarkers.remove(droneId);
                            }

                            String ownerName = data.optString("ownerName", "Unknown");

                            Toast.makeText(this,
                                    String.format("💥 Дрон %s уничтожен игроком %s", ownerName, destroyedBy),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (JSONException e) { Log.e(TAG, "Error parsing drone_destroyed", e); }
            }
        });
    }


    /**
     * Unknown reasons fall through to a generic message that shows the raw reason.
     */
    private String getDroneDestroyedMessage(String reason, String destroyedBy) {
        switch (reason) {
            case "battery_empty":
                return "🔋 Батарея дрона разряжена! Дрон уничтожен.";
            case "invalid_altitude":
                return "🚁 Дрон превысил максимальную высоту! Дрон уничтожен.";
            case "out_of_range":
                return "📡 Дрон вышел за пределы связи! Дрон уничтожен.";
            case "speed_hack":
                return "⚠️ Обнаружено подозрительное движение! Дрон уничтожен.";
            case "signal_lost":
                return "📶 Связь с дроном потеряна! Дрон уничтожен.";
            case "attack":
                return "💥 Ваш дрон уничтожен атакой от " + destroyedBy + "!";
            case "destroyed_in_aoe":
                return "💥 Дрон уничтожен взрывом!";
            case "item_explosion":
                return "💣 Дрон уничтожен взрывом предмета!";
            case "player_left_session":
                return "🚪 Вы вышли из сессии, дрон уничтожен.";
            default:
                return "❌ Дрон уничтожен! Причина: " + reason;
        }
    }

    /**
     * dronesCount is assigned on the thread that delivers the event; only the label update goes
     * through runOnUiThread.
     */
    private void setupDroneRechargedListener() {
        SocketManager.getInstance().on("drone_recharged", args -> {
            if (args.length > 0) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    dronesCount = data.getInt("dronesCount");
                    updateDroneCountUI();
                } catch (JSONException e) { Log.e(TAG, "Error parsing drone_recharged", e); }
            }
        });
    }

    /**
     * Finds this player's drone by id in the snapshot and mirrors its carryingItemId into local
     * state. A missing, empty or null-text value clears the local item, so each snapshot is the
     * final word on what the drone carries. Matching stops at the first hit.
     */
    private void updateMyDroneState(List<JSONObject> drones) {
        if (currentDroneId == null) return;
        for (JSONObject drone : drones) {
            String id = drone.optString("id");
            if (currentDroneId.equals(id)) {
                String newItemId = drone.optString("carryingItemId", null);

                // Если пришло валидное значение (не null, не "null", не пустое)
                if (newItemId != null && !newItemId.equals("null") && !newItemId.isEmpty())
                {
                    SocketLogger.getInstance().addLog(TAG, "GRABBED item " + newItemId);
                    carryingItemId = newItemId;
                }
                else
                {
                    if (carryingItemId != null) {
                        carryingItemId = null;
                    }
                }
                break;
            }
        }
    }

    /**
     * Maps the flight state to the button: IDLE shows the drone and is enabled, CARRYING shows the
     * box and is enabled for dropping, and ACTIVE shows the drone and is disabled. For example,
     * item_attached moves ACTIVE to CARRYING, and dropItem moves it back. Views are only touched
     * when the state key changes.
     */
    private void updateLaunchButtonState() {
        runOnUiThread(() -> {
            String newState;
            if (!isDroneActive) {
                newState = "IDLE";
            } else if (carryingItemId != null) {
                newState = "CARRYING";
            } else {
                newState = "ACTIVE";
            }

            // Обновляем ТОЛЬКО если состояние изменилось
            if (!newState.equals(lastButtonState)) {
                lastButtonState = newState;

                switch (newState) {
                    case "IDLE":
                        launchButton.setText("🚁");
                        launchButton.setEnabled(true);
                        break;
                    case "CARRYING":
                        launchButton.setText("📦");
                        launchButton.setEnabled(true);
                        break;
                    case "ACTIVE":
                        launchButton.setText("🚁");
                        launchButton.setEnabled(false);
                        break;
                }

            }
        });
    }

    /**
     * Clears the item locally right after emitting, without waiting for the server; a later
     * snapshot that still lists the item on the drone sets it again.
     */
    private void dropItem() {
        if (currentDroneId == null) return;
        try {
            JSONObject data = new JSONObject();
            data.put("droneId", currentDroneId);
            SocketManager.getInstance().emit("drone_drop_item", data);
            carryingItemId = null;
            updateLaunchButtonState();
            Toast.makeText(this, "Item dropped", Toast.LENGTH_SHORT).show();
        } catch (JSONException e) { Log.e(TAG, "Error dropping item", e); }
    }

    /**
     * Applies only when the droneId matches the flying drone. It sets the carried item, switches
     * the button to drop mode and shows a message built from the type, heal and effect.
     */
    private void setupItemAttachedListener() {
        SocketManager.getInstance().on("item_attached", args -> {
            if (args.length > 0) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    String itemId = data.getString("itemId");
                    String droneId = data.getString("droneId");

                    String itemType = data.optString("itemType", "unknown");
                    int heal = data.optInt("heal", 0);
                    String effectType = data.optString("effectType", null);

                    Log.d(TAG, "🔥 item_attached received! itemId=" + itemId + ", droneId=" + droneId + ", type=" + itemType);

                    runOnUiThread(() -> {
                        if (currentDroneId != null && currentDroneId.equals(droneId)) {
                            carryingItemId = itemId;
                            updateLaunchButtonState();

                            String message = "";
                            if ("medkit".equals(itemType)) {
                                message = "Дрон подобрал аптечку! (+" + heal + " HP)";
                            } else if ("powerup".equals(itemType)) {
                                message = "Дрон подобрал усилитель! (" + (effectType != null ? effectType : "powerup") + ")";
                            } else {
                                message = "Дрон подобрал предмет!";
                            }

                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

                            SocketLogger.getInstance().addLog(TAG, "Item attached: " + itemType);
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing item_attached", e);
                }
            }
        });
    }

    /**
     * The id is added to detonatingItems before the marker is removed, so a snapshot arriving
     * afterward cannot draw it again. The explosion plays at the reported coordinates, not at the
     * old marker.
     */
    private void setupItemDetonatingListener() {
        SocketManager.getInstance().on("item_detonating", args -> {
            if (args.length > 0) {
                try {
                    JSONObject data = (JSONObject) args[0];

                    String itemId = data.getString("itemId");
                    double lat = data.getDouble("lat");
                    double lon = data.getDouble("lon");

                    LatLng pos = new LatLng(lat, lon);

                    runOnUiThread(() -> {
                        detonatingItems.add(itemId);

                        removeItemMarker(itemId);

                        playAnimation(pos, explosionFrames, 0);
                    });

                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing item_detonating", e);
                }
            }
        });
    }

    private void removeItemMarker(String itemId) {
        Marker marker = itemMarkers.remove(itemId);
        if (marker != null) {
            marker.remove();
        }
    }

    /**
     * An inactive session sends the player to the lobby with CLEAR_TOP and NEW_TASK and finishes
     * this screen. Otherwise sessionId, status and totalPlayers are required, and the session id
     * is stored through setCurrentSession. A RUNNING status also re-requests the drone state.
     */
    private void setupSessionStateListener() {
        SocketManager.getInstance().on("session_state", args -> {
            if (args.length > 0) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    boolean active = data.optBoolean("active", false);

                    Log.d(TAG, "📡 session_state received in DroneActivity: active=" + active);

                    if (!active) {
                        Log.d(TAG, "No active session, returning to lobby");
                        runOnUiThread(() -> {
                            Toast.makeText(this, "Сессия не найдена, возврат в лобби", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(DroneActivity.this, LobbyActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        });
                        return;
                    }

                    // Парсим состояние сессии
                    String sessionId = data.getString("sessionId");
                    String status = data.getString("status");
                    int players = data.getInt("totalPlayers");

                    JSONArray playersArray = data.optJSONArray("players");

                    Log.d(TAG, "   Session: " + sessionId + ", status=" + status + ", players=" + players);
                    setCurrentSession(sessionId);

                    if (playersArray != null) {
                        for (int i = 0; i < playersArray.length(); i++) {
                            JSONObject p = playersArray.getJSONObject(i);
                            Log.d(TAG, "   Player: " + p.getString("username"));
                        }
                    }

                    // Сессия идёт: остаёмся в DroneActivity
                    if ("RUNNING".equals(status)) {
                        runOnUiThread(() -> {
                            SocketLogger.getInstance().addLog("Reconnected to session " + sessionId);

                            Toast.makeText(this, "Переподключено к сессии", Toast.LENGTH_SHORT).show();

                            // 🔥 ЗАПРАШИВАЕМ СОСТОЯНИЕ ДРОНА
                            requestDroneState();
                        });
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing session_state", e);
                }
            }
        });
    }

    /**
     * Reads the smartphobos_stats preferences, not PREFS_NAME. Only drones_count is applied,
     * defaulting to 0, and the list and active id are just logged.
     */
    private void loadDronesFromPreferences()
    {
        SharedPreferences prefs = getSharedPreferences("smartphobos_stats", MODE_PRIVATE);

        dronesCount = prefs.getInt("drones_count", 0);
        updateDroneCountUI();

        String dronesList = prefs.getString("drones_list", "");
        if (!dronesList.isEmpty()) {
            Log.d(TAG, "Loaded " + dronesList.split(",").length + " drones from preferences");
        }

        String activeDroneId = prefs.getString("active_drone_id", null);
        if (activeDroneId != null && !activeDroneId.equals("null")) {
            Log.d(TAG, "Active drone from preferences: " + activeDroneId);
        }
    }

    /**
     * Cuts a sprite sheet into rows times cols equal frames in row-major order. For example, a
     * 600x400 sheet split into 2 rows and 3 columns gives six 200x200 frames: the top row left to
     * right, then the bottom row. Integer division drops any leftover edge pixels. A resource that
     * fails to decode yields an empty list, which playAnimation then ignores.
     */
    private List<BitmapDescriptor> loadSpriteFrames(int resId, int rows, int cols)
    {
        List<BitmapDescriptor> frames = new ArrayList<>();

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
        if (bmp == null) return frames;

        Bitmap scaledBmp = Bitmap.createScaledBitmap(
                bmp,
                bmp.getWidth(),
                bmp.getHeight(),
                true
        );

        int frameWidth = scaledBmp.getWidth() / cols;
        int frameHeight = scaledBmp.getHeight() / rows;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {

                Bitmap frame = Bitmap.createBitmap(
                        scaledBmp,
                        col * frameWidth,
                        row * frameHeight,
                        frameWidth,
                        frameHeight
                );

                frames.add(BitmapDescriptorFactory.fromBitmap(frame));
            }
        }

        bmp.recycle();
        scaledBmp.recycle();

        return frames;
    }

    /**
     * Loads six frames from a 2x3 sheet once; a non-empty list means they are already loaded.
     */
    private void preloadExplosion() {

        if (!explosionFrames.isEmpty()) return;

        explosionFrames = loadSpriteFrames(
                R.drawable.explosion_sheet,
                2,
                3
        );
    }

    /**
     * Loads eight frames from a 2x4 sheet once, used when this player's drone is lost for any
     * reason other than attack.
     */
    private void preloadDroneDestruction() {

        if (!destructionFrames.isEmpty()) return;

        destructionFrames = loadSpriteFrames(
                R.drawable.drone_destruction_sheet,
                2,
                4
        );
    }

    /**
     * Places a ground overlay sized in metres at the position, then swaps frames every 90 ms. Each
     * frame sets the width to 10 + 4*index m, with the height following the image's aspect ratio;
     * the 48 m initial width is replaced at 0 ms. Six frames grow from 10 to 30 m, and the overlay
     * is removed at 6*90 + 90 = 630 ms; eight frames end at 810 ms.
     */
    private void playAnimation(LatLng pos, List<BitmapDescriptor> frames, float rotationDegrees) {
        if (frames == null || frames.isEmpty() || googleMap == null) return;

        final GroundOverlayOptions options = new GroundOverlayOptions();

        // Добавляем bearing(rotationDegrees), чтобы яма повторяла ориентацию дрона/маркера
        final GroundOverlay overlay = googleMap.addGroundOverlay(options
                .image(frames.get(0))
                .position(pos, 48f)
                .anchor(0.5f, 0.5f)
                .bearing(rotationDegrees)
                .zIndex(10)
        );

        for (int i = 0; i < frames.size(); i++) {
            final int index = i;
            explosionHandler.postDelayed(() -> {
                if (overlay != null) {
                    overlay.setImage(frames.get(index));
                    overlay.setDimensions(10f + index * 4f);
                    overlay.setBearing(rotationDegrees); // Каждый кадр синхронизируем угол
                }
            }, i * 90);
        }
        explosionHandler.postDelayed(() -> {
            if (overlay != null) overlay.remove();
        }, frames.size() * 90 + 90);
    }
}
