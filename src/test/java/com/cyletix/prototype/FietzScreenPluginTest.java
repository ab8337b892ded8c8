/*
 * Checks that FietzScreen's setActive sets and clears FLAG_KEEP_SCREEN_ON on the activity window.
 * It also checks that pause clears the flag, resume sets it back after an active request, and
 * destroy leaves it cleared.
 */
package com.cyletix.prototype;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FietzScreenPluginTest {
  private final WebPage page = new WebPage();

  /**
   * True when the keep-screen-on bit is set in the window's flags.
   */
  private boolean keptOn() {
    return (page.activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test
  public void setActiveKeepsTheScreenOn() throws Exception {
    assertTrue(page.call("FietzScreen", "setActive", "{\"active\":true}").getBoolean("success"));
    assertTrue(keptOn());
    page.call("FietzScreen", "setActive", "{\"active\":false}");
    assertFalse(keptOn());
    // Without an active boolean, setActive fails with this message.
    assertEquals("Missing active boolean",
      page.call("FietzScreen", "setActive", "{}").getJSONObject("error").getString("message"));
  }

  @Test
  public void pauseClearsResumeRestoresDestroyClears() throws Exception {
    page.call("FietzScreen", "setActive", "{\"active\":true}");
    page.controller.pause();
    assertFalse(keptOn());
    page.controller.resume();
    assertTrue(keptOn());
    // A second pause followed by stop and destroy leaves the flag off.
    page.controller.pause().stop().destroy();
    assertFalse(keptOn());
  }
}
