/*
 * Starts MainActivity against a loopback HTTP server on a free port that serves a temporary
 * folder, whose app/version file holds the latest_version and force_update JSON, and points
 * FORCE_UPDATE_BASE_URL at it. awaitDialog polls the main looper until the update dialog shows or
 * time runs out. The tests check that dialog, the store intent its positive button opens, which
 * versions count as newer, and that the app goes on when nothing is forced or the server fails.
 */
package com.ellavia.uatt2o.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.ellavia.uatt2o.AppStart;
import com.ellavia.uatt2o.MainActivity;
import com.ellavia.uatt2o.ShadowServiceWorkerController;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class ForceUpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String baseUrl;

    @Before
    public void startUpdateServer() throws Exception {
        server = UpdateServer.start(folder.getRoot().toPath(), 0);
        // System.setProperty returns the previous value, kept here so stopUpdateServer can restore
        // it; if there was none, the property keeps this test's URL.
        baseUrl = System.setProperty("FORCE_UPDATE_BASE_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopUpdateServer() {
        server.stop(0);
        if (baseUrl != null) System.setProperty("FORCE_UPDATE_BASE_URL", baseUrl);
    }

    @Test
    public void aForcedNewerVersionRequiresTheUpdate() throws Exception {
        serve("{\"latest_version\":\"16.0.0\",\"force_update\":true}");
        MainActivity activity = AppStart.start();

        AlertDialog dialog = awaitDialog(5000);
        assertNotNull(dialog);
        assertEquals("Update Required", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.ellavia.uatt2o"), store.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAMarketAppUpdateOpensThePlayPage() throws Exception {
        Uri playPage = Uri.parse("https://play.google.com/store/apps/details?id=com.ellavia.uatt2o");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, playPage), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        serve("{\"latest_version\":\"16.0.0\",\"force_update\":true}");
        MainActivity activity = AppStart.start();

        awaitDialog(5000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playPage, shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyAHigherVersionNumberIsNewer() throws Exception {
        for (String newer : new String[] {"15.0.1", "15.1", "15.0.0.1", "16.0.0-beta"}) {
            serve("{\"latest_version\":\"" + newer + "\",\"force_update\":true}");
            AppStart.start();
            AlertDialog dialog = awaitDialog(5000);
            assertNotNull(newer, dialog);
            // Once dismissed, the dialog is no longer showing, so awaitDialog cannot return it for
            // the next version.
            dialog.dismiss();
        }
        for (String notNewer : new String[] {"15.0.0", "15", "14.9.9", ""}) {
            serve("{\"latest_version\":\"" + notNewer + "\",\"force_update\":true}");
            AppStart.start();
            // One second with no showing dialog is taken as no update prompt.
            assertNull(notNewer, awaitDialog(1000));
        }
    }

    @Test
    public void theAppGoesOnWhenNothingIsForcedOrTheServerFails() throws Exception {
        serve("{\"latest_version\":\"16.0.0\",\"force_update\":false}");
        assertAppGoesOn();

        // Without the file the server answers 404 with no body; an empty file gives 200 with no
        // body; a stopped server refuses the connection.
        new File(folder.getRoot(), "app/version").delete();
        assertAppGoesOn();

        serve("");
        assertAppGoesOn();

        server.stop(0);
        assertAppGoesOn();
    }

    private void assertAppGoesOn() {
        MainActivity activity = AppStart.start();
        assertNull(awaitDialog(1000));
        assertFalse(activity.isFinishing());
    }

    private void serve(String json) throws Exception {
        File version = new File(folder.getRoot(), "app/version");
        version.getParentFile().mkdirs();
        Files.write(version.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** The answer arrives on OkHttp's thread, which posts the dialog to the main looper. */
    private static AlertDialog awaitDialog(long timeoutMs) {
        // Each pass runs the main looper's pending tasks, returns the latest AlertDialog only
        // while it shows, then sleeps 20 ms; null means nothing showed before the deadline.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) return dialog;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }
}
