/*
 * Connects a web layer to Google Play Billing: it lists prices for allowed one-time products, runs
 * one purchase at a time, and reports owned purchases. Each plugin method goes through connected,
 * which records the call as pending, arms a two-minute timeout, and runs the work once the shared
 * BillingClient is ready, queuing it while a connection is in progress. Shared state is changed on
 * the main thread through the handler, and resolve and fail settle a pending call only the first
 * time. Purchase outcomes arrive in onPurchasesUpdated, which broadcasts valid purchase evidence
 * to listeners and settles the waiting purchase call.
 */
package com.cyletix.prototype;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

@CapacitorPlugin(name = "FietzPlayBilling")
public class FietzPlayBillingPlugin extends Plugin implements PurchasesUpdatedListener {
  /**
   * Billing callbacks are posted through this handler so the shared fields below are read and
   * changed on the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Calls still pending. A call leaves this set when it is settled, so late callbacks and timeouts
   * check membership to decide whether to act.
   */
  private final Set<PluginCall> calls = new HashSet<>();
  /**
   * Actions parked until the current connection attempt finishes. They run on success and are
   * dropped by failAll.
   */
  private final List<Runnable> waiting = new ArrayList<>();
  private BillingClient client;
  /**
   * True while a startConnection is in flight, so later calls only queue their action instead of
   * starting another connection.
   */
  private boolean connecting;
  private boolean destroyed;
  /**
   * The single purchase call waiting for a result from onPurchasesUpdated, together with its
   * product id. Both are cleared together when that call settles.
   */
  private PluginCall purchaseCall;
  private String purchasingProduct;

