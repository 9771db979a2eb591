package com.example.smartphobos;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Менеджер статистики игрока (здоровье, очки).
 * Обеспечивает переносимое отображение через все активити.
 */
public class PlayerStatsManager {

    private static final String TAG = "PlayerStatsManager";
    private static PlayerStatsManager instance;

    private int health = 100;
    private int score = 0;
    private boolean isDead = false;

    private View statsPanel;
    private TextView healthText;
    private TextView scoreText;
    private ProgressBar healthBar;
    private TextView droneWarningIcon;
    private PopupMenu popupMenu;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private BaseActivity currentActivity;

    private PlayerStatsManager() {}

    /**
     * A single shared instance, so health and score persist as the player moves between
     * activities.
     */
    public static synchronized PlayerStatsManager getInstance() {
        if (instance == null) {
            instance = new PlayerStatsManager();
        }
        return instance;
    }

    /**
     * Привязать к текущей активити и отобразить панель.
     * @param activity Текущая активити
     * @param container Контейнер для добавления панели
     * @return View панели
     */
    public View attachToActivity(BaseActivity activity, ViewGroup container) {
        Log.d(TAG, "attachToActivity called");
        if (statsPanel == null || statsPanel.getContext() != activity) {
            // Inflated again for each new activity, so no view keeps an earlier, closed activity
            // alive; the old panel leaves its parent first. attachToRoot is false because the
            // panel is added explicitly below.
            detach();
            statsPanel = LayoutInflater.from(activity).inflate(R.layout.player_stats_panel, container, false);
            healthText = statsPanel.findViewById(R.id.healthText);
            scoreText = statsPanel.findViewById(R.id.scoreText);
            healthBar = statsPanel.findViewById(R.id.healthBar);
            droneWarningIcon = statsPanel.findViewById(R.id.droneWarningIcon);
        } else {
            // Если панель уже создана для этой активити, удаляем из старого родителя
            if (statsPanel.getParent() != null) {
                ((ViewGroup) statsPanel.getParent()).removeView(statsPanel);
            }
        }

        // Добавляем панель в текущую активити
        container.addView(statsPanel);

        // Обновляем отображение
        updateUI();

        return statsPanel;
    }

    /**
     * Отвязать от активити
     */
    public void detach() {
        // Only unparents the panel. Views and stats are kept for the next attach.
        if (statsPanel != null && statsPanel.getParent() != null) {
            ((ViewGroup) statsPanel.getParent()).removeView(statsPanel);
        }
    }

    /**
     * Получить иконку дрона
     */
    public TextView getDroneWarningIcon() {
        return droneWarningIcon;
    }

