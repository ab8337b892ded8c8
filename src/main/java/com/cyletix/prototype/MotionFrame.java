/*
 * Static helpers that turn Android sensor readings into orientation values: display rotation into
 * screen degrees, rotation vectors into unit quaternions, and quaternions or raw acceleration into
 * a unit gravity vector in device coordinates.
 */
package com.cyletix.prototype;

import android.view.Surface;

final class MotionFrame {
  private MotionFrame() {}

  /**
   * ROTATION_90 maps to -90 and ROTATION_270 maps to 90. Unknown values fall back to 0.
   */
  static int screenDegrees(int displayRotation) {
    switch (displayRotation) {
      case Surface.ROTATION_90:
        return -90;
      case Surface.ROTATION_180:
        return 180;
      case Surface.ROTATION_270:
        return 90;
      case Surface.ROTATION_0:
      default:
        return 0;
    }
  }

  // Normalizes a rotation vector into a unit quaternion (x, y, z, w).
  static double[] quaternion(float[] values) {
    if (values == null || values.length < 3) return null;
    double x = values[0];
    double y = values[1];
    double z = values[2];
    // Without a fourth value, w is recovered from the unit constraint and clamped at zero. For
    // example, (0, 0, 0.6) gives w = 0.8.
    double w = values.length >= 4
      ? values[3]
      : Math.sqrt(Math.max(0, 1 - x * x - y * y - z * z));
    double norm = Math.sqrt(x * x + y * y + z * z + w * w);
    // A zero or non-finite length gives null instead of dividing by a value near zero.
    if (!Double.isFinite(norm) || norm < 1e-9) return null;
    return new double[] { x / norm, y / norm, z / norm, w / norm };
  }

  // The gravity direction in device coordinates for a unit quaternion.
  static double[] gravityFromQuaternion(double[] q) {
    double x = q[0];
    double y = q[1];
    double z = q[2];
    double w = q[3];
    return new double[] {
      2 * (w * y - x * z),
      -2 * (y * z + w * x),
      2 * (x * x + y * y) - 1
    };
  }

  /**
   * Gravity is the negated, normalized acceleration, so (0, 0, 9.81) gives (0, 0, -1). A near-zero
   * or non-finite magnitude returns null.
   */
  static double[] gravityFromAcceleration(double x, double y, double z) {
    double norm = Math.sqrt(x * x + y * y + z * z);
    if (!Double.isFinite(norm) || norm < 1e-6) return null;
    return new double[] { -x / norm, -y / norm, -z / norm };
  }
}
