/*
 * Base screen for the game: on creation it starts the socket and location foreground services,
 * connects the shared socket and adds connection and registration listeners, which it records so
 * onDestroy can remove them. On each resume it hides the system bars, subscribes to game_state and
 * session_finished, reconnects if needed, and on screens other than the lobby and logs it shows
 * the stats panel, the damage overlay and item pickup toasts. Each game_state payload is parsed on
 * the socket thread and swapped in on the UI thread, then passed to onGameStateUpdated, which by
 * default drives the nearby drone warning. A finished session clears the session id, stops GPS
 * sending and opens the results screen. Static flags are shared by every screen in the process, so
 * each service is started only once.
 */
package com.example.smartphobos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit the whole network setup from onCreate and can override onGameStateUpdated and
 * onSocketDisconnected to react to server events.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    /**
     * Per instance, so every new screen runs initNetwork once; the static service flags and the
     * connection check keep that from doing the same work twice.
     */
    private boolean isNetworkInitialized = false;
    /**
     * Null means no known session; set on the UI thread by session_started and setCurrentSession,
     * cleared by a disconnect and by session_finished.
     */
    protected String currentSessionId;
    /**
     * This class replaces these three lists whole on the UI thread rather than changing them, so a
     * UI-thread reader always sees one complete game_state snapshot.
     */
    protected List<JSONObject> otherPlayers = new ArrayList<>();
    protected List<JSONObject> otherDrones = new ArrayList<>();
    protected List<JSONObject> otherItems = new ArrayList<>();
    /**
     * Stops repeated resumes from stacking game_state listeners; cleared again by
     * unsubscribeFromGameState in onPause.
     */
    private boolean isGameStateListenerActive = false;
    /**
     * Meters, since they are compared with Location.distanceBetween results: a nearest drone at 45
     * m shows a steady icon, one at 20 m also passes the 30 m check and blinks.
     */
    private static final float DRONE_WARNING_DISTANCE = 100f;
    private static final float DRONE_DANGER_DISTANCE = 30f;
    private long lastDroneWarningVibration = 0;
    private static final long DRONE_WARNING_COOLDOWN = 1500;

    private static boolean isServiceRunning = false;

    /**
     * The overlay singleton; fetched in onCreate and again in ensureDamageOverlayAttached if it is
     * still null.
     */
    protected CrackOverlayManager crackOverlayManager;

    /** The socket this screen's own listeners were added to, and those listeners by event. */
    private Socket listenedSocket;
    /**
     * Keyed by event name, so a later listen call for the same event replaces the stored listener.
     */
    private final Map<String, Emitter.Listener> socketListeners = new HashMap<>();

    /**
     * The flag is static, so only the first screen to call this in the process sends the start
     * request. From API 26 a background-started service has to go through startForegroundService
     * and then call startForeground itself; older versions use plain startService.
     */
    protected void startForegroundSocketService() {
        if (!isSocketServiceRunning) {
            Intent serviceIntent = new Intent(this, ForegroundSocketService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // Set as soon as the request is sent, without waiting for the service to confirm that
            // it started.
            isSocketServiceRunning = true;
            Log.d(TAG, "Foreground socket service started");
        }
    }

    /**
     * Acts only if the shared flag says this process started the service; clearing it lets a later
     * call start it again.
     */
    protected void stopForegroundSocketService() {
        if (isSocketServiceRunning) {
            Intent serviceIntent = new Intent(this, ForegroundSocketService.class);
            stopService(serviceIntent);
            isSocketServiceRunning = false;
            Log.d(TAG, "Foreground socket service stopped");
        }
    }

    /**
     * Static, so it is shared by all BaseActivity instances in the process.
     */
    private static boolean isSocketServiceRunning = false;



    private static boolean isLocationServiceRunning = false;
    private static final int REQUEST_FOREGROUND_LOCATION_PERMISSION = 202;

    /**
     * Same pattern as the socket service, with its own static flag.
     */
    protected void startForegroundLocationService() {
        if (!isLocationServiceRunning) {
            Intent serviceIntent = new Intent(this, ForegroundLocationService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            isLocationServiceRunning = true;
            Log.d(TAG, "Foreground location service started");
        }
    }

    protected void stopForegroundLocationService() {
        if (isLocationServiceRunning) {
            Intent serviceIntent = new Intent(this, ForegroundLocationService.class);
            stopService(serviceIntent);
            isLocationServiceRunning = false;
            Log.d(TAG, "Foreground location service stopped");
        }
    }

    /**
     * The flag is set before any work, so a second call on this instance returns at once. The
     * steps run in order: both services, then the connect request, then the listeners on the
     * socket SocketManager holds.
     */
    protected void initNetwork() {
        if (isNetworkInitialized) {
            Log.d(TAG, "Network already initialized");
            return;
        }

        Log.d(TAG, "Initializing network for " + getClass().getSimpleName());
        isNetworkInitialized = true;

        startForegroundSocketService();
        startForegroundLocationService();

        SocketManager.getInstance().connect();
        setupSocketListeners();
    }

    /**
     * If SocketManager has no socket, no listener is added and nothing is recorded for onDestroy
     * to remove.
     */
    void setupSocketListeners() {
        Socket socket = SocketManager.getInstance().getSocket();
        if (socket == null) {
            Log.e(TAG, "Socket is null, cannot setup listeners");
            return;
        }
        // ------ connection ------
        listen(socket, Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d(TAG, "Connected to server");
                SocketLogger.getInstance().addLog("🟢 CONNECTED to server");
                // Socket callbacks run off the main thread; location start and registration move
                // to the UI thread, and both run again on every connect event.
                runOnUiThread(() -> {
                    startLocationService();
                    registerOnServer();
                });
            }
        });

        listen(socket, Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.w(TAG, "Socket disconnected");
                SocketLogger.getInstance().addLog("🔴 DISCONNECTED from server");
                runOnUiThread(() -> {
                    // Runs before the retry is scheduled, so the session is left and the id
                    // cleared before any reconnect.
                    onSocketDisconnected();
                    // Created inside runOnUiThread, so the Handler posts to the main looper; after
                    // 5 s it reconnects only if nothing has reconnected in the meantime.
                    new Handler().postDelayed(() -> {
                        if (!SocketManager.getInstance().isConnected()) {
                            Log.d(TAG, "Attempting to reconnect...");
                            SocketManager.getInstance().connect();
                        }
                    }, 5000);
                });
            }
        });

        listen(socket, Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.e(TAG, "Socket connection error");
                // The first argument usually carries the error; without one the log says unknown.
                SocketLogger.getInstance().addLog("❌ CONNECT_ERROR: " + (args.length > 0 ? args[0] : "unknown"));
                runOnUiThread(() -> {
                    Toast.makeText(BaseActivity.this, "Cannot connect to server", Toast.LENGTH_LONG).show();
                });
            }
        });

        listen(socket, "reconnecting", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d(TAG, "Socket reconnecting...");
                SocketLogger.getInstance().addLog("⏳ RECONNECTING...");
            }
        });

        // ------ registration ------
        listen(socket, "registered", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // playerId is required, so a payload without it throws and nothing is saved;
                // health defaults to 100 and score to 0.
                if (args.length > 0) {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        String playerId = data.getString("playerId");
                        int health = data.optInt("health", 100);
                        int score = data.optInt("score", 0);
                        // Written from the socket thread; getCurrentPlayerId reads the same key
                        // later.
                        savePlayerId(playerId);
                        runOnUiThread(() -> {
                            PlayerStatsManager.getInstance().setHealth(health);
                            PlayerStatsManager.getInstance().setScore(score);
                        });
                    } catch (Exception e) {
                        // Catches every exception, including a cast failure when the first
                        // argument is not a JSONObject.
                        Log.e(TAG, "Error parsing registered", e);
                    }
                }
            }
        });

        listen(socket, "session_started", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args.length > 0) {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        // A missing sessionId throws before the field is touched; the field itself
                        // is only assigned on the UI thread.
                        String newSessionId = data.getString("sessionId");
                        runOnUiThread(() -> {
                            currentSessionId = newSessionId;
                            SocketLogger.getInstance().addLog("Session started: " + newSessionId);
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        listen(socket, "reconnect", args -> {
            Log.d(TAG, "Socket reconnected");
            SocketLogger.getInstance().addLog("🔄 RECONNECTED to server");
            // After a reconnect the screen registers again and asks for the current session state,
            // so the server sees the player before the state is refreshed.
            runOnUiThread(() -> {
                Toast.makeText(BaseActivity.this, "Reconnected to server", Toast.LENGTH_SHORT).show();

                // ПЕРЕРЕГИСТРИРУЕМСЯ ПОСЛЕ ПЕРЕПОДКЛЮЧЕНИЯ
                registerOnServer();

                // Запрашиваем актуальное состояние
                SocketManager.getInstance().getSessionState();
            });
        });
    }


    /**
     * Adds the listener to the socket and keeps it, so onDestroy can take it off again.
     */
    private void listen(Socket socket, String event, Emitter.Listener listener) {
        socket.on(event, listener);
        // Every call passes the socket read in setupSocketListeners, so one field is enough for
        // onDestroy.
        listenedSocket = socket;
        socketListeners.put(event, listener);
    }

    @Override
    protected void onDestroy() {
        // Removes only the listeners recorded by listen; game_state, item_picked and
        // session_finished are taken off in onPause instead.
        super.onDestroy();
        // The shared socket keeps no listener of a closed screen, so it neither holds the screen
        // nor runs its work, such as a second register, on the next connect.
        if (listenedSocket != null) {
            for (Map.Entry<String, Emitter.Listener> entry : socketListeners.entrySet()) {
                listenedSocket.off(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Does nothing while disconnected. Otherwise it sends the device ANDROID_ID as userId and the
     * saved nickname from StartActivity; the server replies with registered, which stores the
     * playerId.
     */
    protected void registerOnServer() {
        Log.d(TAG, "registerOnServer called");
        SocketLogger.getInstance().addLog("📤 Sending register request");

        if (!SocketManager.getInstance().isConnected()) {
            Log.w(TAG, "Cannot register - socket not connected");
            SocketLogger.getInstance().addLog("❌ Cannot register - socket not connected");
            return;
        }

        JSONObject data = new JSONObject();
        try {
            // From Android 8 this value depends on the app signing key and the device user, so it
            // stays the same across reinstalls of the same signed app.
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String username = StartActivity.getPlayerNickname(this);
            data.put("userId", androidId);
            data.put("username", username);
            SocketManager.getInstance().emit("register", data);
            Log.d(TAG, "✅ Register message sent to server");
            SocketLogger.getInstance().addLog("✅ Register message sent, userId=" + androidId);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
            SocketLogger.getInstance().addLog("❌ Register JSON error: " + e.getMessage());
        }
    }

    /**
     * If the service is already running, nothing happens. Without a connection it retries once
     * after 1 s and then gives up; the next connect event calls this again.
     */
    protected void startLocationService() {
        Log.d(TAG, "startLocationService called");

        if (LocationService.getInstance().isRunning()) {
            Log.d(TAG, "LocationService already running");
            return;
        }

        if (!SocketManager.getInstance().isConnected()) {
            Log.w(TAG, "Socket not connected, waiting...");
            // Made on the calling thread's looper, which is the main one in both calls shown here.
            new Handler().postDelayed(() -> {
                if (SocketManager.getInstance().isConnected()) {
                    LocationService.getInstance().start(this);
                }
            }, 1000);
            return;
        }

        LocationService.getInstance().start(this);
    }

    /**
     * Hook for subclasses; it tells the server the player left only when a session id is known,
     * and then clears that id.
     */
    protected void onSocketDisconnected() {
        if (currentSessionId != null) {
            SocketManager.getInstance().leaveSession();
            currentSessionId = null;
        }
    }

    protected View statsPanel;

    /**
     * Runs on every resume. The panel goes into the window's content FrameLayout and bringToFront
     * puts it above the screen's own views; the crack overlay is then redrawn for the current
     * health.
     */
    protected void showStatsPanel() {
        FrameLayout rootLayout = findViewById(android.R.id.content);
        statsPanel = PlayerStatsManager.getInstance().attachToActivity(this, rootLayout);
        PlayerStatsManager.getInstance().setCurrentActivity(this);
        if (statsPanel != null) {
            statsPanel.setVisibility(View.VISIBLE);
            statsPanel.bringToFront();
            PlayerStatsManager.getInstance().setupMenuButton(this, statsPanel);
        }
        updateCrackEffect();
    }

    /**
     * Only a panel that is still attached is hidden; GONE also removes it from the layout.
     */
    protected void hideStatsPanel() {
        if (statsPanel != null && statsPanel.getParent() != null) {
            statsPanel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initNetwork so the overlay manager exists before any server event can touch
        // it.
        crackOverlayManager = CrackOverlayManager.getInstance();
        initNetwork();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume because the system shows the bars again after focus changes or
        // dialogs.
        hideSystemUI();
        subscribeToGameState();
        setupSessionFinishedListener();

        if (!SocketManager.getInstance().isConnected()) {
            Log.d(TAG, "Socket not connected, reconnecting...");
            SocketManager.getInstance().connect();
        }

        // The lobby and logs screens get no stats panel, damage overlay or item pickup toasts.
        if (!(this instanceof LobbyActivity) && !(this instanceof LogsActivity)) {
            showStatsPanel();
            ensureDamageOverlayAttached();
            setupItemPickedListener();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // A screen that is not in front gets no game_state updates; onResume subscribes again. off
        // with only the event name removes every game_state listener on the socket, and the next
        // screen adds its own in its later onResume.
        unsubscribeFromGameState();
        // A closing screen gives up its shared events before the screen below resumes and attaches
        // its own again; in onDestroy this would remove the ones the screen below has just added.
        if (isFinishing()) {
            SocketManager.getInstance().off("item_picked");
            SocketManager.getInstance().off("session_finished");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onResume checks the connection again, so the socket is asked to connect at either point.
        if (!SocketManager.getInstance().isConnected()) {
            SocketManager.getInstance().connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Attaches the overlay to this screen each time it resumes, fetching the singleton first if
     * onCreate has not set it.
     */
    protected void ensureDamageOverlayAttached() {
        if (crackOverlayManager == null) {
            crackOverlayManager = CrackOverlayManager.getInstance();
        }
        crackOverlayManager.attachToActivity(this);
    }

    protected void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        // Sticky immersive mode: the bars stay hidden, and a swipe shows them only for a short
        // time.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    protected void showSystemUI() {
        View decorView = getWindow().getDecorView();
        // Keeps the layout flags and drops only the hide flags, so the content does not shift when
        // the bars come back.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * Health comes from PlayerStatsManager; without an overlay manager nothing is drawn.
     */
    protected void updateCrackEffect() {
        if (crackOverlayManager != null) {
            int health = PlayerStatsManager.getInstance().getHealth();
            crackOverlayManager.updateCracks(health);
        }
    }

    public void resetGameState() {
        // Stats are reset first, so the cracks are redrawn for the reset health.
        PlayerStatsManager.getInstance().reset();
        updateCrackEffect();
        // As Play does: the next game sends positions again.
        LocationService.getInstance().resumeGpsSending();

        // The panel is shown again and refreshed only if this screen has already created it.
        if (statsPanel != null) {
            statsPanel.setVisibility(View.VISIBLE);
            PlayerStatsManager.getInstance().updateUI();
        }
    }

    public void startDeathActivityForResult(Intent intent) {
        // The result comes back to this screen's onActivityResult with request code 1001.
        startActivityForResult(intent, 1001);
    }

    /**
     * If there is no socket yet the flag stays false, so the next resume tries again.
     */
    protected void subscribeToGameState() {
        if (isGameStateListenerActive) return;
        Socket socket = SocketManager.getInstance().getSocket();
        if (socket != null) {
            socket.on("game_state", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    if (args.length > 0) {
                        try {
                            JSONObject data = (JSONObject) args[0];
                            // players and drones are required and are read before the new lists
                            // are built. A payload without them throws and leaves the previous
                            // lists intact. items is optional, and a missing array means no items.
                            JSONArray players = data.getJSONArray("players");
                            JSONArray drones = data.getJSONArray("drones");
                            // Returns null when items is missing, which the loop below treats as
                            // an empty list.
                            JSONArray items = data.optJSONArray("items");

                            // New lists are filled here on the socket thread and only put in
                            // place on the UI thread, so no list is changed while it is read.
                            List<JSONObject> newPlayers = new ArrayList<>();
                            List<JSONObject> newDrones = new ArrayList<>();
                            List<JSONObject> newItems = new ArrayList<>();

                            for (int i = 0; i < players.length(); i++) {
                                newPlayers.add(players.getJSONObject(i));
                            }
                            for (int i = 0; i < drones.length(); i++) {
                                newDrones.add(drones.getJSONObject(i));
                            }
                            if (items != null) {
                                for (int i = 0; i < items.length(); i++) {
                                    newItems.add(items.getJSONObject(i));
                                }
                            }

                            // The three fields are swapped together, so the hook never sees
                            // players from one update and drones from another.
                            runOnUiThread(() -> {
                                otherPlayers = newPlayers;
                                otherDrones = newDrones;
                                otherItems = newItems;
                                // Called with the fields just assigned, so subclasses and getters
                                // see the same lists.
                                onGameStateUpdated(otherPlayers, otherDrones, otherItems);
                            });

                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing game_state", e);
                        }
                    }
                }
            });
            isGameStateListenerActive = true;
        }
    }

    /**
     * The flag is cleared even without a socket, so the next subscribe adds a fresh listener.
     */
    protected void unsubscribeFromGameState() {
        if (!isGameStateListenerActive) return;
        Socket socket = SocketManager.getInstance().getSocket();
        if (socket != null) {
            socket.off("game_state");
        }
        isGameStateListenerActive = false;
    }

    /**
     * The default only updates the drone warning; an override that skips super loses it.
     */
    protected void onGameStateUpdated(List<JSONObject> players, List<JSONObject> drones, List<JSONObject> items) {
        checkNearbyDrones();
    }

    protected List<JSONObject> getOtherPlayers() {
        return otherPlayers;
    }

    protected List<JSONObject> getOtherDrones() {
        return otherDrones;
    }

    protected List<JSONObject> getOtherItems() {
        return otherItems;
    }

    /**
     * With no drones the icon is hidden. Without a location fix it returns and leaves the icon as
     * it was. Drones flagged isMine and entries with no usable coordinates are skipped. For drones
     * at 120 m and 25 m the minimum is 25, which is below 30 and blinks. If every drone is the
     * player's own, the minimum stays Float.MAX_VALUE and the icon is hidden.
     */
    protected void checkNearbyDrones() {
        if (otherDrones.isEmpty()) {
            updateDroneWarningUI(Float.MAX_VALUE);
            return;
        }

        Location myLocation = LocationService.getInstance().getCurrentLocation();
        if (myLocation == null) return;

        float minDistance = Float.MAX_VALUE;

        for (JSONObject drone : otherDrones) {
            try {
                if (drone.optBoolean("isMine", false)) continue;
                double droneLat = drone.getDouble("lat");
                double droneLon = drone.getDouble("lon");

                // distanceBetween writes the distance in meters to the first slot; later slots
                // would hold bearings, which this code does not need.
                float[] results = new float[1];
                Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(),
                        droneLat, droneLon, results);
                float distance = results[0];

                if (distance < minDistance) {
                    minDistance = distance;
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing drone location", e);
            }
        }

        updateDroneWarningUI(minDistance);
    }

    private void updateDroneWarningUI(float minDistance) {
        // Called from the UI thread by onGameStateUpdated, so runOnUiThread runs it at once;
        // without an icon from PlayerStatsManager nothing changes.
        runOnUiThread(() -> {
            TextView warningIcon = PlayerStatsManager.getInstance().getDroneWarningIcon();
            if (warningIcon == null) return;

            if (minDistance <= DRONE_WARNING_DISTANCE) {
                warningIcon.setVisibility(View.VISIBLE);

                if (minDistance <= DRONE_DANGER_DISTANCE) {
                    warningIcon.setText("⚠️");
                    warningIcon.setTextColor(0xFFFF4444);
                    // Each update in the danger range starts a new blink animation on the icon.
                    warningIcon.startAnimation(getBlinkAnimation());
                } else {
                    warningIcon.setText("⚠️");
                    warningIcon.setTextColor(0xFFFFAA00);
                    warningIcon.clearAnimation();
                }
            } else {
                warningIcon.setVisibility(View.GONE);
                warningIcon.clearAnimation();
            }
        });
    }

    /**
     * Fades alpha from 1 to 0.2 over 300 ms and back again without end, so one full blink takes
     * 600 ms.
     */
    private android.view.animation.Animation getBlinkAnimation() {
        android.view.animation.Animation anim = new android.view.animation.AlphaAnimation(1.0f, 0.2f);
        anim.setDuration(300);
        anim.setRepeatMode(android.view.animation.Animation.REVERSE);
        anim.setRepeatCount(android.view.animation.Animation.INFINITE);
        return anim;
    }

    private void savePlayerId(String playerId) {
        // Same preferences file and key that getCurrentPlayerId reads; apply writes to disk in the
        // background.
        SharedPreferences prefs = getSharedPreferences("smartphobos_prefs", MODE_PRIVATE);
        prefs.edit().putString("player_id", playerId).apply();
    }

    protected void setCurrentSession(String sessionId) {
        currentSessionId = sessionId;
    }

    protected String getCurrentSession() {
        return currentSessionId;
    }

    public String getCurrentPlayerId() {
        SharedPreferences prefs = getSharedPreferences("smartphobos_prefs", MODE_PRIVATE);
        // Null until the first registered event has saved a playerId.
        return prefs.getString("player_id", null);
    }

    /**
     * Настраивает слушатель для подбора предметов
     */
    private void setupItemPickedListener() {
        // Added on every resume of a game screen; per the note on session_finished, SocketManager
        // keeps one listener per event, so the new one replaces the old. itemId and type are
        // required, and a payload missing either throws and shows nothing.
        SocketManager.getInstance().on("item_picked", args -> {
            if (args.length > 0) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    String itemId = data.getString("itemId");
                    String type = data.getString("type");
                    JSONObject effect = data.optJSONObject("effect");

                    String message = "";
                    // For any other type, or when effect is missing, the message stays empty.
                    if ("medkit".equals(type) && effect != null) {
                        int heal = effect.optInt("heal", 0);
                        message = "💊 Аптечка: +" + heal + " HP!";
                    } else if ("powerup".equals(type) && effect != null) {
                        String effectType = effect.optString("effectType", "");
                        int value = effect.optInt("value", 0);
                        message = "✨ Улучшение: " + getEffectDisplayName(effectType, value);
                    }

                    String finalMessage = message;
                    runOnUiThread(() -> {
                        Toast.makeText(BaseActivity.this, finalMessage, Toast.LENGTH_SHORT).show();
                        SocketLogger.getInstance().addLog("item_picked", type + ": " + finalMessage);
                    });

                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing item_picked", e);
                }
            }
        });
    }

    /**
     * Unknown types return the raw effectType. drone_recharge and zeus_cooldown use the absolute
     * value, so zeus_cooldown with -500 or 500 both read as a 500 ms cut.
     */
    private String getEffectDisplayName(String effectType, int value) {
        switch (effectType) {
            case "shield": return "🛡️ Щит +1";
            case "extra_health": return "❤️ +" + value + " HP";
            case "drone_battery": return "🔋 Батарея дрона: +" + value + "%";
            case "drone_radius": return "💢 Радиус взрыва: +" + value + " м";
            case "drone_health": return "❤️ Здоровье дрона: +" + value;
            case "drone_damage": return "💥 Урон дрона: +" + value;
            case "drone_range": return "📡 Дальность дрона: +" + value + " м";
            case "drone_max_count": return "📦 Макс. дронов: +" + value;
            case "drone_recharge": return "🔄 Перезарядка дрона: " + Math.abs(value) + " сек";
            case "rifle_damage": return "🔫 Урон винтовки: +" + value;
            case "rifle_distance": return "🔫 Дальность винтовки: +" + value + " м";
            case "zeus_damage": return "⚡ Урон Зевса: +" + value;
            case "zeus_cooldown": return "⚡ Кулдаун Зевса: -" + Math.abs(value) + " мс";
            default: return effectType;
        }
    }

    /**
     * Настраивает слушатель для завершения сессии
     */
    protected void setupSessionFinishedListener() {
        // Attached on every resume: SocketManager keeps one listener per event, so this replaces
        // the previous one. onPause removes the event with off when the screen closes.
        SocketManager.getInstance().on("session_finished", args -> {
            if (args.length > 0) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    // sessionId, reason and scoreboard are all required; a payload missing one
                    // throws and nothing is changed.
                    String sessionId = data.getString("sessionId");
                    String reason = data.getString("reason");
                    JSONArray scoreboard = data.getJSONArray("scoreboard");

                    runOnUiThread(() -> {
                        // Clearing the session and stopping GPS happen on every screen, including
                        // results and lobby, before those two return early.
                        currentSessionId = null;
                        LocationService.getInstance().stopGpsSending();
                        if (BaseActivity.this instanceof ResultsActivity) {
                            SocketLogger.getInstance().addLog("BaseActivity", "Session finished, but already on ResultsActivity");
                            return;
                        }
                        if (BaseActivity.this instanceof LobbyActivity) {
                            Toast.makeText(BaseActivity.this,
                                    "Сессия " + sessionId + " завершена!",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Переходим на ResultsActivity
                        Intent intent = new Intent(BaseActivity.this, ResultsActivity.class);
                        intent.putExtra("sessionId", sessionId);
                        intent.putExtra("reason", reason);
                        intent.putExtra("scoreboard", scoreboard.toString());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    });

                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing session_finished", e);
                }
            }
        });
    }
}
