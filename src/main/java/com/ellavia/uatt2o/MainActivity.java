/*
 * Hosts the Capacitor web bridge, marks its window secure, sends the back button into the web
 * page, and holds startup behind the device security checks. onCreate sets the window flag before
 * the superclass builds the bridge, then registers the back callback and creates the force-update
 * manager. It then asks SecurityManager to validate: only a passed validation triggers the
 * force-update check, and failures are shown and closed by the security code.
 */
package com.ellavia.uatt2o;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.ellavia.uatt2o.security.SecurityManager;
import com.ellavia.uatt2o.update.ForceUpdateManager;

/**
 * Main Capacitor activity.
 */
public class MainActivity extends BridgeActivity {

    private ForceUpdateManager forceUpdateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Block screenshots / screen recording.
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            );
        } catch (Throwable ignored) {}

        super.onCreate(savedInstanceState);

        // The enabled callback takes over the system back action, so back no longer closes the
        // activity by default; the web page decides what back does.
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    dispatchBackButtonToWeb();
                }
            }
        );

        // Created before validation starts because onPassed can run synchronously inside
        // validateOnAppStart when no asynchronous integrity check is enabled, and it dereferences
        // this field.
        this.forceUpdateManager = new ForceUpdateManager(this);

        SecurityManager.validateOnAppStart(
            this,
            new SecurityManager.ValidationCallback() {
                @Override
                public void onPassed() {
                    forceUpdateManager.checkForForceUpdate();
                }

                @Override
                public void onFailed(String title, String message, boolean gpsRelatedFailure) {
                    // Handled by SecurityManager.block.
                }
            }
        );
    }

    private void dispatchBackButtonToWeb() {
        // With no bridge or web view there is no page to receive the event, so back closes the
        // activity instead.
        if (getBridge() == null || getBridge().getWebView() == null) {
            finish();
            return;
        }

        // Fires a 'backbutton' DOM event on window; the null callback discards the script's
        // result.
        getBridge().getWebView().evaluateJavascript(
            "(function(){ window.dispatchEvent(new Event('backbutton')); })();",
            null
        );
    }
}
