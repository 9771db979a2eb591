/*
 * Takes game events arriving over the socket, turns their JSON payloads into player-state updates,
 * and shows their on-screen effects in whichever activity is registered. registerActivity stores
 * the activity and attaches one handler per event name to SocketManager. Each handler parses its
 * payload inside the socket callback, then posts UI work to mainHandler. Defaults show toasts, a
 * red flash with vibration, or open DeathActivity. state_sync also writes stats, consumables,
 * effects and drones into the "smartphobos_stats" preferences file. Events are dropped while no
 * activity is registered, so registerActivity must run before they can take effect.
 */
package com.example.smartphobos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Глобальный менеджер для обработки игровых событий.
 * Обеспечивает надёжную обработку события you_died и открытие DeathActivity.
 */
public class GameEventManager {

    private static final String TAG = "GameEventManager";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static GameEventManager instance;
    /**
     * Used as the Context for toasts, preferences and startActivity. Each handler and default
     * method checks it for null and drops its work when no activity is attached.
     */
    private Activity currentActivity;
    private Handler mainHandler;

    private boolean ignoreDeathEvents = false;

    private long lastResurrectTime = 0;

    // Слушатели
    private OnAttackResultListener attackResultListener;
    private OnHitListener hitListener;
    private OnEnemyDiedListener enemyDiedListener;
    /**
     * When set, it replaces the default DeathActivity launch for you_died. The same goes for
     * enemyDiedListener and the kill toast.
     */
    private OnYouDiedListener youDiedListener;
    /**
     * Called at the end of each state_sync, after the preferences have been written.
     */
    private OnStateSyncListener stateSyncListener;

