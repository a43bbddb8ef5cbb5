/*
 * Converts a product search JSON response into map SDK Product objects, each with the store
 * sections where it can be found. Each section's ids are resolved against the given MapBundle to
 * get its map points, so the bundle must belong to the store the response describes. Missing ids
 * default to 0 and missing names or titles to the empty string.
 */
package com.ebay.redlaser.instore;

import com.lornelix.mapsdk.map.MapBundle;
import com.lornelix.mapsdk.map.MapUtils;
import com.lornelix.mapsdk.shopping.Product;
import com.lornelix.mapsdk.shopping.ProductType;
import com.lornelix.mapsdk.shopping.Section;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductParser {

    public static ArrayList<Product> parse(String responseString, MapBundle mapBundle){
        if (responseString == null || responseString.length() == 0){
            // Empty input gives null; valid input with no "products" key gives an empty list.
            return null;
        }
        ArrayList<Product> products = new ArrayList<Product>();
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            if (jsonObject.has("products")){
                JSONArray jsonArray = jsonObject.getJSONArray("products");
                // Each array entry becomes exactly one Product, even when it has no name, id or
                // sections.
                for (int i=0; i<jsonArray.length(); i++){
                    int id = 0;
                    String name = "";
                    Section[] sections = null;
                    JSONObject productJSON = jsonArray.getJSONObject(i);
                    if (productJSON.has("sections")){
                        JSONArray sectionsJSON = productJSON.getJSONArray("sections");
                        // The array is sized from the JSON, so each index is filled by the loop
                        // below.
                        sections = new Section[sectionsJSON.length()];
                        for (int j=0; j<sectionsJSON.length(); j++){
                            JSONObject sectionJSON = sectionsJSON.getJSONObject(j);
                            int mapLocationId = 0;
                            int locationId = 0;
                            int subLocationId = 0;
                            String title ="";
                            if (sectionJSON.has("item_location_id")){
                                locationId = sectionJSON.getInt("item_location_id");
                            }
                            if (sectionJSON.has("map_location_id")){
                                mapLocationId = sectionJSON.getInt("map_location_id");
                            }
                            if (sectionJSON.has("item_sub_location_id")){
                                subLocationId = sectionJSON.getInt("item_sub_location_id");
                            }
                            if (sectionJSON.has("section")){
                                title = sectionJSON.getString("section");
                            }
                            // Section ids that are absent stay 0 and are still passed to the
                            // bundle lookup.
                            Section section = getSection(mapLocationId, locationId, subLocationId, title, mapBundle);
                            sections[j] = section;
                        }
                    }
                    if (productJSON.has("synonym_id")){
                        // The product id comes from "synonym_id", not from a field named "id".
                        id = productJSON.getInt("synonym_id");
                    }
                    if (productJSON.has("name")){
                        name = productJSON.getString("name");
                    }
                    Product product = getProduct(id, name, sections);
                    products.add(product);
                }
            }
        } catch (JSONException e) {
            // A JSON error stops parsing; the products finished before it are still returned.
            e.printStackTrace();
        }
        return products;
    }

    private static Product getProduct(int id, String name, Section[] sections){
        Product product = new Product();
        product.setId(id);
        product.setName(name);
        // Every parsed product is marked GENERIC; the response carries no type.
        product.setType(ProductType.GENERIC);
        // a product without a "sections" entry has no sections
        if (sections != null){
            for (Section section:sections){
                product.addSection(section);
            }
        }
        return product;
    }

    /**
     * Builds one section and attaches the map points that MapUtils finds in the bundle for its
     * map, location and sub-location ids.
     */
    private static Section getSection(int mapLocationId, int locationId, int subLocationId, String title, MapBundle mapBundle){
        Section section = new Section();
        section.setSublocation(subLocationId);
        section.setLocation(locationId);
        section.setTitle(title);
        section.setMapId(mapLocationId);

        // Fill in the section's points from the map bundle
        section.setPoints(MapUtils.getPointsFromBundle(mapBundle, Integer.valueOf(mapLocationId), Integer.valueOf(locationId), Integer.valueOf(subLocationId)));
        return section;
    }
}
