/* Stand-in for Google Play Billing: see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
  String productId;
  String obfuscatedAccountId;

  private BillingFlowParams() {}

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private final BillingFlowParams params = new BillingFlowParams();

    private Builder() {}

    /** The stand-in's flow buys the first product of the list. */
    public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) {
      params.productId = products.get(0).productDetails.getProductId();
      return this;
    }

    public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
      params.obfuscatedAccountId = obfuscatedAccountId;
      return this;
    }

    public BillingFlowParams build() {
      return params;
    }
  }

  public static final class ProductDetailsParams {
    private ProductDetails productDetails;

    private ProductDetailsParams() {}

    public static Builder newBuilder() {
      return new Builder();
    }

    public static final class Builder {
      private final ProductDetailsParams params = new ProductDetailsParams();

      private Builder() {}

      public Builder setProductDetails(ProductDetails productDetails) {
        params.productDetails = productDetails;
        return this;
      }

      public Builder setOfferToken(String offerToken) {
        return this;
      }

      public ProductDetailsParams build() {
        return params;
      }
    }
  }
}
