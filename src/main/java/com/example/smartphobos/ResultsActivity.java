/*
 * Shows the end-of-match screen from intent extras: an optional session id, an end-reason code and
 * a scoreboard as a JSON array. The JSON is parsed into a list that the RecyclerView adapter
 * shares, the reason code is mapped to a display line, and the first entry is shown as the winner.
 * GPS sending stops as soon as the screen is created. The new-game button returns to the lobby,
 * and the exit button shuts down location, the socket and both foreground services before opening
 * the start screen in a fresh task.
 */
package com.example.smartphobos;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultsActivity extends BaseActivity {
    private static final String TAG = "ResultsActivity";

    private String sessionId;
    private String reason;
    /**
     * Filled by parseScoreboard before initUI runs, and the adapter wraps this same list, so rows
     * appear without any change notification.
     */
    private List<ScoreboardEntry> scoreboard = new ArrayList<>();

    private TextView sessionIdText;
    private TextView reasonText;
    private TextView winnerText;
    private RecyclerView scoreboardRecyclerView;
    private Button newGameButton;
    private Button exitButton;
    private ScoreboardAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        sessionId = getIntent().getStringExtra("sessionId");
        reason = getIntent().getStringExtra("reason");
        // A missing scoreboard extra leaves the list empty, which leads to the no-participants
        // text in displayResults.
        String scoreboardJson = getIntent().getStringExtra("scoreboard");

        if (scoreboardJson != null) {
            parseScoreboard(scoreboardJson);
        }

        initUI();
        setupListeners();
        displayResults();

        // Only GPS sending stops here, before either button is pressed; exitGame later stops
        // LocationService as a whole.
        LocationService.getInstance().stopGpsSending();
    }

    private void initUI() {
        sessionIdText = findViewById(R.id.sessionIdText);
        reasonText = findViewById(R.id.reasonText);
        winnerText = findViewById(R.id.winnerText);
        scoreboardRecyclerView = findViewById(R.id.scoreboardRecyclerView);
        newGameButton = findViewById(R.id.newGameButton);
        exitButton = findViewById(R.id.exitButton);

        adapter = new ScoreboardAdapter(scoreboard);
        scoreboardRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        scoreboardRecyclerView.setAdapter(adapter);

        sessionIdText.setText("Сессия: " + (sessionId != null ? sessionId : "Завершена"));
    }

    private void setupListeners() {
        newGameButton.setOnClickListener(v -> {
            resetGameState();
            Intent intent = new Intent(this, LobbyActivity.class);
            // CLEAR_TOP removes any activities above an existing LobbyActivity in the task, so the
            // finished game screens are not left on the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });

        exitButton.setOnClickListener(v -> exitGame());
    }

    private void exitGame() {
        Log.d(TAG, "Exiting game from ResultsActivity...");

        // Each shutdown step has its own try block, so a failure in one is logged and the
        // remaining steps and the navigation still run.
        try {
            LocationService.getInstance().stop();
        } catch (Exception e) {
            Log.e(TAG, "Error stopping LocationService", e);
        }

        try {
            SocketManager.getInstance().disconnect();
        } catch (Exception e) {
            Log.e(TAG, "Error disconnecting Socket", e);
        }

        try {
            Intent socketServiceIntent = new Intent(this, ForegroundSocketService.class);
            stopService(socketServiceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Error stopping socket service", e);
        }

        try {
            Intent locationServiceIntent = new Intent(this, ForegroundLocationService.class);
            stopService(locationServiceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Error stopping location service", e);
        }

        Intent intent = new Intent(this, StartActivity.class);
        // CLEAR_TASK with NEW_TASK empties the task before StartActivity opens, so Back cannot
        // return to the results or game screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void parseScoreboard(String scoreboardJson) {
        try {
            JSONArray array = new JSONArray(scoreboardJson);
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject, getString and getInt throw JSONException on a missing key or
                // wrong type, which ends the loop. Entries already added are kept, so a bad third
                // row leaves two entries and drops every row after it.
                JSONObject obj = array.getJSONObject(i);
                ScoreboardEntry entry = new ScoreboardEntry();
                entry.playerId = obj.getString("playerId");
                entry.username = obj.getString("username");
                entry.score = obj.getInt("score");
                entry.kills = obj.getInt("kills");
                entry.deaths = obj.getInt("deaths");
                scoreboard.add(entry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Ошибка загрузки результатов", Toast.LENGTH_SHORT).show();
        }
    }

    private void displayResults() {
        // This local shadows the reasonText field, which is why the view is reached through
        // this.reasonText below.
        String reasonText = "";
        // The reason extra is optional, like the session id; without it the default text shows.
        switch (reason != null ? reason : "") {
            case "time_limit":
                reasonText = "⏰ Время матча истекло";
                break;
            case "score_limit":
                reasonText = "🏆 Достигнут лимит очков";
                break;
            case "inactive":
                reasonText = "💤 Сессия неактивна";
                break;
            default:
                reasonText = "🎮 Матч завершён";
                break;
        }
        this.reasonText.setText(reasonText);

        // No sorting happens here: the winner is whichever entry comes first in the JSON array,
        // and the row ranks follow the same order.
        if (!scoreboard.isEmpty()) {
            ScoreboardEntry winner = scoreboard.get(0);
            winnerText.setText("🏆 " + winner.username.toUpperCase());
            winnerText.setTextColor(getColor(android.R.color.holo_orange_light));
        } else {
            winnerText.setText("Нет участников");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
    }

    @Override
    protected void initNetwork() {
        super.initNetwork();
    }

    @Override
    protected void setupSessionFinishedListener() {
        // super is not called, so the base implementation does not run on this screen; only a log
        // line is written.
        SocketLogger.getInstance().addLog(TAG, "Session finished listener suppressed on results screen");
    }

    private static class ScoreboardEntry {
        String playerId;
        String username;
        int score;
        int kills;
        int deaths;
    }

    private class ScoreboardAdapter extends RecyclerView.Adapter<ScoreboardAdapter.ViewHolder> {
        /**
         * The same list instance as the activity's scoreboard field, not a copy.
         */
        private List<ScoreboardEntry> entries;

        ScoreboardAdapter(List<ScoreboardEntry> entries) {
            this.entries = entries;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_scoreboard, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Ranks are 1-based positions in the list, so the first entry gets the winner colours.
            holder.bind(entries.get(position), position + 1);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView rankText;
            TextView playerNameText;
            TextView scoreText;
            TextView killsText;
            TextView deathsText;

            ViewHolder(View itemView) {
                super(itemView);
                rankText = itemView.findViewById(R.id.rankText);
                playerNameText = itemView.findViewById(R.id.playerNameText);
                scoreText = itemView.findViewById(R.id.scoreText);
                killsText = itemView.findViewById(R.id.killsText);
                deathsText = itemView.findViewById(R.id.deathsText);
            }

            void bind(ScoreboardEntry entry, int rank) {
                rankText.setText(String.valueOf(rank));
                playerNameText.setText(entry.username);
                scoreText.setText(String.valueOf(entry.score));
                killsText.setText(String.valueOf(entry.kills));
                deathsText.setText(String.valueOf(entry.deaths));

                if (rank == 1) {
                    rankText.setTextColor(getColor(android.R.color.holo_orange_light));
                    playerNameText.setTextColor(getColor(android.R.color.holo_orange_light));
                    playerNameText.setText(entry.username);
                } else {
                    // A recycled winner row gets the plain colour of the score column back.
                    rankText.setTextColor(scoreText.getTextColors());
                    playerNameText.setTextColor(scoreText.getTextColors());
                }
            }
        }
    }
}
