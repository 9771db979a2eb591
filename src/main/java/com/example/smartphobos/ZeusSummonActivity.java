/*
 * Runs a tilt-gesture ritual on top of a map. Accelerometer and magnetometer readings arrive in
 * one listener and are turned into azimuth, pitch and roll in degrees. Those angles drive a
 * three-state machine: holding the phone in a target pose fills a charge bar, and once the bar is
 * full, rolling into a second pose sends a "ZEUS" attack through the LocationService singleton.
 * The map shows a 20-metre circle around the player's current location, plus markers for other
 * players and drones that are reconciled by id on each game-state update. Sensor and location
 * listeners are attached in onResume and detached in onPause, and a delayed reset puts the ritual
 * back in its first state after each strike.
 */
package com.example.smartphobos;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the map-ready callback, so onMapReady runs only after initMap finds the map
 * fragment and the map has loaded.
 */
public class ZeusSummonActivity extends BaseActivity implements OnMapReadyCallback {

    private static final String TAG = "ZeusSummon";
    /**
     * Zoom used by onMapReady and centerMapOnPlayer; moveMapOnceToPlayer passes its own literal
     * zoom instead.
     */
    private static final float ZEUS_MAP_ZOOM = 18f;
    private LocationService.LocationUpdateListener locationUpdateListener;
    /**
     * Location at which centerMapOnPlayerIfMoved last recentred the camera; onResume clears it so
     * the first location update after resuming always recentres.
     */
    private Location lastPlayerLocation;
    /**
     * Used only as the radius of the drawn circle; the attack request built in performZeusStrike
     * does not carry it.
     */
    private static final double ZEUS_RANGE_METERS = 20.0;
    /**
     * Created on the first updateZeusRangeCircle call that has both a map and a location, then
     * moved in place rather than added again.
     */
    private Circle zeusRangeCircle;
    private SensorManager sensorManager;
    /**
     * getDefaultSensor returns null when the device lacks the sensor, and onResume then skips
     * registering it.
     */
    private Sensor accelerometer;
    private Sensor magnetometer;

    // Карта
    private GoogleMap googleMap;

    // UI элементы
    private FrameLayout chargeBarContainer;
    /**
     * Its width is set to a fraction of the container's width to show charge progress.
     */
    private View chargeBar;
    /**
     * Moved with setX/setY by updateBallIndicator to show how far the phone is from the target
     * pose.
     */
    private View ballIndicator;
    private TextView statusText;
    private TextView angleText;
    private ImageView lightningEffect;
    private Button cancelButton;

    // Состояние ритуала
    private enum RitualState {
        ALIGNING,   // Ожидание наведения
        CHARGING,   // Процесс зарядки
        READY       // Готово к удару
    }
    /**
     * Changed only by processRitualState and resetRitual; every change is followed by
     * updateUiForState so the texts match the state.
     */
    private RitualState currentState = RitualState.ALIGNING;

    // Сенсоры
    private SensorEventListener sensorEventListener;
    /**
     * Latest accelerometer values, overwritten in place by onSensorChanged and combined with
     * geomagnetic in updateOrientation.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    /**
     * Angles are in degrees, each shifted into 0..360 by updateOrientation; raw pitch spans
     * -90..90, so it ends up in either 0..90 or 270..360.
     */
    private float currentPitch = 0f;
    private float currentRoll = 0f;
    private float currentAzimuth = 0f;

    // Пороги
    private static final float PITCH_MIN = 0f;
    /**
     * Pitch is accepted in two bands because negative pitch wraps around, e.g. -10° is stored as
     * 350° and falls inside 345..360.
     */
    private static final float PITCH_MAX = 15f;
    private static final float PITCH_ALT_MIN = 345f;
    private static final float PITCH_ALT_MAX = 360f;
    /**
     * Roll window centred on 180°, which isAligned and the ball indicator both use as the target.
     */
    private static final float ROLL_MIN = 170f;
    private static final float ROLL_MAX = 190f;
    /**
     * A raw roll of -100° to -70° lands in this band after the +360 shift.
     */
    private static final float STRIKE_ROLL_MIN = 260f;
    private static final float STRIKE_ROLL_MAX = 290f;

