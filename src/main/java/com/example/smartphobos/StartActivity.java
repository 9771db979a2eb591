package com.example.smartphobos;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class StartActivity extends AppCompatActivity {
    private static final String TAG = "StartActivity";
    /**
     * Each request code stands for exactly one permission, so the callback knows which flag to
     * update.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 100;
    private static final int REQUEST_LOCATION_PERMISSION = 101;
    private static final int REQUEST_FOREGROUND_LOCATION_PERMISSION = 102;
    private static final int REQUEST_BACKGROUND_LOCATION_PERMISSION = 103;
    /**
     * Same preferences file that SocketManager reads player_id from.
     */
    private static final String PREFS_NAME = "smartphobos_prefs";
    private static final String KEY_PLAYER_NAME = "player_name";

    private Button startButton;
    private Button settingsButton;
    private Button quitButton;
    private TextView versionText;

    private boolean hasCameraPermission = false;
    private boolean hasLocationPermission = false;
    private boolean hasForegroundLocationPermission = false;
    private boolean hasBackgroundLocationPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Инициализация элементов интерфейса
        startButton = findViewById(R.id.startButton);
        settingsButton = findViewById(R.id.settingsButton);
        quitButton = findViewById(R.id.quitButton);
        versionText = findViewById(R.id.versionText);

        // Получение версии приложения
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText("v" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            versionText.setText("v?");
        }

        // Скрыть навигационную панель для полноэкранного режима
        View decorView = getWindow().getDecorView();
        // Immersive sticky mode: a swipe shows the bars briefly, then they hide again without
        // these flags being reset.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Проверка и запрос разрешений при старте
        checkAndRequestPermissions();

        // Обработчик для кнопки "Играть"
        startButton.setOnClickListener(v -> {
            // Uses the cached flags, refreshed only by checkAndRequestPermissions and the
            // permission callback.
            if (hasAllPermissions()) {
                // Если все разрешения даны, запускаем игру
                // ВАЖНО: принудительно закрываем старые соединения перед началом новой игры
                SocketManager.getInstance().disconnect();
                LocationService.getInstance().reset();
                // Сбрасываем менеджер игровых событий при создании новой сессии/комнаты
                GameEventManager.getInstance().resetSession();
                // Сбрасываем статистику игроков при создании новой сессии/комнаты
                PlayerStatsManager.getInstance().reset();
                // Сбрасываем трещины при создании новой сессии/комнаты
                CrackOverlayManager.getInstance().reset();
                // Возобновляем отправку GPS данных для нового сеанса
                LocationService.getInstance().resumeGpsSending();
                Intent intent = new Intent(StartActivity.this, LobbyActivity.class);
                startActivity(intent);
            } else {
                // Если некоторые разрешения отсутствуют, показываем сообщение
                Toast.makeText(StartActivity.this, "Необходимо предоставить все разрешения для игры", Toast.LENGTH_LONG).show();
                // Re-reads the live grants and asks again for the first one still missing.
                checkAndRequestPermissions();
            }
        });

        // Обработчик для кнопки "Настройки"
        settingsButton.setOnClickListener(v -> {
            Intent intent = new Intent(StartActivity.this, SettingsActivity.class);
            startActivity(intent);
        });

        // Обработчик для кнопки "Выйти"
        quitButton.setOnClickListener(v -> {
            Log.d(TAG, "Quit button pressed, cleaning up...");
            
            // Останавливаем LocationService
            try {
                // Each shutdown step has its own try, so one failure does not skip the later steps
                // or finishAffinity.
                LocationService.getInstance().stop();
            } catch (Exception e) {
                Log.e(TAG, "Error stopping LocationService", e);
            }
            
            // Отключаем Socket
            try {
                SocketManager.getInstance().disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Error disconnecting Socket", e);
            }
            
            // Останавливаем ForegroundSocketService
            try {
                Intent socketServiceIntent = new Intent(StartActivity.this, ForegroundSocketService.class);
                stopService(socketServiceIntent);
            } catch (Exception e) {
                Log.e(TAG, "Error stopping socket service", e);
            }
            
            // Останавливаем ForegroundLocationService
            try {
                Intent serviceIntent = new Intent(StartActivity.this, ForegroundLocationService.class);
                stopService(serviceIntent);
            } catch (Exception e) {
                Log.e(TAG, "Error stopping location service", e);
            }
            
            // Закрываем приложение
            finishAffinity();
        });
    }

    /**
     * Проверяет разрешения и запрашивает их при необходимости
     */
    private void checkAndRequestPermissions() {
        // Проверяем разрешение на камеру
        hasCameraPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        // Проверяем базовое разрешение на геолокацию
        hasLocationPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Проверяем разрешение на геолокацию для foreground-сервиса (Android 14+, where it exists)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            hasForegroundLocationPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.FOREGROUND_SERVICE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            hasForegroundLocationPermission = true; // Для версий меньше 14 разрешение не требуется
        }

        // Проверяем разрешение на фоновую геолокацию (Android 10+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasBackgroundLocationPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            hasBackgroundLocationPermission = true; // Для версий меньше 10 разрешение не требуется
        }

        // Запрашиваем недостающие разрешения
        requestMissingPermissions();
    }

    /**
     * Запрашивает отсутствующие разрешения в порядке приоритета
     */
    private void requestMissingPermissions() {
        // Сначала запрашиваем разрешение на камеру
        if (!hasCameraPermission) {
            // Only one permission is requested per call; the method returns here, and
            // onRequestPermissionsResult calls it again for the next one.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
            return;
        }

        // Затем запрашиваем базовое разрешение на геолокацию
        if (!hasLocationPermission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
            return;
        }

        // Затем запрашиваем разрешение на геолокацию для foreground-сервиса
        if (!hasForegroundLocationPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.FOREGROUND_SERVICE_LOCATION},
                    REQUEST_FOREGROUND_LOCATION_PERMISSION);
            return;
        }

        // И наконец запрашиваем разрешение на фоновую геолокацию
        if (!hasBackgroundLocationPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Background location comes last because Android grants it only once foreground
            // location access is held, and from Android 11 it has to be asked for in a request of
            // its own.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    REQUEST_BACKGROUND_LOCATION_PERMISSION);
            return;
        }
    }

    /**
     * Проверяет, предоставлены ли все необходимые разрешения
     */
    private boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 all four flags are required (the foreground-service one is set true
            // below Android 14); below 10 only camera and fine location count, and the other two
            // are always set true there anyway.
            return hasCameraPermission && hasLocationPermission &&
                   hasForegroundLocationPermission && hasBackgroundLocationPermission;
        } else {
            return hasCameraPermission && hasLocationPermission;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request counts as granted only if every entry in grantResults is PERMISSION_GRANTED;
        // a cancelled request has no entries and counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        // A denied permission stays first in the chain; it is asked for again when the player
        // presses Play, not at once, so a permanent denial does not loop.
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                hasCameraPermission = granted;
                if (!granted) {
                    Toast.makeText(this, "Разрешение на камеру необходимо для игры", Toast.LENGTH_LONG).show();
                }
                break;

            case REQUEST_LOCATION_PERMISSION:
                hasLocationPermission = granted;
                if (!granted) {
                    Toast.makeText(this, "Разрешение на геолокацию необходимо для игры", Toast.LENGTH_LONG).show();
                }
                break;

            case REQUEST_FOREGROUND_LOCATION_PERMISSION:
                hasForegroundLocationPermission = granted;
                if (!granted) {
                    Toast.makeText(this, "Разрешение на фоновую геолокацию необходимо для работы в фоне", Toast.LENGTH_LONG).show();
                }
                break;

            case REQUEST_BACKGROUND_LOCATION_PERMISSION:
                hasBackgroundLocationPermission = granted;
                if (!granted) {
                    Toast.makeText(this, "Разрешение на фоновую геолокацию необходимо для работы в фоне", Toast.LENGTH_LONG).show();
                }
                break;
        }

        // Продолжаем запрашивать оставшиеся разрешения
        if (granted) {
            requestMissingPermissions();
        }
    }

    public static String getPlayerNickname(BaseActivity activity) {
        // Falls back to "Player" when no name has been saved under KEY_PLAYER_NAME.
        return activity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_PLAYER_NAME, "Player");
    }
}
