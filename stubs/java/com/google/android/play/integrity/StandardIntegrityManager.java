/* Part of the Play Integrity stand-in: see IntegrityManagerFactory. */
package com.google.android.play.integrity;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandardIntegrityManager {
    private final Context context;

    StandardIntegrityManager(Context context) {
        this.context = context;
    }

    public TokenTask requestIntegrityToken(StandardIntegrityRequest request) {
        String labels = System.getProperty("PLAY_INTEGRITY_VERDICT", "");
        JSONArray verdict = new JSONArray(labels.isEmpty() ? Collections.emptyList() : Arrays.asList(labels.split(",")));
        String payload = "{\"requestDetails\":{\"requestPackageName\":" + JSONObject.quote(context.getPackageName())
            + ",\"nonce\":" + JSONObject.quote(request.nonce) + "}"
            + ",\"deviceIntegrity\":{\"deviceRecognitionVerdict\":" + verdict + "}}";
        return new TokenTask(new StandardIntegrityToken(base64Url("{\"alg\":\"none\"}") + "." + base64Url(payload) + "."));
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static final class StandardIntegrityToken {
        private final String token;

        StandardIntegrityToken(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    /** A task that has already succeeded: success listeners run as they are added. */
    public static final class TokenTask {
        private final StandardIntegrityToken result;

        TokenTask(StandardIntegrityToken result) {
            this.result = result;
        }

        /**
         * Calls the listener at once on the caller's thread, whereas a Google Play services Task
         * runs success listeners later, on the main thread by default.
         */
        public TokenTask addOnSuccessListener(OnSuccessListener<? super StandardIntegrityToken> listener) {
            listener.onSuccess(result);
            return this;
        }

        /**
         * The listener is dropped, so no failure ever reaches it.
         */
        public TokenTask addOnFailureListener(OnFailureListener listener) {
            return this;
        }
    }
}
