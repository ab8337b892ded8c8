/* Stand-in for Google Play Billing: see BillingClient. */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
  void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult response);
}
