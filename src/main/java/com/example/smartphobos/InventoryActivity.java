/*
 * Shows the player's current stats, weapon, drone, shield and active-effect values on one screen,
 * backed by a private SharedPreferences file. On creation it binds the views, fills them from the
 * last saved values, attaches a "state_sync" socket handler, and only then asks the server for
 * fresh stats. Each sync writes the received stats, consumables and effects into preferences and
 * then re-runs the same loader on the UI thread, so the screen is always redrawn from stored
 * values rather than from the raw message. The handler is detached when the screen finishes.
 */
package com.example.smartphobos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryActivity extends BaseActivity {

    private static final String TAG = "InventoryActivity";
    /**
     * Every read and write in this class goes to this one file, so the save methods and
     * loadStatsFromPreferences must use the same key names and the same fallback defaults (for
     * example 110 for drone damage) for a missing value to look the same either way.
     */
    private static final String STATS_PREFS = "smartphobos_stats";

    // UI элементы для Stats
    private TextView healthValueText;
    private TextView magnetRadiusText;
    private TextView maxHealthValueText;

    // UI элементы для Consumables
    private TextView shieldValueText;

    // UI элементы для Rifle
    private TextView rifleDamageText;
    private TextView rifleDistanceText;

    // UI элементы для Zeus
    private TextView zeusDamageText;
    private TextView zeusCooldownText;

    // UI элементы для Drone
    private TextView droneDamageText;
    private TextView droneRadiusText;
    private TextView droneRangeText;
    private TextView droneHealthText;
    private TextView droneBatteryText;
    private TextView droneMaxCountText;
    private TextView droneRechargeText;

    // UI элементы для Effects
    private TextView activeEffectsText;

    private Button closeButton;

    private List<String> activeEffects = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);

        // initUI must run first because the loader writes into the view fields it assigns, and the
        // listener is attached before the request so a quick reply is not missed.
        initUI();
        loadStatsFromPreferences();
        setupStatsUpdateListener();

        // Запрашиваем актуальные данные с сервера
        requestCurrentStats();
    }

    private void initUI() {
        // Stats
        healthValueText = findViewById(R.id.healthValueText);
        magnetRadiusText = findViewById(R.id.magnetRadiusText);
        maxHealthValueText = findViewById(R.id.maxHealthValueText);

        // Consumables
        shieldValueText = findViewById(R.id.shieldValueText);

        // Rifle
        rifleDamageText = findViewById(R.id.rifleDamageText);
        rifleDistanceText = findViewById(R.id.rifleDistanceText);

        // Zeus
        zeusDamageText = findViewById(R.id.zeusDamageText);
        zeusCooldownText = findViewById(R.id.zeusCooldownText);

        // Drone
        droneDamageText = findViewById(R.id.droneDamageText);
        droneRadiusText = findViewById(R.id.droneRadiusText);
        droneRangeText = findViewById(R.id.droneRangeText);
        droneHealthText = findViewById(R.id.droneHealthText);
        droneBatteryText = findViewById(R.id.droneBatteryText);
        droneMaxCountText = findViewById(R.id.droneMaxCountText);
        droneRechargeText = findViewById(R.id.droneRechargeText);

        // Effects
        activeEffectsText = findViewById(R.id.activeEffectsText);

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> finish());
    }

    private void loadStatsFromPreferences() {
        SharedPreferences prefs = getSharedPreferences(STATS_PREFS, MODE_PRIVATE);

        // Stats
        int health = PlayerStatsManager.getInstance().getHealth();
        int maxHealth = prefs.getInt("max_health", 100);
        int shield = prefs.getInt("consumables_shield", 0);

        healthValueText.setText(String.valueOf(health));
        maxHealthValueText.setText(String.valueOf(maxHealth));
        shieldValueText.setText(String.valueOf(shield));

        // Радиус подбора
        int magnetRadius = prefs.getInt("magnet_radius", 5);
        magnetRadiusText.setText(magnetRadius + " м");

        // Rifle
        int rifleDamage = prefs.getInt("rifle_damage", 20);
        int rifleMaxDistance = prefs.getInt("rifle_max_distance", 500);

        rifleDamageText.setText(String.valueOf(rifleDamage));
        rifleDistanceText.setText(rifleMaxDistance + " м");

        // Zeus
        int zeusDamage = prefs.getInt("zeus_damage", 60);
        int zeusCooldownMs = prefs.getInt("zeus_cooldown_ms", 1000);

        zeusDamageText.setText(String.valueOf(zeusDamage));
        // Integer division drops the remainder, so 1500 ms shows as "1 сек" and anything under
        // 1000 ms shows as "0 сек".
        zeusCooldownText.setText((zeusCooldownMs / 1000) + " сек");

        // Drone
        int droneDamage = prefs.getInt("drone_damage", 110);
        int droneRadius = prefs.getInt("drone_radius", 10);
        int droneRange = prefs.getInt("drone_range", 250);
        int droneHealth = prefs.getInt("drone_health", 10);
        int droneBattery = prefs.getInt("drone_battery", 100);
        int droneMaxCount = prefs.getInt("drone_max_count", 3);
        int droneRechargeSec = prefs.getInt("drone_recharge_sec", 60);

        droneDamageText.setText(String.valueOf(droneDamage));
        droneRadiusText.setText(droneRadius + " м");
        droneRangeText.setText(droneRange + " м");
        droneHealthText.setText(String.valueOf(droneHealth));
        droneBatteryText.setText(droneBattery + "%");
        droneMaxCountText.setText(String.valueOf(droneMaxCount));
        droneRechargeText.setText(droneRechargeSec + " сек");

        // Effects
        String effects = prefs.getString("active_effects", "");
        if (!effects.isEmpty()) {
            // Splitting on commas turns each comma-separated piece into its own bullet line, e.g.
            // "❤️ +20 HP,🛡️ Щит" becomes two lines.
            String[] effectArray = effects.split(",");
            StringBuilder effectsText = new StringBuilder();
            for (String effect : effectArray) {
                effectsText.append("• ").append(effect).append("\n");
            }
            activeEffectsText.setText(effectsText.toString());
        } else {
            activeEffectsText.setText("Нет активных эффектов");
        }
    }

    private void setupStatsUpdateListener() {
        // The three sections of the message are each optional and saved independently, so a sync
        // carrying only "effects" leaves stored stats and consumables untouched.
        SocketManager.getInstance().on("state_sync", args -> {
            if (args.length > 0) {
                try {
                    JSONObject data = (JSONObject) args[0];

                    // Сохраняем статы
                    JSONObject stats = data.optJSONObject("stats");
                    if (stats != null) {
                        saveStatsToPreferences(stats);
                    }

                    // Сохраняем consumables
                    JSONObject consumables = data.optJSONObject("consumables");
                    if (consumables != null) {
                        saveConsumablesToPreferences(consumables);
                    }

                    // Сохраняем эффекты
                    JSONArray effects = data.optJSONArray("effects");
                    if (effects != null) {
                        saveEffectsToPreferences(effects);
                    }

                    // Обновляем UI
                    runOnUiThread(() -> loadStatsFromPreferences());

                } catch (JSONException e) {
                    // A JSONException thrown inside one save method means that method never
                    // reaches apply(), so none of its writes land, while sections already saved
                    // earlier in this message stay saved.
                    Log.e(TAG, "Error parsing stats_update", e);
                }
            }
        });
    }

    private void saveStatsToPreferences(JSONObject stats) throws JSONException {
        SharedPreferences.Editor editor = getSharedPreferences(STATS_PREFS, MODE_PRIVATE).edit();

        // Always written, so a stats object without maxHealth resets the stored maximum to 100.
        editor.putInt("max_health", stats.optInt("maxHealth", 100));

        // Радиус подбора сохраняется как есть
        if (stats.has("magnetRadius")) {
            // Only written when the key is present; getInt throws if the value is not a number,
            // which aborts the whole stats save.
            editor.putInt("magnet_radius", stats.getInt("magnetRadius"));
        }

        // Drone stats
        JSONObject drone = stats.optJSONObject("drone");
        // Within a present drone object, each missing field is reset to its default rather than
        // kept from the previous sync; the zeus and rifle blocks behave the same way.
        if (drone != null) {
            editor.putInt("drone_max_count", drone.optInt("maxCount", 3));
            editor.putInt("drone_damage", drone.optInt("damage", 110));
            editor.putInt("drone_radius", drone.optInt("radius", 10));
            editor.putInt("drone_battery", drone.optInt("battery", 100));
            editor.putInt("drone_range", drone.optInt("range", 250));
            editor.putInt("drone_health", drone.optInt("health", 10));
            editor.putInt("drone_recharge_sec", drone.optInt("rechargeSec", 60));
        }

        // Zeus stats
        JSONObject zeus = stats.optJSONObject("zeus");
        if (zeus != null) {
            editor.putInt("zeus_cooldown_ms", zeus.optInt("cooldownMs", 1000));
            editor.putInt("zeus_damage", zeus.optInt("damage", 60));
        }

        // Rifle stats
        JSONObject rifle = stats.optJSONObject("rifle");
        if (rifle != null) {
            editor.putInt("rifle_max_distance", rifle.optInt("maxDistance", 500));
            editor.putInt("rifle_damage", rifle.optInt("damage", 20));
        }

        editor.apply();
    }

    private void saveConsumablesToPreferences(JSONObject consumables) throws JSONException {
        SharedPreferences.Editor editor = getSharedPreferences(STATS_PREFS, MODE_PRIVATE).edit();

        // All four values are overwritten on every consumables message, with 0 for anything
        // absent; only the shield count is shown by this screen.
        editor.putInt("consumables_shield", consumables.optInt("shield", 0));
        editor.putLong("consumables_reveal_players_until",
                consumables.optLong("revealPlayersUntil", 0));
        editor.putLong("consumables_reveal_powerups_until",
                consumables.optLong("revealPowerupsUntil", 0));
        editor.putLong("consumables_auto_pickup_until",
                consumables.optLong("autoPickupUntil", 0));

        editor.apply();
    }

    private void saveEffectsToPreferences(JSONArray effects) throws JSONException {
        SharedPreferences prefs = getSharedPreferences(STATS_PREFS, MODE_PRIVATE);

        // The whole string is built before anything is written, so a non-object array element
        // makes getJSONObject throw and the previous effects string is kept.
        StringBuilder effectsStr = new StringBuilder();
        for (int i = 0; i < effects.length(); i++) {
            JSONObject effect = effects.getJSONObject(i);
            String effectName = getEffectDisplayName(
                    effect.optString("type"),
                    effect.optInt("value", 0)
            );

            // The comma goes before every entry after the first, e.g. two effects give "A,B" with
            // no leading or trailing comma.
            if (i > 0) effectsStr.append(",");
            effectsStr.append(effectName);
        }

        prefs.edit().putString("active_effects", effectsStr.toString()).apply();
    }

    /**
     * optString returns an empty string for a missing type, which falls to the default branch and
     * produces an empty entry; any unknown type is shown as its raw name.
     */
    private String getEffectDisplayName(String type, int value) {
        switch (type) {
            case "extra_health":
                return "❤️ +" + value + " HP";
            case "zeus_cooldown":
                // Math.abs strips the sign and the text supplies its own minus, so a value of -200
                // and a value of 200 both read "-200 мс".
                return "⚡ Кулдаун Зевса: -" + Math.abs(value) + " мс";
            case "zeus_damage":
                return "⚡ Урон Зевса: +" + value;
            case "shield":
                return "🛡️ Щит";
            case "reveal_players":
                return "👁️ Видеть игроков";
            case "reveal_powerups":
                return "🔮 Видеть улучшения";
            case "drone_max_count":
                return "📦 Дронов: +" + value;
            case "drone_recharge":
                // No sign is added here, so -10 and 10 both read "10 сек".
                return "🔄 Перезарядка дрона: " + Math.abs(value) + " сек";
            case "drone_damage":
                return "💥 Урон дрона: +" + value;
            case "drone_radius":
                return "💢 Радиус дрона: +" + value + " м";
            case "drone_range":
                return "📡 Дальность дрона: +" + value + " м";
            case "drone_health":
                return "❤️ Здоровье дрона: +" + value;
            case "drone_battery":
                return "🔋 Батарея дрона: +" + value + "%";
            case "rifle_damage":
                return "🔫 Урон винтовки: +" + value;
            case "rifle_distance":
                return "🔫 Дальность винтовки: +" + value + " м";
            case "auto_pickup":
                return "🤖 Авто-подбор";
            default:
                return type;
        }
    }

    private void requestCurrentStats() {
        // Запрашиваем текущие данные с сервера
        JSONObject request = new JSONObject();
        try {
            // The id comes from getCurrentPlayerId in BaseActivity; a failure to build the request
            // is only printed, and the screen keeps showing stored values.
            request.put("playerId", getCurrentPlayerId());
            SocketManager.getInstance().emit("get_player_stats", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // When the pause is not a finish, for example when another screen covers this one, the
        // handler stays attached and keeps saving incoming sync data and scheduling redraws.
        super.onPause();
        // Gives up state_sync as the screen closes, before the screen below resumes and attaches
        // its own.
        if (isFinishing()) {
            SocketManager.getInstance().off("state_sync");
        }
    }
}
