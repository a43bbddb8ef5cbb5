/*
 * Turns a reviews JSON string into a one-element Product array whose product carries the EAN and a
 * ProductReview summary. The constructor does all the parsing, and getProducts only returns the
 * result. Reviews from every review set are flattened into one list, each tagged with its set's
 * source and max score.
 */
package com.ebay.redlaser.product;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a product review JSON object.
 */
public class ProductReviewsParser {
    private JSONObject root;
    private Product[] products;
    
    /**
     * A null string leaves products null; malformed JSON or a missing required key throws
     * JSONException out of the constructor.
     */
    public ProductReviewsParser(String jsonString) throws JSONException, ParseException{
        if(jsonString != null){
            root = new JSONObject(jsonString);
            
            products = new Product[1];
            Product product = new Product();
            product.setEAN(root.getString("ean"));
            products[0] = product;
            
            ProductReview productReview = new ProductReview();
            product.setProductReview(productReview);
            
            
            // With zero reviews the ProductReview stays attached but has no score, count or review
            // list.
            int numReviews = root.getInt("numreviews");
            if(numReviews != 0){
                // Fixed symbols so the rounded text always parses back as a double
                DecimalFormat oneDForm = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
                try{
                    // Rounds to one decimal through text, e.g. 3.86 formats as "3.9" and becomes
                    // 3.9, while 4.0 formats as "4".
                    productReview.setOverallScore(Double.valueOf(oneDForm.format(root.getDouble("combinedscore"))));
                }catch(NumberFormatException e){
                    e.printStackTrace();
                    // Returning here leaves the product with its EAN and an empty review summary.
                    return;
                }
                // The overall score is always out of 5, whatever each set's own maxscore is.
                productReview.setMaxScore(5);
                productReview.setNumReviews(numReviews);
                ArrayList<Review> reviews = new ArrayList<Review>();
                JSONArray reviewSets = root.getJSONArray("reviewsets");
                for(int i = 0; i < reviewSets.length(); i++){
                    JSONObject reviewSet = reviewSets.getJSONObject(i);
                    String source = reviewSet.getString("source");
                    // Read once per set and copied onto each of its reviews.
                    int maxscore = reviewSet.getInt("maxscore");
                    JSONArray reviewsJson = reviewSet.getJSONArray("reviews");
                    for(int j = 0; j < reviewsJson.length(); j++){
                        Review review = new Review();
                        JSONObject reviewObject = reviewsJson.getJSONObject(j);
                        review.setScore(reviewObject.getDouble("score"));
                        review.setMaxScore(maxscore);
                        review.setSource(source);
                        review.setReviewId(reviewObject.getString("reviewid"));
                        review.setLocale(reviewObject.getString("locale"));
                        try { 
                            // Only this single pattern is tried; on failure the date stays unset
                            // but the review is still kept.
                            String dateFormats[] = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"};
                            review.setDate(DateUtils.parseDate(reviewObject.getString("date"),dateFormats));
                        } catch (DateParseException e) {
                            e.printStackTrace();
                        }
                        try {
                            review.setReviewer(reviewObject.getString("reviewer"));
                        } catch (JSONException e) {
                            // Some reviews don't have reviewer for whatever reason
                        }
                        // Unlike reviewer, a missing title or text aborts the whole parse.
                        review.setTitle(reviewObject.getString("title"));
                        review.setText(reviewObject.getString("text"));
                        reviews.add(review);
                    }
                }
                productReview.setReviews(reviews);
            }
            
        }
    }
    
    /**
     * Null when the constructor received a null string.
     */
    public Product[] getProducts(){
        return products;
    }
}
