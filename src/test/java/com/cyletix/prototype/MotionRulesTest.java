/*
 * Plain JUnit checks of the motion rules: MotionFrame's screen angles and vector math,
 * MotionSampleClock's time mapping, and MotionSensorPolicy's sensor order and stall timing.
 */
package com.cyletix.prototype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.view.Surface;

import org.junit.Test;

public class MotionRulesTest {
  @Test
  public void frameCountersRotationAndNormalizes() {
    assertEquals(0, MotionFrame.screenDegrees(Surface.ROTATION_0));
    // Screen rotation is countered: ROTATION_90 gives -90 and ROTATION_270 gives 90, while an
    // unknown value such as 7 falls back to 0.
    assertEquals(-90, MotionFrame.screenDegrees(Surface.ROTATION_90));
    assertEquals(180, MotionFrame.screenDegrees(Surface.ROTATION_180));
    assertEquals(90, MotionFrame.screenDegrees(Surface.ROTATION_270));
    assertEquals(0, MotionFrame.screenDegrees(7));
    // With three values, w is implied: (0, 0, 0.6) gives w = sqrt(1 - 0.36) = 0.8. Four values are
    // scaled to unit length, so (0, 1.5, 0, 2) is divided by 2.5.
    assertArrayEquals(new double[] {0, 0, 0.6, 0.8}, MotionFrame.quaternion(new float[] {0, 0, 0.6f}), 1e-6);
    assertArrayEquals(new double[] {0, 0.6, 0, 0.8}, MotionFrame.quaternion(new float[] {0, 1.5f, 0, 2}), 1e-6);
    // Null, too short, zero-length or NaN input gives null.
    assertNull(MotionFrame.quaternion(null));
    assertNull(MotionFrame.quaternion(new float[] {0, 0}));
    assertNull(MotionFrame.quaternion(new float[] {0, 0, 0, 0}));
    assertNull(MotionFrame.quaternion(new float[] {Float.NaN, 0, 0}));
    // The identity rotation gives gravity (0, 0, -1), and a quarter turn about x gives (0, -1, 0).
    assertArrayEquals(new double[] {0, 0, -1}, MotionFrame.gravityFromQuaternion(new double[] {0, 0, 0, 1}), 1e-9);
    assertArrayEquals(new double[] {0, -1, 0}, MotionFrame.gravityFromQuaternion(new double[] {Math.sqrt(0.5), 0, 0, Math.sqrt(0.5)}), 1e-9);
    // Acceleration is normalized and negated; a magnitude near zero gives null.
    assertArrayEquals(new double[] {0, 0, -1}, MotionFrame.gravityFromAcceleration(0, 0, 9.81), 1e-9);
    assertNull(MotionFrame.gravityFromAcceleration(0, 1e-7, 0));
  }

  @Test
  public void sampleClockKeepsSpacingAcrossSourceResets() {
    MotionSampleClock clock = new MotionSampleClock();
    assertEquals(0, clock.map(0, 4000));
    assertEquals(4000, clock.map(100, 4000));
    assertEquals(4900, clock.map(1000, 9999));
    // A source time that repeats or goes back maps to 0.
    assertEquals(0, clock.map(1000, 9999));
    assertEquals(0, clock.map(500, 9999));
    // After resetSource, output continues past the last value, 4900, instead of starting again.
    clock.resetSource();
    assertEquals(5900, clock.map(50, 3000));
  }

  @Test
  public void sensorPolicyOrdersAndDetectsStalls() {
    MotionSensorPolicy gravityFirst = new MotionSensorPolicy(false);
    assertEquals(Sensor.TYPE_GRAVITY, gravityFirst.selectNext(type -> true, 0));
    assertEquals(Sensor.TYPE_ROTATION_VECTOR, gravityFirst.selectNext(type -> type == Sensor.TYPE_ROTATION_VECTOR, 0));
    // Types already passed over are not offered again, so once all are used selectNext returns -1,
    // and stalled then stays false.
    assertEquals(-1, gravityFirst.selectNext(type -> true, 0));
    assertFalse(gravityFirst.stalled(5_000_000_000L));

    MotionSensorPolicy compatibility = new MotionSensorPolicy(true);
    assertEquals(Sensor.TYPE_ACCELEROMETER, compatibility.selectNext(type -> true, 100));
    // Selected at 100 ns, the accelerometer counts as stalled exactly one second later; delivered
    // restarts that second.
    assertFalse(compatibility.stalled(999_999_999L + 100));
    assertTrue(compatibility.stalled(1_000_000_000L + 100));
    compatibility.delivered(1_000_000_000L);
    assertFalse(compatibility.stalled(1_500_000_000L));
  }
}
