package com.ellavia.uatt2o;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void startsSecuredWithTheBridgeOnTheStartUrl() {
        MainActivity activity = AppStart.start();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backGoesToTheWebLayer() {
        MainActivity activity = AppStart.start();

        activity.getOnBackPressedDispatcher().onBackPressed();

        assertEquals("(function(){ window.dispatchEvent(new Event('backbutton')); })();",
            shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutABridgeFinishes() throws Exception {
        MainActivity activity = AppStart.start();
        // BridgeActivity holds the bridge in a private field, so the test clears it by reflection
        // after setup has already built it.
        Field bridge = BridgeActivity.class.getDeclaredField("bridge");
        bridge.setAccessible(true);
        bridge.set(activity, null);

        activity.getOnBackPressedDispatcher().onBackPressed();

        assertTrue(activity.isFinishing());
    }
}
