/*
 * Allow-list checks for billing input. Product ids must be in a fixed set, and account ids must
 * match a fixed format.
 */
package com.cyletix.prototype;

import java.util.Set;

final class PlayPurchasePolicy {
  /**
   * Ten product ids; product refuses any other id and null.
   */
  static final Set<String> PRODUCTS = Set.of(
    "com.cyletix.prototype.remove_ads",
    "com.cyletix.prototype.ball.chrome",
    "com.cyletix.prototype.ball.crystal",
    "com.cyletix.prototype.ball.galaxy",
    "com.cyletix.prototype.continue_tokens_5",
    "com.cyletix.prototype.continue_tokens_20",
    "com.cyletix.prototype.continue_tokens_50",
    "com.cyletix.prototype.stars_200",
    "com.cyletix.prototype.stars_700",
    "com.cyletix.prototype.stars_1600"
  );

  static boolean product(String value) {
    return value != null && PRODUCTS.contains(value);
  }

  static boolean account(String value) {
    // Requires exactly 64 lowercase hex characters. Uppercase letters, any other length, or null
    // all fail.
    return value != null && value.matches("[0-9a-f]{64}");
  }

  private PlayPurchasePolicy() {}
}
