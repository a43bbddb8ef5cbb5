/*
 * Turns a JSON response string into a PopularProductsObject. The optional list id and version are
 * copied from the root, then each entry of the required products array becomes a ProductObject
 * with its title, image URL, EAN and, when given, a market price.
 */
package com.ebay.redlaser.data.parse;

import android.net.ParseException;

import com.ebay.redlaser.data.MarketPriceObject;
import com.ebay.redlaser.data.PopularProductsObject;
import com.ebay.redlaser.data.ProductObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a network response string response into a PopularProductsObject
 * collection.
 */
public class PopularProductsParser {

	/**
	 * Returns null only when the input is null; malformed JSON or a missing products array throws
	 * JSONException instead of giving a partial result.
	 */
	public static PopularProductsObject parse(final String inputStream) throws JSONException, ParseException {
		PopularProductsObject result = null;

		if (inputStream != null) {
			result = new PopularProductsObject();
			ArrayList<ProductObject> productObjects = new ArrayList<ProductObject>();
			final JSONObject root = new JSONObject(inputStream);

			// list_id and list_ver are optional, so their fields stay null when a key is absent.
			if (root.has("list_id")) {
				result.setListId(root.getString("list_id"));
			}

			if (root.has("list_ver")) {
				result.setListVer(root.getString("list_ver"));
			}

			final JSONArray products = root.getJSONArray("products");
			// An empty products array still yields a result with an empty, non-null product list.
			for (int i = 0; i < products.length(); i++) {
				final JSONObject product = products.getJSONObject(i);
				ProductObject popularProduct = new ProductObject();

				// isNull is true for a missing key and for an explicit JSON null, so in either
				// case the setter is not called.
				if (!product.isNull("title")) {
					popularProduct.setTitle(product.getString("title"));
				}
				if (!product.isNull("imgurl")) {
					popularProduct.setImgurl(product.getString("imgurl"));
				}
				if (!product.isNull("ean")) {
					popularProduct.setEan(product.getString("ean"));
				}

				// Here has is used, so an explicit null market_price makes getJSONObject throw;
				// once the object is present, value and currency are both required.
				if (product.has("market_price")) {
					final JSONObject marketPrice = product.getJSONObject("market_price");
					final MarketPriceObject priceObject = new MarketPriceObject();

					priceObject.setValue(marketPrice.getDouble("value"));

					priceObject.setCurrency(marketPrice.getString("currency"));

					popularProduct.setMarketPrice(priceObject);
				}
				productObjects.add(popularProduct);
			}
			result.setProducts(productObjects);
		}

		return result;
	}
}
