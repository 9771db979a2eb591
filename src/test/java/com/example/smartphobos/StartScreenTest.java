/*
 * Robolectric tests of the start and settings screens, each starting like a fresh install: launch
 * denies the four runtime permissions and opens the activity that the launcher intent names.
 * answer replies to the pending permission request, checks it asked for exactly the expected
 * permission and returns the latest toast. The tests show the order camera, fine location,
 * foreground-service location, background location, each denial ending in a toast and each Play
 * press asking again, plus nickname checks and the quit button.
 */
package com.example.smartphobos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @After
    public void tearDown() {
        AppHost.resetApp();
    }

    /** As on a fresh install: no runtime permission granted yet. */
    private static StartActivity launch() {
        // Denied so StartActivity finds them missing and asks for each in turn.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Resolved through the package manager, so the test also checks that StartActivity is the
        // app's launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.smartphobos");
        return AppHost.open(StartActivity.class, launch).get();
    }

    private static String answer(StartActivity activity, String expected, boolean grant) {
        ShadowActivity.PermissionsRequest request = AppHost.answerPermissionRequest(activity, grant);
        // Exactly one permission per request: asking for several at once fails this check.
        assertEquals(Arrays.asList(expected), Arrays.asList(request.requestedPermissions));
        // The latest toast may be older than this answer, which is why a test resets toasts before
        // an answer whose own toast it checks.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void launcherIntentOpensStartScreenWithVersion() {
        StartActivity activity = launch();
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.versionText)).getText().toString());
    }

    @Test
    public void permissionsAreAskedOneAtATimeAndAgainAfterDenial() {
        StartActivity activity = launch();
        assertEquals("Разрешение на камеру необходимо для игры", answer(activity, Manifest.permission.CAMERA, false));
        // A denial is not asked again at once, which loops once the system stops asking; Play asks.
        assertNull(AppHost.answerPermissionRequest(activity, false));
        // Pressing Play after a denial asks again for the same permission.
        activity.findViewById(R.id.startButton).performClick();
        answer(activity, Manifest.permission.CAMERA, true);
        assertEquals("Разрешение на геолокацию необходимо для игры",
                answer(activity, Manifest.permission.ACCESS_FINE_LOCATION, false));
        activity.findViewById(R.id.startButton).performClick();
        answer(activity, Manifest.permission.ACCESS_FINE_LOCATION, true);
        // Granting fine location leads straight to the next request, with no Play press in
        // between.
        answer(activity, Manifest.permission.FOREGROUND_SERVICE_LOCATION, true);
        // Clears earlier toasts so the next check sees only the toast from the background denial.
        ShadowToast.reset();
        assertEquals("Разрешение на фоновую геолокацию необходимо для работы в фоне",
                answer(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION, false));
        activity.findViewById(R.id.startButton).performClick();
        answer(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
    }

    @Test
    public void playWithPermissionMissingAsksAgain() {
        StartActivity activity = launch();
        answer(activity, Manifest.permission.CAMERA, false);
        // Kept to show, with assertNotSame, that Play made a fresh permission request.
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        activity.findViewById(R.id.startButton).performClick();
        assertEquals("Необходимо предоставить все разрешения для игры", ShadowToast.getTextOfLatestToast());
        assertNotSame(before, shadowOf(activity).getLastRequestedPermission());
        // Any started activity must be a permission request, so Play opens no game screen while a
        // permission is missing.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
        }
    }

    @Test
    public void settingsShowsSavesAndRejectsNicknames() {
        StartActivity start = launch();
        start.findViewById(R.id.settingsButton).performClick();
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        SettingsActivity settings = AppHost.open(SettingsActivity.class, opened).get();
        EditText input = settings.findViewById(R.id.nicknameInput);
        // With no saved name, the field shows the default Player.
        assertEquals("Player", input.getText().toString());
        android.content.SharedPreferences prefs =
                settings.getSharedPreferences("smartphobos_prefs", Context.MODE_PRIVATE);

        // Three spaces count as empty, so the name is trimmed before it is checked.
        input.setText("   ");
        settings.findViewById(R.id.saveButton).performClick();
        assertEquals("Имя не может быть пустым", ShadowToast.getTextOfLatestToast());
        // 21 characters breaks the 20-character limit; after both refusals nothing is saved and
        // the screen stays open.
        input.setText("x".repeat(21));
        settings.findViewById(R.id.saveButton).performClick();
        assertEquals("Имя не может быть длиннее 20 символов", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("player_name"));
        assertFalse(settings.isFinishing());

        // Saved trimmed: the 7 characters become the 3 of Neo, and a valid save closes the screen.
        input.setText("  Neo  ");
        settings.findViewById(R.id.saveButton).performClick();
        assertEquals("Neo", prefs.getString("player_name", null));
        assertTrue(settings.isFinishing());

        // A new settings screen reads the saved name back; cancel closes it.
        SettingsActivity again = AppHost.open(SettingsActivity.class, null).get();
        assertEquals("Neo", ((EditText) again.findViewById(R.id.nicknameInput)).getText().toString());
        again.findViewById(R.id.cancelButton).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void quitStopsServicesAndFinishes() {
        StartActivity activity = launch();
        activity.findViewById(R.id.quitButton).performClick();
        // Stopped services come back in order: the socket service first, then the location
        // service, and the socket is left disconnected.
        assertEquals(ForegroundSocketService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(ForegroundLocationService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertFalse(SocketManager.getInstance().isConnected());
        assertTrue(activity.isFinishing());
    }
}
