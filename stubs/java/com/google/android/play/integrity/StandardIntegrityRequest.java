/* Part of the Play Integrity stand-in: see IntegrityManagerFactory. */
package com.google.android.play.integrity;

public final class StandardIntegrityRequest {
    final String nonce;

    private StandardIntegrityRequest(String nonce) {
        this.nonce = nonce;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String nonce;

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public StandardIntegrityRequest build() {
            return new StandardIntegrityRequest(nonce);
        }
    }
}