    /**
     * Обновить UI безопасно
     */
    public void updateUI() {
        // Callers may be on any thread. Off the main thread the update is posted, so it shows
        // whatever the fields hold when it runs, not the values at call time.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            performUIUpdate();
        } else {
            uiHandler.post(this::performUIUpdate);
        }
    }

    private void performUIUpdate() {
        // Обновляем здоровье
        if (healthText != null) {
            // %% prints a literal percent sign, so health 75 shows as "❤️ 75%".
            healthText.setText(String.format("❤️ %d%%", health));
            healthText.setTextColor(isDead ? 0xFF666666 : 0xFFFF4444);
        }

        // Обновляем очки
        if (scoreText != null) {
            scoreText.setText(String.format("🏆 %d", score));
        }

        // Обновляем полоску здоровья
        if (healthBar != null) {
            // Health is stored unclamped, so out-of-range values rely on the ProgressBar clamping
            // to its own range.
            healthBar.setProgress(health);
            // Меняем цвет полоски в зависимости от здоровья
            int color = isDead ? 0xFF666666 : (health > 50 ? 0xFF00FF00 : 0xFFFFAA00);
            healthBar.setProgressTintList(ColorStateList.valueOf(color));
        }
    }

    /**
     * Получить текущее здоровье
     */
    public int getHealth() {
        return health;
    }

    /**
     * Получить текущие очки
     */
    public int getScore() {
        return score;
    }

    /**
     * Проверить, мёртв ли игрок
     */
    public boolean isDead() {
        return isDead;
    }

    /**
     * Может ли игрок атаковать
     */
    public boolean canAttack() {
        // isDead and health are set independently, and setDead leaves health unchanged, so both
        // are checked.
        return !isDead && health > 0;
    }

    // ==================== УСТАНОВКА ЗНАЧЕНИЙ ====================

    /**
     * Установить очки без активити
     */
    public void setScore(int score) {
        this.score = score;
        updateUI();
        Log.d(TAG, "Score updated to: " + score);
    }

    public void setDead(boolean dead) {
        isDead = dead;
        updateUI();
    }

    public void setHealth(int health) {
        this.health = health;
        updateUI();
        Log.d(TAG, "Health updated to: " + health);
    }

    /**
     * Установить здоровье с активити (для трещин)
     */
    public void setHealth(int health, BaseActivity activity) {
        this.health = health;
        updateUI();

        // Обновляем эффект трещин в активити
        if (activity != null) {
            // Always posted, even on the main thread, so the crack effect runs after the current
            // call returns.
            uiHandler.post(activity::updateCrackEffect);
        }
        Log.d(TAG, "Health updated to: " + health);
    }

    /**
     * Установить очки с активити
     */
    public void setScore(int score, BaseActivity activity) {
        this.score = score;
        updateUI();
        Log.d(TAG, "Score updated to: " + score);
    }

    public void setCurrentActivity(BaseActivity activity) {
        this.currentActivity = activity;
    }

    public void reset() {
        // Restores the same defaults as the field initializers.
        health = 100;
        score = 0;
        isDead = false;
        updateUI();
        Log.d(TAG, "PlayerStatsManager reset");
    }

    // ==================== МЕНЮ ====================

    /**
     * Настроить кнопку меню для активити
     */
    public void setupMenuButton(BaseActivity activity, View statsPanel) {
        ImageButton menuButton = statsPanel.findViewById(R.id.menuButton);
        if (menuButton == null) return;

        menuButton.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(activity, v);
            // The item ids 1 to 3 must match the switch cases below. The third argument sets
            // display order.
            popup.getMenu().add(0, 1, 0, "🎒 ИНВЕНТАРЬ");
            popup.getMenu().add(0, 2, 1, "📋 ЛОГИ");
            popup.getMenu().add(0, 3, 2, "🚪 ВЫХОД");

            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case 1: // Инвентарь
                        activity.startActivity(new Intent(activity, InventoryActivity.class));
                        return true;
                    case 2: // Логи
                        activity.startActivity(new Intent(activity, LogsActivity.class));
                        return true;
                    case 3: // Выход
                        exitGame(activity); // Переходим к выходу в меню
                        return true;
                }
                return false;
            });

            popup.show();
        });
    }

    private void exitGame(BaseActivity activity) {
        Log.d(TAG, "Exiting game...");
        
        // Останавливаем сервисы
        try {
            // Each shutdown step has its own try, so one failure does not stop the rest from
            // running.
            LocationService.getInstance().stop();
        } catch (Exception e) { Log.e(TAG, "Error stopping LocationService", e); }
        
        try {
            SocketManager.getInstance().disconnect();
        } catch (Exception e) { Log.e(TAG, "Error disconnecting Socket", e); }
        
        try {
            activity.stopService(new Intent(activity, ForegroundSocketService.class));
        } catch (Exception e) { Log.e(TAG, "Error stopping socket service", e); }
        
        try {
            activity.stopService(new Intent(activity, ForegroundLocationService.class));
        } catch (Exception e) { Log.e(TAG, "Error stopping location service", e); }
        
        // Переходим в главное меню
        Intent menuIntent = new Intent(activity, StartActivity.class);
        // CLEAR_TASK with NEW_TASK drops the whole back stack, so Back from the menu cannot return
        // to game screens.
        menuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(menuIntent);
    }
}
