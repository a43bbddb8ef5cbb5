/*
 * Turns a JSON response read from a stream into an Offers object holding top-level product fields,
 * optional book-style Details, extra data for each source, and a flat items list in which each
 * category header is followed by its offer rows. parseOffersResult is the only public entry point.
 * It reads the whole stream, then sends each extended_details entry to parseGoodGuide,
 * parseFooducate, parseDailyBurn or parseFoodEssentials according to its source field;
 * parseFooducate and parseDailyBurn share parseNutrition and parseNutritionFacts. The parser keeps
 * no state between calls, and the running counters are locals of parseOffersResult. A missing
 * optional key leaves a default, while a value of the wrong JSON type reaches the caller as a
 * JSONException.
 */
package com.ebay.redlaser.product;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ParseException;
import android.util.Log;

import com.ebay.redlaser.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersResultsParser {
	private static final String TAG = OffersResultsParser.class.getSimpleName();

	/**
	 * Top-level response keys; OFFERS is used twice, for the outer array of categories and for the
	 * inner array of offers in each category.
	 */
	private static final String OFFERS = "offers";
	private static final String TITLE = "title";
	private static final String DESCRIPTION = "description";
	private static final String IMAGEURL = "imgurl";
	private static final String PHOTO = "photo";

	private static final String DETAILS = "details";
	private static final String PAGES = "pages";
	private static final String FORMAT = "format";
	private static final String PRAISE = "praise";
	private static final String IMPRINT = "imprint";
	private static final String PUBDATE = "pubdate";
	private static final String PUBLISHER = "publisher";
	private static final String LANGUAGE = "language";
	private static final String AUTHOR = "author";

	/**
	 * Each EXTENDED_DETAILS entry is sent to a parser by comparing its SOURCE value with the four
	 * source constants below.
	 */
	private static final String EXTENDED_DETAILS = "extended_details";
	private static final String GOODGUIDE = "goodguide";
	private static final String FOODUCATE = "fooducate";
	private static final String DAILYBURN = "dailyburn";
	private static final String FOODESSENTIALS = "foodessentials";
	private static final String SOURCE = "source";

	/* OFFERS START */
	private static final String CATEGORYHEADER = "header";
	/**
	 * Keys read from each offers category and from each offer within it; VALUE, declared further
	 * down, is also read from the price and distance objects.
	 */
	private static final String LOGOID = "logoid";
	private static final String SECTIONTYPE = "section_type";
	private static final String MERCHANT = "merchant";
	private static final String MERCHANT_ID = "merchant_id";
	private static final String LINK = "link";
	private static final String INTERSTITIAL = "interstitial";
	private static final String PRICE = "price";
	private static final String CURRENCY = "currency";
	private static final String CONDITION = "condition";
	private static final String LOCATION = "location";
	private static final String ADDRESS = "address";
	private static final String CITY = "city";
	private static final String STATE = "state";
	private static final String POSTAL = "postal";
	private static final String PHONE = "phone";
	private static final String LATLON = "latlon";
	private static final String INTERNAL_STOREID = "internal_storeid";
	private static final String DISTANCE = "distance";
	private static final String IAC_FLOW = "iac_flow";

	/* GOODGUIDE EXTENDED_DETAILS START */
	private static final String RATINGS = "ratings";
	/**
	 * Key names for the GoodGuide block, which parseGoodGuide spells out as literals; NAME is also
	 * used for an offer's location name and for each allergen.
	 */
	private static final String BEHIND_THE_RATINGS = "behind_the_ratings";
	private static final String HEADING = "heading";
	private static final String RATING = "rating";
	private static final String SENTIMENT = "sentiment";
	private static final String RECOMMEND = "recommend";
	private static final String AVOID = "avoid";
	private static final String INGREDIENT_CONCERNS = "ingredient_concerns";
	private static final String NAME = "name";
	private static final String CONCERNS = "concerns";

	/* FOODUCATE START */
	private static final String GRADE = "grade";
	/**
	 * VALUE is shared by the price, distance, grade, calories and nutrition fact objects, each
	 * read with its own JSON type.
	 */
	private static final String VALUE = "value";
	private static final String COMMENT = "comment";
	private static final String CATEGORY_MIN = "category_min";
	private static final String CATEGORY_MAX = "category_max";
	private static final String CATEGORY_AVG = "category_avg";
	private static final String CALORIES_PER_SERVING = "calories_per_serving";
	private static final String THINGS_TO_KNOW = "things_to_know";
	private static final String TYPE = "type";
	private static final String NUTRITION = "nutrition";
	private static final String SERVING_SIZE = "serving_size";
	private static final String MAIN_FACTS = "main_facts";
	private static final String DETAILED_FACTS = "detailed_facts";
	private static final String UNIT = "unit";
	private static final String LABEL = "label";
	private static final String RDVPCT = "rdvpct";

	/* FOODESSENTIALS START */
	private static final String ALLERGENS = "allergens";
	private static final String CONTAINS = "contains";
	private static final String MAY_CONTAIN = "may_contain";
	
	/**
	 * Builds a GoodGuide from one extended-details entry. Every key of the ratings object becomes
	 * a Rating whose score is that key's number; if behind_the_ratings has an array under the same
	 * key, its items become BehindTheRating entries of that Rating. For example, ratings
	 * {"health":7.5} and behind_the_ratings {"health":[a,b]} give one Rating "health" scored 7.5
	 * with two entries. Once ratings is present, behind_the_ratings must also be present, or
	 * getJSONObject throws.
	 */
	private GoodGuide parseGoodGuide(JSONObject jsonObj) throws JSONException{
		GoodGuide goodguide = new GoodGuide();
		
		if(jsonObj.has("ratings")){
			JSONObject ratingsJsonObj = jsonObj.getJSONObject("ratings");
			JSONObject btrsJsonObj = jsonObj.getJSONObject("behind_the_ratings");
			Iterator<?> ratingName = ratingsJsonObj.keys();
			while(ratingName.hasNext()){
				String name = (String)ratingName.next();
				
				// Rating is an inner class, so each instance is tied to the goodguide object being
				// built here.
				GoodGuide.Rating rating = goodguide.new Rating();
				
				rating.setName(name);
				rating.setRating(ratingsJsonObj.getDouble(name));
				
				// some ratings don't have any associated btrs
				if(btrsJsonObj.has(name)){
					JSONArray btrJsonArray = btrsJsonObj.getJSONArray(name);
					for(int j = 0; j < btrJsonArray.length(); j++){
						JSONObject btrJsonObj = btrJsonArray.getJSONObject(j);
						GoodGuide.BehindTheRating btr = goodguide.new BehindTheRating();
						
						btr.setHeading(btrJsonObj.getString("heading"));
						btr.setRating(btrJsonObj.getDouble("rating"));
						btr.setDescription(btrJsonObj.getString("description"));
						rating.addBehindTheRating(btr);
					}
				}
				
				goodguide.addRating(rating);
			}
		}
		
		// recommend and avoid are each optional, but when present they must read as integers.
		if(jsonObj.has("sentiment")){
			JSONObject sentimentJsonObj = jsonObj.getJSONObject("sentiment");
			GoodGuide.Sentiment sentiment =goodguide.new Sentiment();
			
			if(sentimentJsonObj.has("recommend")){
				sentiment.setRecommend(sentimentJsonObj.getInt("recommend"));
			}
			if(sentimentJsonObj.has("avoid")){
				sentiment.setAvoid(sentimentJsonObj.getInt("avoid"));
			}
			
			goodguide.setSentiment(sentiment);
		}
		// Every array element is added as an IngredientConcern, even one with neither a name nor
		// concerns.
		if(jsonObj.has("ingredient_concerns")){
			JSONArray ingredientsJsonArray = jsonObj.getJSONArray("ingredient_concerns");
			for(int i = 0; i < ingredientsJsonArray.length(); i++){
				JSONObject ingredientJsonObj = ingredientsJsonArray.getJSONObject(i);
				GoodGuide.IngredientConcern ingredient = goodguide.new IngredientConcern();
				
				if(ingredientJsonObj.has("name")){
					ingredient.setName(ingredientJsonObj.getString("name"));
				}
				
				if(ingredientJsonObj.has("concerns")){
					JSONArray concernsJsonArray = ingredientJsonObj.getJSONArray("concerns");
					for(int j = 0; j < concernsJsonArray.length(); j++){
						String concern = concernsJsonArray.getString(j);
						ingredient.addConcern(concern);
					}
				}
				
				goodguide.addIngredientConcern(ingredient);
			}
		}
		
		return goodguide;
	}
	
	/**
	 * Returns null when the stream is null. Otherwise it returns an Offers whose items list holds,
	 * for each category in order, one OffersCategory followed by that category's OffersPrice rows,
	 * so readers of items must tell the two types apart. The stream is read completely and closed
	 * before any parsing starts.
	 */
	public Offers parseOffersResult(InputStream inputstream,
			Context context) throws JSONException, ParseException, IOException {
		Offers mainOffers = new Offers(context);
		ArrayList<Object> items = mainOffers.items;
		// Set to true only for the first offer in each category and passed into every OffersPrice.
		boolean firstInCategory = false;
		OffersCategory category = null;
		// Online and local offers are numbered separately, each across all categories, starting at
		// 1; these counters carry over from one category to the next.
		int ivOnlineCategoryOverallPosition = 0;
		int ivLocalCategoryOverallPosition = 0;

		if (inputstream != null) {
			BufferedReader rd = new BufferedReader(new InputStreamReader(inputstream));

			String jData = "";
			StringBuilder jBuilder = new StringBuilder();

			// readLine strips line terminators and the pieces are joined with nothing between
			// them, which is harmless for JSON because line breaks there are only whitespace.
			while ((jData = rd.readLine()) != null) {
				jBuilder.append(jData);
			}
			rd.close();

			JSONObject jsonObj = new JSONObject(jBuilder.toString());

			if (jsonObj.has(TITLE)) {
				mainOffers.title = jsonObj.getString(TITLE);
			}
			
			// subtitle is always set to empty, whatever the JSON holds.
			mainOffers.subtitle = "";
			
			if (jsonObj.has(DESCRIPTION)) {
				mainOffers.description = jsonObj.getString(DESCRIPTION);
			}

			if (jsonObj.has(IMAGEURL)) {
				mainOffers.imageUrl = jsonObj.getString(IMAGEURL);
			}

			if (jsonObj.has(PHOTO)) {
				mainOffers.takePhoto = jsonObj.getString(PHOTO);
			}
			
			// Fills a Details object with book-style fields; each is optional, and the praise and
			// author arrays keep their JSON order.
			if (jsonObj.has(DETAILS)){
				JSONObject detailsJsonObj = jsonObj
						.getJSONObject(DETAILS);
				Details details = new Details();
				
				if(detailsJsonObj.has(PAGES)){
					details.setPages(detailsJsonObj.getInt(PAGES));
				}
				if(detailsJsonObj.has(FORMAT)){
					details.setFormat(detailsJsonObj.getString(FORMAT));
				}
				if(detailsJsonObj.has(PRAISE)){
					JSONArray praiseJsonArray = detailsJsonObj.getJSONArray(PRAISE);
					for(int i = 0; i < praiseJsonArray.length(); i++){
						details.addPraise(praiseJsonArray.getString(i));
					}
				}
				if(detailsJsonObj.has(IMPRINT)){
					details.setImprint(detailsJsonObj.getString(IMPRINT));
				}
				if(detailsJsonObj.has(PUBDATE)){
					details.setPubdate(detailsJsonObj.getString(PUBDATE));
				}
				if(detailsJsonObj.has(PUBLISHER)){
					details.setPublisher(detailsJsonObj.getString(PUBLISHER));
				}
				if (detailsJsonObj.has(IMAGEURL)) {
					details.setImageUrl(detailsJsonObj.getString(IMAGEURL));
				}
				if(detailsJsonObj.has(LANGUAGE)){
					details.setLanguage(detailsJsonObj.getString(LANGUAGE));
				}
				if(detailsJsonObj.has(AUTHOR)){
					JSONArray authorJsonArray = detailsJsonObj.getJSONArray(AUTHOR);
					for(int i = 0; i < authorJsonArray.length(); i++){
						details.addAuthor(authorJsonArray.getString(i));
					}
				}				

				mainOffers.mDetails = details;
			}
			
			// A later entry with the same source replaces an earlier one, and an entry with an
			// unknown or missing source (left as "") matches no branch and is ignored.
			if (jsonObj.has(EXTENDED_DETAILS)) {
				JSONArray extendedDetailsJsonArray = jsonObj.getJSONArray(EXTENDED_DETAILS);		
				for(int i = 0; i < extendedDetailsJsonArray.length(); i++){
					JSONObject extendedDetailsJsonObj = extendedDetailsJsonArray.getJSONObject(i);
					String source = "";
					if(extendedDetailsJsonObj.has(SOURCE)){
						source = extendedDetailsJsonObj.getString(SOURCE);
					}
					if(source.equals(GOODGUIDE)){
						mainOffers.mGoodGuide = parseGoodGuide(extendedDetailsJsonObj);
					}
					if(source.equals(FOODUCATE)){
						mainOffers.mFooducate = parseFooducate(extendedDetailsJsonObj);
					}
					if(source.equals(DAILYBURN)){
						mainOffers.mDailyBurn = parseDailyBurn(extendedDetailsJsonObj);
					}
					if(source.equals(FOODESSENTIALS)){
						mainOffers.mFoodEssentials = parseFoodEssentials(extendedDetailsJsonObj);
					}
				}
			}
			
			if(jsonObj.has(OFFERS)){
				JSONArray categoryJsonArray= jsonObj.getJSONArray(OFFERS);
				// An empty offers array returns at once with an empty items list, skipping the log
				// call below.
				if (categoryJsonArray.length() == 0) {
					return mainOffers;
				}
				
				for (int i = 0; i < categoryJsonArray.length(); i++) {
					JSONObject categoryJsonObj = categoryJsonArray.getJSONObject(i);
	
					String heading = "";
					if (categoryJsonObj.has(CATEGORYHEADER)) {
						heading = categoryJsonObj.getString(CATEGORYHEADER);
					}
	
					Drawable drawable = null;
					// logoid values other than the three matched below leave drawable null, so the
					// header shows no logo.
					if (categoryJsonObj.has(LOGOID)) {
						String logoID = categoryJsonObj.getString(LOGOID);
						// Without a context or resources, break leaves the whole category loop:
						// this category and all later ones are never added, while earlier ones
						// stay in items.
						if(context == null || context.getResources() == null){
							break;
						}
						if (logoID.equals("googlelogo_24")) {
							drawable = context.getResources().getDrawable(R.drawable.googlelogo_24);
						} else if (logoID.equals("thefindlogo")) {
							drawable = context.getResources().getDrawable(R.drawable.thefindlogo);
						} else if (logoID.equals("milo")) {
							drawable = context.getResources().getDrawable(R.drawable.milo);
						}
					}
					
					// 2 = online (default), 1 = local
					int offer_type = OffersCategory.TYPE_ONLINE;
					
					// Any section_type other than "local" keeps the online default.
					if (categoryJsonObj.has(SECTIONTYPE)) {
						String type = categoryJsonObj.getString(SECTIONTYPE);
						if (type.equals("local")) {
							offer_type = OffersCategory.TYPE_LOCAL;
						}
					}
	
					// Built with an empty string as the third argument and added before its
					// offers, so the header always comes before its rows.
					category = new OffersCategory(heading, drawable, "", offer_type);
	
					items.add(category);
	
					/* Offers */
					JSONArray offersJsonArray = categoryJsonObj.getJSONArray(OFFERS);
					if (offersJsonArray.length() == 0) {
						continue;
					}
					// 1-based position within this category only, reset for each category.
					int ivSectionPosition = 0;
					for (int k = 0; k < offersJsonArray.length(); k++) {
						ivSectionPosition++;
						
						firstInCategory = k == 0;
						
						JSONObject offersJsonObj = offersJsonArray.getJSONObject(k);
						
						String merchant = "";
						if (offersJsonObj.has(MERCHANT)) {
							merchant = offersJsonObj.getString(MERCHANT);
						}
						
						/* Get merchant id if available */
						String mid = "";
						if (offersJsonObj.has(MERCHANT_ID)) {
							mid = offersJsonObj.getString(MERCHANT_ID);
						}
						
						String merchantUrl = "";
						if (offersJsonObj.has(LINK)) {
							merchantUrl = offersJsonObj.getString(LINK);
						}
		
						// merchantUrl is always the link, but url prefers interstitial for local
						// offers. A local offer with both gives url = interstitial and merchantUrl
						// = link; an online offer uses link for both.
						String url = "";
						if (offer_type == OffersCategory.TYPE_LOCAL && offersJsonObj.has(INTERSTITIAL)) {
							url = offersJsonObj.getString(INTERSTITIAL);
						} else if (offersJsonObj.has(LINK)) {
							url = offersJsonObj.getString(LINK);
						}
						
						// The counters go up before pos is read, so the first offer of each type
						// gets 1. Categories online (2 offers), local (1), online (1) give
						// positions 1, 2, then local 1, then online 3.
						if(offer_type == OffersCategory.TYPE_ONLINE){
							ivOnlineCategoryOverallPosition++;
						} else if (offer_type == OffersCategory.TYPE_LOCAL){
							ivLocalCategoryOverallPosition++;
						} 
		
						String price = "";
						String currency = "";
						JSONObject offersPriceJsonObj = null;
						// price must be a JSON object when present; its value is kept as text, not
						// as a number.
						if (offersJsonObj.has(PRICE)) {
							offersPriceJsonObj = offersJsonObj.getJSONObject(PRICE);
							if (offersPriceJsonObj.has(VALUE)) {
								price = offersPriceJsonObj.getString(VALUE);
							}
							if (offersPriceJsonObj.has(CURRENCY)) {
								currency = offersPriceJsonObj.getString(CURRENCY);
							}
						}
		
						String condition = "";
						if (offersJsonObj.has(CONDITION)) {
							condition = offersJsonObj.getString(CONDITION);
						}
		
						/* Offer location, if any */
						String name = "";
						String address = "";
						String city = "";
						String state = "";
						String postal = "";
						String phone = "";
						String latlng = "";
						String internal_storeid = "";
		
						if (offersJsonObj.has(LOCATION)) {
							JSONObject offersLocationJsonObj = offersJsonObj
									.getJSONObject(LOCATION);
		
							if (offersLocationJsonObj.has(NAME)) {
								name = offersLocationJsonObj.getString(NAME);
							}
							if (offersLocationJsonObj.has(ADDRESS)) {
								address = offersLocationJsonObj.getString(ADDRESS);
							}
							if (offersLocationJsonObj.has(CITY)) {
								city = offersLocationJsonObj.getString(CITY);
							}
							if (offersLocationJsonObj.has(STATE)) {
								state = offersLocationJsonObj.getString(STATE);
							}
							if (offersLocationJsonObj.has(POSTAL)) {
								postal = offersLocationJsonObj.getString(POSTAL);
							}
							if (offersLocationJsonObj.has(PHONE)) {
								phone = offersLocationJsonObj.getString(PHONE);
							}
							if (offersLocationJsonObj.has(LATLON)) {
								latlng = offersLocationJsonObj.getString(LATLON);
								// getString returns a JSON null as the text "null", so it is
								// turned into a real null here; latlng is the only location field
								// that can end up null.
								if (latlng.equals("null")) {
									latlng = null;
								}
							}
							if (offersLocationJsonObj.has(INTERNAL_STOREID)) {
								internal_storeid = offersLocationJsonObj
										.getString(INTERNAL_STOREID);
							}
						}
		
						JSONObject distance_jsonobj = null;
						String distance = "";
						if (offersJsonObj.has(DISTANCE)) {
							distance_jsonobj = offersJsonObj.getJSONObject(DISTANCE);
							if (distance_jsonobj.has(VALUE)) {
								/* Round at 2 dp */
								DecimalFormat twoDForm = new DecimalFormat("#.##");
		
								distance = twoDForm.format(distance_jsonobj.getDouble("value"))
										+ " miles";
							}
						}
						
						// iac_flow must be an integer when present and defaults to 0.
						int iw = 0;
						if (offersJsonObj.has(IAC_FLOW)) {
							iw = offersJsonObj.getInt(IAC_FLOW);
						}
		
						int pos = 0;
						if (offer_type == OffersCategory.TYPE_ONLINE) {
							pos = ivOnlineCategoryOverallPosition;
						} else if(offer_type == OffersCategory.TYPE_LOCAL){
							pos = ivLocalCategoryOverallPosition;
						}
		
						// The second argument is always an empty string, and heading repeats the
						// category header for each row.
						OffersPrice offersPrice = new OffersPrice(merchant, "", mid,
								merchantUrl,url, price, currency, distance, condition, name,
								address, city, state, postal, phone, latlng,
								internal_storeid, firstInCategory, heading, 
								pos, ivSectionPosition, iw);
		
						items.add(offersPrice);
						/* End offers */
					}
				}

				Log.d(TAG, "balksjfa");
			}
			return mainOffers;
		}

		return null;
	}
	
	/**
	 * Builds a Fooducate from one extended-details entry. Grade fields are read as strings, while
	 * calories fields must be integers. Each things_to_know element becomes a ThingToKnow even if
	 * it has no fields, and nutrition is handed to parseNutrition.
	 */
	private Fooducate parseFooducate(JSONObject jsonObj) throws JSONException{
		Fooducate fooducate = new Fooducate();

		if(jsonObj.has(GRADE)){
			JSONObject gradeJsonObj = jsonObj.getJSONObject(GRADE);
			Fooducate.Grade grade = fooducate.new Grade();
			
			if(gradeJsonObj.has(VALUE)){
				grade.setValue(gradeJsonObj.getString(VALUE));
			}
			if(gradeJsonObj.has(COMMENT)){
				grade.setComment(gradeJsonObj.getString(COMMENT));
			}
			if(gradeJsonObj.has(CATEGORY_MIN)){
				// CATEGORY_MIN and CATEGORY_MAX are read as strings for the grade but as integers
				// for calories per serving below.
				grade.setCategoryMin(gradeJsonObj.getString(CATEGORY_MIN));
			}
			if(gradeJsonObj.has(CATEGORY_MAX)){
				grade.setCategoryMax(gradeJsonObj.getString(CATEGORY_MAX));
			}
			
			fooducate.setGrade(grade);
		}
		
		if(jsonObj.has(CALORIES_PER_SERVING)){
			JSONObject cpsJsonObj = jsonObj.getJSONObject(CALORIES_PER_SERVING);
			Fooducate.CaloriesPerServing calories_per_serving = fooducate.new CaloriesPerServing();
			
			if(cpsJsonObj.has(VALUE)){
				calories_per_serving.setValue(cpsJsonObj.getInt(VALUE));
			}
			if(cpsJsonObj.has(COMMENT)){
				calories_per_serving.setComment(cpsJsonObj.getString(COMMENT));
			}
			if(cpsJsonObj.has(CATEGORY_MIN)){
				calories_per_serving.setCategoryMin(cpsJsonObj.getInt(CATEGORY_MIN));
			}
			if(cpsJsonObj.has(CATEGORY_MAX)){
				calories_per_serving.setCategoryMax(cpsJsonObj.getInt(CATEGORY_MAX));
			}
			if(cpsJsonObj.has(CATEGORY_AVG)){
				calories_per_serving.setCategoryAvg(cpsJsonObj.getInt(CATEGORY_AVG));
			}
			
			fooducate.setCaloriesPerServing(calories_per_serving);
		}
		
		if(jsonObj.has(THINGS_TO_KNOW)){
			JSONArray tkJsonArray = jsonObj.getJSONArray(THINGS_TO_KNOW);
			for(int i = 0; i < tkJsonArray.length(); i++){
				JSONObject tkJsonObj = tkJsonArray.getJSONObject(i);
				Fooducate.ThingToKnow thingToKnow = fooducate.new ThingToKnow();
				
				if(tkJsonObj.has(TYPE)){
					thingToKnow.setType(tkJsonObj.getString(TYPE));
				}
				if(tkJsonObj.has(HEADING)){
					thingToKnow.setHeading(tkJsonObj.getString(HEADING));
				}
				if(tkJsonObj.has(DESCRIPTION)){
					thingToKnow.setDescription(tkJsonObj.getString(DESCRIPTION));
				}
				
				fooducate.addThingToKnow(thingToKnow);
			}
		}
		
		if(jsonObj.has(NUTRITION)){
			// The whole entry is passed, not the nutrition object, because parseNutrition looks up
			// NUTRITION itself; the has check above is what keeps that lookup from throwing.
			Nutrition nutrition = parseNutrition(jsonObj);
			
			fooducate.setNutrition(nutrition);
		}
		
		return fooducate;
	}
	
	/**
	 * Only the nutrition block is read; any other key in the entry is ignored.
	 */
	private DailyBurn parseDailyBurn(JSONObject jsonObj) throws JSONException{
		DailyBurn dailyburn = new DailyBurn();
		
		if(jsonObj.has(NUTRITION)){
			Nutrition nutrition = parseNutrition(jsonObj);
			
			dailyburn.setNutrition(nutrition);
		}
		
		return dailyburn;
	}
	
	/**
	 * The caller must make sure NUTRITION is present, since getJSONObject throws otherwise. A
	 * serving size stored as JSON null (read back as "null") is skipped rather than stored as that
	 * text.
	 */
	private Nutrition parseNutrition(JSONObject jsonObj) throws JSONException{
		JSONObject nutritionJsonObj = jsonObj.getJSONObject(NUTRITION);
		Nutrition nutrition = new Nutrition();
		
		if(nutritionJsonObj.has(SERVING_SIZE)){
			if(!nutritionJsonObj.getString(SERVING_SIZE).equals("null")){
				nutrition.setServingSize(nutritionJsonObj.getString(SERVING_SIZE));
			}
		}
		
		// Main facts and then detailed facts go into the same Nutrition, each tagged with the key
		// passed to addFact, so one object holds both lists.
		nutrition = parseNutritionFacts(nutrition, nutritionJsonObj, MAIN_FACTS); 
		nutrition = parseNutritionFacts(nutrition, nutritionJsonObj, DETAILED_FACTS);

		return nutrition;
	}
	
	/**
	 * Fills in the given Nutrition and returns that same instance. A fact without a label is
	 * parsed but never added, and value must be numeric when present.
	 */
	private Nutrition parseNutritionFacts(Nutrition nutrition, JSONObject nutritionJsonObj, String mainFact) throws JSONException{
		if(nutritionJsonObj.has(mainFact)){
			JSONArray factsJsonArray = nutritionJsonObj.getJSONArray(mainFact);
			for(int i = 0; i < factsJsonArray.length(); i++){
				JSONObject factJsonObj = factsJsonArray.getJSONObject(i);
				Nutrition.Fact fact = nutrition.new Fact();
				
				if(factJsonObj.has(UNIT)){
					fact.setUnit(factJsonObj.getString(UNIT));
				}
				if(factJsonObj.has(VALUE)){
					fact.setValue(factJsonObj.getDouble(VALUE));
				}
				if(factJsonObj.has(RDVPCT)){
					fact.setRdvpct(factJsonObj.getString(RDVPCT));
				}
				if(factJsonObj.has(LABEL)){
					nutrition.addFact(factJsonObj.getString(LABEL), fact, mainFact);
				}
			}
		} 
		
		return nutrition;
	}
	
	/**
	 * Builds a FoodEssentials from one extended-details entry. An allergen is kept only if it has
	 * contains or may_contain: {"name":"peanut"} alone is dropped, while
	 * {"name":"peanut","may_contain":"..."} is added.
	 */
	private FoodEssentials parseFoodEssentials(JSONObject jsonObj) throws JSONException{
		FoodEssentials foodEssentials = new FoodEssentials();
		
		if(jsonObj.has(ALLERGENS)){
			JSONArray allergensJsonArray = jsonObj.getJSONArray(ALLERGENS);
			for(int i = 0; i < allergensJsonArray.length(); i++){
				JSONObject allergenJsonObj = allergensJsonArray.getJSONObject(i);
				FoodEssentials.Allergen allergen = foodEssentials.new Allergen();
				boolean addAllergen = false;
				
				if(allergenJsonObj.has(NAME)){
					allergen.setName(allergenJsonObj.getString(NAME));
				}
				if(allergenJsonObj.has(CONTAINS)){
					allergen.setContains(allergenJsonObj.getString(CONTAINS));
					addAllergen = true;
				}
				if(allergenJsonObj.has(MAY_CONTAIN)){
					allergen.setMayContain(allergenJsonObj.getString(MAY_CONTAIN));
					addAllergen = true;
				}
				
				if(addAllergen)
					foodEssentials.addAllergen(allergen);
			}
		}
		
		return foodEssentials;
	}
}
