/*
 * Shows the lobby screen, where the player lists open game sessions, joins one by ID or by tapping
 * it, or creates a new one with a circular play zone picked on a map. A background thread polls
 * the server's REST endpoint every 5 seconds and fills a RecyclerView. Create and join requests go
 * over the shared SocketManager, whose session_joined, session_error and session_state events open
 * RifleActivity. The isJoining flag is shared by the buttons, dialogs and socket handlers, and
 * blocks new requests while one is pending. The zone centre and radius are kept in fields between
 * dialogs and feed the settings JSON sent on create.
 */
package com.example.smartphobos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity, overriding its network setup and turning its stats panel and crack effect
 * into no-ops for the lobby.
 */
public class LobbyActivity extends BaseActivity {

    private static final String TAG = "LobbyActivity";

    private Button createSessionButton;
    private EditText sessionIdInput;
    private EditText sessionPasswordInput;
    private Button joinButton;
    private RecyclerView sessionsRecyclerView;
    private ProgressBar loadingProgressBar;
    private TextView emptySessionsText;

    final float MIN_RADIUS = 50f;      // минимум — 50 метров
    final float MAX_RADIUS = 1_000_000f; // максимум — 1000 км
    final int SEEKBAR_MAX = 1000; // шаг SeekBar

    private SessionsAdapter sessionsAdapter;
    /**
     * The same list object is handed to the adapter, so the fetch callback must change it in place
     * on the UI thread.
     */
    private List<SessionInfo> availableSessions = new ArrayList<>();

    /**
     * Set when a create or join request goes out. It is cleared by session_joined, session_error,
     * onResume, or a 5-second timer on join paths.
     */
    private boolean isJoining = false;

    // Поля для текущего выбора зоны в диалоге
    private LatLng zoneCenter;
    /**
     * Both zone fields outlive a single dialog, so reopening the create dialog restores the last
     * picked centre and radius.
     */
    private float zoneRadius = 500f; // дефолт 0.5 км

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Socket listeners are registered before the first fetch, so a join reply that arrives
        // early is not missed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lobby);

        initUI();
        setupListeners();
        setupSessionSocketListeners();
        fetchAvailableSessions();

