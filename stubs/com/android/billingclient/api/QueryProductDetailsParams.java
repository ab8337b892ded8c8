/* Stand-in for Google Play Billing: see BillingClient. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
  final List<String> productIds = new ArrayList<>();

  private QueryProductDetailsParams() {}

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private final QueryProductDetailsParams params = new QueryProductDetailsParams();

    private Builder() {}

    public Builder setProductList(List<Product> products) {
      for (Product product : products) params.productIds.add(product.productId);
      return this;
    }

    public QueryProductDetailsParams build() {
      return params;
    }
  }

  /** The stand-in sells one-time products alone, so the type is not kept. */
  public static final class Product {
    private final String productId;

    private Product(String productId) {
      this.productId = productId;
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static final class Builder {
      private String productId;

      private Builder() {}

      public Builder setProductId(String productId) {
        this.productId = productId;
        return this;
      }

      public Builder setProductType(String productType) {
        return this;
      }

      public Product build() {
        return new Product(productId);
      }
    }
  }
}
