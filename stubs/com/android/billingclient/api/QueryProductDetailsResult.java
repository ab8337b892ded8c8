/* Stand-in for Google Play Billing: see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
  private final List<ProductDetails> productDetails;

  QueryProductDetailsResult(List<ProductDetails> productDetails) {
    this.productDetails = productDetails;
  }

  public List<ProductDetails> getProductDetailsList() {
    return productDetails;
  }
}