        // Автообновление списка сессий
        startRefreshingSessions();
    }

    @Override
    protected void initNetwork() {

        // Starts the foreground socket and location services, connects the socket, then attaches
        // the base class socket listeners.
        Log.d(TAG, "LobbyActivity: Network init without auto-reconnect");

        // Запускаем фоновые сервисы если они еще не запущены
        startForegroundSocketService();
        startForegroundLocationService();

        // Просто подключаемся если еще не подключены
        SocketManager.getInstance().connect();
        setupSocketListeners();
    }

    @Override
    protected void showStatsPanel() {
        // В LobbyActivity панель статов не отображаем
    }

    private void initUI() {
        createSessionButton = findViewById(R.id.createSessionButton);
        sessionIdInput = findViewById(R.id.sessionIdInput);
        sessionPasswordInput = findViewById(R.id.sessionPasswordInput);
        joinButton = findViewById(R.id.joinButton);
        sessionsRecyclerView = findViewById(R.id.sessionsRecyclerView);
        loadingProgressBar = findViewById(R.id.loadingProgressBar);
        emptySessionsText = findViewById(R.id.emptySessionsText);

        // Taps are ignored while a request is pending, so one tap cannot open a second join
        // dialog.
        sessionsAdapter = new SessionsAdapter(availableSessions, session -> {
            if (!isJoining) {
                showJoinDialog(session);
            }
        });
        sessionsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        sessionsRecyclerView.setAdapter(sessionsAdapter);
    }

    private void setupListeners() {
        createSessionButton.setOnClickListener(v -> {
            if (isJoining) return;
            showCreateSessionDialog();
        });

        joinButton.setOnClickListener(v -> {
            if (isJoining) return;

            String sessionId = sessionIdInput.getText().toString().trim();
            String password = sessionPasswordInput.getText().toString().trim();

            if (sessionId.isEmpty()) {
                Toast.makeText(this, "Введите ID сессии", Toast.LENGTH_SHORT).show();
                return;
            }

            // The flag is raised before sending, and the 5-second timer lowers it even if no
            // session reply ever arrives.
            isJoining = true;
            // An empty password field is sent as null rather than as an empty string.
            joinSession(sessionId, password.isEmpty() ? null : password);

            // Таймаут
            new Handler().postDelayed(() -> isJoining = false, 5000);
        });
    }

    private void setupSessionSocketListeners() {
        // Socket callbacks can run off the main thread, so UI work and flag changes go through
        // runOnUiThread.
        SocketManager.getInstance().on("session_joined", args -> {
            if (args.length > 0) {
                try {
                    // The payload must be a JSONObject with a sessionId string. A missing
                    // sessionId throws JSONException and only clears the flag.
                    JSONObject data = (JSONObject) args[0];
                    String sessionId = data.getString("sessionId");
                    boolean isOwner = data.optBoolean("isOwner", false);

                    runOnUiThread(() -> {
                        isJoining = false;
                        Toast.makeText(this, "Подключено к сессии: " + sessionId, Toast.LENGTH_SHORT).show();
                        openSessionActivity(sessionId, isOwner);
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> isJoining = false);
                }
            }
        });

        SocketManager.getInstance().on("session_error", args -> {
            if (args.length > 0) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    // A missing error field falls back to a generic message.
                    String error = data.optString("error", "Неизвестная ошибка");
                    runOnUiThread(() -> {
                        isJoining = false;
                        Toast.makeText(this, "Ошибка: " + error, Toast.LENGTH_LONG).show();
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> isJoining = false);
                }
            }
        });
    }

    private void fetchAvailableSessions() {
        // The network call runs on its own thread because blocking I/O is not allowed on the main
        // thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String urlString = SocketManager.getServerUrl() + "/api/sessions";
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Connect and read each give up after 5 seconds, and the catch below turns the
                // timeout into an error message.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Accept", "application/json");

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // Lines are joined with no separators, which leaves the JSON body unchanged
                    // for parsing.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    Log.d(TAG, "Sessions response: " + response.toString());

                    JSONObject result = new JSONObject(response.toString());
                    // A response without a sessions array gives an empty list rather than an
                    // error.
                    JSONArray sessions = result.optJSONArray("sessions");

                    List<SessionInfo> newSessions = new ArrayList<>();
                    if (sessions != null) {
                        for (int i = 0; i < sessions.length(); i++) {
                            // Each entry is parsed on its own, so one bad entry is logged and
                            // skipped while the rest still show.
                            try {
                                JSONObject s = sessions.getJSONObject(i);
                                newSessions.add(new SessionInfo(s));
                            } catch (JSONException e) {
                                Log.e(TAG, "Error parsing session: " + e.getMessage());
                            }
                        }
                    }

                    // The list and views may only be touched on the UI thread, so the parsed
                    // result is handed over here.
                    runOnUiThread(() -> {
                        loadingProgressBar.setVisibility(View.GONE);
                        // The list is refilled in place because the adapter holds this same
                        // object, then updateSessions notifies it.
                        availableSessions.clear();
                        availableSessions.addAll(newSessions);
                        sessionsAdapter.updateSessions(availableSessions);
                        // An earlier error may have replaced the text.
                        emptySessionsText.setText("Нет открытых сессий");
                        emptySessionsText.setVisibility(
                                availableSessions.isEmpty() ? View.VISIBLE : View.GONE);
                    });
                } else {
                    // A non-200 code shows the code in the empty-state text and leaves the current
                    // list as it is.
                    Log.e(TAG, "HTTP error: " + responseCode);
                    runOnUiThread(() -> {
                        loadingProgressBar.setVisibility(View.GONE);
                        emptySessionsText.setText("Ошибка загрузки сессий (код: " + responseCode + ")");
                        emptySessionsText.setVisibility(View.VISIBLE);
                    });
                }
            } catch (Exception e) {
                // Any failure, such as a timeout, bad URL or malformed top-level JSON, puts the
                // exception message in the empty-state text.
                Log.e(TAG, "Fetch sessions error: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    loadingProgressBar.setVisibility(View.GONE);
                    emptySessionsText.setText("Ошибка: " + e.getMessage());
                    emptySessionsText.setVisibility(View.VISIBLE);
                });
            } finally {
                // The connection is released on every path, including success, HTTP error and
                // exception.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private void startRefreshingSessions() {
        // Created on the main thread in onCreate, so the runnable runs on the main looper.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The loop reposts itself only while the activity is alive, so finishing or
                // destroying it stops the polling.
                if (!isFinishing() && !isDestroyed()) {
                    fetchAvailableSessions();
                    // The first run happens at once when posted, and each later fetch follows 5
                    // seconds after the previous run.
                    handler.postDelayed(this, 5000);
                }
            }
        });
    }

    private void showCreateSessionDialog() {
        // One-element arrays let the map and seek bar lambdas set and read references that are
        // only known once the map loads.
        final GoogleMap[] pickerMap = new GoogleMap[1];
        final Circle[] goalCircle = new Circle[1];

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Создание сессии");

        View v = getLayoutInflater().inflate(R.layout.dialog_create_session, null);

        // === Карта и радиус ===
        MapView zoneMapView = v.findViewById(R.id.zoneMap);
        SeekBar radiusSeek = v.findViewById(R.id.radiusSeek);
        radiusSeek.setMax(SEEKBAR_MAX);
        // Starts the bar at the stored radius. The default 500 m maps to progress 232, which maps
        // back to about 498 m and snaps to 500.
        radiusSeek.setProgress(radiusToProgress(zoneRadius));

        TextView radiusValue = v.findViewById(R.id.radiusValue);

        // MapView needs its lifecycle calls driven by hand inside a dialog: onCreate here,
        // onResume after show, and onPause and onDestroy on dismiss.
        zoneMapView.onCreate(null);

        // КЛЮЧЕВО — находим корневой ScrollView из нашего layout
        ScrollView scroll = v.findViewById(R.id.createSessionScroll);

        // Stops the dialog's ScrollView and the map's direct parent from taking drag gestures, so
        // panning the map does not scroll the form.
        zoneMapView.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_MOVE:
                    scroll.requestDisallowInterceptTouchEvent(true);
                    // Доп. страховка: также запрещаем перехват внутри AlertDialog
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                // Interception is allowed again when the gesture ends or is cancelled, so the form
                // scrolls normally afterwards.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    scroll.requestDisallowInterceptTouchEvent(false);
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // ВАЖНО: возвращаем false, чтобы карта получала событие движения
            return false;
        });

        // The map loads asynchronously. Until this callback runs, pickerMap and goalCircle stay
        // null and the seek bar skips map updates.
        zoneMapView.getMapAsync(map -> {
            pickerMap[0] = map;
            // The first dialog uses the device location or the fallback point, and later dialogs
            // reuse the last picked centre.
            if (zoneCenter == null) zoneCenter = getStartLatLng();
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(zoneCenter, 16f));
            // Moves to zoom 16 at once, then animates to fit the current circle.
            updateCameraToCircle(pickerMap[0], zoneCenter, zoneRadius);

            // The circle shows the zone, and the seek bar and map clicks later move and resize it.
            goalCircle[0] = map.addCircle(new CircleOptions()
                    .center(zoneCenter)
                    .radius(zoneRadius)
                    .strokeWidth(3f)
                    .strokeColor(0x55FF0000)
                    .fillColor(0x22FF0000));

            // A tap moves only the centre. The radius stays the same and the camera refits around
            // the new circle.
            map.setOnMapClickListener(latLng -> {
                zoneCenter = latLng;
                goalCircle[0].setCenter(zoneCenter);
                updateCameraToCircle(pickerMap[0], zoneCenter, zoneRadius);
            });
        });

        // функция SeekBar
        radiusSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress goes through a logarithmic scale and is then snapped. For example, progress
            // 500 gives about 7071 m, which snaps to 7000 m, and that value is stored, shown and
            // drawn.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // нелинейная шкала
                float logRadius = progressToRadius(progress);

                // применяем “магнит”
                float snapped = snapRadius(logRadius);

                // обновляем реальный радиус
                zoneRadius = snapped;
                radiusValue.setText(formatRadius(zoneRadius));
                // The circle and map may not exist yet if the user drags before the map has
                // loaded.
                if (goalCircle[0] != null) {
                    goalCircle[0].setRadius(zoneRadius);
                }
                if (pickerMap[0] != null && zoneCenter != null) {
                    updateCameraToCircle(pickerMap[0], zoneCenter, zoneRadius);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            // On release the thumb jumps to the snapped radius's position, so the bar matches the
            // shown value.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // везде приводим к snap-значению
                seekBar.setProgress(radiusToProgress(zoneRadius));
            }
        });

        // === Основной UI ===
        EditText sessionNameInput = v.findViewById(R.id.sessionNameInput);
        EditText sessionPasswordInput = v.findViewById(R.id.sessionPasswordInput);
        EditText durationInput = v.findViewById(R.id.durationInput);
        EditText scoreLimitInput = v.findViewById(R.id.scoreLimitInput);

        EditText medStart = v.findViewById(R.id.medStart);
        EditText medMax = v.findViewById(R.id.medMax);
        EditText medInterval = v.findViewById(R.id.medInterval);

        EditText powStart = v.findViewById(R.id.powStart);
        EditText powMax = v.findViewById(R.id.powMax);
        EditText powInterval = v.findViewById(R.id.powInterval);

        EditText minDistP = v.findViewById(R.id.minDistPlayers);
        EditText minDistI = v.findViewById(R.id.minDistItems);
        EditText lifetime = v.findViewById(R.id.lifetime);

        // The session name defaults to the stored player name.
        sessionNameInput.setText(getPlayerName());

        b.setView(v);

        // A non-numeric duration or score limit falls back to 600 s or 10. Spawn fields are parsed
        // later in createSession.
        b.setPositiveButton("Создать", (d, w) -> {
            String name = sessionNameInput.getText().toString().trim();
            String pass = sessionPasswordInput.getText().toString().trim();

            int duration = 600;
            try { duration = Integer.parseInt(durationInput.getText().toString()); } catch (NumberFormatException ignored) {}

            int scoreLimit = 10;
            try { scoreLimit = Integer.parseInt(scoreLimitInput.getText().toString()); } catch (NumberFormatException ignored) {}

            // No timer is set on this path, so the flag waits for a socket reply or the next
            // onResume.
            isJoining = true;

            createSession(
                    name,
                    pass.isEmpty() ? null : pass,
                    duration,
                    scoreLimit,
                    medStart, medMax, medInterval,
                    powStart, powMax, powInterval,
                    minDistP, minDistI, lifetime
            );
        });
        b.setNegativeButton("Отмена", (d, w) -> {});

        AlertDialog dialog = b.show();

        // Resumed only after show, when the dialog's views are attached.
        zoneMapView.onResume();
        // Whatever closes the dialog, the map is paused and destroyed so it does not keep running
        // after the dialog is gone.
        dialog.setOnDismissListener(di -> {
            zoneMapView.onPause();
            zoneMapView.onDestroy();
        });
    }

    /**
     * Builds the settings JSON from the dialog values and the stored zone fields, then sends it
     * over the socket. Spawn fields are parsed here with their own defaults.
     */
    private void createSession(
            String name,
            String password,
            int durationSec,
            int scoreLimit,
            EditText medStart, EditText medMax, EditText medInterval,
            EditText powStart, EditText powMax, EditText powInterval,
            EditText minDistP, EditText minDistI, EditText lifetime
    ) {
        // Карта могла ещё не загрузиться — берём стартовую точку
        if (zoneCenter == null) zoneCenter = getStartLatLng();

        // If a put throws, the catch only logs it, and the settings built so far are still sent.
        JSONObject settings = new JSONObject();
        try {
            if (name != null && !name.isEmpty()) settings.put("name", name);
            // A null password leaves the key out, and an empty name also leaves out the name key.
            if (password != null) settings.put("password", password);

            settings.put("durationSec", durationSec);
            settings.put("scoreLimit", scoreLimit);
            settings.put("mode", "DEATHMATCH");
            settings.put("maxPlayers", 0);

            // === Zone ===
            JSONObject zone = new JSONObject();
            // The zone is a circle: centre in degrees and radius in metres, taken from the picker
            // fields.
            zone.put("type", "circle");
            zone.put("centerLat", zoneCenter.latitude);
            zone.put("centerLon", zoneCenter.longitude);
            zone.put("radius", zoneRadius);

            settings.put("zone", zone);

            // === Spawn ===
            JSONObject spawn = new JSONObject();

            // Empty or invalid spawn fields use these defaults: 5 at start, 15 max, and a 60
            // interval for both medkits and powerups.
            JSONObject medkit = new JSONObject();
            medkit.put("start", parseInt(medStart, 5));
            medkit.put("max", parseInt(medMax, 15));
            medkit.put("interval", parseInt(medInterval, 60));

            JSONObject powerups = new JSONObject();
            powerups.put("start", parseInt(powStart, 5));
            powerups.put("max", parseInt(powMax, 15));
            powerups.put("interval", parseInt(powInterval, 60));

            spawn.put("medkit", medkit);
            spawn.put("powerups", powerups);
            // Minimum spacing defaults to 20 each, and item lifetime defaults to 600 seconds.
            spawn.put("minDistPlayers", parseInt(minDistP, 20));
            spawn.put("minDistItems", parseInt(minDistI, 20));
            spawn.put("lifetimeSec", parseInt(lifetime, 600));

            settings.put("spawn", spawn);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Settings: " + settings.toString());
        SocketManager.getInstance().createSession(settings);
    }

    /**
     * Any parse failure, including empty or non-numeric text, returns the given default.
     * Surrounding spaces also fail because the text is not trimmed.
     */
    private int parseInt(EditText edit, int def) {
        try {
            return Integer.parseInt(edit.getText().toString());
        } catch (Exception e) {
            return def;
        }
    }

    private void joinSession(String sessionId, String password) {
        SocketManager.getInstance().joinSession(sessionId, password);
    }

    /**
     * Password-protected sessions ask for the password first. Open sessions send the join at once.
     */
    private void showJoinDialog(SessionInfo session) {
        if (session.hasPassword) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Введите пароль");

            EditText input = new EditText(this);
            input.setHint("Пароль");
            builder.setView(input);

            builder.setPositiveButton("Подключиться", (dialog, which) -> {
                // The typed password is sent as is, untrimmed, and an empty field is sent as an
                // empty string, not null.
                String password = input.getText().toString();
                isJoining = true;
                joinSession(session.id, password);
                // Clears the flag after 5 seconds if no socket reply has cleared it already.
                new Handler().postDelayed(() -> {
                    if (isJoining) isJoining = false;
                }, 5000);
            });

            builder.setNegativeButton("Отмена", null);
            builder.show();
        } else {
            isJoining = true;
            joinSession(session.id, null);
            new Handler().postDelayed(() -> {
                if (isJoining) isJoining = false;
            }, 5000);
        }
    }
    /**
     * Starts RifleActivity with sessionId and isOwner as extras. The lobby stays on the back stack
     * beneath it.
     */
    private void openSessionActivity(String sessionId, boolean isOwner) {
        Intent intent = new Intent(this, RifleActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("isOwner", isOwner);
        startActivity(intent);
    }

    /**
     * Only logs, so the base class crack effect is never drawn in the lobby.
     */
    @Override
    protected void updateCrackEffect() {
        Log.d(TAG, "updateCrackEffect: suppressed in LobbyActivity");
    }

    @Override
    protected void ensureDamageOverlayAttached() {
        super.ensureDamageOverlayAttached();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back, for example from the game, drops any pending-request state so the buttons
        // work again.
        isJoining = false;
        fetchAvailableSessions();

        // Проверяем находимся ли мы уже в сессии. Attached on every resume, since the game screen
        // takes session_state while it is on top.
        setupSessionStateListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Карта закрывается в диалоге, на Lobby больше не полагаемся
        // A closing lobby gives up session_state before the screen below resumes.
        if (isFinishing()) {
            // Only a lobby that is really finishing drops session_state. A lobby that is just
            // covered keeps it.
            SocketManager.getInstance().off("session_state");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the join and error handlers registered in onCreate.
        SocketManager.getInstance().off("session_joined");
        SocketManager.getInstance().off("session_error");
    }

    // ===== HELPERS =====
    private String getPlayerName() {
        // Falls back to "Player" when no name has been saved.
        SharedPreferences prefs = getSharedPreferences("smartphobos_prefs", Context.MODE_PRIVATE);
        return prefs.getString("player_name", "Player");
    }



    /**
     * Uses the location service's current fix, or a fixed fallback coordinate when there is none.
     */
    private LatLng getStartLatLng() {
        LatLng start = null;
        Location loc = LocationService.getInstance().getCurrentLocation();
        // A fix with latitude or longitude exactly 0 is treated as no fix.
        if (loc != null && loc.getLatitude() != 0 && loc.getLongitude() != 0) {
            start = new LatLng(loc.getLatitude(), loc.getLongitude());
        }
        if (start == null) start = new LatLng(40.7128, -74.0060); // NYC default
        return start;
    }

    /**
     * Exponential mapping: radius = 50 × 20000^t with t = progress/1000. Progress 0 gives 50 m,
     * 500 gives about 7071 m, and 1000 gives 1,000,000 m before snapping.
     */
    private float progressToRadius(int progress) {
        // от 50 м до 1000 км
        float t = progress / (float) SEEKBAR_MAX; // 0.0 … 1.0

        return (float) (MIN_RADIUS * Math.pow(MAX_RADIUS / MIN_RADIUS, t));
    }

    /**
     * 1500 gives "1.5 км" and 750 gives "750 м". Below 1000 the value is cut to a whole number,
     * and the decimal mark follows the default locale.
     */
    private String formatRadius(float meters) {
        if (meters >= 1000) return String.format("%.1f км", meters / 1000f);
        return String.format("%d м", (int) meters);
    }

    /**
     * Snap targets in ascending metres. Because every radius snaps to one of these, the stored
     * radius stays between 50 and 10000 m even though the scale reaches 1000 km.
     */
    private static final float[] SNAP_POINTS = {
            50f,  100f, 200f, 300f, 400f, 500f, 750f, 1000f, 1250f, 1500f, 1750f,
            2000f, 2250f, 2500f, 3000f, 3500f, 4000f, 4500f, 5000f, 6000f, 7000f,
            8000f, 9000f, 10000f
    };

    /**
     * Returns the nearest point by absolute difference. On a tie the strict comparison keeps the
     * smaller, earlier point, so 1125 snaps to 1000.
     */
    private float snapRadius(float raw) {
        float best = SNAP_POINTS[0];
        float bestDiff = Math.abs(raw - best);

        for (float p : SNAP_POINTS) {
            float diff = Math.abs(raw - p);
            if (diff < bestDiff) {
                best = p;
                bestDiff = diff;
            }
        }
        return best;
    }
    /**
     * Inverse of progressToRadius, cut down to a whole number: 500 m gives log(10)/log(20000) ≈
     * 0.2325, so progress 232. 10000 m gives about 535.
     */
    private int radiusToProgress(float radius) {
        double value = Math.log(radius / MIN_RADIUS) / Math.log(MAX_RADIUS / MIN_RADIUS);
        return (int) (value * SEEKBAR_MAX);
    }

    /**
     * Fits the camera to the circle's bounding box, converting metres to degrees. At latitude 0,
     * 500 m is about 0.0045° each way. At latitude 60, cos = 0.5 doubles the longitude span to
     * about 0.009°.
     */
    private void updateCameraToCircle(GoogleMap map, LatLng center, float radius) {
        if (map == null || center == null) return;

        double lat = center.latitude;
        double lon = center.longitude;

        // 1 градус ≈ 111_320 метров по широте
        double latDelta = radius / 111_320f;

        // долгота зависит от широты
        double lonDelta = radius / (111_320f * Math.cos(Math.toRadians(lat)));

        LatLng southwest = new LatLng(lat - latDelta, lon - lonDelta);
        LatLng northeast = new LatLng(lat + latDelta, lon + lonDelta);

        LatLngBounds bounds = new LatLngBounds(southwest, northeast);

        // Padding in pixels around the bounds, so the circle edge is not flush with the map edge.
        int padding = 100;
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }
    /**
     * Listens for the server's session state. When the player is already in a RUNNING session, it
     * reopens the game screen.
     */
    private void setupSessionStateListener() {
        SocketManager.getInstance().on("session_state", args -> {
            if (args.length > 0) {
                try {
                    JSONObject state = (JSONObject) args[0];
                    boolean active = state.optBoolean("active", false);

                    Log.d(TAG, "session_state in LobbyActivity: active=" + active);

                    // When active, sessionId and status are required, and a missing one throws and
                    // is logged. Statuses other than RUNNING are only logged.
                    if (active) {
                        String sessionId = state.getString("sessionId");
                        String status = state.getString("status");

                        Log.d(TAG, "   Already in session: " + sessionId + ", status=" + status);

                        if ("RUNNING".equals(status)) {
                            runOnUiThread(() -> {
                                Toast.makeText(this, "Возврат в активную сессию", Toast.LENGTH_SHORT).show();
                                openSessionActivity(sessionId, state.optBoolean("isOwner", false));
                            });
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing session_state", e);
                }
            }
        });
    }
    /**
     * One entry of the server's sessions array. id and playersCount are required, and a missing
     * one throws so the fetch loop skips that entry.
     */
    private static class SessionInfo {
        String id;
        String name;
        String ownerName;
        int playersCount;
        boolean hasPassword;
        int durationSec;
        int scoreLimit;

        SessionInfo(JSONObject json) throws JSONException {
            id = json.getString("id");
            // An absent name gives null, and bind then shows a name built from the id.
            name = json.optString("name", null);
            ownerName = json.optString("ownerName", "Unknown");
            playersCount = json.getInt("playersCount");
            hasPassword = json.optBoolean("hasPassword", false);
            durationSec = json.optInt("durationSec", 600);
            scoreLimit = json.optInt("scoreLimit", 10);
        }
    }

    /**
     * Inner class, so it can use the activity's layout inflater. It reads from whatever list it
     * was last given.
     */
    private class SessionsAdapter extends RecyclerView.Adapter<SessionsAdapter.ViewHolder> {

        private List<SessionInfo> sessions;
        private OnSessionClickListener listener;

        interface OnSessionClickListener {
            void onClick(SessionInfo session);
        }

        SessionsAdapter(List<SessionInfo> sessions, OnSessionClickListener listener) {
            this.sessions = sessions;
            this.listener = listener;
        }

        /**
         * Swaps the list reference and redraws every row. The fetch callback passes the same list
         * it already holds.
         */
        void updateSessions(List<SessionInfo> newSessions) {
            this.sessions = newSessions;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_session, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            SessionInfo session = sessions.get(position);
            holder.bind(session);
        }

        @Override
        public int getItemCount() {
            return sessions.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView sessionNameText;
            TextView sessionIdText;
            TextView playersCountText;
            TextView passwordIcon;
            View root;

            ViewHolder(View view) {
                super(view);
                root = view;
                sessionNameText = view.findViewById(R.id.sessionNameText);
                sessionIdText = view.findViewById(R.id.sessionIdText);
                playersCountText = view.findViewById(R.id.playersCountText);
                passwordIcon = view.findViewById(R.id.passwordIcon);

                // The position is read at click time. NO_POSITION, which occurs while a row is
                // being removed or changed, is ignored.
                view.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && listener != null) {
                        listener.onClick(sessions.get(position));
                    }
                });
            }

            /**
             * Fills one row, showing the lock view only for password-protected sessions.
             */
            void bind(SessionInfo session) {
                String displayName = session.name;
                if (displayName == null || displayName.isEmpty()) {
                    displayName = "Сессия " + session.id;
                }
                sessionNameText.setText(displayName);
                sessionIdText.setText("ID: " + session.id);
                // Prefixes the player count with a symbol.
                playersCountText.setText("\uD83D\uDC65 " + session.playersCount);
                passwordIcon.setVisibility(session.hasPassword ? View.VISIBLE : View.GONE);
            }
        }
    }
}
