package com.example.smartphobos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.camera.core.Camera;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RifleTest {
    /**
     * The app's fed position; offsets from it are in degrees of latitude, where 0.00001 is about
     * 1.1 m, 0.0001 about 11 m and 0.0005 about 56 m.
     */
    static final double LAT = 55.75;
    static final double LON = 37.62;

    @Before
    public void setUp() {
        AppHost.restart();
        AppHost.grantAllPermissions();
    }

    @After
    public void tearDown() {
        System.clearProperty("smartphobos.camera.image");
        AppHost.resetApp();
    }

    /** A camera picture of one flat grey level, as the camera stand-in reads it. */
    static void cameraSees(int level) throws IOException {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(level, level, level));
        g.fillRect(0, 0, 640, 480);
        File file = File.createTempFile("camera", ".jpg");
        file.deleteOnExit();
        ImageIO.write(image, "jpg", file);
        System.setProperty("smartphobos.camera.image", file.getPath());
    }

    static SensorManager sensors() {
        return RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    }

    static Sensor addSensor(int type) {
        // Robolectric's sensor manager holds no sensors until they are added, so each test adds
        // only the ones its screen should find.
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors()).addSensor(sensor);
        return sensor;
    }

    static void sendSensor(Sensor sensor, float... values) {
        // Each event carries the current System.nanoTime, so any comparison of event timestamps
        // sees the real gaps, including the sleeps between readings.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values)
                .setTimestamp(System.nanoTime()).build());
    }

    /** The game screen as the lobby opens it, for a session that a remote player owns. */
    static ActivityController<RifleActivity> openGame(RemotePlayer owner) throws Exception {
        return openGame(owner, new JSONObject());
    }

    static ActivityController<RifleActivity> openGame(RemotePlayer owner, JSONObject settings) throws Exception {
        // The remote player creates and owns the session, and the app only joins it, which is why
        // the intent says isOwner false.
        owner.emit("create_session", settings);
        String sessionId = owner.await("session_joined").getString("sessionId");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RifleActivity.class)
                .putExtra("sessionId", sessionId).putExtra("isOwner", false);
        ActivityController<RifleActivity> controller = AppHost.open(RifleActivity.class, intent);
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("smartphobos_prefs", Context.MODE_PRIVATE);
        // The app must be registered, with a stored player id, before joinSession is called; the
        // test then waits for location updates to run so fed positions reach the screen.
        AppHost.waitUntil("registered", () -> prefs.getString("player_id", null) != null);
        SocketManager.getInstance().joinSession(sessionId, null);
        AppHost.waitUntil("location running", () -> LocationService.getInstance().isRunning());
        return controller;
    }

    static Camera camera(RifleActivity activity) {
        // Read from the activity's private field; it stays null until the camera is bound, as the
        // zoom test waits for.
        return (Camera) AppHost.field(activity, "camera");
    }

    /** The other players' entries in the next game_state the remote player gets. */
    static JSONArray othersSeenBy(RemotePlayer player) throws Exception {
        // next drops any game_state already queued, so the list reflects the server's state after
        // this call, not a stale one.
        return player.next("game_state").getJSONArray("players");
    }

    @Test
    public void gameScreenShowsPanelStatusAndSendsPosition() throws Exception {
        // Added before the screen opens so it is there when the screen asks for a rotation sensor.
        Sensor rotation = addSensor(Sensor.TYPE_ROTATION_VECTOR);
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            RifleActivity rifle = openGame(bob).get();
            assertEquals(View.VISIBLE, rifle.findViewById(R.id.healthText).getVisibility());
            assertEquals("❤️ 100%", ((TextView) rifle.findViewById(R.id.healthText)).getText().toString());

            AppHost.feedLocation(LAT, LON);
            // The quaternion (0, 0, 0, 1) is the identity rotation: the phone at rest, unturned.
            sendSensor(rotation, 0f, 0f, 0f, 1f);
            TextView status = rifle.findViewById(R.id.statusText);
            AppHost.waitUntil("status line", () -> status.getText().toString().startsWith("📡 ±5м 🟡"));
            AppHost.waitUntil("heading", () -> status.getText().toString().contains(String.format("🧭 %.0f°",
                    LocationService.getInstance().getCurrentAzimuth())));
            // Held steady round north, headings of 359 and 1 rate the compass as steady (green).
            float declination = (float) AppHost.field(LocationService.getInstance(), "magneticDeclination");
            // Even i turns by +1 degree and odd i by -1, so readings swing 2 degrees across the
            // 0/360 wrap; green shows the steadiness check treats 359 and 1 as 2 degrees apart,
            // not 358.
            for (int i = 0; i < 22; i++) {
                if (i == 20) Thread.sleep(600);
                // A turn about the z axis by angle a is the quaternion (0, 0, sin a/2, cos a/2);
                // the angle adds the service's own declination so it is cancelled out.
                double half = Math.toRadians(90 + declination + (i % 2 == 0 ? 1 : -1)) / 2;
                sendSensor(rotation, 0f, 0f, (float) Math.sin(half), (float) Math.cos(half));
            }
            AppHost.waitUntil("steady compass", () -> status.getText().toString().endsWith("🟢"));

            AppHost.waitUntil("position at the server", () -> {
                try {
                    JSONArray others = othersSeenBy(bob);
                    // Bob sees exactly one other player, the app's, at the fed latitude.
                    return others.length() == 1 && Math.abs(others.getJSONObject(0).getDouble("lat") - LAT) < 1e-9;
                } catch (Exception e) {
                    // The condition lambda cannot throw checked exceptions, so failures from the
                    // remote player are rethrown unchecked.
                    throw new AssertionError(e);
                }
            });
            AppHost.feedLocation(LAT + 0.00001, LON);   // about 1 m: not sent
            // Leaves time for an update to be sent if the app were going to send one, so the
            // unchanged latitude shows the 1 m move was held back.
            Thread.sleep(1200);
            assertEquals(LAT, othersSeenBy(bob).getJSONObject(0).getDouble("lat"), 1e-9);
            AppHost.feedLocation(LAT + 0.0001, LON);    // about 11 m: sent
            AppHost.waitUntil("moved at the server", () -> {
                try {
                    return Math.abs(othersSeenBy(bob).getJSONObject(0).getDouble("lat") - (LAT + 0.0001)) < 1e-9;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
    }

    @Test
    public void brightTargetShowsBoxAndDarkHidesIt() throws Exception {
        cameraSees(240);
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            RifleActivity rifle = openGame(bob).get();
            View box = rifle.findViewById(R.id.detectionBox);
            Button attack = rifle.findViewById(R.id.attackButton);
            AppHost.waitUntil("box shown", () -> box.getVisibility() == View.VISIBLE && attack.isEnabled());

            // Dark frames make the target lost: the box goes and the attack button is disabled.
            cameraSees(20);
            AppHost.waitUntil("box hidden", () -> box.getVisibility() == View.GONE && !attack.isEnabled());
        }
    }

    @Test
    public void attackHitsAndReloadRearms() throws Exception {
        cameraSees(240);
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            RifleActivity rifle = openGame(bob).get();
            AppHost.feedLocation(LAT, LON);
            // 0.0005 degrees is about 55.6 m, inside the 50.0 to 59.9 m that the toast pattern
            // below accepts as "5\d\.\d".
            bob.moveTo(LAT + 0.0005, LON);   // about 56 m north, where the rifle points
            Button attack = rifle.findViewById(R.id.attackButton);
            AppHost.waitUntil("target", attack::isEnabled);
            Camera camera = camera(rifle);

            attack.performClick();
            // The torch is on right after the click, then off once the shot is done.
            assertEquals(Boolean.TRUE, camera.getCameraInfo().getTorchState().getValue());
            AppHost.waitUntil("hit toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
                    .matches("(?s)💥 ПОПАДАНИЕ в Bob\nДистанция: 5\\d\\.\\dм\nУрон: 20"));
            // One hit does 20 damage: 100 becomes 80, and the second hit below gives 60.
            assertEquals(80, bob.await("hit").getInt("health"));
            AppHost.waitUntil("torch off", () -> Boolean.FALSE.equals(camera.getCameraInfo().getTorchState().getValue()));
            // A shot leaves the rifle unloaded and starts the reload screen for a result; this
            // intent is reused to open it and to answer it.
            Intent reload = shadowOf(rifle).getNextStartedActivityForResult().intent;
            assertEquals(ReloadActivity.class.getName(), reload.getComponent().getClassName());

            // Unloaded, the button reloads instead of firing.
            attack.performClick();
            assertEquals(ReloadActivity.class.getName(),
                    shadowOf(rifle).getNextStartedActivityForResult().intent.getComponent().getClassName());

            // Holding the phone level completes the reload, and the rifle fires again.
            Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
            ReloadActivity reloading = AppHost.open(ReloadActivity.class, reload).get();
            sendSensor(magnetometer, 0f, 20f, -40f);
            // Gravity of 9.81 along z alone means the phone lies flat; two such readings 150 ms
            // apart complete the reload.
            sendSensor(accelerometer, 0f, 0f, 9.81f);
            Thread.sleep(150);
            sendSensor(accelerometer, 0f, 0f, 9.81f);
            AppHost.waitUntil("reload finished", reloading::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(reloading).getResultCode());
            // Passing the OK result back to the rifle is what reloads it.
            shadowOf(rifle).receiveResult(reload, Activity.RESULT_OK, null);
            attack.performClick();
            assertEquals(60, bob.await("hit").getInt("health"));

            // A dead player cannot shoot.
            PlayerStatsManager.getInstance().setDead(true);
            // Reloaded first, so the refusal below comes from being dead, not from an empty rifle.
            shadowOf(rifle).receiveResult(reload, Activity.RESULT_OK, null);
            attack.performClick();
            assertEquals("Вы не можете атаковать!", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void reloadCancelsAndNeedsSensors() {
        // No sensors added yet, so the screen reports them unsupported.
        ReloadActivity noSensors = AppHost.open(ReloadActivity.class, null).get();
        assertEquals("Сенсоры не поддерживаются", ((TextView) noSensors.findViewById(R.id.statusText)).getText().toString());

        addSensor(Sensor.TYPE_ACCELEROMETER);
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        ReloadActivity reload = AppHost.open(ReloadActivity.class, null).get();
        reload.findViewById(R.id.cancelButton).performClick();
        assertTrue(reload.isFinishing());
        // Cancel ends the screen with RESULT_CANCELED, which does not reload the rifle.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reload).getResultCode());
    }

    @Test
    public void zoomSliderZoomsAndResetsOnResume() throws Exception {
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            ActivityController<RifleActivity> controller = openGame(bob);
            RifleActivity rifle = controller.get();
            AppHost.waitUntil("camera bound", () -> camera(rifle) != null);
            SeekBar zoom = rifle.findViewById(R.id.zoomSeekBar);
            TextView zoomText = rifle.findViewById(R.id.zoomLevelText);
            AppHost.waitUntil("zoom range", () -> zoom.getMax() == 700);
            // SeekBar steps by max/20, here 700/20 = 35, so four steps make progress 140, shown as
            // 1 + 140/100 = 2.4x.
            for (int i = 0; i < 4; i++) zoom.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            assertEquals("2.4x", zoomText.getText().toString());
            Camera camera = camera(rifle);
            AppHost.waitUntil("camera zoom", () -> camera.getCameraInfo().getZoomState().getValue().getZoomRatio() == 2.4f);

            // A pause and resume sets both the label and the camera back to 1.0x.
            controller.pause().resume();
            assertEquals("1.0x", zoomText.getText().toString());
            AppHost.waitUntil("zoom reset", () -> camera.getCameraInfo().getZoomState().getValue().getZoomRatio() == 1f);
        }
    }

    @Test
    public void inactiveSessionReturnsToLobby() throws Exception {
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            RifleActivity rifle = openGame(bob).get();
            // Leaving the session and then asking for its state lets the screen learn the session
            // is inactive, so it finishes and opens the lobby.
            SocketManager.getInstance().leaveSession();
            SocketManager.getInstance().getSessionState();
            AppHost.waitUntil("lobby", () -> rifle.isFinishing());
            assertEquals(LobbyActivity.class.getName(), shadowOf(rifle).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
