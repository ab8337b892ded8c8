/* Stand-in for Google Play Billing: see BillingClient. */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails {
  private final String productId;
  private final String name;
  private final String description;
  private final List<OneTimePurchaseOfferDetails> offers = new ArrayList<>();

  private ProductDetails(JSONObject json) throws JSONException {
    productId = json.getString("productId");
    name = json.getString("name");
    description = json.getString("description");
    JSONArray list = json.getJSONArray("offers");
    for (int i = 0; i < list.length(); i++) offers.add(new OneTimePurchaseOfferDetails(list.getJSONObject(i)));
  }

  /** Reads a catalogue: a JSON array of products, each with its one-time offers. */
  static List<ProductDetails> parse(String catalogue) {
    List<ProductDetails> products = new ArrayList<>();
    try {
      JSONArray list = new JSONArray(catalogue);
      for (int i = 0; i < list.length(); i++) products.add(new ProductDetails(list.getJSONObject(i)));
    } catch (JSONException error) {
      throw new IllegalArgumentException("Invalid catalogue", error);
    }
    return products;
  }

  public String getProductId() {
    return productId;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
    return offers;
  }

  public static final class OneTimePurchaseOfferDetails {
    private final String formattedPrice;
    private final String offerToken;
    private final RentalDetails rentalDetails;

    private OneTimePurchaseOfferDetails(JSONObject json) throws JSONException {
      formattedPrice = json.getString("formattedPrice");
      offerToken = json.getString("offerToken");
      rentalDetails = json.optBoolean("rental") ? new RentalDetails() : null;
    }

    public String getFormattedPrice() {
      return formattedPrice;
    }

    public String getOfferToken() {
      return offerToken;
    }

    /** Null unless the offer is a rental. */
    public RentalDetails getRentalDetails() {
      return rentalDetails;
    }

    public static final class RentalDetails {
      private RentalDetails() {}
    }
  }
}
