package com.example.smartphobos;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Test helper: another player, talking to the game-server stand-in over a socket of its own. */
final class RemotePlayer implements AutoCloseable {
    private static final String[] EVENTS = {"registered", "session_joined", "session_error", "session_started",
            "session_state", "game_state", "attack_result", "hit", "enemy_died", "you_died", "state_sync",
            "session_finished", "item_picked", "drone_launched", "drone_destroyed", "item_detonating"};

    private final Socket socket;
    private final Map<String, BlockingQueue<JSONObject>> received = new ConcurrentHashMap<>();
    final String playerId;

    RemotePlayer(String userId, String username) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        socket = IO.socket(SocketManager.getServerUrl(), options);
        for (String event : EVENTS) {
            received.put(event, new LinkedBlockingQueue<>());
            socket.on(event, args -> received.get(event).add(args.length > 0 ? (JSONObject) args[0] : new JSONObject()));
        }
        socket.connect();
        emit("register", new JSONObject().put("userId", userId).put("username", username));
        playerId = await("registered").getString("playerId");
    }

    void emit(String event, JSONObject data) {
        socket.emit(event, data);
    }

    /** The next such event, waiting up to 10 s for it. */
    JSONObject await(String event) throws InterruptedException {
        JSONObject data = received.get(event).poll(10, TimeUnit.SECONDS);
        if (data == null) throw new AssertionError("no " + event + " came");
        return data;
    }

    /** The first such event that comes after this call. */
    JSONObject next(String event) throws InterruptedException {
        received.get(event).clear();
        return await(event);
    }

    /** Moves to the given place, as position_update does, and waits until the server has it. */
    void moveTo(double latitude, double longitude) throws JSONException, InterruptedException {
        emit("position_update", new JSONObject().put("latitude", latitude).put("longitude", longitude)
                .put("accuracy", 5).put("speed", 0));
        emit("get_player_state", new JSONObject());
        await("state_sync");
    }

    @Override
    public void close() {
        socket.close();
    }
}
