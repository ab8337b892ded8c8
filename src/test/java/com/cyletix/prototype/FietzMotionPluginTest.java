/*
 * Drives the FietzMotion plugin as the web page would, through WebPage on Robolectric, with
 * sensors added to the shadow SensorManager. Before each test, listeners for motionStatus and
 * motionSample are registered. Each test then adds sensors, calls start, status or stop, pushes
 * events with emit, and reads what the plugin sent back to those listeners. Every read goes
 * through page.idle, because answers and events reach received only after the main looper runs.
 * The tests cover sample spacing, sensor order, the watchdog swap, pausing and diagnostic sharing.
 */
package com.cyletix.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FietzMotionPluginTest {
  /**
   * First line a shared diagnostic report must start with. shareDiagnostics refuses a report
   * without it, and also one that carries it followed by 3000 more characters.
   */
  private static final String HEADER = "CyleTix \u2022 diagnosi avvio Android \u2022 P22\n";
  private final WebPage page = new WebPage();
  /**
   * The activity's SensorManager: sensors added to its shadow are the ones the plugin can find,
   * and events sent through it reach the plugin's listeners.
   */
  private final SensorManager sensors = page.activity.getSystemService(SensorManager.class);
  /**
   * CallbackIds of the two listeners, used to pick their events out of page.answers.
   */
  private String status;
  private String samples;

  /**
   * Registers both listeners before any start so the first status event is caught; send is used
   * because addListener never answers the call itself.
   */
  @Before
  public void listen() throws Exception {
    status = page.send("FietzMotion", "addListener", "{\"eventName\":\"motionStatus\"}");
    samples = page.send("FietzMotion", "addListener", "{\"eventName\":\"motionSample\"}");
  }

  /**
   * Makes a sensor of the given type visible to the plugin; a sensor added later is seen by a
   * later start.
   */
  private Sensor add(int type) {
    Sensor sensor = ShadowSensor.newInstance(type);
    shadowOf(sensors).addSensor(sensor);
    return sensor;
  }

  /**
   * Delivers one event with a timestamp in nanoseconds, then idles so whatever the plugin posted
   * to the main looper runs and its fromNative scripts are read.
   */
  private void emit(Sensor sensor, long nanos, float... values) throws Exception {
    shadowOf(sensors).sendSensorEventToListeners(
      SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(nanos).setValues(values).build());
    page.idle();
  }

  /**
   * Data of a successful answer; an error answer has no data, so getJSONObject throws and the test
   * fails there.
   */
  private JSONObject data(String method, String options) throws Exception {
    return page.call("FietzMotion", method, options).getJSONObject("data");
  }

  /**
   * Message of an error answer; a success has no error object, so this throws.
   */
  private String error(String method, String options) throws Exception {
    return page.call("FietzMotion", method, options).getJSONObject("error").getString("message");
  }

  /**
   * Data of the newest event for a listener; with none yet, get(-1) throws.
   */
  private JSONObject last(String listener) throws Exception {
    List<JSONObject> values = page.answers(listener);
    return values.get(values.size() - 1).getJSONObject("data");
  }

  @Test
  public void streamsGravitySamplesAtTheInterval() throws Exception {
    Sensor gravity = add(Sensor.TYPE_GRAVITY);
    // With a sensor present but no event yet, start answers waiting with zero samples. The
    // interval is in seconds, as the 0.02 timestamp gap below shows.
    assertEquals("{\"available\":true,\"status\":\"waiting\",\"samples\":0}",
      data("start", "{\"interval\":0.02}").toString());
    assertEquals("waiting", last(status).getString("status"));
    // At a 0.02 s interval, the event at 1.010 s comes only 10 ms after the first and is dropped,
    // while the one at 1.020 s is 20 ms on and kept, so two samples are sent.
    emit(gravity, 1_000_000_000L, 0, 9.81f, 0);
    emit(gravity, 1_010_000_000L, 0, 9.81f, 0);
    emit(gravity, 1_020_000_000L, 3, 0, -4);
    List<JSONObject> sent = page.answers(samples);
    assertEquals(2, sent.size());
    JSONObject first = sent.get(0).getJSONObject("data");
    assertEquals(Sensor.TYPE_GRAVITY, first.getInt("sensorType"));
    assertEquals(0, first.getInt("screenAngleDegrees"));
    // Gravity is normalized and negated: (0, 9.81, 0) gives y = -1, and (3, 0, -4), of length 5,
    // gives x = -0.6 and z = 0.8.
    assertEquals(-1, first.getJSONObject("gravity").getDouble("y"), 1e-9);
    JSONObject second = sent.get(1).getJSONObject("data");
    assertEquals(-0.6, second.getJSONObject("gravity").getDouble("x"), 1e-6);
    assertEquals(0.8, second.getJSONObject("gravity").getDouble("z"), 1e-6);
    assertEquals(0.02, second.getDouble("timestamp") - first.getDouble("timestamp"), 1e-9);
    JSONObject live = data("status", "{}");
    assertEquals("live", live.getString("status"));
    assertEquals(2, live.getInt("samples"));
    assertTrue(page.call("FietzMotion", "stop", "{}").getBoolean("success"));
    assertEquals("stopped", data("status", "{}").getString("status"));
    // A zero interval is refused outright.
    assertEquals("Invalid motion interval", error("start", "{\"interval\":0}"));
  }

  /**
   * Without compatibility, a lone rotation vector is used; its three values (0, 0, 0.6) give w =
   * sqrt(1 - 0.36) = 0.8. With compatibility set, the accelerometer wins even though gravity is
   * present.
   */
  @Test
  public void choosesSensorsInPolicyOrder() throws Exception {
    Sensor rotation = add(Sensor.TYPE_ROTATION_VECTOR);
    data("start", "{}");
    emit(rotation, 1_000_000_000L, 0, 0, 0.6f);
    JSONObject sample = last(samples);
    assertEquals(Sensor.TYPE_ROTATION_VECTOR, sample.getInt("sensorType"));
    assertEquals(0.8, sample.getJSONObject("quaternion").getDouble("w"), 1e-6);

    Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
    add(Sensor.TYPE_GRAVITY);
    data("start", "{\"compatibility\":true}");
    emit(accelerometer, 2_000_000_000L, 0, 0, 9.81f);
    assertEquals(Sensor.TYPE_ACCELEROMETER, last(samples).getInt("sensorType"));

    // When every listener registration fails, start still answers with data, marked unavailable
    // with an error text, rather than failing the call.
    shadowOf(sensors).setForceListenersToFail(true);
    JSONObject none = data("start", "{}");
    assertEquals("unavailable", none.getString("status"));
    assertEquals("No usable Android motion sensor", none.getString("error"));
  }

  /**
   * Gravity is chosen first but never sends. After one second of main-looper time the watchdog
   * posts one more status event and moves to the accelerometer, whose event then arrives as a
   * sample.
   */
  @Test
  public void watchdogReplacesASilentSensor() throws Exception {
    add(Sensor.TYPE_GRAVITY);
    Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
    data("start", "{}");
    int before = page.answers(status).size();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    page.idle();
    assertEquals(before + 1, page.answers(status).size());
    emit(accelerometer, 1_000_000_000L, 0, 0, 9.81f);
    assertEquals(Sensor.TYPE_ACCELEROMETER, last(samples).getInt("sensorType"));
  }

  /**
   * Pausing the activity stops the stream and reports paused; start is refused until resume and
   * then answers waiting again.
   */
  @Test
  public void pauseStopsTheStreamUntilStartedAgain() throws Exception {
    add(Sensor.TYPE_GRAVITY);
    data("start", "{}");
    page.controller.pause();
    page.idle();
    assertEquals("paused", last(status).getString("status"));
    assertEquals("Motion is paused while the app is in the background", error("start", "{}"));
    page.controller.resume();
    assertEquals("waiting", data("start", "{}").getString("status"));
  }

  /**
   * The report is shared as a send intent inside a chooser. Its text keeps the header, inserts an
   * Android: line holding the plugin's JSON state, and then gives the page's own text.
   */
  @Test
  public void sharesDiagnosticsWithTheNativeReport() throws Exception {
    assertTrue(page.call("FietzMotion", "shareDiagnostics",
      "{\"report\":\"" + HEADER.replace("\n", "\\n") + "web: ok\"}").getBoolean("success"));
    Intent chooser = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    String[] lines = send.getStringExtra(Intent.EXTRA_TEXT).split("\n");
    assertEquals(HEADER.trim(), lines[0]);
    JSONObject report = new JSONObject(lines[1].substring("Android: ".length()));
    assertEquals("1.0", report.getString("version"));
    assertEquals(35, report.getInt("sdk"));
    assertEquals("idle", report.getString("state"));
    assertEquals("web: ok", lines[2]);
    // A report missing the header is refused, as is one whose text runs 3000 characters past it.
    assertEquals("Invalid diagnostic report", error("shareDiagnostics", "{\"report\":\"web: ok\"}"));
    assertEquals("Invalid diagnostic report", error("shareDiagnostics",
      "{\"report\":\"" + HEADER.replace("\n", "\\n") + "x".repeat(3000) + "\"}"));
  }
}
