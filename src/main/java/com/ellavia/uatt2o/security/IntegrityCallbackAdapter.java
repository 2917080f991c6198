/*
 * Turns the integrity checker's result into the startup validation outcome. A pass is forwarded to
 * onPassed. A failure goes through SecurityManager.block with the GPS flag set to false, and a
 * null or blank message is replaced by a default text so the dialog always shows something.
 */
package com.ellavia.uatt2o.security;

import android.app.Activity;

import com.ellavia.uatt2o.security.integrity.PlayIntegrityChecker;

class IntegrityCallbackAdapter implements PlayIntegrityChecker.IntegrityCallback {
        final Activity activity;
        final SecurityManager.ValidationCallback validationCallback;

        IntegrityCallbackAdapter(Activity activity, SecurityManager.ValidationCallback validationCallback) {
            this.activity = activity;
            this.validationCallback = validationCallback;
        }

        @Override
        public void onResult(boolean passed, String message) {
            if (!passed) {
                String msg = (message == null || message.trim().isEmpty())
                    ? "Device integrity verification failed. This device cannot be used for government verification."
                    : message;
                SecurityManager.block(activity, "Security Warning", msg, false, validationCallback);
                return;
            }
            if (validationCallback != null) validationCallback.onPassed();
        }
    }
