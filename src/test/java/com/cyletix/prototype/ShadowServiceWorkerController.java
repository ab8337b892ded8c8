/*
 * A Robolectric shadow that replaces ServiceWorkerController.getInstance with an anonymous
 * controller that does nothing, so activity setup can run under tests.
 */
package com.cyletix.prototype;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric's ServiceWorkerController.getInstance throws; Bridge.loadWebView needs a plain one. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        // Returns no settings object, and the client setter below ignores its argument.
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
