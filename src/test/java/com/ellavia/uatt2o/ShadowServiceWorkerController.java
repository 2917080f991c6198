/*
 * Takes the place of ServiceWorkerController.getInstance in tests that name this class in
 * @Config(shadows). Each call returns a new controller that offers no settings and ignores the
 * client it is given.
 */
package com.ellavia.uatt2o;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no ServiceWorkerController, which Capacitor's Bridge asks for: a no-op one, the
 * host's part.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Callers get null here, not a settings object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
