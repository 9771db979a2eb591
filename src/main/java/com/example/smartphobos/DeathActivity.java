/*
 * Shows a death screen that keeps the resurrect button locked for a 15-second countdown, then
 * unlocks it so the player can ask the server to be brought back. A tap disables the button, emits
 * a "resurrect" event carrying the current location when one is known, and schedules a 3-second
 * fallback that restores the button if no state_sync reply has arrived. While the screen is
 * resumed, a state_sync handler reads the player state. If the player is alive, it updates
 * PlayerStatsManager, resumes GPS sending and finishes with RESULT_OK; otherwise it restarts the
 * countdown. Two flags coordinate these paths: isFinished marks a request in flight, and
 * isCountdownFinished marks the button as unlocked.
 */
package com.example.smartphobos;

import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class DeathActivity extends BaseActivity {

    /**
     * Countdown length in seconds; startCountdown turns it into 15 * 1000L = 15000 ms, with one
     * tick every 1000 ms.
     */
    private static final int RESURRECT_COUNTDOWN_SEC = 15;

    private Button resurrectButton;
    private TextView deathTitle;
    private TextView deathHint;

    /**
     * Holds the only running timer; startCountdown cancels the old one before replacing it, so a
     * stale timer cannot keep rewriting the button label.
     */
    private CountDownTimer countDownTimer;
    private boolean isFinished = false;  // Защита от повторных вызовов
    private boolean isCountdownFinished = false;  // Таймер воскрешения завершился

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_death);

        hideSystemUI();

        resurrectButton = findViewById(R.id.resurrectButton);
        deathTitle = findViewById(R.id.deathTitle);
        deathHint = findViewById(R.id.deathHint);

        setupResurrectButton();
        startCountdown();
    }

    private void startCountdown() {
        // Отменяем предыдущий таймер если был
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        isCountdownFinished = false;

        // Устанавливаем начальное значение
        resurrectButton.setText(String.valueOf(RESURRECT_COUNTDOWN_SEC));
        resurrectButton.setEnabled(false);

        countDownTimer = new CountDownTimer(RESURRECT_COUNTDOWN_SEC * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isFinished) return;
                // Integer division truncates, so a tick with 14600 ms left shows 14 on the button.
                int secondsLeft = (int) (millisUntilFinished / 1000);
                runOnUiThread(() -> {
                    if (!isFinished && !isCountdownFinished) {
                        resurrectButton.setText(String.valueOf(secondsLeft));
                    }
                });
            }

            @Override
            public void onFinish() {
                if (isFinished) return;
                // The flag is set before the UI work is posted, so a tick lambda still queued
                // behind it sees the flag and does not overwrite the gift label with a number.
                isCountdownFinished = true;
                runOnUiThread(() -> {
                    if (!isFinished) {
                        resurrectButton.setText("🎁");
                        resurrectButton.setEnabled(true);
                        deathTitle.setText("Получите новый смартфон!");
                        deathTitle.setTextColor(getColor(android.R.color.holo_green_light));
                        deathHint.setText("Нажмите для возврата в бой");
                    }
                });
            }
        }.start();
    }

    private void setupResurrectButton() {
        // All three checks must pass, so a tap during the countdown or while a request is pending
        // is ignored even if the enabled state lags behind.
        resurrectButton.setOnClickListener(v -> {
            // Проверяем что кнопка активна (таймер завершён)
            if (!resurrectButton.isEnabled() || !isCountdownFinished || isFinished) return;

            sendResurrectRequest();
        });
    }

    private void sendResurrectRequest() {
        // Защита от повторных вызовов
        if (isFinished) return;

        // Мгновенно деактивируем кнопку
        isFinished = true;
        runOnUiThread(() -> {
            resurrectButton.setEnabled(false);
            resurrectButton.setText("⏳");
        });

        // Latitude and longitude are added only when LocationService returns a fix; otherwise an
        // empty object is emitted.
        JSONObject data = new JSONObject();
        try {
            Location loc = LocationService.getInstance().getCurrentLocation();
            if (loc != null) {
                data.put("latitude", loc.getLatitude());
                data.put("longitude", loc.getLongitude());
            }

            SocketManager.getInstance().emit("resurrect", data);

            // Fallback при отсутствии ответа
            new android.os.Handler().postDelayed(() -> {
                // This runs 3000 ms after the emit and acts only while isFinished is still true;
                // both branches of the state_sync handler set it to false, so any reply within
                // that time turns the fallback into a no-op.
                if (!isFinished) return;
                runOnUiThread(() -> {
                    Toast.makeText(this, "Сервер не отвечает", Toast.LENGTH_SHORT).show();
                    isFinished = false;
                    resurrectButton.setEnabled(true);
                    resurrectButton.setText("🎁");
                });
            }, 3000);
        } catch (JSONException e) {
            e.printStackTrace();
            // При ошибке отправки — восстанавливаем кнопку
            isFinished = false;
            runOnUiThread(() -> {
                resurrectButton.setEnabled(true);
                resurrectButton.setText("🎁");
                Toast.makeText(this, "Ошибка", Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupStateSyncListener();
    }

    private void setupStateSyncListener() {
        // Removing the listener before adding it means repeated onResume calls replace the handler
        // instead of stacking a second copy.
        SocketManager.getInstance().off("state_sync");
        SocketManager.getInstance().on("state_sync", args -> {
            if (args.length == 0) return;
            try {
                JSONObject data = (JSONObject) args[0];
                // With these defaults, a payload missing isDead counts as dead and a missing
                // health counts as 0, so it takes the restart branch.
                boolean isDead = data.optBoolean("isDead", true);
                int health = data.optInt("health", 0);
                int score = data.optInt("score", 0);

                runOnUiThread(() -> {
                    // Both conditions must hold: for example, isDead false with health 0 still
                    // restarts the countdown.
                    if (!isDead && health > 0) {
                        // 1. Выходим из цикла смертей
                        SocketLogger.getInstance().addLog("DeathActivity", "Player is alive, returning to game");
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        PlayerStatsManager.getInstance().setHealth(health);
                        PlayerStatsManager.getInstance().setScore(score);
                        PlayerStatsManager.getInstance().setDead(false);
                        LocationService.getInstance().resumeGpsSending();
                        updateCrackEffect(); // обновить трещину сразу после воскрешения
                        // Clearing isFinished turns the pending fallback into a no-op, so it
                        // shows no toast after this success.
                        isFinished = false;

                        // 2. Возвращаемся в бой
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // 3. Сервер не воскресил или ошибка - сброс состояния и новый отсчёт
                        SocketLogger.getInstance().addLog("DeathActivity", "Still dead, restarting countdown");
                        // Both flags are cleared before startCountdown; if isFinished stayed true,
                        // the new timer's onTick and onFinish would return early and the button
                        // would never unlock.
                        isFinished = false;
                        isCountdownFinished = false;
                        startCountdown();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The state request is made only after the handler is attached.
        SocketManager.getInstance().getPlayerState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The handler is removed as the screen closes, before the game screen below resumes and
        // attaches its own.
        if (isFinishing()) {
            SocketManager.getInstance().off("state_sync");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is stopped so its callback does not touch views of the destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
