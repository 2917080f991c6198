/*
 * Tests PlayIntegrityChecker end to end and at its parser. verify() runs the check on a bare
 * activity, with the system property PLAY_INTEGRITY_VERDICT choosing the verdict labels in the
 * issued token, and collects the outcome through IntegrityCallbackAdapter into a
 * ValidationRecorder; a failure is expected to show the security dialog. assertVerdict() calls the
 * private decodeAndExtractVerdict on hand-built tokens. The property is cleared after every test
 * so no verdict carries over.
 */
package com.ellavia.uatt2o.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.ellavia.uatt2o.R;
import com.ellavia.uatt2o.security.integrity.PlayIntegrityChecker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityGateTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void clearVerdict() {
        System.clearProperty("PLAY_INTEGRITY_VERDICT");
    }

    @Test
    public void deviceIntegrityPassesAndBasicOrNoVerdictBlocks() {
        System.setProperty("PLAY_INTEGRITY_VERDICT", "MEETS_DEVICE_INTEGRITY");
        assertTrue(verify().passed);
        assertNull(ShadowDialog.getLatestDialog());

        System.setProperty("PLAY_INTEGRITY_VERDICT", "MEETS_BASIC_INTEGRITY");
        assertFalse(verify().passed);

        // A cleared property yields an empty verdict list, which is expected to fail with the
        // no-markers reason and show it in the dialog's title and message views.
        System.clearProperty("PLAY_INTEGRITY_VERDICT");
        ValidationRecorder none = verify();
        assertFalse(none.passed);
        String message = "Device integrity verdict did not pass (no expected integrity markers found).";
        assertEquals(message, none.message);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Security Warning", ((TextView) dialog.findViewById(R.id.securityDialogTitle)).getText().toString());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.securityDialogMessage)).getText().toString());
    }

    @Test
    public void verdictMarkersAreFoundAnywhereInThePayloadOfAWellFormedToken() throws Exception {
        // These cases expect markers to be found at any depth of the decoded payload and the
        // signature part to be optional. A token with no dot is expected to be invalid, and a
        // marker that only appears as a JSON key does not count.
        assertVerdict(false, "Invalid integrity token.", "only-one-part");
        assertVerdict(true, "Integrity check passed.",
            "h." + base64Url("{\"a\":{\"b\":[{\"c\":\"MEETS_STRONG_INTEGRITY\"}]}}") + ".s");
        assertVerdict(false, "Device integrity verdict did not pass (only basic integrity found).", "h." + base64Url("{\"v\":[\"x\",\"MEETS_BASIC_INTEGRITY\"]}"));
        assertVerdict(false, "Device integrity verdict did not pass (no expected integrity markers found).",
            "h." + base64Url("{\"MEETS_DEVICE_INTEGRITY\":1}") + ".s");
    }

    private ValidationRecorder verify() {
        ValidationRecorder recorder = new ValidationRecorder();
        PlayIntegrityChecker.verifyDeviceIntegrity(activity, new IntegrityCallbackAdapter(activity, recorder));
        return recorder;
    }

    private static void assertVerdict(boolean passed, String reason, String token) throws Exception {
        // The method is private and static, so it is invoked by reflection with a null receiver;
        // the token is the assertion message, so a failing case names itself.
        Method decode = PlayIntegrityChecker.class.getDeclaredMethod("decodeAndExtractVerdict", String.class);
        decode.setAccessible(true);
        Object verdict = decode.invoke(null, token);
        assertEquals(token, passed, field(verdict, "passed"));
        assertEquals(token, reason, field(verdict, "reason"));
    }

    private static Object field(Object verdict, String name) throws Exception {
        Field field = verdict.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(verdict);
    }

    private static String base64Url(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
