/*
 * Drives the start-up security gate through MainActivity, SecurityChecks.runQuickChecks and
 * SecurityManager.validateOnAppStart, setting device state with Robolectric shadows: global
 * settings for developer options and USB debugging, a granted fine-location permission, a
 * last-known GPS fix and app-ops modes for mock location. The expected order is developer options,
 * then USB debugging, then location, with only the first failure reported in the security dialog.
 * Exit, or 3500 ms without it, finishes the activity; the session survives a developer-options
 * block and is cleared after a mock-location one.
 */
package com.ellavia.uatt2o.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.ellavia.uatt2o.AppStart;
import com.ellavia.uatt2o.MainActivity;
import com.ellavia.uatt2o.R;
import com.ellavia.uatt2o.ShadowServiceWorkerController;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class SecurityGateTest {

    private static final String DEV_OPTIONS_MESSAGE = "Disable Developer Options to continue using this application";
    private static final String MOCK_MESSAGE = "Fake GPS / Mock Location detected. Please disable all mock location and ensure GPS is genuine.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void developerOptionsBlockTheStartAndExitKeepsTheSession() {
        // This is the raw name of the developer-options global setting; setting it to 1 before the
        // start makes the first check fail.
        Settings.Global.putInt(app.getContentResolver(), "development_settings_enabled", 1);
        SharedPreferences session = sessionWithToken();

        MainActivity activity = AppStart.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Security Warning", text(dialog, R.id.securityDialogTitle));
        assertEquals(DEV_OPTIONS_MESSAGE, text(dialog, R.id.securityDialogMessage));

        // Exit is expected to close the dialog and finish the activity while the token stored by
        // sessionWithToken stays.
        dialog.findViewById(R.id.securityDialogExitButton).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertEquals("t", session.getString("token", null));
    }

    @Test
    public void mockLocationBlocksAndExitClearsTheSession() {
        grantLocation();
        // A fresh fix of accuracy 10 flagged as mock, with app ops left at their defaults, is
        // expected to be reported as mock location.
        lastGpsFix(10f, true, 0L);
        SharedPreferences session = sessionWithToken();

        MainActivity activity = AppStart.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(MOCK_MESSAGE, text(dialog, R.id.securityDialogMessage));

        dialog.findViewById(R.id.securityDialogExitButton).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(session.getAll().isEmpty());
    }

    @Test
    public void poorGpsAccuracyBlocks() {
        grantLocation();
        // Accuracy 80, not flagged as mock, is expected to fail the accuracy/speed check, while
        // accuracy 10 passes in the mock-location test.
        lastGpsFix(80f, false, 0L);

        AppStart.start();
        assertEquals("GPS accuracy/speed does not look valid. Please move to an open outdoor location and try again.",
            text(ShadowDialog.getLatestDialog(), R.id.securityDialogMessage));
    }

    @Test
    public void aBlockedAppFinishesAfter3500msWithoutExitAndClearsAGpsSession() {
        grantLocation();
        lastGpsFix(10f, true, 0L);
        SharedPreferences session = sessionWithToken();
        MainActivity activity = AppStart.start();
        assertFalse(activity.isFinishing());

        // Nothing is clicked: advancing the main looper by 3500 ms is expected to finish the
        // blocked activity and, as the failure is GPS related, clear the session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(activity.isFinishing());
        assertTrue(session.getAll().isEmpty());
    }

    @Test
    public void checksRunInOrderAndOnlyTheFirstFailureIsReported() {
        // All three problems are set, then removed one at a time, so each call should report the
        // next in the order developer options, USB debugging, mock location.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        grantLocation();
        lastGpsFix(10f, true, 0L);
        Settings.Global.putInt(app.getContentResolver(), "development_settings_enabled", 1);
        assertEquals(DEV_OPTIONS_MESSAGE, SecurityChecks.runQuickChecks(app).message);

        Settings.Global.putInt(app.getContentResolver(), "development_settings_enabled", 0);
        assertEquals("USB debugging is not allowed for this government verification application.",
            SecurityChecks.runQuickChecks(app).message);

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        assertEquals(MOCK_MESSAGE, SecurityChecks.runQuickChecks(app).message);
    }

    @Test
    public void onlyGpsWordingMarksAFailureAsGpsRelated() {
        Settings.Global.putInt(app.getContentResolver(), "development_settings_enabled", 1);
        // Reads the onFailed arguments directly: a developer-options failure should carry
        // gpsRelated false, a mock-location one true.
        ValidationRecorder devOptions = validate();
        assertEquals(DEV_OPTIONS_MESSAGE, devOptions.message);
        assertFalse(devOptions.gpsRelated);
        assertFalse(devOptions.passed);

        Settings.Global.putInt(app.getContentResolver(), "development_settings_enabled", 0);
        grantLocation();
        lastGpsFix(10f, true, 0L);
        ValidationRecorder mock = validate();
        assertEquals(MOCK_MESSAGE, mock.message);
        assertTrue(mock.gpsRelated);
    }

    @Test
    public void mockLocationNeedsAMockLocationAppAndAMockFixWithinTwoMinutes() {
        grantLocation();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        lastGpsFix(10f, true, 0L);
        // With the mock-location op errored for this app and no other package allowed it, a fresh
        // mock-flagged fix passes.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(),
            app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertNull(SecurityChecks.runQuickChecks(app));

        PackageInfo mockApp = new PackageInfo();
        mockApp.packageName = "org.example.routesim";
        mockApp.applicationInfo = new ApplicationInfo();
        mockApp.applicationInfo.packageName = mockApp.packageName;
        mockApp.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(mockApp);
        // The op is allowed for uid 10123, matching the installed package's applicationInfo, so a
        // mock-location app now exists.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, 10123, "org.example.routesim",
            AppOpsManager.MODE_ALLOWED);
        // An age of 180000 ms is three minutes, past the two-minute window, so this mock fix still
        // passes, as does the fresh unflagged fix below.
        lastGpsFix(10f, true, 180000L);
        assertNull(SecurityChecks.runQuickChecks(app));

        lastGpsFix(10f, false, 0L);
        assertNull(SecurityChecks.runQuickChecks(app));

        // A mock fix 60000 ms old, inside two minutes, with a mock-location app present, is the
        // case that fails.
        lastGpsFix(10f, true, 60000L);
        assertEquals(MOCK_MESSAGE, SecurityChecks.runQuickChecks(app).message);
    }

    private ValidationRecorder validate() {
        ValidationRecorder recorder = new ValidationRecorder();
        // Runs the gate on a bare activity instead of MainActivity, so only the recorder sees the
        // outcome.
        SecurityManager.validateOnAppStart(Robolectric.buildActivity(android.app.Activity.class).setup().get(), recorder);
        return recorder;
    }

    private SharedPreferences sessionWithToken() {
        // The session is the shared preferences named after the package; a stored token shows
        // whether a block clears it.
        SharedPreferences session = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        session.edit().putString("token", "t").commit();
        return session;
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * ageMs backdates the fix time from now, so 0 means a fresh fix; the fix becomes the GPS
     * provider's last-known location.
     */
    private void lastGpsFix(float accuracy, boolean mock, long ageMs) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAccuracy(accuracy);
        fix.setMock(mock);
        fix.setTime(System.currentTimeMillis() - ageMs);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