    private GameEventManager() {
        // The no-argument Handler binds to the looper of the thread that builds the instance. The
        // first getInstance call must therefore happen on the main thread, or posted toasts and
        // activity starts will run elsewhere.
        mainHandler = new Handler();
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each build an instance.
     */
    public static synchronized GameEventManager getInstance() {
        if (instance == null) {
            instance = new GameEventManager();
        }
        return instance;
    }

    /**
     * Привязать Activity к менеджеру
     */
    public void registerActivity(Activity activity) {
        Log.d(TAG, "registerActivity called: " + activity.getClass().getSimpleName());
        // Re-registering the same activity attaches its handlers again, since a screen that
        // closed over it may have taken some. SocketManager keeps one handler per event, so they
        // replace the earlier ones and do not stack.
        if (currentActivity == activity) {
            Log.d(TAG, "Same activity, updating reference");
            setupListeners();
            return;
        }
        // Detaches the previous activity's handlers and clears its reference before the new
        // activity is stored and handlers are attached again.
        unregisterActivity();
        currentActivity = activity;
        setupListeners();
    }

    /**
     * Отвязать Activity (когда она уничтожается)
     */
    public void unregisterActivity() {
        // Cleared first, so a handler that still fires during detachment fails its currentActivity
        // check and drops the event.
        currentActivity = null;
        // Удаляем слушатели
        SocketManager.getInstance().off("attack_result");
        SocketManager.getInstance().off("hit");
        SocketManager.getInstance().off("enemy_died");
        SocketManager.getInstance().off("you_died");
        SocketManager.getInstance().off("drone_destroyed");
        SocketManager.getInstance().off("drone_recharged");
    }

    /**
     * Настройка всех слушателей событий
     */
    private void setupListeners() {

        // ===== attack_result =====
        SocketManager.getInstance().on("attack_result", args -> {
            // Logged before the activity check, so receipt shows in the log even when the event is
            // then dropped.
            Log.d(TAG, "✅ attack_result RECEIVED! args length: " + args.length);
            if (args.length > 0) {
                Log.d(TAG, "args[0]: " + args[0].toString());
            }

            if (args.length > 0 && currentActivity != null) {
                try {
                    JSONObject data = (JSONObject) args[0];

                    // "hit" is required: getBoolean throws JSONException when it is missing, and
                    // the whole event is only logged.
                    boolean success = data.getBoolean("hit");

                    // -1 marks a missing score, so the stored score changes only when the server
                    // sent a value of 0 or more.
                    int attackerScore = data.optInt("attackerScore", -1);
                    if (attackerScore >= 0) {
                        PlayerStatsManager.getInstance().setScore(attackerScore);
                    }

                    // Optional fields fall back to defaults instead of failing the event.
                    String weaponType = data.optString("type", "RIFLE");
                    int damage = data.optInt("damage", 0);
                    boolean targetDied = data.optBoolean("targetDied", false);
                    String targetName = data.optString("targetName", "unknown");
                    double distance = data.optDouble("distance", 0);

                    mainHandler.post(() -> {
                        // Сообщение о попадании показываем, только если цель не погибла
                        if (!targetDied) {
                            // showDefaultAttackResult also skips the toast for kills, so both
                            // checks agree. A miss still reaches it, to be logged with no toast.
                            showDefaultAttackResult(success, weaponType, damage, targetDied,
                                    attackerScore, targetName, distance);
                        }
                    });

                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing attack result", e);
                }
            }
        });
        // ===== hit =====
        SocketManager.getInstance().on("hit", args -> {
            if (args.length > 0 && currentActivity != null) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    // attackerName, damage and health are required, and any of them missing drops
                    // the event.
                    String attackerName = data.getString("attackerName");
                    String type = data.optString("type", "BASIC");
                    int damage = data.getInt("damage");
                    int health = data.getInt("health");
                    boolean died = data.optBoolean("died", false);
                    double distance = data.optDouble("distance", 0);

                    if (currentActivity instanceof BaseActivity) {
                        // Overload that also receives the BaseActivity, used only when the screen
                        // is one.
                        PlayerStatsManager.getInstance().setHealth(health, (BaseActivity) currentActivity);
                        PlayerStatsManager.getInstance().setDead(died);
                    } else {
                        PlayerStatsManager.getInstance().setHealth(health);
                        PlayerStatsManager.getInstance().setDead(died);
                    }
                    PlayerStatsManager.getInstance().setDead(died);

                    // Health is written on the callback thread before the posted visual effects
                    // run.
                    mainHandler.post(() -> showDefaultHit(attackerName, type, damage, health, died, distance));
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing hit", e);
                }
            }
        });

        // ===== enemy_died =====
        SocketManager.getInstance().on("enemy_died", args -> {
            if (args.length > 0 && currentActivity != null) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    // targetName is required, so a payload without it produces neither a toast nor
                    // a listener call.
                    String targetName = data.getString("targetName");

                    mainHandler.post(() -> {
                        if (enemyDiedListener != null) {
                            enemyDiedListener.onEnemyDied(targetName);
                        } else {
                            showDefaultEnemyDied(targetName);
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing enemy_died", e);
                }
            }
        });

        // ===== you_died =====
        SocketManager.getInstance().on("you_died", args -> {
            if (args.length > 0 && currentActivity != null) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    // resurrectDistance is required: without it, parsing fails and no
                    // DeathActivity opens from this event.
                    double distance = data.getDouble("resurrectDistance");

                    mainHandler.post(() -> {
                        if (youDiedListener != null) {
                            youDiedListener.onYouDied(distance);
                        } else {
                            showDefaultYouDied(distance);
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing you_died", e);
                }
            }
        });

        // ===== drone_destroyed =====
        SocketManager.getInstance().on("drone_destroyed", args -> {
            if (args.length > 0 && currentActivity != null) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    String droneId = data.getString("droneId");
                    String ownerName = data.optString("ownerName", "Unknown");
                    // A missing destroyedBy falls back to "system", which
                    // showDefaultDroneDestroyed suppresses, so such payloads show nothing.
                    String destroyedBy = data.optString("destroyedBy", "system");
                    String reason = data.optString("reason", "");
                    boolean yourDrone = data.optBoolean("yourDrone", false);

                    mainHandler.post(() -> showDefaultDroneDestroyed(droneId, ownerName, destroyedBy, reason, yourDrone));
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing drone_destroyed", e);
                }
            }
        });

