package com.android.billingclient.api;

/** Test code's hold on the Google Play Billing stand-in: a paid flow, owned purchases, another catalogue. */
public final class PlayStandIn {
  private PlayStandIn() {}

  /** Purchase flows complete from now on, in this Purchase.PurchaseState. */
  public static void pay(int purchaseState) {
    BillingClient.flowState = purchaseState;
  }

  /** Adds a completed purchase to the device's account. */
  public static void own(String product, int quantity, String obfuscatedAccountId) {
    BillingClient.owned.add(new Purchase(product, Purchase.PurchaseState.PURCHASED, quantity, obfuscatedAccountId,
      "token-" + BillingClient.owned.size(), "com.cyletix.prototype"));
  }

  public static void catalogue(String json) {
    BillingClient.catalogue = ProductDetails.parse(json);
  }

  /** Unpaid again, nothing owned, the shipped catalogue. */
  public static void reset() {
    BillingClient.flowState = null;
    BillingClient.owned.clear();
    BillingClient.catalogue = null;
  }
}
