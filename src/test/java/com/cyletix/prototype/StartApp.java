package com.cyletix.prototype;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The app's start, on its Robolectric host: the README's start command runs it, the test run does
 * not. It starts MainActivity, prints the plugins the bridge holds, then posts each line of the file
 * named by -Dmessages as the web page's message and prints what comes back, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    WebPage page = new WebPage();
    Field plugins = Bridge.class.getDeclaredField("plugins");
    plugins.setAccessible(true);
    System.out.println("Plugins: " + ((Map<?, ?>) plugins.get(page.activity.getBridge())).keySet());
    String messages = System.getProperty("messages");
    if (messages == null) return;
    for (String message : Files.readAllLines(Paths.get(messages))) {
      if (message.isBlank()) continue;
      // A listener's addListener has no answer of its own: its events come later.
      page.await(page.post(message), 2000);
    }
    for (JSONObject value : page.received) System.out.println(WebPage.FROM_NATIVE + value + ")");
  }
}
