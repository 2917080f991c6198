/*
 * Keeps the last gate outcome for assertions: onPassed sets passed, while onFailed stores message
 * and gpsRelated, leaves passed untouched and ignores the title.
 */
package com.ellavia.uatt2o.security;

/** Records what the security gate reported. */
final class ValidationRecorder implements SecurityManager.ValidationCallback {
    boolean passed;
    String message;
    boolean gpsRelated;

    @Override
    public void onPassed() {
        passed = true;
    }

    @Override
    public void onFailed(String title, String message, boolean gpsRelatedFailure) {
        this.message = message;
        this.gpsRelated = gpsRelatedFailure;
    }
}
