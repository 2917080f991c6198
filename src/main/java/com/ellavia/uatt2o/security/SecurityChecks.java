/*
 * Runs local device checks in a fixed order and returns the first failure as a title and message,
 * or null when nothing trips. The probes read system settings, build properties, file paths,
 * installed packages, the active network and the last known location. Most wrap their reads in
 * catch-all blocks that turn an error into a neutral answer: false for the detectors and true for
 * the plausibility check, so an unreadable signal does not block on its own. The class keeps no
 * state beyond constant lists and thresholds.
 */
package com.ellavia.uatt2o.security;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Lightweight device integrity checks intended for startup gating.
 */
public final class SecurityChecks {

    private SecurityChecks() {
    }

    /**
     * Returned by runQuickChecks. The caller scans the message for words such as 'gps', 'mock',
     * 'fake' or 'location' to decide whether a failure is GPS-related, so rewording a message can
     * change that classification.
     */
    public static final class Failure {
        public final String title;
        public final String message;

        public Failure(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

    private static final String DEV_SETTINGS_GLOBAL_KEY = "development_settings_enabled";
    /**
     * Upper bound on the reported speed in metres per second; 150 m/s is 540 km/h, and anything
     * faster is treated as implausible.
     */
    private static final float GPS_SPEED_MAX_MPS = 150f;
    /**
     * A fix whose accuracy radius exceeds 50 m fails the plausibility check; for example, an
     * accuracy of 80 fails and 30 passes.
     */
    private static final int GPS_ACCURACY_MAX_METERS = 50;
    /**
     * A last known fix whose timestamp is more than 120000 ms (two minutes) from the current
     * clock, in either direction, is ignored by the mock check.
     */
    private static final long MOCK_LOCATION_MAX_AGE_MS = 120000L;

    /**
     * Matched by exact package name through PackageManager; any one of them being installed fails
     * the check.
     */
    private static final Set<String> FAKE_GPS_PACKAGES = new HashSet<>(Arrays.asList(
        "com.lexa.fakegps",
        "com.fakegps.mock",
        "com.incorporateapps.fakegps.fre",
        "com.gsmartstudio.fakegps"
    ));

    /**
     * Package names whose presence counts as root, looked up the same way as the fake GPS list.
     */
    private static final Set<String> ROOTED_PACKAGES = new HashSet<>(Arrays.asList(
        "com.noshufou.android.su",
        "eu.chainfire.supersu",
        "com.topjohnwu.magisk",
        "com.koushikdutta.superuser"
    ));

    /**
     * The mere existence of any of these paths counts as root; no file is opened or executed.
     */
    private static final String[] SU_PATHS = {
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/vendor/bin/su",
        "/su/bin/su",
        "/system/app/Superuser.apk"
    };

    /**
     * Checked after the su paths, with the same existence-only test.
     */
    private static final String[] BUSYBOX_PATHS = {
        "/system/xbin/busybox",
        "/system/bin/busybox",
        "/bin/busybox",
        "/vendor/bin/busybox"
    };

    // Returns the first failing check, or null when all checks pass.
    public static Failure runQuickChecks(Context context) {
        // The checks run in this fixed order and the first hit returns. A device that is both
        // rooted and on a VPN therefore reports only the root message, so reordering changes which
        // message users see.
        if (isDeveloperOptionsEnabled(context)) {
            return new Failure("Security Warning", "Disable Developer Options to continue using this application");
        }
        if (isEmulator(context)) {
            return new Failure("Security Warning", "Emulator devices are not allowed for this government verification application.");
        }
        if (isRooted(context)) {
            return new Failure("Security Warning", "Rooted or tampered devices are not allowed for this government verification application.");
        }
        if (isVpnInUse(context)) {
            return new Failure("Security Warning", "VPN usage is not allowed for this government verification application.");
        }
        if (isUsbDebuggingEnabled(context)) {
            return new Failure("Security Warning", "USB debugging is not allowed for this government verification application.");
        }

        // GPS spoofing checks.
        final boolean hasFakeGpsApp = isInstalledFakeGpsApp(context);
        // All three GPS signals are computed before any is tested, so the location lookups run
        // even when a fake GPS app is already found.
        final boolean mockAppOpsOn = isMockLocationEnabled(context);
        final boolean mockFromLastKnown = isMockLocationFromLastKnown(context);
        if (hasFakeGpsApp) {
            return new Failure("Security Warning", "Fake GPS / Mock Location detected (fake GPS app installed). Please disable it to continue using this application.");
        }
        // Both signals must agree. The mock setting or app-op being on alone, or a mocked last fix
        // alone, does not fail here.
        if (mockAppOpsOn && mockFromLastKnown) {
            return new Failure("Security Warning", "Fake GPS / Mock Location detected. Please disable all mock location and ensure GPS is genuine.");
        }
        // Reached only when no spoofing signal fired; it judges the last GPS fix's accuracy and
        // speed.
        if (!isGpsAccuracyAndSpeedPlausible(context)) {
            return new Failure("Security Warning", "GPS accuracy/speed does not look valid. Please move to an open outdoor location and try again.");
        }

        return null;
    }

    public static boolean isDeveloperOptionsEnabled(Context context) {
        try {
            // A missing key yields the default 0, meaning disabled; only an exception from the
            // global read moves on to the secure-settings fallback, and a second exception means
            // not enabled.
            int enabled = Settings.Global.getInt(context.getContentResolver(), DEV_SETTINGS_GLOBAL_KEY, 0);
            return enabled == 1;
        } catch (Throwable ignored) {
            try {
                // Fallback for devices/SDKs that store it in Settings.Secure.
                int enabled = Settings.Secure.getInt(context.getContentResolver(), DEV_SETTINGS_GLOBAL_KEY, 0);
                return enabled == 1;
            } catch (Throwable ignored2) {
                return false;
            }
        }
    }

    /**
     * Legacy mock-location "allow" setting check (often deprecated, but still supported on many builds).
     */
    public static boolean isMockLocationEnabled(Context context) {
        // Settings.Secure.ALLOW_MOCK_LOCATION is deprecated and may return null on newer builds.
        try {
            String value = Settings.Secure.getString(context.getContentResolver(), "mock_location");
            // Any non-blank value other than '0' counts as enabled; for example '1' returns true,
            // while ' 0 ' is trimmed to '0' and falls through to the app-op scan.
            if (value != null && !value.trim().isEmpty() && !value.trim().equals("0")) {
                return true;
            }
        } catch (Throwable ignored) {}

        // Second signal: whether the mock-location app-op is allowed for an installed app, which
        // is the app selected as mock location app. A missing service or any error counts as not
        // enabled.
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps == null) return false;
            // Scans every installed application and returns true at the first whose mock-location
            // op mode is MODE_ALLOWED, so the cost grows with the number of installed apps.
            for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
                int mode = appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_MOCK_LOCATION,
                    app.uid,
                    app.packageName
                );
                if (mode == AppOpsManager.MODE_ALLOWED) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isInstalledFakeGpsApp(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            for (String pkg : FAKE_GPS_PACKAGES) {
                if (isPackageInstalled(pm, pkg)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean isPackageInstalled(PackageManager pm, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package; the catch turns
            // that into false.
            return pm.getPackageInfo(packageName, 0) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isRooted(Context context) {
        // Native-only root detection (no third-party detector libraries).
        // Checks test-keys, common su/busybox paths, and a few known root-manager packages.
        try {
            String buildTags = Build.TAGS;
            // A 'test-keys' tag marks a build not signed with release keys, which this check
            // treats as tampering.
            if (buildTags != null && buildTags.contains("test-keys")) {
                return true;
            }
        } catch (Throwable ignored) {}

        // Each path is probed inside its own try, so one inaccessible path does not skip the rest.
        for (String p : SU_PATHS) {
            try {
                if (new File(p).exists()) return true;
            } catch (Throwable ignored) {}
        }
        for (String p : BUSYBOX_PATHS) {
            try {
                if (new File(p).exists()) return true;
            } catch (Throwable ignored) {}
        }

        // Package lookups come last, after the cheaper build-tag and file checks.
        try {
            PackageManager pm = context.getPackageManager();
            for (String pkg : ROOTED_PACKAGES) {
                if (isPackageInstalled(pm, pkg)) return true;
            }
        } catch (Throwable ignored) {}

        return false;
    }

    public static boolean isEmulator(Context context) {
        // Native-only emulator detection.
        try {
            // The heuristics run in sequence and the first match returns true. One try wraps them
            // all, so an exception partway returns false without evaluating the rest.
            String fingerprint = Build.FINGERPRINT;
            if (fingerprint != null) {
                String fp = fingerprint.toLowerCase(java.util.Locale.ROOT);
                // The fingerprint is lower-cased, so 'Generic' matches; the model and product
                // comparisons below are case-sensitive.
                if (fp.contains("generic") || fp.contains("unknown") || fp.contains("emulator")) {
                    return true;
                }
            }

            String model = Build.MODEL;
            String product = Build.PRODUCT;
            if (model != null && (model.contains("google_sdk") || model.contains("Emulator"))) return true;
            if (product != null && product.contains("sdk")) return true;

            String hardware = Build.HARDWARE;
            if (hardware != null) {
                String hw = hardware.toLowerCase(java.util.Locale.ROOT);
                if (hw.contains("goldfish")) return true;
            }

            // The brand is lower-cased and must start with 'generic', not merely contain it.
            if (Build.BRAND != null && Build.BRAND.toLowerCase(java.util.Locale.ROOT).startsWith("generic")) {
                return true;
            }

            // Common emulator heuristic
            String tags = Build.TAGS;
            // The same test-keys signal also counts as root in isRooted, so such a device stops at
            // the emulator message because that check runs first.
            if (tags != null && tags.contains("test-keys")) return true;

            if (new File("/dev/qemu_pipe").exists()) return true;
            if (new File("/system/app/Superuser.apk").exists()) return true;
        } catch (Throwable ignored) {}

        return false;
    }

    public static boolean isVpnInUse(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            // Only the currently active network is inspected. A missing manager, network or
            // capabilities object reads as no VPN.
            Network active = cm.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            if (caps == null) return false;
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isUsbDebuggingEnabled(Context context) {
        try {
            // ADB_ENABLED reads 1 while USB debugging is on; a missing value defaults to 0.
            int adbEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            return adbEnabled == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses the same permission gate as the plausibility check below, but an inconclusive result
     * here means 'no mock' rather than 'plausible'.
     */
    public static boolean isMockLocationFromLastKnown(Context context) {
        // Best-effort check using last-known location.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false; // permission not granted -> can't evaluate
        }
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return false;

            Location loc = null;
            // The GPS provider's fix is preferred; the network provider is consulted only when GPS
            // has none.
            try { loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); } catch (Throwable ignored) {}
            if (loc == null) {
                try { loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); } catch (Throwable ignored) {}
            }
            if (loc == null) return false;

            // If location is very old (or in future), treat as invalid to avoid false positives.
            try {
                long t = loc.getTime();
                // t > 0 skips the age test for a fix with no timestamp. For example, a fix 300000
                // ms old exceeds 120000 ms and returns false, not true.
                if (t > 0 && Math.abs(System.currentTimeMillis() - t) > MOCK_LOCATION_MAX_AGE_MS) {
                    return false;
                }
            } catch (Throwable ignored) {}

            if (loc.isFromMockProvider()) return true;
            // Some ROMs detect spoofing via isMock/isMocked even when provider isn't marked as mock.
            try {
                // isMock is looked up by reflection, so the method may be absent; a lookup or
                // invoke error, or a non-Boolean result, falls through to false.
                Object v = loc.getClass().getMethod("isMock").invoke(loc);
                if (v instanceof Boolean) return (Boolean) v;
            } catch (Throwable ignored) {}
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isGpsAccuracyAndSpeedPlausible(Context context) {
        // Balanced mode: only fail when we have a strong signal and can evaluate data.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Unlike the detectors, every inconclusive case here returns true: no permission, no
            // manager, no GPS fix or an exception.
            return true;
        }
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return true;

            Location loc = null;
            try { loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); } catch (Throwable ignored) {}
            // Only the GPS provider is read, with no network fallback, so a device without a GPS
            // fix passes.
            if (loc == null) return true;

            // Accuracy: if too poor, fail
            float acc = loc.getAccuracy();
            // acc > 0 skips a zero, unset accuracy; otherwise the second comparison decides, so 50
            // passes and 50.5 fails.
            if (acc > 0 && acc > GPS_ACCURACY_MAX_METERS) {
                return false;
            }

            // Speed: if impossible, fail
            float speed = loc.getSpeed();
            // Same pattern for speed: 150 m/s passes, 151 fails and 0 is skipped.
            if (speed > 0 && speed > GPS_SPEED_MAX_MPS) {
                return false;
            }

            return true;
        } catch (Throwable ignored) {
            return true;
        }
    }
}
