package com.cyletix.prototype;

import android.hardware.Sensor;

import java.util.function.IntPredicate;

/**
 * Chooses motion sensors in preference order and detects when the chosen one stops delivering.
 */
final class MotionSensorPolicy {
  private final int[] order;
  private int next;
  private long lastDelivery;
  private boolean selected;

  MotionSensorPolicy(boolean compatibility) {
    // Compatibility mode tries the raw accelerometer before gravity; rotation vectors come last in
    // both orders.
    order = compatibility
      ? new int[] {
          Sensor.TYPE_ACCELEROMETER,
          Sensor.TYPE_GRAVITY,
          Sensor.TYPE_GAME_ROTATION_VECTOR,
          Sensor.TYPE_ROTATION_VECTOR
        }
      : new int[] {
          Sensor.TYPE_GRAVITY,
          Sensor.TYPE_ACCELEROMETER,
          Sensor.TYPE_GAME_ROTATION_VECTOR,
          Sensor.TYPE_ROTATION_VECTOR
        };
  }

  /** Returns the next sensor type that registers and records that time, or -1 when none is left. */
  int selectNext(IntPredicate register, long now) {
    selected = false;
    // next only advances, so a type that failed or stalled is not tried again.
    while (next < order.length) {
      int type = order[next++];
      if (register.test(type)) {
        lastDelivery = now;
        selected = true;
        return type;
      }
    }
    return -1;
  }

  void delivered(long now) {
    lastDelivery = now;
  }

  /** True when the selected sensor has delivered nothing for at least a second. */
  boolean stalled(long now) {
    // Times are in nanoseconds. Stays false after selectNext finds no sensor.
    return selected && now - lastDelivery >= 1_000_000_000L;
  }
}
