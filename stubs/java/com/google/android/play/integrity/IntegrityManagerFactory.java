/*
 * Stand-in for the Play Integrity service, which can't be had here (it needs Google Play on a
 * device): the names and members that PlayIntegrityChecker calls by reflection. The token it issues
 * is an unsigned JWS, header.payload.signature, whose payload carries the request's nonce and the
 * device verdict labels that the system property PLAY_INTEGRITY_VERDICT gives, comma-separated
 * (none when unset).
 */
package com.google.android.play.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {}

    public static IntegrityManager create(Context context) {
        return new IntegrityManager(context);
    }

    public static final class IntegrityManager {
        private final Context context;

        IntegrityManager(Context context) {
            this.context = context;
        }

        public StandardIntegrityManager standardIntegrityManager() {
            return new StandardIntegrityManager(context);
        }
    }
}
