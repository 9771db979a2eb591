/*
 * Screen that shows socket log lines as they arrive, appending each to a buffer and scrolling to
 * the end. It registers with SocketLogger in onCreate and unregisters in onDestroy. The clear
 * button empties both the logger and the view, and the cancel button closes the screen with
 * RESULT_CANCELED.
 */
package com.example.smartphobos;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

public class LogsActivity extends BaseActivity implements SocketLogger.LogListener {

    private TextView logsTextView;
    private ScrollView scrollView;
    private Button clearButton;
    /**
     * Holds the full text on display; it is replaced rather than emptied when clearing.
     */
    private StringBuilder logBuilder = new StringBuilder();
    private Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        logsTextView = findViewById(R.id.logsTextView);
        scrollView = findViewById(R.id.scrollView);
        clearButton = findViewById(R.id.clearLogsButton);

        clearButton.setOnClickListener(v -> {
            SocketLogger.getInstance().clear();
            logBuilder = new StringBuilder();
            updateLogsUI();
        });

        SocketLogger.getInstance().registerListener(this);

        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    @Override
    public void onNewLog(String message) {
        // Logs may arrive on any thread, so the buffer and the view are changed only on the UI
        // thread.
        runOnUiThread(() -> {
            logBuilder.append(message).append("\n");
            updateLogsUI();
            // Scrolling is posted so it runs after the new text has been laid out.
            scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
        });
    }

    private void updateLogsUI() {
        logsTextView.setText(logBuilder.toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SocketLogger.getInstance().unregisterListener(this);
    }
}
