package com.cyletix.prototype;

/**
 * Maps sensor event timestamps onto one increasing clock, keeping the raw spacing
 * between samples of the same source.
 */
final class MotionSampleClock {
  private long lastRaw;
  private long lastMapped;

  void resetSource() {
    lastRaw = 0L;
  }

  /**
   * Returns 0 for non-positive or non-increasing raw times. After a reset, the first sample maps
   * to receivedAt, or at least 1000 past the last mapped value. For example, lastMapped 5000 with
   * receivedAt 4000 maps to 6000.
   */
  long map(long raw, long receivedAt) {
    if (raw <= 0L || (lastRaw != 0L && raw <= lastRaw)) return 0L;
    long mapped = lastRaw == 0L
      ? Math.max(receivedAt, lastMapped + 1000L)
      : lastMapped + raw - lastRaw;
    lastRaw = raw;
    lastMapped = mapped;
    return mapped;
  }
}
