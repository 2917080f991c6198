/*
 * Checks a version endpoint and, when the server both flags the update as forced and reports a
 * newer version than the running build, shows a non-dismissable dialog that opens the Play Store
 * listing and closes the app's activities. The constructor builds a Retrofit client whose base URL
 * comes from a JVM system property if set, else from BuildConfig. checkForForceUpdate enqueues the
 * call, compares versions with isNewerVersion, then calls showForceUpdateDialog. HTTP errors, an
 * empty body or a network failure leave the app running.
 */
package com.ellavia.uatt2o.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ellavia.uatt2o.BuildConfig;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ForceUpdateManager {

    private static final String TAG = "ForceUpdateManager";
    private static final String UPDATE_TITLE = "Update Required";
    private static final String UPDATE_MESSAGE = "Please update the app to continue using.";

    private final Activity activity;
    private final UpdateApiService apiService;

    /**
     * Retrofit's build rejects a base URL that does not end in a slash, so both the property value
     * and the BuildConfig value must meet that.
     */
    public ForceUpdateManager(Activity activity) {
        this.activity = activity;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("FORCE_UPDATE_BASE_URL", BuildConfig.FORCE_UPDATE_BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        this.apiService = retrofit.create(UpdateApiService.class);
    }

    /**
     * Calls API and validates version
     */
    public void checkForForceUpdate() {
        // The response arrives asynchronously, possibly after the activity has finished;
        // showForceUpdateDialog checks for that.
        apiService.getLatestVersion().enqueue(new Callback<UpdateInfoResponse>() {
            @Override
            public void onResponse(Call<UpdateInfoResponse> call, Response<UpdateInfoResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Log.w(TAG, "Version API failed: code=" + response.code());
                    return; // don't block
                }

                UpdateInfoResponse info = response.body();

                // Backend controls enforcement
                if (!info.isForceUpdate()) {
                    return;
                }

                String latestVersion = info.getLatestVersion();
                String currentVersion = BuildConfig.VERSION_NAME;

                // Only a strictly newer server version shows the dialog; an equal or older
                // version, or a null or blank latest_version, does nothing.
                if (isNewerVersion(latestVersion, currentVersion)) {
                    showForceUpdateDialog();
                }
            }

            @Override
            public void onFailure(Call<UpdateInfoResponse> call, Throwable t) {
                // Safe default: don't block app on network failure
                Log.w(TAG, "Version check failed", t);
            }
        });
    }

    /**
     * Compares dot-separated components numerically from left to right, treating absent components
     * as 0. Latest "1.10" against current "1.9.3" gives 1=1, then 10>9, so true; "1.2" against
     * "1.2.0" ends equal and returns false.
     */
    private boolean isNewerVersion(String latest, String current) {
        if (latest == null || latest.trim().isEmpty()) return false;

        String[] lParts = latest.trim().split("\\.");
        String[] cParts = (current == null ? "" : current.trim()).split("\\.");

        int max = Math.max(lParts.length, cParts.length);
        for (int i = 0; i < max; i++) {
            int l = (i < lParts.length) ? safeParse(lParts[i]) : 0;
            int c = (i < cParts.length) ? safeParse(cParts[i]) : 0;

            if (l > c) return true;
            if (l < c) return false;
        }
        return false; // same version
    }

    private int safeParse(String s) {
        try {
            // Strips every non-digit, so "0-beta" becomes 0. A part with no digits becomes empty
            // and, like a value too large for int, throws into the catch and counts as 0.
            s = s.replaceAll("[^0-9]", ""); // handles "1.2.0-beta"
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private void showForceUpdateDialog() {
        // Checked before posting to the UI thread, where the dialog is built with cancelling and
        // outside-touch dismissal disabled, leaving Update as its only exit.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        activity.runOnUiThread(() -> {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(UPDATE_TITLE)
                    .setMessage(UPDATE_MESSAGE)
                    .setCancelable(false)
                    .setPositiveButton("Update", (d, w) -> openStoreAndExit())
                    .create();

            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        });
    }

    private void openStoreAndExit() {
        final String pkg = activity.getPackageName();

        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + pkg));
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Tries the market: URI first and falls back to the web listing when no app handles it;
        // either way, the app's activities are then finished.
        try {
            activity.startActivity(marketIntent);
        } catch (ActivityNotFoundException anfe) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(webIntent);
        }

        // Close all activities
        activity.finishAffinity();
    }
}
