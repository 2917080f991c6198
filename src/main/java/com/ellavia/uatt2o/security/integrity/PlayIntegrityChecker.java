/*
 * Requests a standard Play Integrity token and reports a pass or fail verdict to a callback
 * supplied by the caller. verifyDeviceIntegrity wraps requestStandardIntegrityToken, which reaches
 * the integrity manager, request builder and Task API only through reflection and attaches
 * proxy-based success and failure listeners. On success, the middle JWS segment of the token is
 * base64url-decoded, parsed as JSON and searched recursively by payloadContainsString for
 * integrity label strings, and decodeAndExtractVerdict turns the result into a
 * PlayIntegrityVerdict. Setup errors and Task failures report passed=true, while a missing or
 * unparsable token reports false.
 */
package com.ellavia.uatt2o.security.integrity;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Integrity verdict via Play Integrity (standard). The token payload is decoded without signature verification.
 * This is best-effort: if the Integrity API can't run (no Play Services, etc.), we allow the app to continue.
 *
 * Uses reflection to reach the Play Integrity and Tasks APIs.
 */
public final class PlayIntegrityChecker {

    private static final String TAG = "PlayIntegrity";

    private PlayIntegrityChecker() {
        // utility class
    }

    /**
     * Receives the outcome, where passed is true for a device or strong verdict and also whenever
     * the API itself cannot run, so passed alone does not tell those two cases apart.
     */
    public interface IntegrityCallback {
        void onResult(boolean passed, String message);
    }

    public static void verifyDeviceIntegrity(Context context, IntegrityCallback callback) {
        // Any Throwable raised synchronously while building or sending the request lands in the
        // catch below, including ClassNotFoundException when the Play Integrity or Tasks classes
        // are absent; asynchronous results arrive later through the listeners.
        try {
            requestStandardIntegrityToken(context, callback);
        } catch (Throwable t) {
            // Best-effort: if Play Integrity is unavailable, don't block the app.
            Log.e(TAG, "Play Integrity request failed — allowing app to continue", t);
            if (callback != null) {
                callback.onResult(true, "Integrity API unavailable; allowing.");
            }
        }
    }

    /**
     * Resolves each API step by name at runtime, so a renamed or absent class or method surfaces
     * as a reflective exception to the caller instead of a compile error.
     */
    private static void requestStandardIntegrityToken(Context context, IntegrityCallback callback) throws Exception {
        // IntegrityManagerFactory.create(context).standardIntegrityManager()
        Class<?> factoryClz = Class.forName("com.google.android.play.integrity.IntegrityManagerFactory");
        Method create = factoryClz.getMethod("create", Context.class);
        Object factory = create.invoke(null, context);

        Method standardManagerMethod = factory.getClass().getMethod("standardIntegrityManager");
        Object standardManager = standardManagerMethod.invoke(factory);

        // Random per-request nonce.
        byte[] random = new byte[16];
        // 16 random bytes encode to 22 URL-safe characters, with padding and line breaks
        // suppressed, so the nonce can go into the request unchanged.
        new SecureRandom().nextBytes(random);
        String nonce = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        Class<?> requestClz = Class.forName("com.google.android.play.integrity.StandardIntegrityRequest");
        Object builder = requestClz.getMethod("builder").invoke(null);
        builder.getClass().getMethod("setNonce", String.class).invoke(builder, nonce);
        Object request = builder.getClass().getMethod("build").invoke(builder);

        // getMethod matches the declared parameter type, so the lookup uses the loaded
        // StandardIntegrityRequest class instead of request.getClass(), which could be an
        // implementation subclass.
        Object task = standardManager.getClass()
                .getMethod("requestIntegrityToken", requestClz)
                .invoke(standardManager, request);

        // Task.addOnSuccessListener(OnSuccessListener)
        // We'll attach a listener that expects a StandardIntegrityToken.
        InvocationHandler handler = (proxy, method, args) -> {
            // The first proxy argument is the token result; getToken is read reflectively, and any
            // mismatch leaves token null.
            Object tokenObj = (args != null && args.length > 0) ? args[0] : null;
            String token = null;
            if (tokenObj != null) {
                try {
                    token = (String) tokenObj.getClass().getMethod("getToken").invoke(tokenObj);
                } catch (Throwable ignored) {
                    // Reflection mismatch; treat as missing token
                    token = null;
                }
            }

            boolean passed = false;
            String message;
            try {
                if (token != null) {
                    // A parse failure throws out of decodeAndExtractVerdict and is mapped to
                    // passed=false below, unlike request-setup failures, which report a pass.
                    PlayIntegrityVerdict verdict = decodeAndExtractVerdict(token);
                    passed = verdict.passed;
                    message = verdict.reason;
                } else {
                    message = "Integrity token missing from Play Integrity response.";
                }
            } catch (Throwable t) {
                Log.e(TAG, "Failed to parse integrity token", t);
                message = "Integrity token parse failed: " + (t.getMessage() != null ? t.getMessage() : "Unknown error");
                passed = false;
            }
            if (callback != null) {
                callback.onResult(passed, message);
            }
            // Listener methods return void, so null is the proxy's return value.
            return null;
        };

        Class<?> successIface = Class.forName("com.google.android.gms.tasks.OnSuccessListener");
        // The proxy is defined in the interface's own class loader so that Task accepts it as an
        // OnSuccessListener.
        Object listenerProxy = Proxy.newProxyInstance(
                successIface.getClassLoader(),
                new Class<?>[]{successIface},
                handler
        );

        Method addOnSuccess = task.getClass().getMethod("addOnSuccessListener", successIface);
        addOnSuccess.invoke(task, listenerProxy);

        // Failure listener (best-effort)
        try {
            Class<?> failureIface = Class.forName("com.google.android.gms.tasks.OnFailureListener");
            // A Task failure always reports passed=true with a fixed message, and the exception is
            // only logged.
            InvocationHandler failHandler = (proxy, method, args) -> {
                try {
                    Object throwable = (args != null && args.length > 0) ? args[0] : null;
                    if (throwable instanceof Throwable) {
                        Log.w(TAG, "Integrity API failure — allowing app to continue", (Throwable) throwable);
                    }
                } catch (Throwable ignored) {
                }
                if (callback != null) {
                    callback.onResult(true, "Integrity API error; allowing.");
                }
                return null;
            };
            Object failProxy = Proxy.newProxyInstance(failureIface.getClassLoader(), new Class<?>[]{failureIface}, failHandler);
            // Errors while registering this listener are swallowed; the success listener is
            // already attached by this point, so verifyDeviceIntegrity's catch is not reached.
            task.getClass().getMethod("addOnFailureListener", failureIface).invoke(task, failProxy);
        } catch (Throwable ignored) {
            // ignore if not available
        }
    }

