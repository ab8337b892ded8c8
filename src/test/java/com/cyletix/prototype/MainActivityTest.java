/*
 * Starting MainActivity through WebPage must leave the Capacitor bridge holding each of the four
 * app plugins under its registered name, each an instance of its own class, including the
 * method-less FietzReportExport.
 */
package com.cyletix.prototype;

import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startHoldsAndLoadsTheAppPlugins() {
    Bridge bridge = new WebPage().activity.getBridge();
    assertTrue(bridge.getPlugin("FietzMotion").getInstance() instanceof FietzMotionPlugin);
    assertTrue(bridge.getPlugin("FietzReportExport").getInstance() instanceof FietzReportExportPlugin);
    assertTrue(bridge.getPlugin("FietzScreen").getInstance() instanceof FietzScreenPlugin);
    assertTrue(bridge.getPlugin("FietzPlayBilling").getInstance() instanceof FietzPlayBillingPlugin);
  }
}
