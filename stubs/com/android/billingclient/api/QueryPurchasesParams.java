/* Stand-in for Google Play Billing: see BillingClient. */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
  private QueryPurchasesParams() {}

  public static Builder newBuilder() {
    return new Builder();
  }

  /** The stand-in sells one-time products alone, so the type is not kept. */
  public static final class Builder {
    private Builder() {}

    public Builder setProductType(String productType) {
      return this;
    }

    public QueryPurchasesParams build() {
      return new QueryPurchasesParams();
    }
  }
}
