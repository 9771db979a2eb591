/*
 * Edits the player nickname stored in the smartphobos_prefs SharedPreferences file under
 * player_name. The field is filled from the stored value when the screen opens, and saving
 * validates the name, stores it and closes the screen.
 */
package com.example.smartphobos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "smartphobos_prefs";
    private static final String KEY_PLAYER_NAME = "player_name";

    private EditText nicknameInput;
    private Button saveButton;
    private Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        nicknameInput = findViewById(R.id.nicknameInput);
        saveButton = findViewById(R.id.saveButton);
        cancelButton = findViewById(R.id.cancelButton);

        loadSavedNickname();

        saveButton.setOnClickListener(v -> saveNickname());

        cancelButton.setOnClickListener(v -> finish());
    }

    private void loadSavedNickname() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Falls back to "Player" when nothing is stored yet, so the field starts filled on the
        // first open.
        String savedNickname = prefs.getString(KEY_PLAYER_NAME, "Player");
        nicknameInput.setText(savedNickname);
    }

    private void saveNickname() {
        // Surrounding whitespace is trimmed before the checks, so input made only of spaces counts
        // as empty and is rejected.
        String nickname = nicknameInput.getText().toString().trim();

        if (nickname.isEmpty()) {
            Toast.makeText(this, "Имя не может быть пустым", Toast.LENGTH_SHORT).show();
            return;
        }

        // The limit counts Java chars, so a symbol outside the basic plane, such as an emoji, uses
        // two of the 20.
        if (nickname.length() > 20) {
            Toast.makeText(this, "Имя не может быть длиннее 20 символов", Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // apply writes asynchronously, so the screen can finish at once; the cancel button closes
        // without touching the stored value.
        prefs.edit()
                .putString(KEY_PLAYER_NAME, nickname)
                .apply();

        Toast.makeText(this, "Ник сохранен: " + nickname, Toast.LENGTH_SHORT).show();

        finish();
    }
}
