/*
 * Robolectric tests that drive the drone screen, the Zeus strike screen and a medkit pickup
 * against a running game server, with a second client named Bob acting as the other player. Each
 * test opens the game in Bob's session, puts the player at (LAT, LON), and then feeds location
 * fixes, rotation, accelerometer and magnetometer events, clicks and simulated time. The tests
 * check what the screens show, such as map markers, circles, counters, status texts and toasts,
 * and what Bob receives from the server: game_state, hit and drone_launched messages.
 */
package com.example.smartphobos;

import static com.example.smartphobos.RifleTest.LAT;
import static com.example.smartphobos.RifleTest.LON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode lets the map and marker bitmaps render, so the icon-width check in
 * mapShowsOthersAndRemovesThem has real bitmaps to measure.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DroneTest {
    @Before
    public void setUp() {
        AppHost.restart();
        AppHost.grantAllPermissions();
        // The nickname "Neo" is what the server reports back as ownerName and attackerName, and
        // what the assertions compare against.
        RuntimeEnvironment.getApplication().getSharedPreferences("smartphobos_prefs", Context.MODE_PRIVATE)
                .edit().putString("player_name", "Neo").apply();
    }

    @After
    public void tearDown() {
        AppHost.resetApp();
    }

    /** The game screen is open in Bob's session, with the player standing at (LAT, LON). */
    private static void inGame(RemotePlayer bob, JSONObject settings) throws Exception {
        // Opening the game before the first fix arrives means the screen joins Bob's session
        // first; every test's distances are measured from this starting point.
        RifleTest.openGame(bob, settings);
        AppHost.feedLocation(LAT, LON);
    }

    private static GoogleMap map(androidx.fragment.app.FragmentActivity activity, int id) {
        // A one-slot array is used because the lambda cannot assign a local variable. getMapAsync
        // delivers the map through a callback, so the helper waits until the slot is filled before
        // returning.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        AppHost.waitUntil("map", () -> map[0] != null);
        return map[0];
    }

    /**
     * Returns the first marker whose title equals the given text, or null when none matches; the
     * tests' waits depend on that null.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) return marker;
        }
        return null;
    }

    private static float metres(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        // With a one-element array, distanceBetween fills only the distance in metres; a longer
        // array would also receive bearings, as the zone test in LobbyTest uses.
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    @Test
    public void launchFlyDiveAndCarry() throws Exception {
        // One medkit lies 10 m north of the player; the drone flies north (no heading sensor yet).
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            // The zone is 20 m in radius around the player, with exactly one medkit at the start,
            // so the drone's path north meets it.
            inGame(bob, new JSONObject().put("zone", new JSONObject().put("centerLat", LAT).put("centerLon", LON)
                    .put("radius", 20)).put("spawn", new JSONObject().put("medkit", new JSONObject().put("start", 1))));
            // The rotation sensor is registered here, but no events are sent until the dive
            // section, so the drone keeps its default northward course.
            Sensor rotation = RifleTest.addSensor(Sensor.TYPE_ROTATION_VECTOR);
            DroneActivity drone = AppHost.open(DroneActivity.class, null).get();
            Button launch = drone.findViewById(R.id.launchDroneButton);

            GoogleMap map = map(drone, R.id.droneMap);
            assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
            TextView count = drone.findViewById(R.id.dronesCountText);
            // The screen starts with three drones available; each launch lowers this counter by
            // one.
            AppHost.waitUntil("drone count", () -> "📦 3".equals(count.getText().toString()));

            launch.performClick();
            // The drone marker appears only once the launch succeeds. The counter drops to "📦 2",
            // and the first circle on the map has a 250 m radius.
            AppHost.waitUntil("launched", () -> marker(map, "🚁 Дрон") != null);
            assertEquals("📦 2", count.getText().toString());
            assertEquals(250, map.getCircles().get(0).getRadius(), 0);
            Marker own = marker(map, "🚁 Дрон");

            // 0.5 m every 50 ms: 10 m in a second, where the medkit lies, and the drone takes it.
            AppHost.runFor(Duration.ofMillis(1000));
            // A launch button showing only "📦" means the drone now carries the medkit.
            AppHost.waitUntil("item carried", () -> "📦".contentEquals(launch.getText()));
            // At 0.5 m per 50 ms, one second gives 20 steps, or 10 m; the 1.5 m tolerance absorbs
            // steps that land on either side of the boundary.
            assertEquals(10, metres(LAT, LON, own.getPosition().latitude, own.getPosition().longitude), 1.5);
            // Bob's next game_state lists the drone with its owner's name and a latitude north of
            // the start, which shows the server received the position reports.
            JSONObject seen = bob.next("game_state").getJSONArray("drones").getJSONObject(0);
            assertEquals("Neo", seen.getString("ownerName"));
            assertTrue(seen.getDouble("lat") > LAT);
            TextView battery = drone.findViewById(R.id.batteryText);
            AppHost.waitUntil("battery drains", () -> !"🔋 100%".equals(battery.getText().toString()));

            // A second click drops the carried item. The drop shows as a ground overlay, and the
            // button goes back to "🚁" and is disabled while the effect runs.
            launch.performClick();
            AppHost.waitUntil("detonation", () -> !map.getGroundOverlays().isEmpty());
            AppHost.waitUntil("nothing carried", () -> !launch.isEnabled() && "🚁".contentEquals(launch.getText()));

            // Tilting up climbs; tilting far down dives below 5 m, which is a drone attack.
            for (int i = 0; i < 50; i++) RifleTest.sendSensor(rotation, 0f, -0.5f, 0f, 0.866f);
            TextView altitude = drone.findViewById(R.id.altitudeValue);
            assertEquals("Высота полета \n2 м.", altitude.getText().toString());
            // Bob moves under the drone, so the dive that follows lands on him and the server
            // sends him a hit.
            bob.moveTo(own.getPosition().latitude, own.getPosition().longitude);
            // One hundred samples of the second pose bring the altitude below 5 m, which triggers
            // the attack.
            for (int i = 0; i < 100; i++) RifleTest.sendSensor(rotation, 0f, 0f, 0.643f, 0.766f);
            JSONObject hit = bob.await("hit");
            assertEquals("DRONE", hit.getString("type"));
            assertEquals("Neo", hit.getString("attackerName"));
            // The drone is spent by its attack, so its own marker is hidden rather than removed.
            AppHost.waitUntil("drone spent", () -> !own.isVisible());
        }
    }

    @Test
    public void launchingWithNoDronesKnown() {
        // With the server stopped, the screen never learns a drone count, so a launch click gives
        // the "no drones" toast at once.
        AppHost.stop();
        DroneActivity drone = AppHost.open(DroneActivity.class, null).get();
        drone.findViewById(R.id.launchDroneButton).performClick();
        assertEquals("Нет доступных дронов! Ждите пополнения (5 минут).", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverFailuresDestructionAndRecharge() throws Exception {
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            // Empty settings use the server's default zone and spawns; this test checks only drone
            // state.
            inGame(bob, new JSONObject());
            ActivityController<DroneActivity> firstScreen = AppHost.open(DroneActivity.class, null);
            DroneActivity first = firstScreen.get();
            TextView count = first.findViewById(R.id.dronesCountText);
            AppHost.waitUntil("drone count", () -> "📦 3".equals(count.getText().toString()));
            first.findViewById(R.id.launchDroneButton).performClick();
            GoogleMap map = map(first, R.id.droneMap);
            AppHost.waitUntil("launched", () -> marker(map, "🚁 Дрон") != null);

            // The battery runs flat after 100 position reports, 20 s of flight: destroyed.
            Button launch = first.findViewById(R.id.launchDroneButton);
            // 100 position reports in 20 s means one report every 200 ms. Running 21 s of
            // simulated time passes that limit with a second to spare.
            AppHost.runFor(Duration.ofSeconds(21));
            // After the battery loss the button is enabled again, but the count stays at "📦 2"
            // until the destroyed drone recharges.
            AppHost.waitUntil("recalled", () -> launch.isEnabled() && "📦 2".equals(count.getText().toString()));
            assertTrue(ShadowToast.showedToast("🔋 Батарея дрона разряжена! Дрон уничтожен."));
            // The spent drone comes back after the stand-in's recharge time.
            AppHost.waitUntil("recharged", () -> "📦 3".equals(count.getText().toString()));

            // A second drone screen launching while the first drone flies: the server refuses.
            launch.performClick();
            // This relaunch puts the first drone back in the air, so the second screen's launch
            // below finds one already active.
            AppHost.waitUntil("launched again", () -> "📦 2".equals(count.getText().toString()));
            DroneActivity second = AppHost.open(DroneActivity.class, null).get();
            // The second screen reads the same count from the server, which shows the count
            // belongs to the player and not to the screen.
            AppHost.waitUntil("second count", () -> "📦 2".contentEquals(((TextView) second.findViewById(R.id.dronesCountText)).getText()));
            Thread.sleep(1100);   // a game_state reaches the second screen, which sets its button's state
            // Simulated time is advanced after the real sleep so the main looper handles the
            // game_state that arrived during it.
            AppHost.runFor(Duration.ofMillis(100));
            Button secondLaunch = second.findViewById(R.id.launchDroneButton);
            secondLaunch.performClick();
            AppHost.waitUntil("already active", () -> ShadowToast.showedToast("У вас уже есть активный дрон!"));
            // A refused launch leaves the button enabled, so the player can try again.
            assertTrue(secondLaunch.isEnabled());

            // The first screen is cancelled while its drone flies: its position reports stop.
            first.findViewById(R.id.cancelButton).performClick();
            // Running the full pause, stop and destroy lifecycle is what should cancel the pending
            // report task; the check reads the handler and runnable through AppHost.field.
            firstScreen.pause().stop().destroy();
            assertFalse(((android.os.Handler) AppHost.field(first, "dronePositionHandler"))
                    .hasCallbacks((Runnable) AppHost.field(first, "dronePositionRunnable")));
        }
    }

    @Test
    public void mapShowsOthersAndRemovesThem() throws Exception {
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            inGame(bob, new JSONObject().put("zone", new JSONObject().put("centerLat", LAT).put("centerLon", LON)
                    .put("radius", 200)).put("spawn", new JSONObject().put("medkit", new JSONObject().put("start", 1))
                    .put("powerups", new JSONObject().put("start", 1))));
            // Bob stands about 111 m north (0.001° of latitude) and launches a 10 m high drone
            // there before the screen opens, so the first state the screen gets already has both.
            bob.moveTo(LAT + 0.001, LON);
            bob.emit("launch_drone", new JSONObject().put("latitude", LAT + 0.001).put("longitude", LON).put("altitude", 10));
            DroneActivity drone = AppHost.open(DroneActivity.class, null).get();
            GoogleMap map = map(drone, R.id.droneMap);
            // Four markers are expected: Bob, Bob's drone and the two spawned items (one medkit
            // and one powerup).
            AppHost.waitUntil("others shown", () -> marker(map, "Bob") != null && marker(map, "🚁 Bob's drone") != null
                    && map.getMarkers().size() == 4);
            assertEquals(BitmapDescriptorFactory.HUE_GREEN, marker(map, "Bob").getIcon().hue, 0);
            // The drone snippet ends with its health and altitude: 10 of 10 HP, flying at 10 m.
            assertTrue(marker(map, "🚁 Bob's drone").getSnippet().endsWith("10/10 HP | 📊 10m"));
            int icons = 0;
            // Only bitmap icons exactly 48 px wide are counted; the player marker uses a hue, not
            // a bitmap, so it does not match.
            for (Marker m : map.getMarkers()) if (m.getIcon().bitmap != null && m.getIcon().bitmap.getWidth() == 48) icons++;
            assertEquals(2, icons);

            // Once Bob leaves the session, both his marker and his drone's marker must disappear
            // from the map.
            bob.emit("leave_session", new JSONObject());
            AppHost.waitUntil("others gone", () -> marker(map, "Bob") == null && marker(map, "🚁 Bob's drone") == null);
        }
    }

    @Test
    public void enemyDroneWarning() throws Exception {
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            inGame(bob, new JSONObject());
            // The drone starts 0.005° north (about 556 m) and its id comes from the drone_launched
            // reply, which the position updates must carry.
            bob.emit("launch_drone", new JSONObject().put("latitude", LAT + 0.005).put("longitude", LON).put("altitude", 10));
            String droneId = bob.await("drone_launched").getString("droneId");
            TextView warning = PlayerStatsManager.getInstance().getDroneWarningIcon();
            double[] distances = {0.005, 0.0006, 0.0002};   // about 556 m, 67 m and 22 m
            // Each distance maps to a warning state: hidden at 556 m, orange text at 67 m and red
            // text at 22 m. This shows the warning tightens as the drone closes in.
            int[] expected = {View.GONE, Color.rgb(255, 170, 0), Color.rgb(255, 68, 68)};
            for (int i = 0; i < distances.length; i++) {
                bob.emit("drone_position", new JSONObject().put("droneId", droneId).put("latitude", LAT + distances[i])
                        .put("longitude", LON).put("altitude", 10));
                int want = expected[i];
                AppHost.waitUntil("warning " + i, () -> want == View.GONE ? warning.getVisibility() == View.GONE
                        : warning.getVisibility() == View.VISIBLE && warning.getCurrentTextColor() == want);
            }
            // An animation stays attached after the closest, red stage.
            assertNotNull(warning.getAnimation());

            // Bob's drone dives where no one stands: the game screen tells of its loss.
            bob.emit("attack", new JSONObject().put("type", "DRONE").put("droneId", droneId)
                    .put("latitude", LAT + 0.0002).put("longitude", LON));
            // The dive at 22 m hits no one, yet the game screen reports the drone as destroyed and
            // Bob gaining a point.
            AppHost.waitUntil("drone lost", () -> ShadowToast.showedToast("🎯 Дрон Bob уничтожен!\nBob +1 очко"));
        }
    }

    @Test
    public void zeusChargesAndStrikes() throws Exception {
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            inGame(bob, new JSONObject());
            // 0.0001° of latitude is about 11 m.
            bob.moveTo(LAT + 0.0001, LON);   // 11 m away: within Zeus's 20 m
            Sensor accelerometer = RifleTest.addSensor(Sensor.TYPE_ACCELEROMETER);
            // Both sensors are needed to read the phone's pose; the magnetometer is fed once and
            // then only the accelerometer changes.
            Sensor magnetometer = RifleTest.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
            ZeusSummonActivity zeus = AppHost.open(ZeusSummonActivity.class, null).get();
            GoogleMap map = map(zeus, R.id.zeusMap);
            AppHost.waitUntil("zeus map", () -> !map.getCircles().isEmpty() && marker(map, "Bob") != null);
            // The strike circle is 20 m in radius and centred exactly on the player's fix, not on
            // Bob.
            assertEquals(20, map.getCircles().get(0).getRadius(), 0);
            assertEquals(LAT, map.getCircles().get(0).getCenter().latitude, 1e-9);

            TextView status = zeus.findViewById(R.id.statusText);
            RifleTest.sendSensor(magnetometer, 0f, 20f, 40f);
            RifleTest.sendSensor(accelerometer, 0f, 0f, -9.81f);           // pitch 0, roll 180
            assertEquals("Зарядка молнии...", status.getText().toString());
            RifleTest.sendSensor(accelerometer, 0f, 0f, 9.81f);            // pose lost
            // Leaving the skyward pose resets the status to the prompt at once, so charging starts
            // over.
            assertEquals("Направьте телефон к небесам", status.getText().toString());

            RifleTest.sendSensor(accelerometer, 0f, 0f, -9.81f);
            // The two-second charge is measured on the real clock, so the test sleeps 2.1 s in
            // real time between two samples of the same pose.
            Thread.sleep(2100);
            RifleTest.sendSensor(accelerometer, 0f, 0f, -9.81f);
            assertEquals("Молния готова! Обрушьте ее на противника", status.getText().toString());
            assertEquals(View.VISIBLE, zeus.findViewById(R.id.lightningEffect).getVisibility());
            // Moving from roll 180 to roll 270 while charged releases the strike; Bob, within 20
            // m, receives a ZEUS hit for 60 damage.
            RifleTest.sendSensor(accelerometer, 9.81f, 0f, 0f);            // roll 270: the strike
            assertEquals("⚡ УДАР ЗЕВСА! ⚡", status.getText().toString());
            JSONObject hit = bob.await("hit");
            assertEquals("ZEUS", hit.getString("type"));
            assertEquals(60, hit.getInt("damage"));

            // A dead player's strike does not go out.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            // The main looper is first idled 700 ms past the strike so its posted work finishes.
            // The same charge-and-strike sequence is then repeated with the player marked dead.
            PlayerStatsManager.getInstance().setDead(true);
            RifleTest.sendSensor(accelerometer, 0f, 0f, -9.81f);
            Thread.sleep(2100);
            RifleTest.sendSensor(accelerometer, 0f, 0f, -9.81f);
            RifleTest.sendSensor(accelerometer, 9.81f, 0f, 0f);
            assertEquals("Вы не можете атаковать!", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void pickingUpAMedkit() throws Exception {
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            // A 4 m zone with one medkit puts the item within reach of the player's position.
            inGame(bob, new JSONObject().put("zone", new JSONObject().put("centerLat", LAT).put("centerLon", LON)
                    .put("radius", 4)).put("spawn", new JSONObject().put("medkit", new JSONObject().put("start", 1))));
            // Moving 0.00001° north (about 1.1 m) sends a fresh fix, which triggers the pickup
            // check and the +25 HP toast.
            AppHost.feedLocation(LAT + 0.00001, LON);
            AppHost.waitUntil("pickup", () -> ShadowToast.showedToast("💊 Аптечка: +25 HP!"));
        }
    }
}
