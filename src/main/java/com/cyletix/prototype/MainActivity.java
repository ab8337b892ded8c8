/*
 * Entry activity that registers four custom plugins before super.onCreate, so the bridge created
 * there can expose them.
 */
package com.cyletix.prototype;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(FietzMotionPlugin.class);
    registerPlugin(FietzReportExportPlugin.class);
    registerPlugin(FietzScreenPlugin.class);
    registerPlugin(FietzPlayBillingPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