  /**
   * Records the call as pending and runs action on the main thread once the client is connected.
   * The 120000 ms timeout stays armed after action runs, so any call not settled within two
   * minutes is rejected with billing-timeout. If the call is already settled, fail ignores the
   * timeout.
   */
  private void connected(PluginCall call, Runnable action) {
    main.post(() -> {
      if (destroyed) {
        call.reject("billing-closed");
        return;
      }
      calls.add(call);
      main.postDelayed(() -> fail(call, "billing-timeout"), 120000);
      // The client is built on first use and reused afterwards, with pending one-time purchases
      // enabled.
      if (client == null) {
        client = BillingClient.newBuilder(getContext())
          .setListener(this)
          .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
          .enableAutoServiceReconnection()
          .build();
      }
      if (client.isReady()) {
        action.run();
        return;
      }
      // Queued work rechecks calls because the call may have timed out or failed while it waited.
      waiting.add(() -> {
        if (calls.contains(call)) action.run();
      });
      if (connecting) return;
      connecting = true;
      client.startConnection(new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult result) {
          main.post(() -> {
            connecting = false;
            if (destroyed) return;
            // A failed setup rejects every pending call, including calls whose action already ran,
            // and discards the queue.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
              failAll("billing-unavailable");
              return;
            }
            // The queue is copied and cleared before the tasks run, so the loop never walks a list
            // that a task could change, and the queue starts empty for any later attempt.
            List<Runnable> tasks = new ArrayList<>(waiting);
            waiting.clear();
            for (Runnable task : tasks) task.run();
          });
        }

        @Override
        public void onBillingServiceDisconnected() {
          // A disconnect rejects every pending call, such as a purchase still waiting for its
          // result. Resetting connecting lets the next call start a new connection.
          main.post(() -> {
            connecting = false;
            failAll("billing-disconnected");
          });
        }
      });
    });
  }

  /**
   * Returns without effect when the call was already settled, for example by a late timeout.
   * Settling the purchase call frees the purchase slot.
   */
  private void resolve(PluginCall call, JSObject value) {
    if (!calls.remove(call)) return;
    if (call == purchaseCall) {
      purchaseCall = null;
      purchasingProduct = null;
    }
    call.resolve(value);
  }

  private void fail(PluginCall call, String code) {
    if (!calls.remove(call)) return;
    if (call == purchaseCall) {
      purchaseCall = null;
      purchasingProduct = null;
    }
    call.reject(code);
  }

  private void failAll(String code) {
    waiting.clear();
    // Iterates a copy because fail removes each call from the set.
    for (PluginCall call : new ArrayList<>(calls)) fail(call, code);
  }

  /**
   * Queries INAPP details for ids and passes the list to done on the main thread, unless the call
   * was settled in the meantime. A non-OK response rejects with products-unavailable, and done is
   * not called.
   */
  private void details(
    PluginCall call,
    List<String> ids,
    Consumer<List<ProductDetails>> done
  ) {
    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
    for (String id : ids) {
      products.add(QueryProductDetailsParams.Product.newBuilder()
        .setProductId(id)
        .setProductType(BillingClient.ProductType.INAPP)
        .build());
    }
    client.queryProductDetailsAsync(
      QueryProductDetailsParams.newBuilder().setProductList(products).build(),
      (result, response) -> main.post(() -> {
        if (!calls.contains(call)) return;
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          fail(call, "products-unavailable");
          return;
        }
        done.accept(response.getProductDetailsList());
      })
    );
  }

  /**
   * Returns the product's one-time offer only when there is exactly one and it has no rental
   * details. No offer, several offers or a rental all give null.
   */
  private ProductDetails.OneTimePurchaseOfferDetails offer(ProductDetails product) {
    List<ProductDetails.OneTimePurchaseOfferDetails> offers =
      product.getOneTimePurchaseOfferDetailsList();
    if (offers == null || offers.size() != 1) return null;
    ProductDetails.OneTimePurchaseOfferDetails offer = offers.get(0);
    return offer.getRentalDetails() == null ? offer : null;
  }

  @PluginMethod
  public void products(PluginCall call) {
    JSArray input = call.getArray("productIds");
    List<String> ids = new ArrayList<>();
    // Accepts at most ten ids, and a missing array is rejected. Any id outside PlayPurchasePolicy
    // fails the whole call. Duplicates are dropped, so [a, a] queries a only once.
    if (input == null || input.length() > 10) {
      call.reject("invalid-products");
      return;
    }
    for (int i = 0; i < input.length(); i++) {
      String id = input.optString(i);
      if (!PlayPurchasePolicy.product(id)) {
        call.reject("unsupported-product");
        return;
      }
      if (!ids.contains(id)) ids.add(id);
    }
    // An empty list resolves at once without connecting to billing.
    if (ids.isEmpty()) {
      call.resolve(new JSObject().put("products", new JSArray()));
      return;
    }
    connected(call, () -> details(call, ids, products -> {
      JSArray values = new JSArray();
      for (ProductDetails product : products) {
        ProductDetails.OneTimePurchaseOfferDetails offer = offer(product);
        // Products without a usable offer, or not requested, are left out, so the result can be
        // shorter than the request.
        if (offer != null && ids.contains(product.getProductId())) {
          values.put(new JSObject()
            .put("productId", product.getProductId())
            .put("displayName", product.getName())
            .put("description", product.getDescription())
            .put("displayPrice", offer.getFormattedPrice()));
        }
      }
      resolve(call, new JSObject().put("products", values));
    }));
  }

  @PluginMethod
  public void purchase(PluginCall call) {
    String id = call.getString("productId");
    String account = call.getString("obfuscatedAccountId");
    String price = call.getString("displayPrice");
    if (
      !PlayPurchasePolicy.product(id) ||
      !PlayPurchasePolicy.account(account) ||
      price == null || price.isEmpty()
    ) {
      call.reject("invalid-purchase");
      return;
    }
    connected(call, () -> {
      // Only one purchase flow runs at a time. The slot is taken before the details query, so a
      // second purchase arriving meanwhile is rejected with purchase-busy.
      if (purchaseCall != null) {
        fail(call, "purchase-busy");
        return;
      }
      purchaseCall = call;
      purchasingProduct = id;
      details(call, List.of(id), products -> {
        if (products.size() != 1 || !id.equals(products.get(0).getProductId())) {
          fail(call, "product-unavailable");
          return;
        }
        ProductDetails product = products.get(0);
        ProductDetails.OneTimePurchaseOfferDetails offer = offer(product);
        // The price the caller showed must match the current formatted price as a string. For
        // example, $0.99 shown but $1.29 now gives price-changed.
        if (offer == null || !price.equals(offer.getFormattedPrice())) {
          fail(call, "price-changed");
          return;
        }
        BillingFlowParams.ProductDetailsParams item = BillingFlowParams.ProductDetailsParams
          .newBuilder()
          .setProductDetails(product)
          .setOfferToken(offer.getOfferToken())
          .build();
        // An OK result here only means the flow launched. The call stays pending until
        // onPurchasesUpdated, a disconnect or the two-minute timeout settles it.
        BillingResult result = client.launchBillingFlow(
          getActivity(),
          BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(List.of(item))
            .setObfuscatedAccountId(account)
            .build()
        );
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          fail(call, "purchase-unavailable");
        }
      });
    });
  }

  /**
   * Builds the transaction object sent to the web layer. It returns null unless the purchase is
   * PURCHASED, has quantity 1 and a single allowed product, and carries an account id that passes
   * PlayPurchasePolicy.account, so pending purchases give null.
   */
  private JSObject evidence(Purchase purchase) {
    if (
      purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED ||
      purchase.getQuantity() != 1 ||
      purchase.getProducts().size() != 1 ||
      !PlayPurchasePolicy.product(purchase.getProducts().get(0))
    ) return null;
    AccountIdentifiers account = purchase.getAccountIdentifiers();
    String binding = account == null ? null : account.getObfuscatedAccountId();
    if (!PlayPurchasePolicy.account(binding)) return null;
    return new JSObject()
      .put("productId", purchase.getProducts().get(0))
      .put("purchaseToken", purchase.getPurchaseToken())
      .put("obfuscatedAccountId", binding)
      .put("packageName", purchase.getPackageName());
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    main.post(() -> {
      if (destroyed) return;
      // A user cancel resolves the purchase call with status cancelled instead of rejecting it.
      if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
        if (purchaseCall != null) resolve(purchaseCall, new JSObject().put("status", "cancelled"));
        return;
      }
      if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
        if (purchaseCall != null) fail(purchaseCall, "purchase-failed");
        return;
      }
      // Every valid purchase is broadcast as purchaseUpdated, even with no purchase call pending.
      // The purchase call is settled by the first purchase that contains its product. After that
      // purchaseCall is null, so the remaining purchases are only broadcast.
      for (Purchase purchase : purchases) {
        JSObject value = evidence(purchase);
        if (value != null) notifyListeners("purchaseUpdated", value);
        if (purchaseCall == null || !purchase.getProducts().contains(purchasingProduct)) continue;
        // A pending purchase resolves as pending, without transaction data.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
          resolve(purchaseCall, new JSObject().put("status", "pending"));
        } else if (value != null) {
          resolve(
            purchaseCall,
            new JSObject().put("status", "purchased").put("transaction", value)
          );
        } else {
          fail(purchaseCall, "invalid-purchase");
        }
      }
    });
  }

  @PluginMethod
  public void currentPurchases(PluginCall call) {
    // Lists owned INAPP purchases and keeps only those that pass evidence. Pending or malformed
    // purchases are dropped rather than failing the call. Unlike details, this path leaves the
    // settled check to resolve and fail.
    connected(call, () -> client.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
      (result, purchases) -> main.post(() -> {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          fail(call, "restore-unavailable");
          return;
        }
        JSArray values = new JSArray();
        for (Purchase purchase : purchases) {
          JSObject value = evidence(purchase);
          if (value != null) values.put(value);
        }
        resolve(call, new JSObject().put("transactions", values));
      })
    ));
  }

  @Override
  protected void handleOnResume() {
    // Acts only on a client that is already connected and never starts a connection. Results go
    // through onPurchasesUpdated, so purchases finished while the app was away are broadcast and
    // may settle a pending purchase call.
    if (client == null || !client.isReady()) return;
    client.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
      (result, purchases) -> onPurchasesUpdated(result, purchases)
    );
  }

  @Override
  protected void handleOnDestroy() {
    // The flag is set first so queued work stops early. failAll rejects pending calls before
    // removeCallbacksAndMessages drops queued timeouts and posts, and the connection is closed
    // last.
    destroyed = true;
    failAll("billing-closed");
    main.removeCallbacksAndMessages(null);
    if (client != null) client.endConnection();
  }
}
