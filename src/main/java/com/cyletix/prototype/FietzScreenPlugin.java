/*
 * Keeps the display awake on request, but only while the activity is in the foreground. setActive
 * records the wanted state, lifecycle hooks track the foreground state, and updateWindow sets or
 * clears FLAG_KEEP_SCREEN_ON from both.
 */
package com.cyletix.prototype;

import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FietzScreen")
public class FietzScreenPlugin extends Plugin {
  private boolean active;
  private boolean foreground = true;

  @PluginMethod
  public void setActive(PluginCall call) {
    Boolean requested = call.getBoolean("active");
    if (requested == null) {
      call.reject("Missing active boolean");
      return;
    }
    // Window flags are changed on the UI thread, and the call resolves only after the flag is
    // applied.
    getActivity().runOnUiThread(() -> {
      active = requested;
      updateWindow();
      call.resolve();
    });
  }

  private void updateWindow() {
    if (active && foreground) {
      getActivity()
        .getWindow()
        .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getActivity()
        .getWindow()
        .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  @Override
  protected void handleOnPause() {
    // Pausing clears the flag but keeps active, so resuming restores it.
    foreground = false;
    updateWindow();
  }

  @Override
  protected void handleOnResume() {
    foreground = true;
    updateWindow();
  }

  @Override
  protected void handleOnDestroy() {
    // Destroy resets active so the flag is cleared and stays off.
    active = false;
    updateWindow();
  }
}
