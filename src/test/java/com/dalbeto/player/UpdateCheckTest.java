/*
 * Tests the update check that MainActivity runs on start and resume, against a GatewayStub serving
 * update.json. Each test builds its own stub, points the app at it and reads the resulting dialog,
 * started activities or callback. The first test needs its calls in order: the offer, the
 * unknown-sources screen, then a pause and resume that grants the permission and brings a fresh
 * dialog whose button starts the installer. The last test calls AppUpdateChecker directly and
 * blocks on a queue until one callback arrives.
 */
package com.dalbeto.player;

import static com.dalbeto.player.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.GatewayStub;

/** Job 7: the update check on resume, the permission screen and the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Holds the data folders for the tests that need their own update.json instead of the shared
     * stubs folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by each test so that tearDown can stop whichever server that test started.
     */
    private GatewayStub stub;

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Passing null waits for the first dialog. Passing the dialog already seen waits for the one
     * shown by the next check, such as after a resume.
     */
    private AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
        waitUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theButtonAsksForPermissionThenInstallsTheDownload() throws Exception {
        stub = new GatewayStub(Paths.get("stubs"), 0);
        pointAt(stub, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        AlertDialog dialog = awaitDialog(null);
        assertEquals("Atualização disponível", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("A versão 1.1 está disponível. Deseja atualizar agora?\n\nCorreções na troca de canais.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Mais tarde", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // advance(0) then runs the work the click posted to the main looper, so the started
        // activity can be read right away.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(0);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.dalbeto.player", settings.intent.getDataString());
        // The settings screen is started for a result, so the activity can learn whether the
        // permission was granted.
        assertEquals(1002, settings.requestCode);
        shadowOf(a).clearNextStartedActivities();

        // With installs now allowed, the pause and resume make the app check again and show a new
        // offer, so the second click goes straight to the installer.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        awaitDialog(dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.dalbeto.player.fileprovider/updates/update.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Comparing bytes shows that the app saved the stub's APK whole, in the cache folder the
        // content address points to.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/btv-player-1.1.apk")),
                Files.readAllBytes(new File(a.getCacheDir(), "updates/update.apk").toPath()));
    }

    @Test
    public void aRequiredUpdateCannotBePutOff() throws Exception {
        stub = new GatewayStub(dataFolder(tmp.getRoot().toPath(), "update.json",
                "{\"version_code\":5,\"version_name\":\"2.0\",\"required\":true,\"download_url\":\"\",\"release_notes\":\"\"}"), 0);
        pointAt(stub, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = awaitDialog(null);
        assertEquals("Há uma atualização obrigatória. Atualize para continuar usando o app.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Button later = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // A required offer either has no "later" button or hides it, and the dialog cannot be
        // cancelled either.
        assertTrue(later == null || later.getVisibility() != android.view.View.VISIBLE);
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void anEqualVersionOrAnErrorOffersNothing() throws Exception {
        stub = new GatewayStub(dataFolder(tmp.getRoot().toPath(), "update.json",
                "{\"version_code\":1,\"version_name\":\"1.0\",\"required\":false}"), 0);
        // Signed out on purpose: the stub's update endpoint asks for no token.
        pointAt(stub, false);
        assertEquals("none", check());
        // With the server stopped, the same check must reach onError instead of onNoUpdate.
        stub.stop();
        assertTrue(check().startsWith("error"));
    }

    private static String check() throws InterruptedException {
        // The callback may run on another thread, so a blocking queue hands its single result
        // back. A second callback would find the queue full and make add throw.
        BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        AppUpdateChecker.checkUpdate(RuntimeEnvironment.getApplication(), new AppUpdateChecker.Callback() {
            @Override
            public void onUpdateAvailable(boolean required, String versionName, String downloadUrl, String releaseNotes) {
                result.add("update");
            }

            @Override
            public void onNoUpdate() {
                result.add("none");
            }

            @Override
            public void onError(String message) {
                result.add("error " + message);
            }
        });
        // Returns null if no callback arrives within 10 seconds, which fails the caller's
        // comparison.
        return result.poll(10, TimeUnit.SECONDS);
    }
}
