/*
 * Stand-in for Google Play Billing, which only talks to Google Play's billing service, not to be had
 * here. It answers from catalogue.json beside it, and it answers unpaid: nothing is owned, and every
 * purchase flow ends as when the buyer leaves Google Play's sheet without paying. Only test code, in
 * this package under src/test/java, can make a flow complete.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {
  public static final class BillingResponseCode {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    private BillingResponseCode() {}
  }

  public static final class ProductType {
    public static final String INAPP = "inapp";

    private ProductType() {}
  }

  /** The state a purchase flow completes in; null, as it stays outside tests, cancels every flow. */
  static Integer flowState;
  /** Purchases owned by the device's Play account. */
  static final List<Purchase> owned = new ArrayList<>();
  static List<ProductDetails> catalogue;

  private final Handler main = new Handler(Looper.getMainLooper());
  private final String packageName;
  private final PurchasesUpdatedListener listener;
  private boolean ready;

  private BillingClient(String packageName, PurchasesUpdatedListener listener) {
    this.packageName = packageName;
    this.listener = listener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder(context);
  }

  public boolean isReady() {
    return ready;
  }

  public void startConnection(BillingClientStateListener listener) {
    ready = true;
    main.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
  }

  public void endConnection() {
    ready = false;
  }

  /** Answers the requested products that the catalogue holds. */
  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
    List<ProductDetails> found = new ArrayList<>();
    for (ProductDetails product : catalogue()) {
      if (params.productIds.contains(product.getProductId())) found.add(product);
    }
    main.post(() -> listener.onProductDetailsResponse(
      new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
  }

  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    Integer state = flowState;
    main.post(() -> {
      if (state == null) {
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        return;
      }
      Purchase purchase = new Purchase(params.productId, state, 1, params.obfuscatedAccountId,
        UUID.randomUUID().toString(), packageName);
      owned.add(purchase);
      listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), List.of(purchase));
    });
    return new BillingResult(BillingResponseCode.OK);
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
    List<Purchase> purchases = new ArrayList<>(owned);
    main.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
  }

  private static List<ProductDetails> catalogue() {
    if (catalogue == null) {
      try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
        catalogue = ProductDetails.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      } catch (IOException error) {
        throw new IllegalStateException(error);
      }
    }
    return catalogue;
  }

  public static final class Builder {
    private final Context context;
    private PurchasesUpdatedListener listener;

    private Builder(Context context) {
      this.context = context;
    }

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    public Builder enableAutoServiceReconnection() {
      return this;
    }

    public BillingClient build() {
      return new BillingClient(context.getPackageName(), listener);
    }
  }
}
