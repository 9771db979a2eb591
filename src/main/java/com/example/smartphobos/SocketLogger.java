/*
 * Keeps timestamped socket log lines in one shared instance, holding the newest 500 in memory.
 * Both addLog overloads format the line at once on the calling thread. They then post the append,
 * the trimming and the listener callbacks to the main thread. A newly registered listener first
 * receives the stored backlog, then each new line.
 */
package com.example.smartphobos;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Синглтон для хранения логов сокета.
 * Логи добавляются в главном потоке и передаются подписанным слушателям.
 */
public class SocketLogger {

    /**
     * When a 501st line arrives the oldest is removed, so the list never holds more than 500.
     */
    private static final int MAX_LOGS = 500;
    private static SocketLogger instance;

    private List<String> logs = new ArrayList<>();
    private List<LogListener> listeners = new ArrayList<>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface LogListener {
        void onNewLog(String log);
    }

    private SocketLogger() {}

    public static synchronized SocketLogger getInstance() {
        if (instance == null) {
            instance = new SocketLogger();
        }
        return instance;
    }

    /**
     * Добавляет лог события
     * @param event название события
     * @param data дополнительные данные (используется только первый элемент)
     */
    public void addLog(String event, Object... data) {
        // Formats wall-clock time down to the millisecond, for example 14:05:09.042.
        String timestamp = DateFormat.format("HH:mm:ss.SSS", new Date()).toString();
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(timestamp).append("] \ud83d\udce9 ").append(event);
        // Only the first extra argument is appended. A null array, an empty array or a null first
        // element leaves just the event name.
        if (data != null && data.length > 0 && data[0] != null) {
            sb.append(" \u2192 ").append(data[0].toString());
        }
        String finalLog = sb.toString();

        // Only this overload also writes the line to Logcat.
        Log.d("SOCKET_LOG", finalLog);

        mainHandler.post(() -> {
            logs.add(finalLog);
            if (logs.size() > MAX_LOGS) logs.remove(0);
            for (LogListener l : listeners) l.onNewLog(finalLog);
        });
    }
    /**
     * Добавляет лог без дополнительных данных
     * @param message текст сообщения
     */
    public void addLog(String message) {
        // Plain-message overload: it uses the same timestamp but adds no marker and writes nothing
        // to Logcat.
        String timestamp = DateFormat.format("HH:mm:ss.SSS", new Date()).toString();
        String finalLog = "[" + timestamp + "] " + message;

        mainHandler.post(() -> {
            logs.add(finalLog);
            if (logs.size() > MAX_LOGS) {
                logs.remove(0);
            }
            for (LogListener listener : listeners) {
                listener.onNewLog(finalLog);
            }
        });
    }

    public void registerListener(LogListener listener) {
        // A listener that is already registered is ignored, so it never receives the backlog
        // twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // Отправляем накопленные логи новому слушателю
            for (String log : logs) {
                listener.onNewLog(log);
            }
        }
    }
    public void unregisterListener(LogListener listener) {
        listeners.remove(listener);
    }

    public void clear() {
        logs.clear();
        // This call resolves to the one-argument overload, and its entry is appended later on the
        // main thread, after the list was emptied.
        addLog("=== Logs cleared ===");
    }

    public List<String> getLogs() {
        // Returns a copy, so callers can't change the stored list through it.
        return new ArrayList<>(logs);
    }
}