    // Зарядка
    private static final int CHARGE_TIME_MS = 2000;
    /**
     * Wall-clock start of the current charge in milliseconds, or 0 when not charging.
     */
    private long chargeStartTime = 0;
    /**
     * Stops more than one strike per READY phase, since sensor events keep arriving while the
     * phone stays in the strike pose.
     */
    private boolean strikeTriggered = false;

    // Координаты центра бара
    private int centerX = 0;
    private int centerY = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that creates it, which is the main
     * thread for an activity field, so resetRitual runs on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zeus_summon);
        updateCrackEffect();
        // Инициализация UI
        chargeBarContainer = findViewById(R.id.chargeBarContainer);
        chargeBar = findViewById(R.id.chargeBar);
        statusText = findViewById(R.id.statusText);
        angleText = findViewById(R.id.angleText);
        lightningEffect = findViewById(R.id.lightningEffect);
        cancelButton = findViewById(R.id.cancelButton);
        ballIndicator = findViewById(R.id.ballIndicator);

        // Reports RESULT_CANCELED to whichever activity started this one for a result.
        cancelButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // Сенсоры
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Инициализация карты
        initMap();

        // Sets the ALIGNING texts and hidden lightning before any sensor event arrives.
        updateUiForState();

        // Центр бара
        chargeBarContainer.post(() -> {
            // The post runs after the first layout pass, when the container has real dimensions,
            // so the ball can be placed.
            centerX = chargeBarContainer.getWidth() / 2;
            centerY = chargeBarContainer.getHeight() / 2;
            updateBallIndicator();
        });
    }
    /**
     * Called on every onResume and replaces the previous listener. Only location updates are used;
     * orientation callbacks are ignored because this activity reads the sensors itself.
     */
    private void setupLocationListener() {
        locationUpdateListener = new LocationService.LocationUpdateListener() {
            @Override
            public void onLocationUpdated(Location location) {
                // После обновления GPS просто переустанавливаем камеру
                centerMapOnPlayerIfMoved();
                // Moves the range circle on every update, even when the camera is not recentred.
                updateZeusRangeCircle();
            }

            @Override
            public void onAzimuthUpdated(float azimuth) {}

            @Override
            public void onOrientationUpdated(float azimuth, float pitch, float roll) {}

            @Override
            public void onSensorAccuracyChanged(int sensor, int accuracy) {}
        };

        // The service holds one listener slot, so this replaces any listener set by another
        // screen; onPause clears it with null.
        LocationService.getInstance().setUpdateListener(locationUpdateListener);
    }
    // ================= Карта =================
    private void initMap() {
        // В XML id карты — zeusMap
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.zeusMap);
        // All later map work depends on this callback, so if the fragment is missing, the map
        // methods keep returning early.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        } else {
            Log.w(TAG, "SupportMapFragment with id zeusMap not found");
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // googleMap stays null until this point, and every map helper in the class returns early
        // before it is set.
        this.googleMap = map;

        // Разрешение на слои "Моя локация"
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // setMyLocationEnabled throws a SecurityException without the location permission,
            // hence the check above.
            googleMap.setMyLocationEnabled(true);
        }

        // Turns off the built-in map controls, leaving camera movement to this class.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // Jumps to the player without animation, and only if the service already has a fix;
        // otherwise the camera waits for a later location update.
        Location l = LocationService.getInstance().getCurrentLocation();
        if (l != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(l.getLatitude(), l.getLongitude()),
                    ZEUS_MAP_ZOOM
            ));
        }

        // Draws the circle as soon as the map exists, in case a location arrived before the map
        // did.
        updateZeusRangeCircle();
    }
    /**
     * Set to true only after a successful camera move, so resuming without a fix retries on a
     * later onResume.
     */
    private boolean isInitialMapPositionApplied = false;

    private void moveMapOnceToPlayer() {
        if (googleMap == null || isInitialMapPositionApplied) return;

        Location l = LocationService.getInstance().getCurrentLocation();
        if (l != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(l.getLatitude(), l.getLongitude()),
                    17   // фиксированный зум
            ));
            isInitialMapPositionApplied = true;
        }
    }

    /**
     * Returns early until both a map and a location exist, and keeps a single Circle object for
     * the life of the activity.
     */
    private void updateZeusRangeCircle() {
        if (googleMap == null) return;

        Location l = LocationService.getInstance().getCurrentLocation();
        if (l == null) return;

        LatLng center = new LatLng(l.getLatitude(), l.getLongitude());

        if (zeusRangeCircle == null) {
            // Colours are ARGB, so the stroke at alpha 0xCC is far more opaque than the fill at
            // 0x22.
            zeusRangeCircle = googleMap.addCircle(new CircleOptions()
                    .center(center)
                    .radius(ZEUS_RANGE_METERS)
                    .strokeColor(0xCCFFD54F)          // обводка радиуса удара
                    .fillColor(0x22FFD54F)            // слабый жёлтый фон
                    .strokeWidth(3f));
        } else {
            zeusRangeCircle.setCenter(center);
            zeusRangeCircle.setRadius(ZEUS_RANGE_METERS);
        }
    }

    /**
     * Markers keyed by the server-side id, so each update can move an existing marker instead of
     * creating a new one.
     */
    private final Map<String, Marker> otherPlayersMarkers = new HashMap<>();
    private final Map<String, Marker> otherDronesMarkers = new HashMap<>();

    /**
     * Reconciles the markers with the given list: it updates known ids, adds new ones and removes
     * any id that is absent. If a required field is missing, getString or getDouble throws and the
     * entry is skipped. When that happens before currentIds.add, an existing marker for that id is
     * removed. The list must be non-null once the map exists, since it is iterated directly.
     */
    private void updatePlayersOnMap(List<JSONObject> playerList) {
        if (googleMap == null) return;

        Set<String> currentIds = new HashSet<>();

        for (JSONObject jo : playerList) {
            try {
                String id = jo.getString("id");
                String username = jo.getString("username");
                double lat = jo.getDouble("lat");
                double lon = jo.getDouble("lon");
                // Optional fields fall back to 0° azimuth and 100 health.
                float azimuth = (float) jo.optDouble("azimuth", 0);
                int health = jo.optInt("health", 100);

                currentIds.add(id);
                LatLng pos = new LatLng(lat, lon);

                // Иконка по HP
                float hue;
                // For example, health 29 is red, 30 to 69 is orange, and 70 or more is green.
                if (health < 30) hue = BitmapDescriptorFactory.HUE_RED;
                else if (health < 70) hue = BitmapDescriptorFactory.HUE_ORANGE;
                else hue = BitmapDescriptorFactory.HUE_GREEN;

                // Only position, rotation, icon and snippet are refreshed here; the title keeps
                // the username from when the marker was created.
                if (otherPlayersMarkers.containsKey(id)) {
                    // Обновляем существующий маркер
                    Marker marker = otherPlayersMarkers.get(id);
                    if (marker != null) {
                        marker.setPosition(pos);
                        marker.setRotation(azimuth);
                        marker.setIcon(BitmapDescriptorFactory.defaultMarker(hue));
                        marker.setSnippet("❤️ " + health + "%");
                    }
                } else {
                    // Создаем новый маркер
                    MarkerOptions opts = new MarkerOptions()
                            .position(pos)
                            .title(username)
                            .snippet("❤️ " + health + "%")
                            .icon(BitmapDescriptorFactory.defaultMarker(hue))
                            .rotation(azimuth)
                            .anchor(0.5f, 0.5f);

                    // addMarker may return null; the id is then not stored, so the next update
                    // tries to add it again.
                    Marker newMarker = googleMap.addMarker(opts);
                    if (newMarker != null) {
                        otherPlayersMarkers.put(id, newMarker);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing player", e);
            }
        }

        // Удаляем отсутствующих игроков
        List<String> toRemove = new ArrayList<>();
        // Ids are collected first and removed afterwards, because removing from a HashMap while
        // iterating its keySet throws ConcurrentModificationException.
        for (String id : otherPlayersMarkers.keySet()) {
            if (!currentIds.contains(id)) {
                Marker marker = otherPlayersMarkers.get(id);
                if (marker != null) {
                    marker.remove();
                }
                toRemove.add(id);
            }
        }

        for (String id : toRemove) {
            otherPlayersMarkers.remove(id);
        }
    }

    /**
     * Follows the same add, update and remove-absent reconciliation as updatePlayersOnMap, keyed
     * in otherDronesMarkers.
     */
    private void updateDronesOnMap(List<JSONObject> droneList) {
        if (googleMap == null) return;

        Set<String> currentIds = new HashSet<>();

        for (JSONObject jo : droneList) {
            try {
                String id = jo.getString("id");
                String owner = jo.getString("ownerName");
                double lat = jo.getDouble("lat");
                double lon = jo.getDouble("lon");
                float altitude = (float) jo.optDouble("altitude", 0);
                // Both health fields default to 10, so a drone that sends neither shows 10/10 and
                // full health.
                int health = jo.optInt("health", 10);
                int maxHealth = jo.optInt("maxHealth", 10);

                currentIds.add(id);
                LatLng pos = new LatLng(lat, lon);

                // Цвет маркера дрона по здоровью
                float droneHue;
                // For example, health 2 of 10 gives 20 and red, 3 of 10 gives 30 and yellow, and 8
                // of 10 gives 80 and cyan; a maxHealth of 0 or less gives 0 and red.
                int healthPercent = maxHealth > 0 ? (int)((health / (float)maxHealth) * 100) : 0;
                if (healthPercent < 30) droneHue = BitmapDescriptorFactory.HUE_RED;
                else if (healthPercent < 70) droneHue = BitmapDescriptorFactory.HUE_YELLOW;
                else droneHue = BitmapDescriptorFactory.HUE_CYAN;

                if (otherDronesMarkers.containsKey(id)) {
                    // Обновляем существующий маркер
                    Marker marker = otherDronesMarkers.get(id);
                    if (marker != null) {
                        marker.setPosition(pos);
                        marker.setIcon(BitmapDescriptorFactory.defaultMarker(droneHue));
                        marker.setTitle("🚁 " + owner + "'s drone");
                        // The int cast truncates altitude toward zero, so 12.9 is shown as 12m.
                        marker.setSnippet("💪 " + health + "/" + maxHealth + " | 📊 " + (int)altitude + "m");
                    }
                } else {
                    // Создаем новый маркер
                    MarkerOptions opts = new MarkerOptions()
                            .position(pos)
                            .title("🚁 " + owner + "'s drone")
                            .snippet("💪 " + health + "/" + maxHealth + " | 📊 " + (int)altitude + "m")
                            .icon(BitmapDescriptorFactory.defaultMarker(droneHue))
                            .anchor(0.5f, 0.5f);

                    Marker newMarker = googleMap.addMarker(opts);
                    if (newMarker != null) {
                        otherDronesMarkers.put(id, newMarker);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing drone", e);
            }
        }

        // Удаляем отсутствующие дроны
        List<String> toRemove = new ArrayList<>();
        // The same collect-then-remove pattern avoids changing the map while iterating it.
        for (String id : otherDronesMarkers.keySet()) {
            if (!currentIds.contains(id)) {
                Marker marker = otherDronesMarkers.get(id);
                if (marker != null) {
                    marker.remove();
                }
                toRemove.add(id);
            }
        }

        for (String id : toRemove) {
            otherDronesMarkers.remove(id);
        }
    }

    // ================= Ритуал: ориентация, бар, удар =================

    private void updateOrientation() {
        // A 3x3 rotation matrix; the inclination matrix is not needed, so null is passed below.
        float[] R = new float[9];
        float[] orientation = new float[3];
        // When getRotationMatrix returns false, the previous angles are kept unchanged.
        if (SensorManager.getRotationMatrix(R, null, gravity, geomagnetic)) {
            SensorManager.getOrientation(R, orientation);
            // getOrientation gives radians: azimuth and roll in -π..π, pitch in -π/2..π/2.
            currentAzimuth = (float) Math.toDegrees(orientation[0]);
            currentPitch   = (float) Math.toDegrees(orientation[1]);
            currentRoll    = (float) Math.toDegrees(orientation[2]);

            // Shifting negatives by 360 lets the range checks use positive windows, e.g. a roll of
            // -175° becomes 185°, which is inside ROLL_MIN..ROLL_MAX.
            if (currentAzimuth < 0) currentAzimuth += 360;
            if (currentPitch   < 0) currentPitch   += 360;
            if (currentRoll    < 0) currentRoll    += 360;
        }
    }

    /**
     * For example, pitch 350 with roll 182 passes, while pitch 20 or roll 200 fails; azimuth is
     * ignored.
     */
    private boolean isAligned() {
        boolean pitchOk = (currentPitch >= PITCH_MIN && currentPitch <= PITCH_MAX) ||
                (currentPitch >= PITCH_ALT_MIN && currentPitch <= PITCH_ALT_MAX);
        boolean rollOk  = currentRoll >= ROLL_MIN && currentRoll <= ROLL_MAX;
        return pitchOk && rollOk;
    }

    /**
     * Checks roll only, so pitch can be anything when striking.
     */
    private boolean isStrikePose() {
        return currentRoll >= STRIKE_ROLL_MIN && currentRoll <= STRIKE_ROLL_MAX;
    }

    /**
     * Runs on every sensor event: it refreshes the readouts first, then advances at most one state
     * transition per call.
     */
    private void processRitualState() {
        updateAngleText();
        updateBallIndicator();

        switch (currentState) {
            case ALIGNING:
                if (isAligned()) {
                    currentState = RitualState.CHARGING;
                    // Charging starts from the current time on each new alignment, so no earlier
                    // progress carries over.
                    chargeStartTime = System.currentTimeMillis();
                    strikeTriggered = false;
                    updateUiForState();
                } else {
                    updateChargeProgress(0f);
                }
                break;

            case CHARGING:
                // Leaving the pose while charging empties the bar, so the full charge time must be
                // held without a break.
                if (!isAligned()) {
                    currentState = RitualState.ALIGNING;
                    chargeStartTime = 0;
                    updateUiForState();
                    updateChargeProgress(0f);
                } else {
                    // For example, 1000 ms after the start, progress is 0.5 and the bar is half
                    // full.
                    float elapsed = (float) (System.currentTimeMillis() - chargeStartTime);
                    float progress = Math.min(1.0f, elapsed / CHARGE_TIME_MS);
                    updateChargeProgress(progress);

                    // READY is entered on the first sensor event after the charge time; no timer
                    // is involved, so the switch waits for the next event.
                    if (progress >= 1.0f) {
                        currentState = RitualState.READY;
                        updateUiForState();
                    }
                }
                break;

            case READY:
                // READY does not recheck alignment; the state leaves READY only through
                // resetRitual after a strike that got past the checks.
                updateChargeProgress(1.0f);
                if (!strikeTriggered && isStrikePose()) {
                    strikeTriggered = true;
                    performZeusStrike();
                }
                break;
        }
    }

    /**
     * Applies the texts, lightning visibility and bar colour for the current state.
     */
    private void updateUiForState() {
        switch (currentState) {
            case ALIGNING:
                statusText.setText("Направьте телефон к небесам");
                lightningEffect.setVisibility(View.INVISIBLE);
                chargeBar.setBackgroundColor(Color.WHITE);
                break;
            case CHARGING:
                statusText.setText("Зарядка молнии...");
                lightningEffect.setVisibility(View.INVISIBLE);
                chargeBar.setBackgroundColor(Color.WHITE);
                break;
            case READY:
                statusText.setText("Молния готова! Обрушьте ее на противника");
                // A strike fades the image out, so it is made opaque again for the next charge.
                lightningEffect.setAlpha(1f);
                lightningEffect.setVisibility(View.VISIBLE);
                // Opaque red marks the bar as fully charged; the other states set it back to
                // white.
                chargeBar.setBackgroundColor(0xFFFF3B30);
                break;
        }
    }

    /**
     * If the container has not been laid out yet, the call posts itself to run after layout,
     * keeping the same progress value.
     */
    private void updateChargeProgress(float progress) {
        if (chargeBarContainer == null || chargeBar == null) return;

        int containerWidth = chargeBarContainer.getWidth();
        if (containerWidth <= 0) {
            chargeBarContainer.post(() -> updateChargeProgress(progress));
            return;
        }

        // For example, a 600 px container with progress 0.5 gives a 300 px bar; the clamp keeps it
        // within 0..containerWidth.
        int newWidth = (int) (containerWidth * progress);
        newWidth = Math.max(0, Math.min(containerWidth, newWidth));

        // The cast needs chargeBar's parent to be a FrameLayout, otherwise it throws
        // ClassCastException.
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) chargeBar.getLayoutParams();
        params.width = newWidth;
        chargeBar.setLayoutParams(params);
    }

    private void updateAngleText() {
        // %.0f rounds each angle to whole degrees.
        String text = String.format("Pitch: %.0f°  Roll: %.0f°  Azimuth: %.0f°",
                currentPitch, currentRoll, currentAzimuth);
        angleText.setText(text);
    }

    /**
     * Maps how far the phone is from the target pose onto the ball's position. Pitch drives x and
     * roll drives y, each scaled so that 45° of error reaches 40% of the container size. For
     * example, pitch 350 gives a deviation of -10, so normalizedX is about -0.22, and a 600 px
     * wide container moves the ball about 53 px left of centre.
     */
    private void updateBallIndicator() {
        if (ballIndicator == null || chargeBarContainer == null) return;
        // Without a parent the ball is not in the layout and cannot be positioned.
        if (ballIndicator.getParent() == null) return;
        int barWidth  = chargeBarContainer.getWidth();
        int barHeight = chargeBarContainer.getHeight();
        if (barWidth <= 0 || barHeight <= 0) return;

        float targetPitch = 0f;
        float targetRoll  = 180f;

        float deltaPitch = shortestAngleDiff(currentPitch, targetPitch);
        float deltaRoll  = shortestAngleDiff(currentRoll,  targetRoll);

        // Deviations of 45° or more are clamped, pinning the ball at the edge of the band.
        float maxAngle = 45f;

        float normalizedX = clamp(deltaPitch / maxAngle, -1f, 1f);
        float normalizedY = clamp(deltaRoll  / maxAngle, -1f, 1f);

        // getX/getY are in the container's parent coordinates, and setX on the ball uses its own
        // parent's, so the two line up when they share a parent.
        float barLeft = chargeBarContainer.getX();
        float barTop  = chargeBarContainer.getY();

        float centerX = barLeft + barWidth / 2f;
        float centerY = barTop  + barHeight / 2f;

        float maxOffsetX = barWidth  * 0.4f;
        float maxOffsetY = barHeight * 0.4f;

        float ballX = centerX + (normalizedX * maxOffsetX) - (ballIndicator.getWidth()  / 2f);
        // y is subtracted because screen y grows downward; a roll of 200° (20° past target) moves
        // the ball up.
        float ballY = centerY - (normalizedY * maxOffsetY) - (ballIndicator.getHeight() / 2f);

        ballIndicator.setX(ballX);
        ballIndicator.setY(ballY);
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A failed check clears strikeTriggered while the state stays READY, so the next sensor event
     * in the strike pose tries again.
     */
    private void performZeusStrike() {
        // --- Проверка: может ли атаковать ---
        if (!PlayerStatsManager.getInstance().canAttack()) {
            Toast.makeText(this, "Вы не можете атаковать!", Toast.LENGTH_SHORT).show();
            strikeTriggered = false;
            return;
        }

        Location loc = LocationService.getInstance().getCurrentLocation();
        if (loc == null) {
            Toast.makeText(this, "Локация недоступна", Toast.LENGTH_SHORT).show();
            strikeTriggered = false;
            return;
        }

        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        // The azimuth sent comes from LocationService, not from the currentAzimuth this activity
        // computes.
        float azimuth = LocationService.getInstance().getCurrentAzimuth();

        Log.d(TAG, String.format("ZEUS strike: lat=%.6f lon=%.6f azimuth=%.1f", lat, lon, azimuth));

        // Отправляем атаку ZEUS с текущими координатами и азимутом
        LocationService.getInstance().sendAttack("ZEUS", lat, lon, azimuth);

        // Fades the lightning over 500 ms and hides it with GONE; updateUiForState restores alpha
        // when the next READY state begins.
        runOnUiThread(() -> {
            lightningEffect.setVisibility(View.VISIBLE);
            lightningEffect.setAlpha(1f);
            lightningEffect.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .withEndAction(() -> lightningEffect.setVisibility(View.GONE));

            statusText.setText("⚡ УДАР ЗЕВСА! ⚡");

            // The reset comes 700 ms later, after the fade. Until then the state stays READY with
            // strikeTriggered set, so no second strike is sent.
            handler.postDelayed(this::resetRitual, 700);
        });
    }

    /**
     * Creates the shared sensor listener once and reuses it on later resumes, registering it for
     * each sensor that exists.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (sensorManager != null) {
            if (sensorEventListener == null) {
                sensorEventListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                            // Copies exactly three values into the stored array, overwriting the
                            // previous reading of that sensor.
                            System.arraycopy(event.values, 0, gravity, 0, gravity.length);
                        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                            System.arraycopy(event.values, 0, geomagnetic, 0, geomagnetic.length);
                        }
                        // An event from either sensor recomputes orientation with the latest
                        // values of both and advances the ritual.
                        updateOrientation();
                        processRitualState();
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
                };
            }

            if (accelerometer != null) {
                sensorManager.registerListener(sensorEventListener, accelerometer,
                        SensorManager.SENSOR_DELAY_GAME);
            }
            if (magnetometer != null) {
                sensorManager.registerListener(sensorEventListener, magnetometer,
                        SensorManager.SENSOR_DELAY_GAME);
            }
        }

        // LocationService
        if (!LocationService.getInstance().isRunning()) {
            // Starts the location service only if it is not already running, so repeated resumes
            // do not restart it.
            LocationService.getInstance().start(this);
        }

        // Clearing this makes the next location update recentre the camera whatever the distance
        // moved.
        lastPlayerLocation = null;
        // Returns early on the first resume if the map is not ready yet; onMapReady then positions
        // the camera itself.
        centerMapOnPlayer(true);
        updateZeusRangeCircle();
        moveMapOnceToPlayer();
        // Registered last, after the map and circle have been brought up to date with the current
        // location.
        setupLocationListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null && sensorEventListener != null) {
            // One call detaches both sensors, since they share a single listener.
            sensorManager.unregisterListener(sensorEventListener);
        }
        // Empties the service's listener slot so no location callbacks reach this activity while
        // it is paused.
        LocationService.getInstance().setUpdateListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sensorManager != null && sensorEventListener != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * animate chooses between a smooth animateCamera and an instant moveCamera, both at
     * ZEUS_MAP_ZOOM.
     */
    private void centerMapOnPlayer(boolean animate) {
        if (googleMap == null) return;

        Location l = LocationService.getInstance().getCurrentLocation();
        if (l == null) return;

        LatLng pos = new LatLng(l.getLatitude(), l.getLongitude());
        if (animate) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, ZEUS_MAP_ZOOM));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, ZEUS_MAP_ZOOM));
        }
    }

    /**
     * Runs from the handler after a strike and puts back the ALIGNING state with an empty bar and
     * a fresh ball position.
     */
    private void resetRitual() {
        currentState = RitualState.ALIGNING;
        chargeStartTime = 0;
        strikeTriggered = false;
        updateChargeProgress(0f);
        updateUiForState();
        updateBallIndicator();
    }

    /**
     * Marker updates run before the superclass handling; players and drones must be non-null once
     * the map exists, while items is only counted and logged here.
     */
    @Override
    protected void onGameStateUpdated(List<JSONObject> players,
                                      List<JSONObject> drones,
                                      List<JSONObject> items) {
        checkNearbyDrones();
        updatePlayersOnMap(players);
        updateDronesOnMap(drones);
        super.onGameStateUpdated(players, drones, items);

        if (items != null && !items.isEmpty()) {
            Log.d("DRONE_ITEMS", "Items visible: " + items.size());
        }
    }
    /**
     * Compares against the location of the last recentre, not the last update, so slow drift
     * builds up until the player is more than 5 m away; e.g. three 2 m steps trigger a recentre on
     * the third.
     */
    private void centerMapOnPlayerIfMoved() {
        if (googleMap == null) return;

        Location currentLocation = LocationService.getInstance().getCurrentLocation();
        if (currentLocation == null) return;

        // Проверяем, двигался ли игрок
        if (lastPlayerLocation == null) {
            lastPlayerLocation = currentLocation;
            centerMapOnPlayer(true);
            return;
        }

        // distanceTo gives metres between the two fixes.
        float distance = lastPlayerLocation.distanceTo(currentLocation);
        if (distance > 5) {
            lastPlayerLocation = currentLocation;
            centerMapOnPlayer(true);
        }
    }
    /**
     * Returns a signed difference in -180..180 for inputs in 0..360. For example, a=10 and b=350
     * give (10-350+540)%360-180 = 200-180 = 20, rather than -340.
     */
    private float shortestAngleDiff(float a, float b) {
        // разница углов с учётом перехода через 360/0
        return (a - b + 540f) % 360f - 180f;
    }
}