        // ===== state_sync =====
        SocketManager.getInstance().on("state_sync", args -> {
            if (args.length > 0 && currentActivity != null) {
                try {
                    JSONObject data = (JSONObject) args[0];

                    // -1 marks a missing health or score so that the posted block can skip those
                    // updates.
                    int health = data.optInt("health", -1);
                    int score = data.optInt("score", -1);
                    // Defaults to false, so a payload without isDead marks the player alive when
                    // setDead runs below.
                    boolean isDead = data.optBoolean("isDead", false);
                    JSONObject lastDeathPos = data.optJSONObject("lastDeathPos");

                    // Статы, консьюмеры, эффекты, дроны
                    JSONObject stats = data.optJSONObject("stats");
                    JSONObject consumables = data.optJSONObject("consumables");
                    JSONArray activeEffects = data.optJSONArray("effects");
                    JSONArray drones = data.optJSONArray("drones");
                    // A JSON null reads back as the text "null" from optString, so the check below
                    // rejects both an absent and a null id.
                    String activeDroneId = data.optString("activeDroneId", null);

                    // All state writes happen inside this posted block, in order: health, score,
                    // death flag, preferences, listener, then DeathActivity.
                    mainHandler.post(() -> {
                        // Обновляем здоровье
                        if (health >= 0) {
                            PlayerStatsManager.getInstance().setHealth(health);
                            // Refreshes the crack overlay after the new health is stored, so it
                            // reflects the synced value.
                            if (currentActivity instanceof BaseActivity) {
                                ((BaseActivity) currentActivity).updateCrackEffect();
                            }
                        }

                        // Обновляем счёт
                        if (score >= 0) {
                            PlayerStatsManager.getInstance().setScore(score);
                        }

                        // Устанавливаем состояние "мёртв"
                        PlayerStatsManager.getInstance().setDead(isDead);

                        // Сохраняем статы в SharedPreferences
                        if (stats != null) {
                            saveStatsToPreferences(stats);
                        }

                        // Сохраняем консьюмеры
                        if (consumables != null) {
                            saveConsumablesToPreferences(consumables);
                        }

                        // Сохраняем эффекты
                        if (activeEffects != null) {
                            saveEffectsToPreferences(activeEffects);
                        }

                        // Сохраняем дронов
                        if (drones != null) {
                            saveDronesToPreferences(drones);
                        }

                        // Сохраняем активный дрон
                        if (activeDroneId != null && !activeDroneId.equals("null")) {
                            saveActiveDroneId(activeDroneId);
                        }

                        // Уведомляем listener
                        if (stateSyncListener != null) {
                            // The listener receives -1 for a health or score the payload lacked.
                            // Preferences were just written with apply, whose in-memory update
                            // makes them readable here.
                            stateSyncListener.onStateSync(health, score, isDead, lastDeathPos);
                        }

                        // Если игрок убит - открываем DeathActivity
                        if (isDead && currentActivity != null && !(currentActivity instanceof DeathActivity)) {
                            LocationService.getInstance().stopGpsSending();
                            showDefaultYouDied(0);
                        }
                    });

                    // Runs on the callback thread, before the posted block, so the log entry can
                    // precede the state it describes.
                    SocketLogger.getInstance().addLog("state_sync",
                            String.format("health=%d, score=%d, isDead=%s, hasStats=%s, hasConsumables=%s",
                                    health, score, isDead, stats != null, consumables != null));

                } catch (Exception e) {
                    Log.e(TAG, "Error parsing state_sync", e);
                }
            }
        });
    }

    // ============================================
    // Дефолтные обработчики
    // ============================================

    private void showDefaultDroneDestroyed(String droneId, String droneOwner, String destroyedBy, String method, boolean isMyDrone) {
        if (currentActivity == null) return;

        // "system" is also the fallback when the payload had no destroyedBy.
        if ("system".equals(destroyedBy)) {
            return; // уничтожение системой не показываем
        }

        SocketLogger.getInstance().addLog("drone_destroyed", String.format("drone=%s, owner=%s, destroyedBy=%s, weapon=%s", droneId, droneOwner, destroyedBy, method));

        // yourDrone picks the message: your own loss names the destroyer, while another player's
        // loss credits the destroyer with a point.
        if (isMyDrone) {
            // Ваш дрон уничтожен
            Toast.makeText(currentActivity,
                    String.format("💥 Ваш дрон уничтожил %s", destroyedBy),
                    Toast.LENGTH_LONG).show();
        } else {
            // Чужой дрон уничтожен
            Toast.makeText(currentActivity,
                    String.format("🎯 Дрон %s уничтожен!\n%s +1 очко", droneOwner, destroyedBy),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showDefaultAttackResult(boolean hit, String weaponType, int damage,
                                         boolean targetDied, int score, String targetName, double distance) {
        if (currentActivity == null) return;

        // Every result is logged, hit or miss; only the toast below is conditional.
        SocketLogger.getInstance().addLog("attack_result",
                String.format("hit=%s, type=%s, damage=%d, target=%s, distance=%.1fm",
                        hit, weaponType, damage, targetName, distance));

        if (hit && !targetDied) {
            // Distance is rounded to one decimal: 123.456 gives "Дистанция: 123.5м".
            String msg = String.format("💥 ПОПАДАНИЕ в %s\nДистанция: %.1fм\nУрон: %d",
                    targetName, distance, damage);
            Toast.makeText(currentActivity, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs in order: log, damage flash, DeathActivity if the hit was fatal, health write, red
     * background, then a 50 ms vibration.
     */
    private void showDefaultHit(String attackerName, String type, int damage, int health, boolean died, double distance) {
        if (currentActivity == null) return;

        SocketLogger.getInstance().addLog("hit",
                String.format("attacker=%s, damage=%d, health=%d, died=%s", attackerName, damage, health, died));

        // Вспышка урона
        if (currentActivity instanceof BaseActivity) {
            // The flash is shown only on BaseActivity screens; the red background below applies to
            // any activity.
            CrackOverlayManager.getInstance().showDamageFlash();
        }

        // Если игрок погиб - показываем смерть
        if (died){
            // showDefaultYouDied does not pass its distance to DeathActivity, so the 15 only
            // reaches the method signature.
            showDefaultYouDied(15);
        }

        // Uses the overload without an activity, after the hit handler already stored the same
        // health.
        PlayerStatsManager.getInstance().setHealth(health);

        // Эффект попадания
        showHitEffect();

        // Вибрация
        vibrate(50);

    }

    private void showDefaultEnemyDied(String targetName) {
        if (currentActivity == null) return;

        SocketLogger.getInstance().addLog("enemy_died", "target=" + targetName);

        Toast.makeText(currentActivity,
                String.format("⚡ ВЫ УБИЛИ %s! +1 ОЧКО! ⚡", targetName),
                Toast.LENGTH_LONG).show();
    }

    private void showDefaultYouDied(double resurrectDistance) {
        if (currentActivity == null) return;

        // Stops repeat launches only once DeathActivity has registered itself as currentActivity.
        if (currentActivity instanceof DeathActivity) {
            SocketLogger.getInstance().addLog("GameEventManager", "you_died: DeathActivity already active");
            return;
        }

        SocketLogger.getInstance().addLog("you_died");

        // GPS sending is stopped before the death screen opens.
        LocationService.getInstance().stopGpsSending();

        Intent intent = new Intent(currentActivity, DeathActivity.class);
        currentActivity.startActivity(intent);
    }

    private void showHitEffect() {
        if (currentActivity == null) return;

        // Colours the whole window's decor view. 0x88FF0000 is half-transparent red in the ARGB
        // format that setBackgroundColor takes.
        View rootView = currentActivity.getWindow().getDecorView();
        rootView.setBackgroundColor(0x88FF0000);
        // Called from a main-thread runnable, so this Handler posts back to the main thread. After
        // 200 ms it sets the background fully transparent rather than restoring an earlier colour.
        new Handler().postDelayed(() -> rootView.setBackgroundColor(0x00000000), 200);
    }

    private void vibrate(long duration) {
        if (currentActivity == null) return;

        // getSystemService may return null when no vibrator service exists, and the method then
        // returns silently.
        Vibrator v = (Vibrator) currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) return;

        // Android 8.0 (API 26) and later take a VibrationEffect at default amplitude; older
        // versions use the plain duration overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(duration);
        }
    }

    // ============================================
    // Методы для настройки слушателей
    // ============================================

    public interface OnAttackResultListener {
        void onAttackResult(boolean hit, String weaponType, int damage, boolean targetDied, int score, String targetName, double distance);
    }

    public void setAttackResultListener(OnAttackResultListener listener) {
        // Only stores the listener; the attack_result handler always shows the default result.
        this.attackResultListener = listener;
    }

    public interface OnHitListener {
        void onHit(String attackerName, String attackerId, int damage, int newHealth, boolean died, double distance);
    }

    public interface OnEnemyDiedListener {
        void onEnemyDied(String targetName);
    }

    public interface OnYouDiedListener {
        void onYouDied(double resurrectDistance);
    }

    // Слушатель для state_sync
    public interface OnStateSyncListener {
        /**
         * health and score arrive as -1 when the payload lacked them, and lastDeathPos may be
         * null.
         */
        void onStateSync(int health, int score, boolean isDead, JSONObject lastDeathPos);
    }

    public void setStateSyncListener(OnStateSyncListener listener) {
        this.stateSyncListener = listener;
    }

    // Очистить сессию
    public void resetSession() {
        // Unlike unregisterActivity, it also clears the stored listeners, but stateSyncListener is
        // kept.
        currentActivity = null;
        attackResultListener = null;
        hitListener = null;
        enemyDiedListener = null;
        youDiedListener = null;
        SocketManager.getInstance().off("attack_result");
        SocketManager.getInstance().off("hit");
        SocketManager.getInstance().off("enemy_died");
        SocketManager.getInstance().off("you_died");
        SocketManager.getInstance().off("drone_destroyed");
        SocketManager.getInstance().off("drone_recharged");
    }

    // ============================================
    // Сохранение статов в SharedPreferences
    // ============================================

    private void saveStatsToPreferences(JSONObject stats) {
        try {
            // Needs a registered activity: with none, the NullPointerException is caught below and
            // nothing is written.
            SharedPreferences prefs = currentActivity.getSharedPreferences(
                    "smartphobos_stats",
                    Context.MODE_PRIVATE
            );

            SharedPreferences.Editor editor = prefs.edit();

            // Максимальное здоровье
            editor.putInt("max_health", stats.optInt("maxHealth", 100));

            // Статы дрона
            JSONObject drone = stats.optJSONObject("drone");
            if (drone != null) {
                editor.putInt("drone_max_count", drone.optInt("maxCount", 3));
                editor.putInt("drone_damage", drone.optInt("damage", 110));
                editor.putInt("drone_radius", drone.optInt("radius", 10));
                editor.putInt("drone_battery", drone.optInt("battery", 100));
                editor.putInt("drone_range", drone.optInt("range", 250));
                editor.putInt("drone_health", drone.optInt("health", 10));
                editor.putInt("drone_recharge_sec", drone.optInt("rechargeSec", 60));
                editor.putInt("magnet_radius", drone.optInt("magnetRadius", 5));
            }

            // Статы Zeus
            JSONObject zeus = stats.optJSONObject("zeus");
            if (zeus != null) {
                editor.putInt("zeus_cooldown_ms", zeus.optInt("cooldownMs", 1000));
                editor.putInt("zeus_damage", zeus.optInt("damage", 60));
            }

            // Статы автомата
            JSONObject rifle = stats.optJSONObject("rifle");
            if (rifle != null) {
                editor.putInt("rifle_max_distance", rifle.optInt("maxDistance", 500));
                editor.putInt("rifle_damage", rifle.optInt("damage", 20));
            }

            // apply updates the in-memory values at once and writes to disk in the background.
            editor.apply();

        } catch (Exception e) {
            Log.e(TAG, "Error saving stats to preferences", e);
        }
    }

    private void saveConsumablesToPreferences(JSONObject consumables) {
        try {
            SharedPreferences prefs = currentActivity.getSharedPreferences(
                    "smartphobos_stats",
                    Context.MODE_PRIVATE
            );

            // Missing fields are written as 0, so an absent timestamp overwrites any earlier value
            // with 0.
            prefs.edit()
                    .putInt("consumables_shield", consumables.optInt("shield", 0))
                    .putLong("consumables_reveal_players_until", consumables.optLong("revealPlayersUntil", 0))
                    .putLong("consumables_reveal_powerups_until", consumables.optLong("revealPowerupsUntil", 0))
                    .putLong("consumables_auto_pickup_until", consumables.optLong("autoPickupUntil", 0))
                    .apply();

        } catch (Exception e) {
            Log.e(TAG, "Error saving consumables to preferences", e);
        }
    }

    private void saveEffectsToPreferences(JSONArray effects) {
        try {
            SharedPreferences prefs = currentActivity.getSharedPreferences(
                    "smartphobos_stats",
                    Context.MODE_PRIVATE
            );

            // Builds "type:value" pairs separated by commas. For example,
            // [{"type":"speed","value":2},{"type":"armor"}] becomes "speed:2,armor:0".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < effects.length(); i++) {
                // An element that is not an object throws here. The catch below then runs, and the
                // stored list keeps its previous value.
                JSONObject effect = effects.getJSONObject(i);
                String type = effect.optString("type");
                int value = effect.optInt("value", 0);
                if (i > 0) sb.append(",");
                sb.append(type).append(":").append(value);
            }

            // An empty array stores an empty string, which clears the earlier effects.
            prefs.edit().putString("active_effects", sb.toString()).apply();

        } catch (Exception e) {
            Log.e(TAG, "Error saving effects to preferences", e);
        }
    }

    // Сохранить дронов в SharedPreferences
    private void saveDronesToPreferences(JSONArray drones) {
        try {
            SharedPreferences prefs = currentActivity.getSharedPreferences(
                    "smartphobos_stats",
                    Context.MODE_PRIVATE
            );

            SharedPreferences.Editor editor = prefs.edit();

            // Сохраняем количество дронов
            editor.putInt("drones_count", drones.length());

            // Сохраняем список ID (разделённые запятыми)
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < drones.length(); i++) {
                if (i > 0) sb.append(",");
                // For example, ["d1","d2"] stores drones_count 2 and drones_list "d1,d2".
                sb.append(drones.getString(i));
            }
            editor.putString("drones_list", sb.toString());

            editor.apply();

            Log.d(TAG, "Saved " + drones.length() + " drones to preferences");

        } catch (Exception e) {
            Log.e(TAG, "Error saving drones to preferences", e);
        }
    }

    private void saveActiveDroneId(String droneId) {
        try {
            SharedPreferences prefs = currentActivity.getSharedPreferences(
                    "smartphobos_stats",
                    Context.MODE_PRIVATE
            );

            // Called only for a non-null id other than "null", so a sync without an active drone
            // keeps the stored id.
            prefs.edit().putString("active_drone_id", droneId).apply();

            Log.d(TAG, "Saved active drone id: " + droneId);

        } catch (Exception e) {
            Log.e(TAG, "Error saving active drone id", e);
        }
    }
}
