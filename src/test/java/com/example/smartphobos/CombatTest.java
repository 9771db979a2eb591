package com.example.smartphobos;

import static com.example.smartphobos.RifleTest.LAT;
import static com.example.smartphobos.RifleTest.LON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CombatTest {
    @Before
    public void setUp() {
        // A restarted server has no sessions or players, so Bob's fixed id "u-bob" and the scores
        // from an earlier test do not carry over.
        AppHost.restart();
        AppHost.grantAllPermissions();
        // The name stored here comes back from the server as "Neo" on the scoreboard and, in
        // sessionEndShowsResults, as the winner "NEO".
        RuntimeEnvironment.getApplication().getSharedPreferences("smartphobos_prefs", Context.MODE_PRIVATE)
                .edit().putString("player_name", "Neo").apply();
    }

    @After
    public void tearDown() {
        // Closes each screen opened through AppHost and disconnects the socket, so listeners and
        // static service flags do not leak into the next test.
        AppHost.resetApp();
    }

    /** The game screen, with the player standing at (LAT, LON) as far as the server knows. */
    private static ActivityController<RifleActivity> play(RemotePlayer bob, JSONObject settings) throws Exception {
        ActivityController<RifleActivity> game = RifleTest.openGame(bob, settings);
        // The fix is fed only after the game screen is open, so that the screen's location sending
        // picks it up.
        AppHost.feedLocation(LAT, LON);
        // Bob's shots are aimed at (LAT, LON), so the server must hold the player's position there
        // before any shot is fired.
        bobSeesPlayerAt(bob, LAT, LON);
        return game;
    }

    private static void bobSeesPlayerAt(RemotePlayer bob, double latitude, double longitude) {
        AppHost.waitUntil("player placed", () -> {
            try {
                // Polled by waitUntil, which runs the main looper between tries; the condition
                // holds once exactly one player is listed, at exactly the fed coordinates.
                JSONArray players = bob.next("game_state").getJSONArray("players");
                return players.length() == 1 && players.getJSONObject(0).getDouble("lat") == latitude
                        && players.getJSONObject(0).getDouble("lon") == longitude;
            } catch (InterruptedException e) {
                // A BooleanSupplier cannot throw checked exceptions, so both kinds are rethrown as
                // AssertionError, which fails the test.
                throw new AssertionError(e);
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Bob, 56 m south of the player, shoots north at it. */
    private static void bobShoots(RemotePlayer bob, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // 0.0005° of latitude is about 0.0005 × 111 km ≈ 56 m; azimuth 0 points north,
            // straight along the line to the player.
            bob.emit("attack", new JSONObject().put("type", "RIFLE").put("latitude", LAT - 0.0005)
                    .put("longitude", LON).put("azimuth", 0));
            // Waiting for each attack_result keeps the shots one at a time, so each is settled
            // before the next is sent.
            bob.await("attack_result");
        }
    }

    /** The player shoots north five times at Bob, 56 m away: a kill. */
    private static void playerKills(RemotePlayer bob) throws Exception {
        // Bob moves 0.0005° north of the player, so the player's shot at azimuth 0 points straight
        // at him.
        bob.moveTo(LAT + 0.0005, LON);
        // One RIFLE hit takes 20 health (100 to 80 in the tests below), so five hits take Bob from
        // 100 to 0.
        for (int i = 0; i < 5; i++) {
            LocationService.getInstance().sendAttack("RIFLE", LAT, LON, 0);
            bob.await("hit");
        }
    }

    private static int visibleCrackLayers(CrackOverlayView cracks) {
        int visible = 0;
        // Counts the layers whose private targetVisible flag is set, not what has been drawn so
        // far.
        for (Object layer : (Object[]) AppHost.field(cracks, "layers")) {
            if ((boolean) AppHost.field(layer, "targetVisible")) visible++;
        }
        return visible;
    }

    @Test
    public void beingHitUpdatesPanelCracksFlashAndVibration() throws Exception {
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            ActivityController<RifleActivity> game = play(bob, new JSONObject());
            RifleActivity rifle = game.get();
            View root = rifle.getWindow().getDecorView();
            CrackOverlayView cracks = AppHost.find(root, CrackOverlayView.class);
            TextView health = rifle.findViewById(R.id.healthText);

            // The overlay's flash view, counting the flashes it is asked for.
            int[] flashes = new int[1];
            // Counts each flash request, then lets the real flash run, so the screen behaves as it
            // does without the counter.
            DamageFlashView counting = new DamageFlashView(rifle) {
                @Override
                public void flash() {
                    flashes[0]++;
                    super.flash();
                }
            };
            // Swaps the CrackOverlayManager singleton's flash view by reflection; this must happen
            // before the shot so the hit reaches the counting view.
            java.lang.reflect.Field flashField = CrackOverlayManager.class.getDeclaredField("damageFlashView");
            flashField.setAccessible(true);
            flashField.set(CrackOverlayManager.getInstance(), counting);
            bobShoots(bob, 1);
            // After one hit the following are expected: one flash, health 100 − 20 = 80 in text
            // and bar, one crack layer and a 50 ms vibration.
            AppHost.waitUntil("damage flash", () -> flashes[0] == 1);
            AppHost.waitUntil("health shown", () -> "❤️ 80%".equals(health.getText().toString()));
            assertEquals(80, ((android.widget.ProgressBar) rifle.findViewById(R.id.healthBar)).getProgress());
            AppHost.waitUntil("one crack layer", () -> visibleCrackLayers(cracks) == 1);
            Vibrator vibrator = rifle.getSystemService(Vibrator.class);
            // The shadow reports the duration of the last vibration requested.
            assertEquals(50, shadowOf(vibrator).getMilliseconds());

            bobShoots(bob, 1);
            AppHost.waitUntil("health shown", () -> "❤️ 60%".equals(health.getText().toString()));
            bobShoots(bob, 1);
            AppHost.waitUntil("health shown", () -> "❤️ 40%".equals(health.getText().toString()));
            // Three hits have taken health to 40, with one crack layer shown per hit so far.
            AppHost.waitUntil("three crack layers", () -> visibleCrackLayers(cracks) == 3);
            // The vignette keeps its own copy of the health value, read here by reflection.
            assertEquals(40, AppHost.field(AppHost.find(root, DamageVignetteView.class), "health"));
            // The cracks themselves are drawn in white, over their dark shadow.
            java.util.Set<Integer> colours = new java.util.HashSet<>();
            // A canvas that records each path's colour instead of drawing it; masking with
            // 0xFFFFFF drops the alpha byte, so opaque white 0xFFFFFFFF is stored as 0xFFFFFF.
            android.graphics.Canvas recording = new android.graphics.Canvas(
                    android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawPath(android.graphics.Path path, android.graphics.Paint paint) {
                    colours.add(paint.getColor() & 0xFFFFFF);
                }
            };
            // Redraws the overlay on each poll until a white path appears, while waitUntil moves
            // the app's clock on between tries.
            AppHost.waitUntil("white cracks", () -> {
                cracks.draw(recording);
                return colours.contains(0xFFFFFF);
            });

            // Play on the start screen resets the cracks; back in this game they show again.
            ActivityController<StartActivity> start = AppHost.openOver(game, StartActivity.class);
            // The start screen's Play button is pressed while the game screen sits stopped below
            // it.
            start.get().findViewById(R.id.startButton).performClick();
            AppHost.goBack(start, game);
            // Checked on the overlay's container, after goBack has restarted and resumed the game
            // screen.
            assertEquals(View.VISIBLE, ((View) cracks.getParent()).getVisibility());
        }
    }

    @Test
    public void killShowsToastAndScore() throws Exception {
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            RifleActivity rifle = play(bob, new JSONObject()).get();
            playerKills(bob);
            AppHost.waitUntil("kill toast", () -> ShadowToast.showedToast("⚡ ВЫ УБИЛИ Bob! +1 ОЧКО! ⚡"));
            TextView score = rifle.findViewById(R.id.scoreText);
            // A single kill is expected to show as a score of 1.
            AppHost.waitUntil("score", () -> "🏆 1".equals(score.getText().toString()));
        }
    }

    @Test
    public void deathResurrectionAndNoAnswer() throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), DeathActivity.class), 0);
        // singleTop means a new start of DeathActivity while it is already on top is passed to
        // that screen rather than creating another copy.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);

        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            ActivityController<RifleActivity> game = play(bob, new JSONObject());
            RifleActivity rifle = game.get();
            // Five hits of 20 take the player from 100 to 0 health.
            bobShoots(bob, 5);
            AppHost.waitUntil("death screen", () -> shadowOf(rifle).peekNextStartedActivity() != null);
            // Several starts may be recorded for one death; each must be the death screen.
            for (Intent started; (started = shadowOf(rifle).getNextStartedActivity()) != null; ) {
                assertEquals(DeathActivity.class.getName(), started.getComponent().getClassName());
            }
            // GPS sending has stopped: a move does not reach the server.
            AppHost.feedLocation(LAT + 0.001, LON);
            // The fix above moved the player 0.001° north; after 1.2 s of real time the server
            // still lists the old latitude, within 1e-9.
            Thread.sleep(1200);
            assertEquals(LAT, bob.next("game_state").getJSONArray("players").getJSONObject(0).getDouble("lat"), 1e-9);

            io.socket.client.Socket socket = SocketManager.getInstance().getSocket();
            // Recorded so that, after the death screen closes, the test can check it removed the
            // listeners it added.
            int registeredListeners = socket.listeners("registered").size();
            ActivityController<DeathActivity> controller = AppHost.openOver(game, DeathActivity.class);
            DeathActivity death = controller.get();
            Button resurrect = death.findViewById(R.id.resurrectButton);
            // Matches "14" or "15", as one tick of the countdown may already have passed when the
            // screen is read.
            assertTrue(resurrect.getText().toString().matches("1[45]"));
            assertTrue(!resurrect.isEnabled());
            // 16 s of the app's time outlasts the countdown, after which the button shows the gift
            // and the title changes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            assertEquals("🎁", resurrect.getText().toString());
            assertEquals("Получите новый смартфон!", ((TextView) death.findViewById(R.id.deathTitle)).getText().toString());

            // The server still has the player dead: the countdown starts over.
            SocketManager.getInstance().getPlayerState();
            // The server still has the player dead, so the answer to getPlayerState restarts the
            // countdown on the open screen.
            AppHost.waitUntil("countdown again", () -> resurrect.getText().toString().matches("1[45]"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

            resurrect.performClick();
            // The hourglass shows while the resurrect request awaits its answer; the answer
            // finishes the screen with RESULT_OK.
            assertEquals("⏳", resurrect.getText().toString());
            AppHost.waitUntil("back in play", death::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(death).getResultCode());
            AppHost.goBack(controller, game);
            // The closed death screen leaves no listener on the socket, and no late no-answer toast.
            assertEquals(registeredListeners, socket.listeners("registered").size());
            // Three seconds cover the no-answer window tested at the end, so a leftover timer from
            // the closed screen would show its toast by now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(!ShadowToast.showedToast("Сервер не отвечает"));
            assertEquals(100, PlayerStatsManager.getInstance().getHealth());
            assertTrue(PlayerStatsManager.getInstance().canAttack());
            // The fix fed while dead, 0.001° north, reaches the server again once play resumes.
            AppHost.waitUntil("position sent again", () -> {
                try {
                    return bob.next("game_state").getJSONArray("players").getJSONObject(0).getDouble("lat") > LAT;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });

            // Dead again, and this time the resurrect request gets no answer within 3 s.
            for (int i = 0; i < 2; i++) {
                // Two ZEUS hits from 0.001° north kill the player again; each attack must report a
                // hit.
                bob.emit("attack", new JSONObject().put("type", "ZEUS").put("latitude", LAT + 0.001).put("longitude", LON));
                assertTrue(bob.await("attack_result").getBoolean("hit"));
            }
            // Opened on its own, without a game screen below it.
            ActivityController<DeathActivity> again = AppHost.open(DeathActivity.class, null);
            Button button = again.get().findViewById(R.id.resurrectButton);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            // Disconnecting first means the resurrect request cannot get an answer.
            SocketManager.getInstance().disconnect();
            button.performClick();
            // After 3 s without an answer, the screen shows the toast and restores the button as
            // it was before the click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals("Сервер не отвечает", ShadowToast.getTextOfLatestToast());
            assertTrue(button.isEnabled());
            assertEquals("🎁", button.getText().toString());
        }
    }

    @Test
    public void gameScreenKeepsItsEventsWhenScreensOverItClose() throws Exception {
        // A medkit lies 30 m north of the player; one kill ends the session.
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            // scoreLimit 1 makes one kill end the session; the 60 m zone is centred on the player
            // and one medkit spawns at the start.
            ActivityController<RifleActivity> game = play(bob, new JSONObject().put("scoreLimit", 1)
                    .put("zone", new JSONObject().put("centerLat", LAT).put("centerLon", LON).put("radius", 60))
                    .put("spawn", new JSONObject().put("medkit", new JSONObject().put("start", 1))));
            for (Class<? extends Activity> screen : java.util.List.of(ReloadActivity.class, InventoryActivity.class,
                    DroneActivity.class)) {
                // Each screen is opened over the game screen and closed again with goBack, so the
                // game screen goes through pause, stop, restart and resume each time.
                ActivityController<? extends Activity> over = AppHost.openOver(game, screen);
                // Each screen shows a stats panel of its own, which keeps no other screen alive.
                assertTrue(over.get() == over.get().findViewById(R.id.healthText).getContext());
                AppHost.goBack(over, game);
            }
            RifleActivity rifle = game.get();
            TextView health = rifle.findViewById(R.id.healthText);

            bobShoots(bob, 1);
            AppHost.waitUntil("hit shown", () -> "❤️ 80%".equals(health.getText().toString()));
            // 0.00027° of latitude is about 30 m north, onto the medkit.
            AppHost.feedLocation(LAT + 0.00027, LON);
            AppHost.waitUntil("pickup toast", () -> ShadowToast.showedToast("💊 Аптечка: +25 HP!"));
            SocketManager.getInstance().getPlayerState();
            // The test expects 100% here, not the 105 that 80 + 25 would give.
            AppHost.waitUntil("health from state_sync", () -> "❤️ 100%".equals(health.getText().toString()));

            // With scoreLimit 1 this kill ends the session, and the game screen finishes and
            // starts the results screen.
            playerKills(bob);
            AppHost.waitUntil("results", rifle::isFinishing);
            assertEquals(ResultsActivity.class.getName(), shadowOf(rifle).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void sessionEndShowsResults() throws Exception {
        Intent results;
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            // Opened without play, so nothing waits for the server to have the position before
            // playerKills.
            RifleActivity rifle = RifleTest.openGame(bob, new JSONObject().put("scoreLimit", 1)).get();
            AppHost.feedLocation(LAT, LON);
            playerKills(bob);
            AppHost.waitUntil("results", rifle::isFinishing);
            results = shadowOf(rifle).getNextStartedActivity();
            // Skips any other starts recorded before the results screen.
            while (!ResultsActivity.class.getName().equals(results.getComponent().getClassName())) {
                results = shadowOf(rifle).getNextStartedActivity();
            }
        }
        // The results screen gets the intent the game screen sent, after Bob's client has closed.
        ResultsActivity screen = AppHost.open(ResultsActivity.class, results).get();
        assertEquals("🏆 Достигнут лимит очков", ((TextView) screen.findViewById(R.id.reasonText)).getText().toString());
        assertEquals("🏆 NEO", ((TextView) screen.findViewById(R.id.winnerText)).getText().toString());
        RecyclerView board = screen.findViewById(R.id.scoreboardRecyclerView);
        AppHost.waitUntil("rows", () -> board.getChildCount() == 2);
        // Columns are rank, name, score, kills and deaths; Neo killed Bob once and won.
        String[][] expected = {{"1", "Neo", "1", "1", "0"}, {"2", "Bob", "0", "0", "1"}};
        int[] columns = {R.id.rankText, R.id.playerNameText, R.id.scoreText, R.id.killsText, R.id.deathsText};
        for (int row = 0; row < 2; row++) {
            for (int column = 0; column < columns.length; column++) {
                assertEquals(expected[row][column],
                        ((TextView) board.getChildAt(row).findViewById(columns[column])).getText().toString());
            }
        }

        // A nonzero score, so the reset done by the New game button can be seen.
        PlayerStatsManager.getInstance().setScore(1);
        screen.findViewById(R.id.newGameButton).performClick();
        assertEquals(LobbyActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, PlayerStatsManager.getInstance().getScore());

        // The next game: the player's position reaches the server again, and Bob, killed at the end
        // of the last one, starts it alive with full health.
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            // Bob creates the new session and the player joins it by the id Bob receives.
            bob.emit("create_session", new JSONObject());
            SocketManager.getInstance().joinSession(bob.await("session_joined").getString("sessionId"), null);
            AppHost.feedLocation(LAT, LON + 0.001);
            bobSeesPlayerAt(bob, LAT, LON + 0.001);
            bob.moveTo(LAT + 0.0005, LON + 0.001);
            LocationService.getInstance().sendAttack("RIFLE", LAT, LON + 0.001, 0);
            // Bob starts the new game at full health: one RIFLE hit leaves 100 − 20 = 80.
            assertEquals(80, bob.await("hit").getInt("health"));
        }

        // "time_limit" with an empty scoreboard "[]" gives the time-up reason and the no-players
        // winner text.
        ResultsActivity empty = AppHost.open(ResultsActivity.class, new Intent()
                .putExtra("reason", "time_limit").putExtra("scoreboard", "[]")).get();
        assertEquals("⏰ Время матча истекло", ((TextView) empty.findViewById(R.id.reasonText)).getText().toString());
        assertEquals("Нет участников", ((TextView) empty.findViewById(R.id.winnerText)).getText().toString());
        empty.findViewById(R.id.exitButton).performClick();
        // Exit stops the socket service first, then the location service, then starts
        // StartActivity and finishes.
        assertEquals(ForegroundSocketService.class.getName(), shadowOf(empty).getNextStoppedService().getComponent().getClassName());
        assertEquals(ForegroundLocationService.class.getName(), shadowOf(empty).getNextStoppedService().getComponent().getClassName());
        assertEquals(StartActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void statsPanelMenuOpensInventoryLogsAndExit() throws Exception {
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            RifleActivity rifle = RifleTest.openGame(bob).get();
            String[] expected = {InventoryActivity.class.getName(), LogsActivity.class.getName(), StartActivity.class.getName()};
            // Menu items 0, 1 and 2 open inventory, logs and the start screen, in the order of
            // expected.
            for (int item = 0; item < 3; item++) {
                rifle.findViewById(R.id.menuButton).performClick();
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                MenuItem entry = popup.getMenu().getItem(item);
                // The listener is called directly with the item, as a tap on that menu entry
                // would.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(entry);
                Intent started = shadowOf(rifle).getNextStartedActivity();
                // Implicit intents and death-screen starts are skipped; only the screen the menu
                // item opened is compared.
                while (started.getComponent() == null || started.getComponent().getClassName().contains("Death")) {
                    started = shadowOf(rifle).getNextStartedActivity();
                }
                assertEquals(expected[item], started.getComponent().getClassName());
            }
            // The exit item, the last one tried, also stops the socket service and leaves the
            // socket disconnected.
            assertEquals(ForegroundSocketService.class.getName(),
                    shadowOf(rifle).getNextStoppedService().getComponent().getClassName());
            assertTrue(!SocketManager.getInstance().isConnected());
        }
    }

    @Test
    public void inventoryShowsStoredStatsThenTheServers() throws Exception {
        android.content.SharedPreferences stats = RuntimeEnvironment.getApplication()
                .getSharedPreferences("smartphobos_stats", Context.MODE_PRIVATE);
        // A stored damage of 99 shows before any server data arrives; fields not stored show
        // defaults, such as the drone range of 250 m.
        stats.edit().putInt("rifle_damage", 99).apply();

        InventoryActivity stored = AppHost.open(InventoryActivity.class, null).get();
        assertEquals("99", ((TextView) stored.findViewById(R.id.rifleDamageText)).getText().toString());
        assertEquals("250 м", ((TextView) stored.findViewById(R.id.droneRangeText)).getText().toString());
        assertEquals("Нет активных эффектов", ((TextView) stored.findViewById(R.id.activeEffectsText)).getText().toString());

        // The player picks up a shield lying 2 m from where it stands.
        AppHost.waitUntil("location running", () -> LocationService.getInstance().isRunning());
        // The session is created only once location is running, so the fix below is sent; the 4 m
        // zone puts the one starting powerup close to the player.
        SocketManager.getInstance().createSession(new JSONObject()
                .put("zone", new JSONObject().put("centerLat", LAT).put("centerLon", LON).put("radius", 4))
                .put("spawn", new JSONObject().put("powerups", new JSONObject().put("start", 1))));
        AppHost.feedLocation(LAT, LON);
        AppHost.waitUntil("pickup", () -> ShadowToast.showedToast("✨ Улучшение: 🛡️ Щит +1"));

        InventoryActivity inventory = AppHost.open(InventoryActivity.class, null).get();
        TextView rifleDamage = inventory.findViewById(R.id.rifleDamageText);
        // The server's rifle damage of 20 replaces the stored 99 once its stats arrive.
        AppHost.waitUntil("server stats", () -> "20".equals(rifleDamage.getText().toString()));
        assertEquals("1", ((TextView) inventory.findViewById(R.id.shieldValueText)).getText().toString());
        // After the pickup, the shield is listed as the only active effect.
        assertEquals("• 🛡️ Щит\n", ((TextView) inventory.findViewById(R.id.activeEffectsText)).getText().toString());
        inventory.findViewById(R.id.closeButton).performClick();
        assertTrue(inventory.isFinishing());
    }
}
