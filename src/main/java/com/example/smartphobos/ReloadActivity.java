/*
 * Runs a tilt gesture screen: accelerometer and magnetometer readings feed one listener, which
 * turns them into azimuth, pitch and a folded roll. The listener times how long the roll stays
 * within 30 degrees of zero and redraws the status text and a text progress bar. Once the roll has
 * stayed in range for 100 ms, the screen shows success, stops redrawing and finishes with
 * RESULT_OK after 500 ms. The cancel button finishes with RESULT_CANCELED instead. The listener
 * exists only when both sensors are present; it is registered in onResume and unregistered in
 * onPause and onDestroy.
 */
package com.example.smartphobos;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

public class ReloadActivity extends BaseActivity {
    private static final String TAG = "ReloadActivity";
    private static final float TARGET_ROLL = 0f;
    /**
     * Half-width of the accepted roll band in degrees, applied to the folded roll, so a roll of 25
     * counts and 31 does not.
     */
    private static final float ROLL_TOLERANCE = 30f;
    /**
     * The check runs only when a sensor event arrives, so completion happens on the first event at
     * or past this mark, not exactly at it.
     */
    private static final long REQUIRED_TIME_MS = 100L;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private SensorEventListener sensorEventListener;

    /**
     * Each array is overwritten in place by events from the matching sensor and holds zeros until
     * that sensor first reports.
     */
    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];
    private float currentAzimuth = 0;
    private float currentPitch = 0;
    private float currentRoll = 0;

    private TextView instructionText;
    private TextView statusText;
    private TextView angleText;
    private Button cancelButton;

    /**
     * Set once by completeReload and never cleared; after that the listener skips both the hold
     * check and the redraw for the rest of the screen's life.
     */
    private boolean isReloading = false;
    /**
     * Wall-clock start of the current hold, or 0 when no hold is running; it is set and cleared
     * together with isVertical.
     */
    private long verticalStartTime = 0;
    private boolean isVertical = false;
    private Handler handler = new Handler();

    @Override
    protected void initNetwork() {
        // super is not called, so the base class's network setup does not run on this screen.
        Log.d(TAG, "ReloadActivity: Network init SKIPPED");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reload);
        updateCrackEffect();

        instructionText = findViewById(R.id.instructionText);
        statusText = findViewById(R.id.statusText);
        angleText = findViewById(R.id.angleText);
        cancelButton = findViewById(R.id.cancelButton);

        cancelButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Without either sensor no listener is created, so onResume registers nothing and the
        // cancel button is the only way out.
        if (accelerometer == null || magnetometer == null) {
            statusText.setText("Сенсоры не поддерживаются");
            cancelButton.setText("Вернуться");
        } else {
            setupSensorListener();
            hideSystemUI();
            Log.d(TAG, "ReloadActivity onCreate - FINISHED");
        }
    }

    private void setupSensorListener() {
        sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Each event carries one sensor's reading and refreshes only that sensor's copy;
                // orientation is then recomputed from the newest pair on every event from either
                // sensor.
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    System.arraycopy(event.values, 0, gravity, 0, 3);
                }
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                }

                if (gravity != null && geomagnetic != null) {
                    processOrientation();
                    // After completion the hold check and the redrawing stop, so the success text
                    // stays until the delayed finish runs.
                    if (!isReloading) {
                        checkReloadCondition();
                    }
                    if (!isReloading) {
                        updateUI();
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        };
    }

    private void processOrientation() {
        float[] R = new float[9];
        float[] I = new float[9];
        // getRotationMatrix returns false when it cannot build a matrix from the readings; in that
        // case the previous angles are kept unchanged.
        if (SensorManager.getRotationMatrix(R, I, gravity, geomagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(R, orientation);

            currentAzimuth = (float) Math.toDegrees(orientation[0]);
            currentPitch = (float) Math.toDegrees(orientation[1]);
            // Fold the roll into the range [-90, 90]
            currentRoll = (float) Math.toDegrees(orientation[2]);
            if (currentRoll > 180) currentRoll -= 360;
            // Rolls beyond 90 either way map to their distance from 180: 150 becomes 30 and -120
            // becomes 60. The sign is lost, and a roll near 180 reads as near 0 and passes the
            // vertical check.
            if (Math.abs(currentRoll) > 90) {
                currentRoll = 180 - Math.abs(currentRoll);
            }
        }
    }

    private boolean isPhoneVertical() {
        return Math.abs(currentRoll) <= ROLL_TOLERANCE;
    }

    private void checkReloadCondition() {
        boolean isVerticalNow = isPhoneVertical();

        // The timer starts on the transition into the band, not on each in-band event, so staying
        // in range doesn't restart it. Leaving the band resets it, and the next entry starts again
        // from zero.
        if (isVerticalNow && !isVertical) {
            verticalStartTime = System.currentTimeMillis();
            isVertical = true;
        } else if (!isVerticalNow && isVertical) {
            resetReloadProgress();
        }

        // Example: entering at t=1000 sets the start; an event at t=1060 gives 60 ms and nothing
        // happens, while one at t=1105 gives 105 ms and completes.
        if (isVertical && verticalStartTime > 0) {
            long elapsed = System.currentTimeMillis() - verticalStartTime;
            if (elapsed >= REQUIRED_TIME_MS) {
                completeReload();
            }
        }
    }

    private void resetReloadProgress() {
        verticalStartTime = 0;
        isVertical = false;
    }

    private void completeReload() {
        // Returning early keeps the success text and the delayed finish from being posted more
        // than once.
        if (isReloading) return;

        isReloading = true;
        Log.d(TAG, "✅ Reload completed!");

        runOnUiThread(() -> {
            statusText.setText("✓ ПЕРЕЗАРЯДКА УСПЕШНА!");
            statusText.setTextColor(getColor(android.R.color.holo_green_dark));
            instructionText.setText("Отлично! Возвращайтесь в бой!");
        });

        // The 500 ms delay leaves the success message visible; onDestroy clears this handler, so a
        // screen closed earlier is not finished a second time.
        handler.postDelayed(() -> {
            setResult(RESULT_OK);
            finish();
        }, 500);
    }

    private void updateUI() {
        runOnUiThread(() -> {
            // This follows the live roll, while isVertical is the timer state.
            boolean vertical = isPhoneVertical();

            int progress = 0;
            long elapsed = 0;
            if (isVertical && verticalStartTime > 0) {
                elapsed = System.currentTimeMillis() - verticalStartTime;
                // Progress is the share of REQUIRED_TIME_MS held so far, capped at 100. For
                // example, 40 ms held gives 40, and the bar below fills 40 * 10 / 100 = 4 of its
                // 10 cells.
                progress = (int) Math.min(100, (elapsed * 100) / REQUIRED_TIME_MS);
            }

            // Colour and status follow the timer state, so a tilt out of the band shows red once
            // checkReloadCondition has reset it in the same event.
            if (isVertical) {
                if (elapsed >= REQUIRED_TIME_MS) {
                    angleText.setTextColor(getColor(android.R.color.holo_green_light));
                    statusText.setText("✅ ПЕРЕЗАРЯДКА ГОТОВА! ✅");
                } else {
                    angleText.setTextColor(getColor(android.R.color.holo_orange_light));
                    statusText.setText("⚡ УДЕРЖИВАЙТЕ ТЕЛЕФОН Вертикально! ⚡");
                }
            } else {
                angleText.setTextColor(getColor(android.R.color.holo_red_dark));
                statusText.setText("Удерживайте его в горизонтальном положении");
            }

            StringBuilder progressBar = new StringBuilder();
            int barLength = 10;
            int fill = progress * barLength / 100;
            for (int i = 0; i < barLength; i++) {
                progressBar.append(i < fill ? "█" : "░");
            }

            String phoneDisplay;
            if (vertical) {
                phoneDisplay = "━━━━📱━━━━";
            } else {
                // Out of the band |roll| is above 30, so offset runs from 3 to 10, one step per 9
                // degrees. Positive roll puts offset spaces before the icon and pushes it right;
                // negative roll puts them after it, leaving the icon toward the left.
                int offset = (int) Math.min(barLength, Math.abs(currentRoll) / 9);
                StringBuilder line = new StringBuilder();
                if (currentRoll > 0) {
                    for (int i = 0; i < offset; i++) line.append(" ");
                    line.append("📱");
                    for (int i = 0; i < barLength - offset; i++) line.append(" ");
                } else {
                    for (int i = 0; i < barLength - offset; i++) line.append(" ");
                    line.append("📱");
                    for (int i = 0; i < offset; i++) line.append(" ");
                }
                phoneDisplay = line.toString();
            }

            String message;
            // Both messages share the bar, percentage and phone line and differ only in the last
            // instruction line, which is chosen by timer state.
            if (isVertical) {
                message = String.format(
                        "[%s] %d%%\n%s\nУдерживайте горизонтальное положение...",
                        progressBar.toString(),
                        progress,
                        phoneDisplay
                );
            } else {
                message = String.format(
                        "[%s] %d%%\n%s\nНаклоните телефон вперед",
                        progressBar.toString(),
                        progress,
                        phoneDisplay
                );
            }
            instructionText.setText(message);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
        // Both sensors share one listener, which tells them apart by event type; it is null when a
        // sensor is missing, so nothing is registered then.
        if (sensorEventListener != null) {
            if (accelerometer != null) {
                sensorManager.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            }
            if (magnetometer != null) {
                sensorManager.registerListener(sensorEventListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null && sensorEventListener != null) {
            // Unregistering by listener alone removes it from every sensor it was registered for;
            // onResume registers it again.
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sensorManager != null && sensorEventListener != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
        // Removes the pending delayed finish along with anything else posted to this handler.
        handler.removeCallbacksAndMessages(null);
    }
}
