package com.ellavia.uatt2o.security;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ellavia.uatt2o.BuildConfig;
import com.ellavia.uatt2o.security.integrity.PlayIntegrityChecker;

/**
 * Startup gate. Local checks run synchronously on the calling thread; the Play Integrity result,
 * when enabled, arrives through IntegrityCallbackAdapter.
 */
public final class SecurityManager {
    private static final String TAG = "GovSecurity";

    private SecurityManager() {}

    public interface ValidationCallback {
        void onPassed();
        void onFailed(String title, String message, boolean gpsRelatedFailure);
    }

    /**
     * Runs security checks on app start.
     *
     * Order:
     * 1) Fast local checks (dev mode, emulator, root, VPN, ADB, GPS spoofing)
     * 2) If Play Integrity is enabled -> run the Play Integrity check
     */
    public static void validateOnAppStart(final Activity activity, final ValidationCallback callback) {
        // The checks get the application context. The activity itself is still needed for the
        // dialog and for finishing.
        Context appContext = activity.getApplicationContext();

        SecurityChecks.Failure quick = SecurityChecks.runQuickChecks(appContext);
        if (quick != null) {
            // The GPS classification depends only on the wording of the SecurityChecks message.
            boolean gpsFailure = isGpsRelatedFailure(quick.message);
            block(activity, quick.title, quick.message, gpsFailure, callback);
            return;
        }

        if (BuildConfig.ENABLE_PLAY_INTEGRITY) {
            PlayIntegrityChecker.verifyDeviceIntegrity(
                activity,
                new IntegrityCallbackAdapter(activity, callback)
            );
            // Returns without calling onPassed; the adapter reports the outcome later.
            return;
        }

        if (callback != null) callback.onPassed();
    }

    private static boolean isGpsRelatedFailure(String message) {
        if (message == null) return false;
        String m = message.toLowerCase();
        // A match on any of the four words anywhere in the message counts as GPS related.
        return m.contains("fake") || m.contains("mock") || m.contains("gps") || m.contains("location");
    }

    /**
     * Shows non-cancelable warning dialog and then exits the app.
     */
    static void block(Activity activity, String title, String message, boolean gpsRelatedFailure, ValidationCallback callback) {
        Log.w(TAG, "Blocking app: " + title + " - " + message);

        // onFailed runs before the dialog is shown; the callback cannot stop the exit.
        if (callback != null) callback.onFailed(title, message, gpsRelatedFailure);

        final SecurityWarningDialog.OnExitClick exit = () -> {
            // For GPS failures, Exit and the timed exit below both clear the session.
            if (gpsRelatedFailure) {
                logoutAndClearLocalSession(activity);
            }
            activity.finishAffinity();
        };
        final android.app.Dialog dialog = SecurityWarningDialog.show(
            activity,
            title,
            message,
            exit
        );

        // Auto close after ~3.5 seconds
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // After 3500 ms the app closes even if the dialog is still open; the dialog is dismissed
            // first. The isFinishing check avoids finishing a second time after Exit.
            if (!activity.isFinishing()) {
                if (dialog != null) dialog.dismiss();
                exit.onExit();
            }
        }, 3500);
    }

    private static void logoutAndClearLocalSession(Activity activity) {
        // Clear the SharedPreferences file named after the package (best-effort).
        // This avoids needing to know the app's exact keys.
        try {
            // Only the preferences file named after the package is cleared. apply writes it
            // asynchronously.
            android.content.SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
            prefs.edit().clear().apply();
        } catch (Throwable ignored) {}
    }
}
