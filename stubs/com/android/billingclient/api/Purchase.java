/* Stand-in for Google Play Billing: see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
  public static final class PurchaseState {
    public static final int PURCHASED = 1;
    public static final int PENDING = 2;

    private PurchaseState() {}
  }

  private final String product;
  private final int purchaseState;
  private final int quantity;
  private final AccountIdentifiers accountIdentifiers;
  private final String purchaseToken;
  private final String packageName;

  Purchase(String product, int purchaseState, int quantity, String obfuscatedAccountId, String purchaseToken, String packageName) {
    this.product = product;
    this.purchaseState = purchaseState;
    this.quantity = quantity;
    this.accountIdentifiers = obfuscatedAccountId == null ? null : new AccountIdentifiers(obfuscatedAccountId);
    this.purchaseToken = purchaseToken;
    this.packageName = packageName;
  }

  public int getPurchaseState() {
    return purchaseState;
  }

  public int getQuantity() {
    return quantity;
  }

  public List<String> getProducts() {
    return List.of(product);
  }

  public AccountIdentifiers getAccountIdentifiers() {
    return accountIdentifiers;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public String getPackageName() {
    return packageName;
  }
}
