/*
 * Exercises the FietzPlayBilling plugin through WebPage against the billing client under stubs.
 * That client answers from its catalogue and cancels every flow unless PlayStandIn.pay sets a
 * completion state. Tests call products, purchase and currentPurchases as the page would and check
 * both the answers and the purchaseUpdated events. The client keeps its flow state, owned
 * purchases and catalogue in static fields shared by every test. The @After reset is therefore
 * needed, or one test's purchases and catalogue would leak into the next.
 */
package com.cyletix.prototype;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStandIn;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FietzPlayBillingPluginTest {
  private static final String ADS = "com.cyletix.prototype.remove_ads";
  private static final String STARS = "com.cyletix.prototype.stars_700";
  /**
   * 64 lowercase hex characters, the account form the plugin accepts; uppercasing it makes a
   * purchase invalid.
   */
  private static final String ACCOUNT = "0123456789abcdef".repeat(4);
  private final WebPage page = new WebPage();

  @After
  public void unpaid() {
    PlayStandIn.reset();
  }

  private JSONObject call(String method, String options) throws Exception {
    return page.call("FietzPlayBilling", method, options);
  }

  private JSONObject data(String method, String options) throws Exception {
    return call(method, options).getJSONObject("data");
  }

  private String error(String method, String options) throws Exception {
    return call(method, options).getJSONObject("error").getString("message");
  }

  /**
   * Builds purchase options by plain concatenation without escaping, so arguments must hold no
   * quotes or backslashes.
   */
  private static String purchase(String product, String account, String price) {
    return "{\"productId\":\"" + product + "\",\"obfuscatedAccountId\":\"" + account + "\",\"displayPrice\":\"" + price + "\"}";
  }

  /**
   * Builds the productIds options, keeping order and duplicates.
   */
  private static String ids(String... ids) throws Exception {
    return new JSONObject().put("productIds", new JSONArray(List.of(ids))).toString();
  }

  /**
   * Duplicates are answered once, in request order. ADS, STARS, ADS and ball.chrome give two
   * products, because ball.chrome passes the product list but is missing from the catalogue.
   */
  @Test
  public void productsAnswerEachCatalogueProductOnce() throws Exception {
    JSONArray products = data("products", ids(ADS, STARS, ADS, "com.cyletix.prototype.ball.chrome"))
      .getJSONArray("products");
    assertEquals(2, products.length());
    assertEquals("{\"productId\":\"" + ADS + "\",\"displayName\":\"Remove ads\",\"description\":\"Play without ads.\","
      + "\"displayPrice\":\"€2.99\"}", products.getJSONObject(0).toString());
    assertEquals(STARS, products.getJSONObject(1).getString("productId"));
  }

  /**
   * An empty list answers an empty array. Eleven ids, even identical ones, are refused as a whole,
   * as is a list holding any id outside the product list.
   */
  @Test
  public void productsCheckTheListAndTheOffers() throws Exception {
    assertEquals("{\"products\":[]}", data("products", ids()).toString());
    String[] eleven = new String[11];
    java.util.Arrays.fill(eleven, ADS);
    assertEquals("invalid-products", error("products", ids(eleven)));
    assertEquals("unsupported-product", error("products", ids(ADS, "com.example.other")));
    // Replaces the catalogue with offers the plugin leaves out: a rental offer for ADS and two
    // offers for STARS, so neither product is answered.
    PlayStandIn.catalogue("[{\"productId\":\"" + ADS + "\",\"name\":\"Ads\",\"description\":\"d\",\"offers\":["
      + "{\"formattedPrice\":\"€1\",\"offerToken\":\"a\",\"rental\":true}]},"
      + "{\"productId\":\"" + STARS + "\",\"name\":\"Stars\",\"description\":\"d\",\"offers\":["
      + "{\"formattedPrice\":\"€1\",\"offerToken\":\"a\"},{\"formattedPrice\":\"€2\",\"offerToken\":\"b\"}]}]");
    assertEquals(0, data("products", ids(ADS, STARS)).getJSONArray("products").length());
  }

  /**
   * With no pay state the billing client answers USER_CANCELED, so the purchase is cancelled and
   * nothing becomes owned.
   */
  @Test
  public void purchaseIsCancelledWhenUnpaid() throws Exception {
    assertEquals("{\"status\":\"cancelled\"}", data("purchase", purchase(ADS, ACCOUNT, "€2.99")).toString());
    assertEquals("{\"transactions\":[]}", data("currentPurchases", "{}").toString());
  }

  @Test
  public void paidPurchaseIsSentAndRestored() throws Exception {
    // The listener is registered before buying so the purchaseUpdated event is caught.
    String updates = page.send("FietzPlayBilling", "addListener", "{\"eventName\":\"purchaseUpdated\"}");
    PlayStandIn.pay(Purchase.PurchaseState.PURCHASED);
    JSONObject bought = data("purchase", purchase(STARS, ACCOUNT, "€4.99"));
    assertEquals("purchased", bought.getString("status"));
    JSONObject transaction = bought.getJSONObject("transaction");
    assertEquals(STARS, transaction.getString("productId"));
    assertEquals(ACCOUNT, transaction.getString("obfuscatedAccountId"));
    assertEquals("com.cyletix.prototype", transaction.getString("packageName"));
    assertEquals(transaction.toString(), page.answers(updates).get(0).getJSONObject("data").toString());
    assertEquals(transaction.toString(),
      data("currentPurchases", "{}").getJSONArray("transactions").getJSONObject(0).toString());

    // Pausing and then resuming sends the owned purchase again as a second purchaseUpdated event.
    page.controller.pause();
    page.controller.resume();
    page.idle();
    assertEquals(2, page.answers(updates).size());

    // A pending purchase answers pending, with no transaction.
    PlayStandIn.pay(Purchase.PurchaseState.PENDING);
    assertEquals("{\"status\":\"pending\"}", data("purchase", purchase(ADS, ACCOUNT, "€2.99")).toString());
  }

  /**
   * A price mismatch, a product missing from the catalogue, an uppercase account and an empty
   * price each get their own error.
   */
  @Test
  public void purchaseChecksItsRequestAndTheCatalogue() throws Exception {
    assertEquals("price-changed", error("purchase", purchase(ADS, ACCOUNT, "€1.99")));
    assertEquals("product-unavailable", error("purchase", purchase("com.cyletix.prototype.ball.chrome", ACCOUNT, "€0.99")));
    assertEquals("invalid-purchase", error("purchase", purchase(ADS, ACCOUNT.toUpperCase(), "€2.99")));
    assertEquals("invalid-purchase", error("purchase", purchase(ADS, ACCOUNT, "")));
    // The first purchase is sent but not awaited, so its flow is still open when the second
    // arrives and is refused as busy; the first then ends cancelled.
    String first = page.send("FietzPlayBilling", "purchase", purchase(ADS, ACCOUNT, "€2.99"));
    assertEquals("purchase-busy", error("purchase", purchase(STARS, ACCOUNT, "€4.99")));
    assertEquals("cancelled", page.await(first, 5000).getJSONObject("data").getString("status"));
  }

  /**
   * Owned purchases with quantity 2, an unlisted product, a malformed account or a null account
   * are left out, so only the STARS purchase passes.
   */
  @Test
  public void restoreLeavesOutPurchasesThatFailTheEvidenceRules() throws Exception {
    PlayStandIn.own(ADS, 2, ACCOUNT);
    PlayStandIn.own("com.example.other", 1, ACCOUNT);
    PlayStandIn.own(ADS, 1, "not-an-account");
    PlayStandIn.own(ADS, 1, null);
    PlayStandIn.own(STARS, 1, ACCOUNT);
    JSONArray transactions = data("currentPurchases", "{}").getJSONArray("transactions");
    assertEquals(1, transactions.length());
    assertEquals(STARS, transactions.getJSONObject(0).getString("productId"));
  }

  @Test
  public void destroyFailsPendingCalls() throws Exception {
    String pending = page.send("FietzPlayBilling", "purchase", purchase(ADS, ACCOUNT, "€2.99"));
    // Runs a single main-looper task, which leaves the purchase unanswered, so destroying the
    // activity is what ends it with billing-closed.
    shadowOf(Looper.getMainLooper()).runOneTask();
    page.controller.destroy();
    assertEquals("billing-closed", page.await(pending, 5000).getJSONObject("error").getString("message"));
  }
}
