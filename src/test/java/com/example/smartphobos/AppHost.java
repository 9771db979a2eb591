package com.example.smartphobos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test helper for the host's part: runs the game-server stand-in (stubs/server) on a free port of
 * this machine and points smartphobos.server at it, answers permission requests as a user would,
 * and waits for what the app does while the main looper runs. The server's process id lives in a
 * system property, so every Robolectric sandbox sees the same server.
 */
final class AppHost {
    private static final String PID = "smartphobos.server.pid";

    static {
        // Before any test touches SocketManager, which reads smartphobos.server once.
        start();
    }

    private AppHost() {
    }

    static synchronized void start() {
        String pid = System.getProperty(PID);
        if (pid != null && ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::isAlive).orElse(false)) return;
        String url = System.getProperty("smartphobos.server");
        String port = url == null ? "0" : url.substring(url.lastIndexOf(':') + 1);
        try {
            Process process = new ProcessBuilder("node", "stubs/server/server.js", port).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = out.readLine();
            if (line == null) throw new IllegalStateException("game server stand-in did not start");
            System.setProperty("smartphobos.server", "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1));
            System.setProperty(PID, String.valueOf(process.pid()));
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
            drain.setDaemon(true);
            drain.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void stop() {
        String pid = System.clearProperty(PID);
        if (pid != null) ProcessHandle.of(Long.parseLong(pid)).ifPresent(p -> {
            p.destroy();
            p.onExit().join();
        });
    }

    /** A fresh server: no sessions, no players. */
    static void restart() {
        stop();
        start();
    }

    /** Runs the main looper, with its clock moving along with real time, until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            step(20, 20);
        }
    }

    /** Moves the app's clock on by fakeMillis, running what falls due, then lets realMillis pass. */
    private static void step(long fakeMillis, long realMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fakeMillis));
        try {
            Thread.sleep(realMillis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the activity's pending permission request as the system dialog would; null if none. */
    static ShadowActivity.PermissionsRequest answerPermissionRequest(Activity activity, boolean grant) {
        ShadowActivity.IntentForResult pending = shadowOf(activity).getNextStartedActivityForResult();
        if (pending == null) return null;
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(pending.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return request;
    }

    /** Lets that much of the app's time pass in 100 ms steps, the server answering in between. */
    static void runFor(Duration time) {
        for (long step = 0; step < time.toMillis(); step += 100) {
            step(100, 10);
        }
    }

    /** A GPS fix, a second after the last one, as the host's LocationManager hands it on. */
    static void feedLocation(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player's phone: every permission granted, and an ANDROID_ID of its own. */
    static void grantAllPermissions() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-under-test");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.FOREGROUND_SERVICE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private static final java.util.List<ActivityController<?>> OPEN_SCREENS = new java.util.ArrayList<>();

    /**
     * The screen, created, started and resumed as the app starts it (intent may be null); it is
     * closed when the test ends, so no listener of it outlives the test in the app's singletons.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        OPEN_SCREENS.add(controller);
        return controller;
    }

    /** Opens a screen over the one below as Android does: below pauses, the new one resumes, below stops. */
    static <T extends Activity> ActivityController<T> openOver(ActivityController<?> below, Class<T> screen) {
        below.pause();
        ActivityController<T> top = open(screen, null);
        below.stop();
        return top;
    }

    /** The player goes back: the top screen pauses, the one below comes back, then the top one is destroyed. */
    static void goBack(ActivityController<?> top, ActivityController<?> below) {
        top.get().finish();
        top.pause();
        below.restart().resume();
        top.stop().destroy();
    }

    /** A private field of the app's, read as a player would see its effect on screen. */
    static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first view of that class under the root, or null. */
    static <T extends android.view.View> T find(android.view.View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The app's singletons and static flags outlive a test; this is a fresh process for them. */
    static void resetApp() {
        // A game screen still analysing a camera frame would run its model while the host shuts
        // ONNX Runtime down after the test (SmartPhobosApplication.onTerminate); it closes first.
        for (int i = OPEN_SCREENS.size() - 1; i >= 0; i--) {
            OPEN_SCREENS.get(i).close();
        }
        OPEN_SCREENS.clear();
        // The closed socket's disconnect reaches the app's listeners on the socket's own thread;
        // it is let in here, so that it does not land in the next test.
        io.socket.client.Socket socket = SocketManager.getInstance().getSocket();
        SocketManager.getInstance().disconnect();
        if (socket != null) {
            waitUntil("socket closed", () -> !socket.connected());
            runFor(Duration.ofMillis(200));
        }
        LocationService.getInstance().reset();
        PlayerStatsManager.getInstance().reset();
        try {
            for (String flag : new String[]{"isSocketServiceRunning", "isLocationServiceRunning"}) {
                java.lang.reflect.Field field = BaseActivity.class.getDeclaredField(flag);
                field.setAccessible(true);
                field.setBoolean(null, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
