/*
 * Keeps one Socket.IO client for the app, together with the event handlers that screens register
 * on it. connect creates a client only when none is connected, connecting or reconnecting. The
 * client's connect callback updates the flags and re-applies every stored handler, so handlers
 * stored with on before a link exists take effect once it is up. The request methods emit only
 * while the client is connected. Shared state is guarded by socketLock, which the public methods
 * take inside the instance monitor and the socket callbacks take alone; disconnect drops both the
 * client and the stored handlers.
 */
package com.example.smartphobos;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {
    private static final String TAG = "SocketManager";
    private static SocketManager instance;
    private Socket socket;
    /**
     * Set by the connect callback and cleared on disconnect, connect error or disconnect();
     * isConnected() also asks the client itself.
     */
    private boolean isConnected = false;
    /**
     * True from creating a client until it connects or fails, so another connect() call in that
     * window returns without building a second client.
     */
    private boolean isConnecting = false;
    private final Object socketLock = new Object(); // Lock для thread-safe операций
    /**
     * Holds one handler per event name. ConcurrentHashMap rejects null values, so on() needs a
     * non-null listener.
     */
    private final Map<String, Emitter.Listener> listeners = new ConcurrentHashMap<>();

    // Уникальный ID для отслеживания созданных сокетов
    private String socketId;

    /**
     * Server URL comes from the smartphobos.server system property and falls back to the fixed
     * default when the property is unset.
     */
    private static final String SF_SERVER = System.getProperty("smartphobos.server", "https://game-server.example");

    private SocketManager() {
    }

    public static synchronized SocketManager getInstance() {
        if (instance == null) {
            instance = new SocketManager();
        }
        return instance;
    }

    // Создает клиент сокета
    public synchronized void connect() {
        synchronized (socketLock) {
            // Уже подключен
            if (isConnected) {
                Log.d(TAG, "Socket already connected, socketId=" + socketId);
                return;
            }

            // Уже в процессе подключения
            if (isConnecting) {
                Log.d(TAG, "Socket is already connecting, socketId=" + socketId);
                return;
            }

            // Сокет существует и подключен, но флаг не выставлен
            if (socket != null && socket.connected()) {
                Log.d(TAG, "Socket already connected (socket object exists), socketId=" + socketId);
                isConnected = true;
                return;
            }

            // A client whose link dropped or failed reconnects by itself. It is kept, with the
            // screens' listeners on it, instead of a second client that would reconnect beside it.
            if (socket != null && socket.io().isReconnecting()) {
                Log.d(TAG, "Socket is reconnecting, socketId=" + socketId);
                return;
            }

            try {
                // Short random tag, the first eight characters of a UUID, used only to tell
                // clients apart in log lines.
                socketId = UUID.randomUUID().toString().substring(0, 8);
                Log.d(TAG, "Creating NEW socket connection, id=" + socketId);
                isConnecting = true;

                IO.Options options = new IO.Options();
                options.secure = true;
                options.reconnection = true;
                // Reconnects without limit. Each wait starts near 1000 ms, grows up to 10000 ms,
                // and is varied by up to half its length.
                options.reconnectionAttempts = Integer.MAX_VALUE;
                options.reconnectionDelay = 1000;
                options.reconnectionDelayMax = 10000;
                options.randomizationFactor = 0.5;
                options.timeout = 20000;
                // Websocket is tried first and polling second.
                options.transports = new String[]{"websocket", "polling"};

                socket = IO.socket(SF_SERVER, options);
                socket.on(Socket.EVENT_CONNECT, args -> {
                    synchronized (socketLock) {
                        Log.d(TAG, "Socket connected, id=" + socketId);
                        isConnected = true;
                        isConnecting = false;
                        // Runs on every successful connect, including automatic reconnects, so the
                        // stored handlers are on each new link.
                        reattachListeners();
                    }
                    // Called after socketLock is released, so the location code does not run while
                    // the lock is held.
                    LocationService.getInstance().trySendInitialLocation();
                });

                socket.on(Socket.EVENT_DISCONNECT, args -> {
                    synchronized (socketLock) {
                        Log.d(TAG, "Socket disconnected, id=" + socketId);
                        isConnected = false;
                        isConnecting = false;
                    }
                });

                socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
                    synchronized (socketLock) {
                        Log.e(TAG, "Socket connection error, id=" + socketId);
                        isConnected = false;
                        isConnecting = false;
                    }
                });

                // After an automatic reconnection the server is told the stored player ID again.
                socket.on("reconnect", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "Socket reconnected, sending reconnect_sync");
                        sendReconnectSync();
                    }
                });

                socket.connect();

            } catch (Exception e) {
                // IO.socket throws URISyntaxException for a malformed URL. Both flags are reset so
                // that a later connect() can try again.
                Log.e(TAG, "Socket connection error", e);
                isConnected = false;
                isConnecting = false;
            }
        }
    }



    // Сообщает серверу ID игрока после переподключения
    private void sendReconnectSync() {
        synchronized (socketLock) {
            // Nothing is sent while the link is down or before a player ID has been stored.
            if (socket == null || !socket.connected()) return;

            String playerId = getPlayerId();
            if (playerId == null) return;

            JSONObject data = new JSONObject();
            try {
                data.put("playerId", playerId);
                socket.emit("reconnect_sync", data);
                Log.d(TAG, "reconnect_sync sent, playerId=" + playerId);
            } catch (JSONException e) {
                Log.e(TAG, "Error sending reconnect_sync", e);
            }
        }
    }

    /**
     * Reads the ID saved under player_id in the smartphobos_prefs file; returns null if it was
     * never saved.
     */
    private String getPlayerId() {
        SharedPreferences prefs =
                SmartPhobosApplication.getInstance()
                        .getSharedPreferences("smartphobos_prefs", Context.MODE_PRIVATE);

        return prefs.getString("player_id", null);
    }

    // Полностью отключает сокет
    public synchronized void disconnect() {
        synchronized (socketLock) {
            if (socket != null) {
                Log.d(TAG, "Disconnecting socket, id=" + socketId);
                // Takes the handlers off the client and empties the map, so screens must call on()
                // again after the next connect().
                removeAllListeners();
                socket.disconnect();
                socket = null;
                isConnected = false;
                isConnecting = false;
                socketId = null;
            }
        }
    }

    public synchronized boolean isConnected() {
        synchronized (socketLock) {
            // All three conditions must hold, because the flag alone can lag behind the client
            // after a drop.
            return isConnected && socket != null && socket.connected();
        }
    }

    public synchronized Socket getSocket() {
        synchronized (socketLock) {
            return socket;
        }
    }

    public synchronized void getSessionState() {
        synchronized (socketLock) {
            // When not connected the request is dropped silently, unlike emit(), which logs a
            // warning.
            if (socket != null && socket.connected()) {
                socket.emit("get_session_state");
                SocketLogger.getInstance().addLog("get_session_state");
            }
        }
    }

    // Отправляет событие, если сокет подключен
    public synchronized void emit(String event, JSONObject data) {
        synchronized (socketLock) {
            if (socket != null && socket.connected()) {
                socket.emit(event, data);
                Log.d(TAG, "Emitted: " + event);
            } else {
                Log.w(TAG, "Socket not connected, cannot emit: " + event);
                // Goes through the varargs overload, so the entry shows SocketManager followed by
                // the message.
                SocketLogger.getInstance().addLog("SocketManager", "Cannot emit: " + event + " - socket not connected");
            }
        }
    }

    // Регистрирует слушателя события, заменяя предыдущего
    public synchronized void on(String event, Emitter.Listener listener) {
        synchronized (socketLock) {
            Emitter.Listener previous = listeners.get(event);
            // The old handler is taken off the client even while disconnected, so it can't fire
            // after being replaced.
            if (previous != null && socket != null) {
                socket.off(event, previous);
            }

            listeners.put(event, listener);

            // While disconnected the handler is only stored, and reattachListeners attaches it on
            // the next connect.
            if (socket != null && socket.connected() && listener != null) {
                socket.on(event, listener);
            }
        }
    }


    // Удаляет слушателя события
    public synchronized void off(String event) {
        synchronized (socketLock) {
            Emitter.Listener listener = listeners.remove(event);
            if (listener != null && socket != null) {
                socket.off(event, listener);
            }
        }
    }

    // Заново подключает сохраненных слушателей после подключения
    private void reattachListeners() {
        // Runs inside the connect callback with socketLock held. Each handler is taken off before
        // being put back, so a handler already attached by on() or by an earlier connect is not
        // registered twice. For example, after on("x") while connected and one reconnect, x still
        // fires once per event.
        if (socket != null) {
            for (Map.Entry<String, Emitter.Listener> entry : listeners.entrySet()) {
                if (entry.getValue() != null) {
                    socket.off(entry.getKey(), entry.getValue());
                    socket.on(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    // Снимает всех слушателей с сокета и очищает список
    private void removeAllListeners() {
        if (socket == null) return;

        for (Map.Entry<String, Emitter.Listener> entry : listeners.entrySet()) {
            if (entry.getValue() != null && socket != null) {
                socket.off(entry.getKey(), entry.getValue());
            }
        }
        listeners.clear();
    }

    /**
     * data must be non-null, because its text is written to the log.
     */
    public synchronized void createSession(JSONObject data) {
        synchronized (socketLock) {
            if (socket != null && socket.connected()) {
                socket.emit("create_session", data);
                SocketLogger.getInstance().addLog("create_session", data.toString());
            }
        }
    }

    // Подключение к сессии
    public synchronized void joinSession(String sessionId, String password) {
        synchronized (socketLock) {
            if (socket != null && socket.connected()) {
                JSONObject data = new JSONObject();
                try {
                    data.put("sessionId", sessionId);
                    // A null or empty password is left out of the payload, and only the session ID
                    // goes to the log.
                    if (password != null && !password.isEmpty()) {
                        data.put("password", password);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                socket.emit("join_session", data);
                SocketLogger.getInstance().addLog("join_session", "id=" + sessionId);
            }
        }
    }

    // Запрос текущего состояния игрока
    public synchronized void getPlayerState() {
        synchronized (socketLock) {
            if (socket != null && socket.connected()) {
                // Unlike the other requests, this one leaves no SocketLogger entry.
                socket.emit("get_player_state");
            }
        }
    }

    // Выйти из текущей сессии
    public synchronized void leaveSession() {
        synchronized (socketLock) {
            if (socket != null && socket.connected()) {
                socket.emit("leave_session");
                SocketLogger.getInstance().addLog("leave_session");
            }
        }
    }

    // Запустить игру
    public synchronized void startSession() {
        synchronized (socketLock) {
            if (socket != null && socket.connected()) {
                socket.emit("start_session");
                SocketLogger.getInstance().addLog("start_session");
            }
        }
    }

    public static String getServerUrl() {
        return SF_SERVER;
    }

}
