/*
 * Checks PlayPurchasePolicy's allow-lists. Exactly ten product ids are allowed, and null or
 * near-miss ids are refused. Account ids pass only as 64 lowercase hex characters, so uppercase,
 * 63-character or null values fail.
 */
package com.cyletix.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayPurchasePolicyTest {
  @Test
  public void allowsListedProductsAndLowercaseHexAccounts() {
    assertEquals(10, PlayPurchasePolicy.PRODUCTS.size());
    assertTrue(PlayPurchasePolicy.product("com.cyletix.prototype.stars_1600"));
    assertFalse(PlayPurchasePolicy.product("com.cyletix.prototype.stars"));
    assertFalse(PlayPurchasePolicy.product(null));
    assertTrue(PlayPurchasePolicy.account("0123456789abcdef".repeat(4)));
    assertFalse(PlayPurchasePolicy.account("0123456789ABCDEF".repeat(4)));
    assertFalse(PlayPurchasePolicy.account("0123456789abcdef".repeat(4).substring(1)));
    assertFalse(PlayPurchasePolicy.account(null));
  }
}