    /**
     * Immutable pairing of the pass flag with the message that is forwarded to the callback.
     */
    private static final class PlayIntegrityVerdict {
        final boolean passed;
        final String reason;

        private PlayIntegrityVerdict(boolean passed, String reason) {
            this.passed = passed;
            this.reason = reason;
        }
    }

    private static PlayIntegrityVerdict decodeAndExtractVerdict(String tokenString) throws Exception {
        // Token is JWS: header.payload.signature
        String[] parts = tokenString.split("\\.");
        // A token with no dot splits into a single part, so a header and a payload segment must
        // both exist before parts[1] is read.
        if (parts.length < 2) {
            return new PlayIntegrityVerdict(false, "Invalid integrity token.");
        }

        // Normalize base64url padding
        String b64 = parts[1];
        // JWS segments omit base64 padding: a length of 10 gives mod 2 and becomes 12 with "==",
        // and 11 gives mod 3 and gets "=". mod 0 and mod 1 are left unchanged.
        int mod = b64.length() % 4;
        if (mod == 2) {
            b64 += "==";
        } else if (mod == 3) {
            b64 += "=";
        }

        byte[] payloadBytes = Base64.decode(b64, Base64.URL_SAFE | Base64.NO_WRAP);
        String payloadJsonStr = new String(payloadBytes, StandardCharsets.UTF_8);

        Log.i(TAG, "Integrity payload decoded (len=" + payloadJsonStr.length() + ")");
        Log.i(TAG, "Integrity payload snippet: " + (payloadJsonStr.length() > 240 ? payloadJsonStr.substring(0, 240) + "..." : payloadJsonStr));

        // Malformed JSON throws JSONException, which the handler's catch turns into a failed
        // verdict.
        JSONObject root = new JSONObject(payloadJsonStr);

        // Prefer strict markers: MEETS_DEVICE_INTEGRITY or MEETS_STRONG_INTEGRITY
        boolean meetsDevice = payloadContainsString(root, "MEETS_DEVICE_INTEGRITY");
        boolean meetsStrong = payloadContainsString(root, "MEETS_STRONG_INTEGRITY");
        boolean meetsBasic = payloadContainsString(root, "MEETS_BASIC_INTEGRITY");

        // The device label or the strong label passes, while basic alone gets its own message but
        // still fails. Matching is by substring anywhere in the payload, so an array value
        // ["MEETS_BASIC_INTEGRITY","MEETS_DEVICE_INTEGRITY"] passes.
        if (meetsDevice || meetsStrong) {
            return new PlayIntegrityVerdict(true, "Integrity check passed.");
        }

        if (meetsBasic) {
            return new PlayIntegrityVerdict(false, "Device integrity verdict did not pass (only basic integrity found).");
        }

        return new PlayIntegrityVerdict(false, "Device integrity verdict did not pass (no expected integrity markers found).");
    }

    /**
     * Depth-first search over string values only, with keys never tested, using contains, so a
     * longer value that includes the label also matches. Null inputs or any exception during
     * iteration return false.
     */
    private static boolean payloadContainsString(JSONObject payload, String expected) {
        if (payload == null || expected == null) return false;
        try {
            // Recursive scan over all string values, nested objects and arrays.
            Iterator<String> keys = payload.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                Object v = payload.opt(k);
                if (v == null) continue;
                if (v instanceof String) {
                    if (((String) v).contains(expected)) return true;
                } else if (v instanceof JSONObject) {
                    if (payloadContainsString((JSONObject) v, expected)) return true;
                } else if (v instanceof JSONArray) {
                    JSONArray arr = (JSONArray) v;
                    // Array elements are checked as strings or objects; arrays nested directly
                    // inside arrays are not descended into.
                    for (int i = 0; i < arr.length(); i++) {
                        Object item = arr.opt(i);
                        if (item instanceof String && ((String) item).contains(expected)) return true;
                        if (item instanceof JSONObject && payloadContainsString((JSONObject) item, expected)) return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
