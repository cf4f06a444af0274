/*
 * Parses one product-details JSON string into fields, keeping the raw JSON for toString and
 * storing the caller's item type in sku.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    String sku;
    String json;
    String description;

    String productId;
    public String title;

    public String priceCurrencyCode;

    public String priceAmountMicros;
    String price;

    String type;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        sku = itemType;
        json = jsonSkuDetails;
        // The JSONObject constructor throws JSONException on malformed JSON. Missing keys do not
        // throw, because optString returns an empty string in their place.
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        // price_amount_micros is kept as text exactly as given in the JSON, not parsed into a
        // number.
        priceAmountMicros = o.optString("price_amount_micros");
        priceCurrencyCode = o.optString("price_currency_code");
        title = o.optString("title");
        description = o.optString("description");
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
