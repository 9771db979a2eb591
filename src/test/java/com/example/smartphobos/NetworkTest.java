/*
 * Robolectric tests for the app's link to the game server: registration when a screen opens,
 * losing and regaining the server, the connect-error toast, the socket log screen, and the start
 * and stop of the two foreground services. LogsActivity is used as the screen that brings up the
 * connection. AppHost stops and starts the server so the tests can watch the app react.
 */
package com.example.smartphobos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.TextView;



import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        AppHost.restart();
        AppHost.grantAllPermissions();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("smartphobos_prefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        AppHost.resetApp();
    }

    @Test
    public void gameScreenConnectsAndRegisters() throws Exception {
        prefs.edit().putString("player_name", "Neo").apply();
        // Health is set to 5 first so that the later value of 100 can only come from the
        // registration reply.
        PlayerStatsManager.getInstance().setHealth(5);
        AppHost.open(LogsActivity.class, null);
        AppHost.waitUntil("registered", () -> prefs.getString("player_id", null) != null);
        AppHost.waitUntil("health from registered", () -> PlayerStatsManager.getInstance().getHealth() == 100);

        // The server knows the device's ANDROID_ID as that player, and the nickname as its name.
        String androidId = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A second client that registers with the device's ANDROID_ID and the same nickname gets
        // the same player id, so the server maps the device id to one player.
        try (RemotePlayer sameDevice = new RemotePlayer(androidId, "Neo")) {
            assertEquals(prefs.getString("player_id", null), sameDevice.playerId);
        }
    }

    @Test
    public void droppedLinkForgetsSessionAndReconnectRegistersAgain() throws Exception {
        LogsActivity activity = AppHost.open(LogsActivity.class, null).get();
        AppHost.waitUntil("registered", () -> prefs.getString("player_id", null) != null);
        SocketManager.getInstance().createSession(new JSONObject().put("name", "Drop"));
        // currentSessionId is set once the server confirms the session; the stop below should
        // clear it.
        AppHost.waitUntil("session started", () -> activity.currentSessionId != null);

        io.socket.client.Socket socket = SocketManager.getInstance().getSocket();
        AppHost.stop();
        AppHost.waitUntil("session forgotten", () -> activity.currentSessionId == null);
        // The screen's retry 5 s later keeps the client that reconnects by itself, not a second one.
        AppHost.runFor(java.time.Duration.ofSeconds(6));
        assertSame(socket, SocketManager.getInstance().getSocket());
        // The stored id is removed, so a new player_id can only appear through registering again
        // after the reconnect.
        prefs.edit().remove("player_id").apply();
        AppHost.start();
        AppHost.waitUntil("registered again", () -> prefs.getString("player_id", null) != null);
        // A logged line ending in get_session_state shows that after registering again the app
        // asks for its session.
        AppHost.waitUntil("session state asked", () -> SocketLogger.getInstance().getLogs().stream()
                .anyMatch(line -> line.endsWith("get_session_state")));
    }

    @Test
    public void connectErrorShowsToast() {
        AppHost.stop();
        AppHost.open(LogsActivity.class, null);
        // With the server stopped, the first connection attempt fails and the screen reports it in
        // a toast.
        AppHost.waitUntil("toast", () -> ShadowToast.showedToast("Cannot connect to server"));
    }

    @Test
    public void logsScreenListsClearsAndCloses() {
        LogsActivity activity = AppHost.open(LogsActivity.class, null).get();
        TextView logs = activity.findViewById(R.id.logsTextView);
        AppHost.waitUntil("connect logged", () -> logs.getText().toString().contains("CONNECTED to server"));

        activity.findViewById(R.id.clearLogsButton).performClick();
        // Clearing leaves the marker line "=== Logs cleared ===" at the end, and lines added
        // afterwards still appear.
        AppHost.waitUntil("cleared", () -> logs.getText().toString().trim().endsWith("=== Logs cleared ==="));
        SocketLogger.getInstance().addLog("after clear");
        AppHost.waitUntil("new line", () -> logs.getText().toString().contains("after clear"));

        activity.findViewById(R.id.cancelButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void foregroundServicesStartOnceAndStopOnQuit() {
        ActivityController<LogsActivity> first = AppHost.open(LogsActivity.class, null);
        // Opening a second screen adds no further start requests; the queue holds exactly one
        // socket service start and one location service start, in that order.
        AppHost.open(LogsActivity.class, null);
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertEquals(ForegroundSocketService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ForegroundLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // Creating each service through Robolectric shows it posts a foreground notification in
        // onCreate.
        ForegroundSocketService socketService = Robolectric.buildService(ForegroundSocketService.class).create().get();
        assertNotNull(shadowOf(socketService).getLastForegroundNotification());
        ForegroundLocationService locationService = Robolectric.buildService(ForegroundLocationService.class).create().get();
        assertNotNull(shadowOf(locationService).getLastForegroundNotification());

        StartActivity start = AppHost.open(StartActivity.class, null).get();
        start.findViewById(R.id.quitButton).performClick();
        // Quitting from the start screen stops the socket service first, then the location
        // service.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ForegroundSocketService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(ForegroundLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        first.get().finish();
    }
}
