/*
 * Robolectric tests for the start screen and the lobby, run against a live game server with other
 * clients created as RemotePlayer. Each test opens LobbyActivity through openLobby, which waits
 * until a player_id is stored, showing registration finished. The tests then act on the session
 * list, the join-by-id form, the password dialog or the create-session dialog, and check the
 * resulting toasts or the Intent that starts RifleActivity. The sessions() helper reads the
 * server's /api/sessions HTTP endpoint directly, to confirm what a created session was stored
 * with.
 */
package com.example.smartphobos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    /**
     * This is the same preferences file the app uses; the tests read player_id from it to detect
     * registration and write player_name to it to set the nickname.
     */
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

    private LobbyActivity openLobby() {
        LobbyActivity lobby = AppHost.open(LobbyActivity.class, null).get();
        // A stored player_id shows the lobby finished registering with the server; actions taken
        // before that could race it.
        AppHost.waitUntil("registered", () -> prefs.getString("player_id", null) != null);
        return lobby;
    }

    private static Intent awaitGameScreen(Activity activity) {
        // Peeking first leaves the Intent in the queue, so a later getNextStartedActivity call
        // still finds it. This lets sessionStateAndFinishWhileInLobby wait for two starts in a
        // row.
        AppHost.waitUntil("game screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RifleActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String createSession(RemotePlayer owner, JSONObject settings) throws Exception {
        // The server answers create_session with session_joined for the creator, and that reply
        // carries the new id.
        owner.emit("create_session", settings);
        return owner.await("session_joined").getString("sessionId");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView lays rows out after the adapter changes, so the helper waits until the row
        // at that position exists instead of reading null.
        AppHost.waitUntil("row " + position, () -> list.getLayoutManager().findViewByPosition(position) != null);
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void playWithAllPermissionsResetsAndOpensLobby() {
        AppHost.grantAllPermissions();
        // The socket is connected and health set to 40 first, so the start button's reset can be
        // seen: the socket disconnected and health back to 100.
        SocketManager.getInstance().connect();
        AppHost.waitUntil("connected", () -> SocketManager.getInstance().isConnected());
        PlayerStatsManager.getInstance().setHealth(40);
        StartActivity start = AppHost.open(StartActivity.class, null).get();
        start.findViewById(R.id.startButton).performClick();
        assertFalse(SocketManager.getInstance().isConnected());
        assertEquals(100, PlayerStatsManager.getInstance().getHealth());
        assertEquals(LobbyActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsOpenSessionsAndRefreshes() throws Exception {
        LobbyActivity lobby = openLobby();
        TextView empty = lobby.findViewById(R.id.emptySessionsText);
        // With no sessions on the server, the empty-list text is the only thing the lobby shows.
        AppHost.waitUntil("empty list shown", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Нет открытых сессий", empty.getText().toString());

        try (RemotePlayer alice = new RemotePlayer("u-alice", "Alice"); RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            // One session has a name and password, the other has neither; this covers both kinds
            // of row.
            String named = createSession(alice, new JSONObject().put("name", "Alpha").put("password", "pw"));
            String unnamed = createSession(bob, new JSONObject());
            RecyclerView list = lobby.findViewById(R.id.sessionsRecyclerView);
            // The lobby refreshes its list without any action from the test; two entries prove
            // both sessions were fetched.
            AppHost.waitUntil("refreshed list", () -> list.getAdapter().getItemCount() == 2);
            assertEquals(View.GONE, empty.getVisibility());

            View first = row(list, 0);
            assertEquals("Alpha", text(first, R.id.sessionNameText));
            assertEquals("ID: " + named, text(first, R.id.sessionIdText));
            // The text is an escaped emoji followed by the player count: one, the creator.
            assertEquals("\uD83D\uDC65 1", text(first, R.id.playersCountText));
            assertEquals(View.VISIBLE, first.findViewById(R.id.passwordIcon).getVisibility());
            View second = row(list, 1);
            // An unnamed session is listed as "Сессия" followed by its id.
            assertEquals("Сессия " + unnamed, text(second, R.id.sessionNameText));
            assertEquals(View.GONE, second.findViewById(R.id.passwordIcon).getVisibility());
        }
    }

    @Test
    public void sessionListErrorsAreShown() throws Exception {
        // The failing server has to bind the port the app already uses, so the port is read from
        // the app's server URL before the real server is stopped.
        int port = URI.create(SocketManager.getServerUrl()).getPort();
        AppHost.stop();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        failing.createContext("/", exchange -> {
            // The 503 status with a length of -1 sends no body, so the lobby has only the status
            // code to show.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        LobbyActivity lobby = AppHost.open(LobbyActivity.class, null).get();
        TextView empty = lobby.findViewById(R.id.emptySessionsText);
        try {
            AppHost.waitUntil("HTTP error", () -> "Ошибка загрузки сессий (код: 503)".equals(empty.getText().toString()));
        } finally {
            failing.stop(0);
        }
        // After the failing server stops, nothing listens on the port, and the message switches to
        // the connection-error form starting with "Ошибка: ".
        AppHost.waitUntil("no server", () -> empty.getText().toString().startsWith("Ошибка: "));
        assertEquals(View.VISIBLE, empty.getVisibility());

        AppHost.start();
        // Restarting the server brings the list back to its empty state, with the text still
        // visible.
        AppHost.waitUntil("server back", () -> "Нет открытых сессий".equals(empty.getText().toString()));
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void joinById() throws Exception {
        try (RemotePlayer alice = new RemotePlayer("u-alice", "Alice")) {
            String id = createSession(alice, new JSONObject().put("name", "Locked").put("password", "pw"));
            LobbyActivity lobby = openLobby();
            EditText idInput = lobby.findViewById(R.id.sessionIdInput);
            EditText passwordInput = lobby.findViewById(R.id.sessionPasswordInput);
            View join = lobby.findViewById(R.id.joinButton);

            join.performClick();
            // An empty id is rejected on the device itself, with no server call, so the toast is
            // there right after the click.
            assertEquals("Введите ID сессии", ShadowToast.getTextOfLatestToast());

            idInput.setText("nope");
            join.performClick();
            // "nope" and a wrong password are rejected by the server; each error toast arrives
            // later, so the test waits for it.
            AppHost.waitUntil("unknown id", () -> ShadowToast.showedToast("Ошибка: Сессия не найдена"));

            idInput.setText(id);
            passwordInput.setText("bad");
            join.performClick();
            AppHost.waitUntil("wrong password", () -> ShadowToast.showedToast("Ошибка: Неверный пароль"));

            passwordInput.setText("pw");
            join.performClick();
            Intent game = awaitGameScreen(lobby);
            assertEquals(id, game.getStringExtra("sessionId"));
            // A player who joins by id is not the owner. The default of true means a missing extra
            // would also fail this check.
            assertFalse(game.getBooleanExtra("isOwner", true));
        }
    }

    @Test
    public void tappingListedSessionAsksPasswordFirst() throws Exception {
        try (RemotePlayer alice = new RemotePlayer("u-alice", "Alice")) {
            String id = createSession(alice, new JSONObject().put("password", "pw"));
            LobbyActivity lobby = openLobby();
            RecyclerView list = lobby.findViewById(R.id.sessionsRecyclerView);
            AppHost.waitUntil("listed", () -> list.getAdapter().getItemCount() == 1);
            // Tapping a password-protected row opens a password dialog instead of joining straight
            // away.
            row(list, 0).performClick();

            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Введите пароль", shadowOf(dialog).getTitle().toString());
            ((EditText) shadowOf(dialog).getView()).setText("pw");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(id, awaitGameScreen(lobby).getStringExtra("sessionId"));
        }
    }

    @Test
    public void createSessionWithZoneMap() throws Exception {
        prefs.edit().putString("player_name", "Neo").apply();
        LobbyActivity lobby = openLobby();
        // The location service has to be running before the fix is fed, or the dialog would have
        // no position to centre its zone on.
        AppHost.waitUntil("location running", () -> LocationService.getInstance().isRunning());
        AppHost.feedLocation(55.75, 37.62);

        lobby.findViewById(R.id.createSessionButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The session name field is prefilled with the player's nickname.
        assertEquals("Neo", ((EditText) dialog.findViewById(R.id.sessionNameInput)).getText().toString());
        MapView mapView = dialog.findViewById(R.id.zoneMap);
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(ready -> map[0] = ready);
        AppHost.waitUntil("map ready", () -> map[0] != null && !map[0].getCircles().isEmpty());
        Circle zone = map[0].getCircles().get(0);
        assertEquals(55.75, zone.getCenter().latitude, 1e-6);
        assertEquals(37.62, zone.getCenter().longitude, 1e-6);
        // The default zone is 500 m in radius, centred on the last fix, with the camera on the
        // same point.
        assertEquals(500, zone.getRadius(), 0);
        assertEquals(55.75, map[0].getCameraPosition().target.latitude, 1e-6);

        // The map shows the zone inside its bounds less 100 px each side. A tap halfway from the
        // middle to the zone's east edge moves the zone there: 250 m east.
        long now = SystemClock.uptimeMillis();
        // The zone fills the map's smaller side less 100 px on each side, so its radius in pixels
        // is (min(width, height) − 200) / 2. Half of that to the right of centre is half the 500 m
        // radius: 250 m east.
        float zoneRadiusPixels = (Math.min(mapView.getWidth(), mapView.getHeight()) - 200) / 2f;
        float x = mapView.getWidth() / 2f + zoneRadiusPixels / 2;
        float y = mapView.getHeight() / 2f;
        // Tapping is done with a down event and an up event 50 ms apart. The check then accepts
        // 250 ± 25 m at a bearing of 90° ± 1°, which is due east.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        float[] moved = new float[2];
        Location.distanceBetween(55.75, 37.62, zone.getCenter().latitude, zone.getCenter().longitude, moved);
        assertEquals(250, moved[0], 25);
        assertEquals(90, moved[1], 1);

        SeekBar radius = dialog.findViewById(R.id.radiusSeek);
        TextView radiusValue = dialog.findViewById(R.id.radiusValue);
        // Progress 500 shows "7.0 км" and sets the circle to 7000 m. Progress 100 shows "100 м",
        // so values under a kilometre are shown in metres.
        radius.setProgress(500);
        assertEquals("7.0 км", radiusValue.getText().toString());
        assertEquals(7000, zone.getRadius(), 0);
        radius.setProgress(100);
        assertEquals("100 м", radiusValue.getText().toString());

        ((EditText) dialog.findViewById(R.id.durationInput)).setText("abc");
        ((EditText) dialog.findViewById(R.id.scoreLimitInput)).setText("3");
        ((EditText) dialog.findViewById(R.id.medStart)).setText("2");
        ((EditText) dialog.findViewById(R.id.powStart)).setText("1");
        // Confirming the dialog creates the session and opens the game screen as its owner.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent game = awaitGameScreen(lobby);
        assertTrue(game.getBooleanExtra("isOwner", false));
        String id = game.getStringExtra("sessionId");

        JSONObject listed = sessions().getJSONObject(0);
        assertEquals(id, listed.getString("id"));
        assertEquals("Neo", listed.getString("name"));
        assertEquals(600, listed.getInt("durationSec"));
        assertEquals(3, listed.getInt("scoreLimit"));
        // No password was entered, so the session has none.
        assertFalse(listed.getBoolean("hasPassword"));
        try (RemotePlayer bob = new RemotePlayer("u-bob", "Bob")) {
            bob.emit("join_session", new JSONObject().put("sessionId", id));
            bob.await("session_joined");
            // Bob's first game_state lists three items: two medkits and one powerup, as set in the
            // start fields.
            assertEquals(3, bob.await("game_state").getJSONArray("items").length());
        }
    }

    @Test
    public void sessionStateAndFinishWhileInLobby() throws Exception {
        LobbyActivity lobby = openLobby();
        // A 2 s duration lets the session end while the test is still waiting on it.
        SocketManager.getInstance().createSession(new JSONObject().put("name", "Short").put("durationSec", 2));
        String id = awaitGameScreen(lobby).getStringExtra("sessionId");

        SocketManager.getInstance().getSessionState();
        // Asking for the session state again opens the game screen a second time for the same
        // session.
        assertEquals(id, awaitGameScreen(lobby).getStringExtra("sessionId"));
        // The session is still viewed from the lobby when it runs out; the finish toast names its
        // id.
        AppHost.waitUntil("finished toast", () -> ShadowToast.showedToast("Сессия " + id + " завершена!"));
    }

    @Test
    public void restartedAppGoesBackToItsRunningSession() throws Exception {
        // An earlier run of the app on this phone joined a session, which still runs.
        String id;
        try (RemotePlayer earlierRun = new RemotePlayer("device-under-test", "Neo")) {
            // Closing the client at the end of this block does not end the session, so the lobby
            // should find it still running.
            id = createSession(earlierRun, new JSONObject());
        }
        // The lobby sends the player back into the session it finds, so the game screen opens
        // without any tap.
        assertEquals(id, awaitGameScreen(openLobby()).getStringExtra("sessionId"));
    }

    private static JSONArray sessions() throws Exception {
        // The endpoint returns a JSON object whose sessions array lists the open sessions, in the
        // order the server gives.
        try (InputStream in = new URL(SocketManager.getServerUrl() + "/api/sessions").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("sessions");
        }
    }
}
