/*
 * Keeps the app's local SQLite data behind one shared SQLiteOpenHelper instance: it defines twelve
 * tables, migrates older schema versions, and offers insert, lookup and delete routines for
 * scanned history, named lists, search terms, created QR codes, tracking events, deals, merchants,
 * loyalty cards and purchase history. History rows join lists through a mapping table.
 * insertHistory maps each new history row into the list named History, and removing an item from
 * its last list also deletes its history row and cached files. Tracking inserts can be diverted to
 * a static in-memory buffer between startPostingTrackingData and stopPostingTrackingData. After
 * many writes a local broadcast is sent so history, list and deal-recommendation screens can
 * reload.
 */
package com.ebay.redlaser.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ebay.redlaser.R;
import com.ebay.redlaser.data.DealObject;
import com.ebay.redlaser.loyaltycards.Merchant;
import com.ebay.redlaser.notification.Util;
import com.ebay.redlaser.product.mocha.AddToCartResponse;
import com.ebay.redlaser.search.UpcUtility;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.CacheUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * The framework calls onCreate for a database with no stored version, onUpgrade when the stored
 * version is lower than DB_VERSION, and onOpen on each open. The private constructor forces
 * callers through getInstance, so every caller shares one helper and its cached database
 * connection.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String TAG = "DatabaseHelper";

    private static final String DATABASE_NAME = "redlaser";
    /**
     * Passed to SQLiteOpenHelper as the schema version. Raising it makes the framework run
     * onUpgrade, which rebuilds the history table (and saved_deals when present) and copies rows
     * across using column lists chosen by the old version number.
     */
    private static final int DB_VERSION = 16;  //Increase this if you update the DB or existing tables

    /**
     * Column names reused by several CREATE statements and queries, so one constant names the same
     * column in every table that has it.
     */
    public static final String BARCODE = "barcode";
    public static final String TYPE = "type";
    public static final String TITLE = "title";
    public static final String SUBTITLE = "subtitle";
    public static final String IMAGEURL = "imageurl";
    public static final String AVAIL = "avail";
    public static final String DEALCOUNT = "dealcount";
    public static final String LOYALTY = "loyalty";
    public static final String FEATURED = "featured";
    public static final String SETNAME = "setname";
    public static final String DEAL_ID = "deal_id";
    public static final String SHORT_TITLE = "short_title";
    public static final String SOURCE = "source";
    public static final String PRINTABLE = "printable";
    public static final String HISTORYID = "fk_historyid";
    public static final String LISTID = "fk_listid";
    public static final String LOGOURL = "logourl";
    public static final String MERCHANTID = "merchant_id";
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String QUERY = "query";
    public static final String TS = "ts";
    public static final String META = "meta";
    public static final String HORIZONTAL_IMAGE = "horizontal_image";
    public static final String LIST_ITEM_COUNT = "list_item_count";

    public static final String FAVORITE = "favorite";
    /**
     * Holds a time in whole seconds, computed throughout as System.currentTimeMillis() / 1000 cast
     * to int, so 5,250 ms becomes 5.
     */
    public static final String ADDED = "added";
    public static final String ACTION = "action";
    /**
     * Values stored in history.action. insertHistory keeps the first action of a barcode, because
     * it drops ACTION when updating an existing row. ACTION_SAVED also makes insertDeal use
     * saved_deals, and any other action string sends a deal to deals_viewed.
     */
    public static final String ACTION_SCANNED = "scanned";
    public static final String ACTION_VIEWED = "viewed";
    public static final String ACTION_SAVED = "saved";
    public static final String FEATURED_MERCHANTS_TABLE = "featured_merchants";

    public static final String DEALS_SAVED_TABLE = "saved_deals";
    public static final String DEALS_VIEWED_TABLE = "deals_viewed";

    public static final String LINK = "link";
    public static final String DESCRIPTION = "description";
    public static final String MERCHANT = "merchant";
    public static final String COUPON_CODE = "coupon_code";
    public static final String EXPIRATION_DATE = "expiration_date";
    public static final String ORDER = "deal_order";
    public static final String SUCCESS_RATE = "success_rate";

    private static final String TRACKING_TABLE = "tracking";
    public static final String E = "e";

    /**
     * Names of rows in the lists table. Several methods look the History list up by this exact
     * name, some through the literal 'History' in raw SQL rather than this constant.
     */
    public static final String FAVORITES_LIST = "Favorites";
    public static final String HISTORY_LIST = "History";

    public static final String LOYALTY_MERCHANTS_TABLE = "merchants";
    public static final String SEARCH_HISTORY_TABLE = "search_history";
    public static final String HISTORY_TABLE = "history";
    public static final String LIST_TABLE = "lists";
    public static final String LIST_MAPPING_TABLE = "list_mapping";
    public static final String CREATED_QR_TABLE = "created_qr";
    public static final String LOYALTY_CARDS_TABLE = "loyalty_cards";

    public static final String CARD_NUMBER = "card_number";
    public static final String BARCODE_TYPE = "barcode_type";

    // pruning
    private static final int SAVED_DEAL_PRUNE = 24;

    /**
     * Created by the first getInstance call and kept for the life of the process. The context
     * passed to that first call is the one every later operation uses for resources, cache density
     * and broadcasts.
     */
    private static DatabaseHelper singleton = null;
    private Context mContext;
    /**
     * When true, insertTrackingData appends to trackingDataBuffer instead of writing rows. Both
     * fields are static, so the switch applies to the whole process.
     */
    private static boolean isAccessingTrackingDb = false;
    /**
     * Holds ContentValues queued while isAccessingTrackingDb is set. stopPostingTrackingData
     * writes them in arrival order and then empties the list.
     */
    private static ArrayList<ContentValues> trackingDataBuffer = new ArrayList<ContentValues>();
    /**
     * Columns of purchase_history. onCreate declares every one of them TEXT, including the money
     * amounts, so getPurchaseHistoryItem reads them back as strings.
     */
    public static final String PURCHASE_HISTORY_TABLE = "purchase_history";
    public static final String PURCHASE_TYPE = "purchase_type";
    public static final String ORDER_NUM = "order_num";
    public static final String SHIPPING = "shipping";
    public static final String SHIPPING_FIRST_NAME = "shipping_first_name";
    public static final String SHIPPING_LAST_NAME = "shipping_last_name";
    public static final String SHIPPING_ADDRESS1 = "shipping_address1";
    public static final String SHIPPING_ADDRESS2 = "shipping_address2";
    public static final String SHIPPING_CITY = "shipping_city";
    public static final String SHIPPING_STATE = "shipping_state";
    public static final String SHIPPING_ZIP = "shipping_zip";
    public static final String STORE_NAME = "store_name";
    public static final String SALES_TAX = "sales_tax";
    public static final String SHIPPING_COST = "shipping_cost";
    public static final String ORDER_TOTAL ="order_total";
    public static final String STORE_ADDRESS = "store_address";
    public static final String STORE_CITY = "store_city";
    public static final String STORE_STATE = "store_state";
    public static final String STORE_POSTAL = "store_postal";
    public static final String STORE_DISTANCE ="store_distance";
    public static final String STORE_PHONE = "store_phone";
    public static final String STORE_PRODUCT_URL = "store_product_url";

    /**
     * Passes the fixed database name and DB_VERSION to SQLiteOpenHelper. The database file is not
     * opened until the first getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
        mContext = context;
    }

    /**
     * DatabaseHelper is a singleton
     */
    public static DatabaseHelper getInstance(Context context) {
        // Creates the shared instance on first use. Later calls return it and ignore their own
        // context argument.
        if(singleton == null) {
            singleton = new DatabaseHelper(context);
        }
        return singleton;
    }

    /**
     * Builds all twelve tables. Each statement uses CREATE TABLE IF NOT EXISTS because onUpgrade
     * also calls this method after renaming history and saved_deals. There it recreates just those
     * two with the current columns and leaves the other existing tables and their rows untouched.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG,"onCreate");

        Log.d(TAG, "Creating db tables");

        String createTable = "CREATE TABLE IF NOT EXISTS "+HISTORY_TABLE+" ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+BARCODE+" TEXT, "
                +TYPE+" INTEGER, "+TITLE+" TEXT, "+SUBTITLE+" TEXT, "+ADDED+" INTEGER, "+IMAGEURL+" TEXT, "+ACTION+" TEXT);";

        String createSearchHistoryTable = "CREATE TABLE IF NOT EXISTS "+SEARCH_HISTORY_TABLE+" ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +QUERY+" TEXT, "
                +ADDED+" INTEGER);";

        String createListTable = "CREATE TABLE IF NOT EXISTS "+LIST_TABLE+" ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +NAME+ " TEXT, "+ADDED+" INTEGER, "+TYPE+" INTEGER);";

        String createListMappingTable = "CREATE TABLE IF NOT EXISTS "+LIST_MAPPING_TABLE+" ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +ADDED+" INTEGER, "+HISTORYID+" INTEGER, "
                +LISTID+" INTEGER, FOREIGN KEY("+HISTORYID+") REFERENCES "+HISTORY_TABLE+"("+ID+")," +
                " FOREIGN KEY("+LISTID+") REFERENCES "+LIST_TABLE+"("+ID+"));";

        String createQRTable = "CREATE TABLE IF NOT EXISTS "+CREATED_QR_TABLE+" ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +TITLE+ " TEXT, "+SUBTITLE+" TEXT, "+BARCODE+" TEXT, "+ADDED+" INTEGER);";

        // SQLite accepts any declared type name. E, TS and META contain none of the keywords
        // SQLite's affinity rules look for, so these three columns get NUMERIC affinity.
        String createTrackingTable = "CREATE TABLE IF NOT EXISTS "+TRACKING_TABLE+" ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +E+" E, "+TS+" TS, "+META+" META);";

        // Here merchant_id is declared STRING, which under the same SQLite affinity rules yields
        // NUMERIC rather than TEXT, so a value like '-1' is stored as the integer -1. The
        // comparison with '-1' in insertMerchants still matches, because SQLite converts the text
        // operand to the column's affinity.
        String createLoyaltyCardTable = "CREATE TABLE IF NOT EXISTS "+LOYALTY_CARDS_TABLE+" ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +ADDED+" INTEGER, "
                +CARD_NUMBER+" TEXT, "
                +MERCHANT+" TEXT, "
                +TITLE+" TEXT, "
                +MERCHANTID+" STRING, "
                +LOGOURL+" TEXT, "
                +DESCRIPTION+" TEXT, "
                +BARCODE_TYPE+" INTEGER);";

        // merchants and featured_merchants have the same columns. This lets removeOldMerchants,
        // insertOrUpdateMerchants, insertMerchant and getMerchantInfo take the table name as a
        // parameter and work on either.
        String createMerchantsTable = "CREATE TABLE IF NOT EXISTS "+LOYALTY_MERCHANTS_TABLE+" ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +ADDED+" INTEGER, "
                +MERCHANT+" TEXT, "
                +MERCHANTID+" TEXT, "
                +LOGOURL+" TEXT, "
                +FEATURED+" INTEGER, "
                +LOYALTY+" INTEGER, "
                +DEALCOUNT+" INTEGER);";

        String createFeaturedMerchantsTable = "CREATE TABLE IF NOT EXISTS "+FEATURED_MERCHANTS_TABLE+" ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
            +ADDED+" INTEGER, "
            +MERCHANT+" TEXT, "
            +MERCHANTID+" TEXT, "
            +LOGOURL+" TEXT, "
            +FEATURED+" INTEGER, "
            +LOYALTY+" INTEGER, "
            +DEALCOUNT+" INTEGER);";

        String createPurchaseHistoryTable = "CREATE TABLE IF NOT EXISTS "+PURCHASE_HISTORY_TABLE+" ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +ORDER_NUM+" TEXT, "
                +BARCODE+" TEXT, "
                +TYPE+" INTEGER, "
                +PURCHASE_TYPE+" TEXT, "
                +TITLE+" TEXT, "
                +SUBTITLE+" TEXT, "
                +ADDED+" INTEGER, "
                +IMAGEURL+" TEXT, "
                +STORE_NAME+" TEXT, "
                +SHIPPING+" TEXT, "
                +SALES_TAX+" TEXT, "
                +SHIPPING_COST+" TEXT, "
                +ORDER_TOTAL+" TEXT, "
                +SHIPPING_FIRST_NAME+" TEXT, "
                +SHIPPING_LAST_NAME+" TEXT, "
                +SHIPPING_ADDRESS1+" TEXT, "
                +SHIPPING_ADDRESS2+" TEXT, "
                +SHIPPING_CITY+" TEXT, "
                +SHIPPING_STATE+" TEXT, "
                +SHIPPING_ZIP+" TEXT, "
                +STORE_ADDRESS+" TEXT, "
                +STORE_CITY+" TEXT, "
                +STORE_STATE+" TEXT, "
                +STORE_POSTAL+" TEXT, "
                +STORE_DISTANCE+" TEXT, "
                +STORE_PHONE+" TEXT, "
                +STORE_PRODUCT_URL+" TEXT);";

        // saved_deals and deals_viewed share one layout. insertDeal chooses between them by
        // action, while getDeal and the saved-deal queries read only saved_deals.
        String createDealsSavedTable = "CREATE TABLE IF NOT EXISTS "+DEALS_SAVED_TABLE+" ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +ADDED+" INTEGER, "
                +TITLE+" TEXT, "
                +LINK+" TEXT, "
                +IMAGEURL+" TEXT, "
                +DESCRIPTION+" TEXT, "
                +MERCHANT+" TEXT, "
                +AVAIL+" INTEGER, "
                +TYPE+" TEXT, "
                +COUPON_CODE+" TEXT, "
                +EXPIRATION_DATE+" INTEGER, "
                +ORDER+" TEXT, "
                +SUCCESS_RATE+" TEXT, "
                +SETNAME+" TEXT, "
                +DEAL_ID+" TEXT, "
                +SHORT_TITLE+" TEXT, "
                +MERCHANTID+" TEXT, "
                +SOURCE+" TEXT, "
                +PRINTABLE+" INTEGER);";

        String createDealsViewedTable = "CREATE TABLE IF NOT EXISTS "+DEALS_VIEWED_TABLE+" ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +ADDED+" INTEGER, "
                +TITLE+" TEXT, "
                +LINK+" TEXT, "
                +IMAGEURL+" TEXT, "
                +DESCRIPTION+" TEXT, "
                +MERCHANT+" TEXT, "
                +AVAIL+" INTEGER, "
                +TYPE+" TEXT, "
                +COUPON_CODE+" TEXT, "
                +EXPIRATION_DATE+" INTEGER, "
                +ORDER+" TEXT, "
                +SUCCESS_RATE+" TEXT, "
                +SETNAME+" TEXT, "
                +DEAL_ID+" TEXT, "
                +SHORT_TITLE+" TEXT, "
                +MERCHANTID+" TEXT, "
                +SOURCE+" TEXT, "
                +PRINTABLE+" INTEGER);";

        db.execSQL(createTable);
        db.execSQL(createSearchHistoryTable);
        db.execSQL(createListTable);
        db.execSQL(createListMappingTable);
        db.execSQL(createQRTable);
        db.execSQL(createTrackingTable);
        db.execSQL(createLoyaltyCardTable);
        db.execSQL(createMerchantsTable);
        db.execSQL(createPurchaseHistoryTable);
        db.execSQL(createDealsSavedTable);
        db.execSQL(createDealsViewedTable);
        db.execSQL(createFeaturedMerchantsTable);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Log.d(TAG,"onOpen");
        super.onOpen(db);
        if(!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON");
        }
        if(db.getVersion()<DB_VERSION){
            Log.d(TAG,"Updating Database: Older Version="+String.valueOf(db.getVersion()));
            db.setVersion(DB_VERSION);
        }else {
            Log.d(TAG,"Database is current version: "+String.valueOf(db.getVersion()));
        }
    }

    /**
     * Seeds history with four sample items and reports them in one tracking event. Each item goes
     * through insertHistory, which upserts by barcode. Only the last call passes true for a
     * refresh, so the history and deal-recommendation broadcasts come only after the fourth row
     * exists. The barcodes joined with ';' become the event's barcode data, for example "a;b;c;d".
     */
    public void insertTestData() {
        Log.d(TAG,"insertTestData");
        SQLiteDatabase db = getWritableDatabase();

        // Check to see if the history list exists yet
        Cursor c = db.rawQuery("SELECT * FROM "+LIST_TABLE+" WHERE name='History'", null);
        long historyListRowId;
        // Creates the History list when the lists table has no row of that name. addItemsToList,
        // reached through insertHistory, expects that list to exist.
        if(!c.moveToFirst()) {
            // Prepoulated db should not be missing the history list
            historyListRowId = addDefaultList(db,HISTORY_LIST);
        }else {
            int columnKeyIndex = c.getColumnIndex(ID);
            historyListRowId = c.getLong(columnKeyIndex);
        }
        c.close();

        // barcodes reported in the tracking event
        String barcodes = "";

        // a test item
        ContentValues cv = new ContentValues();
        // One ContentValues carries all four samples. Each block overwrites every column, ACTION
        // included, because insertHistory adds ADDED to the object and removes ACTION when the
        // barcode is already stored.
        cv.put(TITLE,"Call of Duty: Black Ops PS3");
        // Compares only language codes, so any German-language locale gets the
        // click_to_check_prices subtitle and every other language gets the sampleSubtitle string.
        if(Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) {
            cv.put(SUBTITLE,mContext.getResources().getString(R.string.click_to_check_prices));
        } else {
            cv.put(SUBTITLE, mContext.getResources().getString(R.string.sampleSubtitle));
        }
        // The row stores whatever UpcUtility.validateCode returns for the code, while the tracking
        // string below records the code as written here.
        cv.put(BARCODE,UpcUtility.validateCode("047875840041"));
        cv.put(TYPE, 2); //call of duty game
        cv.put(IMAGEURL, "http://RSK.imageg.net/graphics/product_images/pRS1-8573663w345.jpg");
        cv.put(ACTION,ACTION_VIEWED);
        insertHistory(cv, true, false);
        barcodes += "047875840041";

        cv.put(TITLE,"Monster Energy Lo-Carb");
        if(Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) {
            cv.put(SUBTITLE,mContext.getResources().getString(R.string.click_to_check_prices));
        } else {
            cv.put(SUBTITLE, mContext.getResources().getString(R.string.sampleSubtitle));
        }
        cv.put(BARCODE, UpcUtility.validateCode("070847811268"));
        cv.put(TYPE, 2); //energy drink
        cv.put(IMAGEURL, "http://www.groceries-express.com/images/70000/70847/81126/7084781126cf.gif");
        cv.put(ACTION,ACTION_VIEWED);
        insertHistory(cv, true, false);
        barcodes += ";070847811268";

        cv.put(TITLE,"iPad 64GB 3G + WiFi");
        if(Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) {
            cv.put(SUBTITLE,mContext.getResources().getString(R.string.click_to_check_prices));
        } else {
            cv.put(SUBTITLE, mContext.getResources().getString(R.string.sampleSubtitle));
        }
        cv.put(BARCODE, UpcUtility.validateCode("885909397945"));
        cv.put(TYPE, 2); //ipad
        cv.put(IMAGEURL, "http://images.example/00/$(KGrHqN,!icE1NnORJ9YBNfLSz2i-w~~_6.JPG?set_id=89040003C1");
        cv.put(ACTION,ACTION_VIEWED);
        insertHistory(cv, true, false);
        barcodes += ";885909397945";

        cv.put(TITLE,"http://www.scanapp.example");
        cv.put(SUBTITLE, mContext.getResources().getString(R.string.tap_to_view));
        cv.put(BARCODE, "http://www.scanapp.example");
        // This sample uses type 16 with a literal title and subtitle, so it skips the locale check
        // and validateCode. As the last insert, it passes true for the refresh flag.
        cv.put(TYPE, 16);
        cv.put(IMAGEURL,"Link Details");
        cv.put(ACTION,ACTION_VIEWED);
        insertHistory(cv, true, true);
        barcodes += ";http://www.scanapp.example";


        //track
        TrackingUtils tu = new TrackingUtils(mContext);
        // TrackingEvent is an inner class of TrackingUtils, so it is created through the tu
        // instance. The event carries a fixed type plus a response value and the joined barcodes
        // before TrackingService.trackEvent receives it.
        TrackingUtils.TrackingEvent event = tu.new TrackingEvent();
        event.eventType = "ANDR.SAMPLE_PRODUCTS";
        event.addEventData("response", "pos");
        event.addEventData("barcode",barcodes);
        TrackingService.trackEvent(event);
    }

    /**
     * onUpgrade() is called when your DATABASE_VERSION increases
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Migrates by rebuilding. Stale old_* tables are dropped, history and (if present)
        // saved_deals are renamed to old_*, and onCreate recreates them. Rows are then copied back
        // with INSERT ... SELECT using columns chosen by oldVersion. Old history ids are mapped
        // into the History list and, when the old schema had a favorite flag, into a Favorites
        // list. Finally the old_* tables are dropped. Nothing happens unless newVersion exceeds
        // oldVersion.
        Log.d(TAG,"onUpgrade");
        Log.d(TAG,"DB Upgrade: old="+String.valueOf(oldVersion)+" new="+String.valueOf(newVersion));

        if(newVersion > oldVersion) {
            Log.d(TAG,"Upgrading database, which will destroy all old data");

            // Clears leftovers so the RENAME statements below cannot collide with tables left by
            // an upgrade that stopped before its final drops.
            db.execSQL("DROP TABLE IF EXISTS old_history");
            db.execSQL("DROP TABLE IF EXISTS old_saved_deals");

            db.execSQL("ALTER TABLE "+HISTORY_TABLE+" RENAME TO old_history");
            //check to see if we need to alter the saved deals table as well, if it exists
            Cursor savedDealsTableCursor = db.rawQuery("SELECT name from sqlite_master WHERE type='table' AND name=?", new String[]{"saved_deals"});
            // This cursor records whether saved_deals existed before the rename. It stays open so
            // the same answer can be read again when deciding whether to copy saved deals.
            if(savedDealsTableCursor.moveToFirst()){
                db.execSQL("ALTER TABLE "+DEALS_SAVED_TABLE+" RENAME TO old_saved_deals");
            }
            onCreate(db);

            String sql = "";

            // History copy by source version. Version 1 gets type forced to 1. Versions 8 to 15
            // also bring imageurl, and then every row is set to the viewed action. Versions 2 to 7
            // copy five columns and leave action NULL. For example, oldVersion 10 takes the second
            // branch.
            if(oldVersion==1) {
                sql = "INSERT INTO "+HISTORY_TABLE+" (barcode,type,title,subtitle,added)"+
                        "SELECT barcode,1,title,subtitle,added FROM old_history";
                db.execSQL(sql);
            } else if(oldVersion>=8 && oldVersion<=15) {
                sql = "INSERT INTO "+HISTORY_TABLE+" (barcode,type,title,subtitle,added,imageurl)"+
                        "SELECT barcode,type,title,subtitle,added,imageurl FROM old_history";
                db.execSQL(sql);

                ContentValues cv = new ContentValues();
                cv.put(ACTION,ACTION_VIEWED);
                // With a null WHERE clause the update touches every row, and at this point those
                // are only the rows just copied from old_history.
                db.update(HISTORY_TABLE, cv, null, null);
            } else {
                sql = "INSERT INTO "+HISTORY_TABLE+" (barcode,type,title,subtitle,added)"+
                        "SELECT barcode,type,title,subtitle,added FROM old_history";
                db.execSQL(sql);
            }

            // Saved-deal copy by source version. Below 14, the twelve older columns are copied and
            // setname is blanked for all rows. Version 14 also copies setname and blanks deal_id.
            // Version 15 also copies deal_id, sets short_title and merchant_id to '' and sets
            // printable to 0. Columns not named in a branch stay NULL apart from those updates.
            if(savedDealsTableCursor.moveToFirst()){
                if(oldVersion<14) {
                    sql = "INSERT INTO "+DEALS_SAVED_TABLE+" (added,title,link,imageurl,description,merchant,avail,type,coupon_code,expiration_date,deal_order,success_rate)"+
                            "SELECT added,title,link,imageurl,description,merchant,avail,type,coupon_code,expiration_date,deal_order,success_rate FROM old_saved_deals";
                    db.execSQL(sql);
                    Cursor savedDealsCursor = db.rawQuery("SELECT * FROM "+DEALS_SAVED_TABLE, null);
                    savedDealsCursor.getColumnIndex(SETNAME);

                    ContentValues cv = new ContentValues();
                    cv.put(SETNAME,"");
                    db.update(DEALS_SAVED_TABLE, cv, null, null);
                } else if(oldVersion==14) {
                    sql = "INSERT INTO "+DEALS_SAVED_TABLE+" (added,title,link,imageurl,description,merchant,avail,type,coupon_code,expiration_date,deal_order,success_rate,setname)"+
                            "SELECT added,title,link,imageurl,description,merchant,avail,type,coupon_code,expiration_date,deal_order,success_rate,setname FROM old_saved_deals";
                    db.execSQL(sql);

                    ContentValues cv = new ContentValues();
                    cv.put(DEAL_ID,"");
                    db.update(DEALS_SAVED_TABLE, cv, null, null);
                } else if(oldVersion==15) {
                    sql = "INSERT INTO "+DEALS_SAVED_TABLE+" (added,title,link,imageurl,description,merchant,avail,type,coupon_code,expiration_date,deal_order,success_rate,setname,deal_id)"+
                            "SELECT added,title,link,imageurl,description,merchant,avail,type,coupon_code,expiration_date,deal_order,success_rate,setname,deal_id FROM old_saved_deals";
                    db.execSQL(sql);

                    ContentValues cv = new ContentValues();
                    cv.put(SHORT_TITLE,"");
                    cv.put(MERCHANTID, "");
                    cv.put(PRINTABLE, 0);
                    db.update(DEALS_SAVED_TABLE, cv, null, null);
                }
            }
            savedDealsTableCursor.close();


            //create default list
            addDefaultList(db,HISTORY_LIST);
            // Stays -1 unless a Favorites list is created below, and that value later decides
            // whether old favourites are copied.
            long favListRowId = -1;

            //check to see if this is the old database with the favorite column
            Cursor c = db.rawQuery("PRAGMA table_info('old_history')",null);

            int rawNameColumn = c.getColumnIndex(NAME);
            boolean hasFavColumn = false;
            while(c.moveToNext()) //loop through each row (column)
            {
                String s = c.getString(rawNameColumn);
                if(s.equals(FAVORITE)){
                    hasFavColumn = true;
                }
            }

            if(hasFavColumn) {
                // The Favorites list is created only when at least one old row has favorite=1;
                // favCursor is read just for that test.
                Cursor favCursor = db.rawQuery("SELECT * FROM old_history WHERE favorite=1",null);
                if(favCursor.moveToFirst()){
                    // Create default favorites list for old db
                    favListRowId = addDefaultList(db,FAVORITES_LIST);
                }
            }

            // Import each old history item into the new db
            Cursor cursor = db.rawQuery("SELECT * FROM old_history",null);
            // Each old row's _id is mapped into the History list. With updateHome false, every
            // addItemsToList call here sends the list-view broadcast. When old_history has no
            // favorite column, favColumn is -1, but favListRowId is then still -1, so the && stops
            // before getInt reads that index. Type 16 rows are left out of Favorites.
            if(cursor.moveToFirst()) {
                int favColumn = cursor.getColumnIndex(FAVORITE);
                while(!cursor.isAfterLast()) {
                    long historyKey = cursor.getInt(cursor.getColumnIndex(ID));
                    int type = cursor.getInt(cursor.getColumnIndex(TYPE));
                    addItemsToList(db,new long[] {historyKey},HISTORY_LIST,false);

                    // add favorites to favorites list, except links
                    if(favListRowId!=-1 && cursor.getInt(favColumn)!=0 && type!=16) {
                        addItemsToList(db,new long[] {historyKey},FAVORITES_LIST,false);
                    }

                    cursor.moveToNext();
                }
            }
            cursor.close();
            c.close();
            Log.d(TAG,"delete old history table");
            // Dropped only after every old row has been mapped, since the mapping loop reads
            // old_history.
            db.execSQL("DROP TABLE IF EXISTS old_history");
            db.execSQL("DROP TABLE IF EXISTS old_saved_deals");
        }
    }

    /**
     * Upserts one history row keyed by barcode and returns its _id. For a known barcode, ADDED is
     * refreshed only when doUpdateDate is true, ACTION is removed so the stored action is kept,
     * and the list mapping is left alone. For a new barcode, ADDED is always set and the row is
     * inserted and mapped into the History list. addItemsToList then broadcasts according to
     * doRefreshHistorylist. The caller's ContentValues is modified in place.
     */
    public long insertHistory(ContentValues values, boolean doUpdateDate, boolean doRefreshHistorylist) {
        Log.d(TAG,"insertOrUpdateHistory");
        SQLiteDatabase db = getWritableDatabase();
        // Only the first row with this barcode is used. An exact, case-sensitive text match
        // decides whether the item is new.
        Cursor cursor = db.query(HISTORY_TABLE,new String[] { ID }, "barcode = ?", new String[] { values.getAsString(BARCODE) }, null, null, null);
        Cursor historyListCursor = db.rawQuery("SELECT * FROM "+LIST_TABLE+" WHERE name='History'",null);
        // addItemsToList reads the History list's id without checking that it exists, so the list
        // is created here before any insert can reach it.
        if(!historyListCursor.moveToFirst()) { //if history list does not exist yet
            Log.d(TAG,"history list does not exist yet");
            addDefaultList(db,HISTORY_LIST);
        } else {
            int rawKeyColIndex = historyListCursor.getColumnIndex(ID);
            long historyListKey = historyListCursor.getLong(rawKeyColIndex);
        }
        long rowId;
        if(cursor.moveToFirst()) {
            if(doUpdateDate)
                values.put(ADDED, (int)(System.currentTimeMillis() / 1000L));
            if(values.containsKey(ACTION))
                values.remove(ACTION);
            rowId = cursor.getLong(cursor.getColumnIndex(ID));
            Log.d("db","Updating history item ID " + String.valueOf(rowId));
            db.update(HISTORY_TABLE, values, "_id = ?", new String[] { String.valueOf(rowId) });
        } else {
            values.put(ADDED, (int)(System.currentTimeMillis() / 1000L));
            Log.d(TAG,"Inserting history item for barcode "+values.getAsString(BARCODE));
            rowId = db.insert(HISTORY_TABLE, TITLE, values);
            Log.d(TAG,"creating cursor for insert into "+HISTORY_TABLE+", query: SELECT _id FROM "+LIST_TABLE+" WHERE name='History'");
            addItemsToList(db,new long[] {rowId},HISTORY_LIST,doRefreshHistorylist);
        }
        //close cursors
        historyListCursor.close();
        cursor.close();

        // When the caller asks for a refresh, the history and deal-recommendation screens are told
        // to reload on both the update path and the insert path.
        if(doRefreshHistorylist){
            updateHistoryView();
            updateDealRecommendationsView();
        }
        return rowId;
    }

    /**
     * Returns the History list's id, creating the list through addDefaultList when it is absent.
     * That call receives null, so it opens its own writable database even though this method
     * queried through a readable one.
     */
    public long getHistoryListId() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM "+LIST_TABLE+" WHERE name='History'", null);
        long historyListRowId;
        if(!c.moveToFirst()) {
            // Prepoulated db should not be missing the history list
            historyListRowId = addDefaultList(null,HISTORY_LIST);
        }else {
            int columnKeyIndex = c.getColumnIndex(ID);
            historyListRowId = c.getInt(columnKeyIndex);
        }
        c.close();
        return historyListRowId;
    }

    /**
     * The three update* methods send empty intents through LocalBroadcastManager. It delivers only
     * to receivers registered in this process for the same action string.
     */
    private void updateHistoryView() {
        // update the history view
        Intent i = new Intent();
        i.setAction("intent_history_db_update");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    /**
     * Sent by insertHistory, addItemsToList, deleteItemFromList, insertDeal, deleteSavedDeal and
     * the loyalty-card insert and delete methods.
     */
    private void updateDealRecommendationsView() {
        // update the deal recommendations, which aggregates loyalty cards, history items, and purchased history
        Intent i = new Intent();
        i.setAction("intent_deal_rec_db_update");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    /**
     * Sent when a list row or its contents change outside the History refresh path, including by
     * insertList, editList, addItemsToList and deleteItemFromList.
     */
    private void updateListView() {
        // update the lists page view
        Intent i = new Intent();
        i.setAction("intent_list_db_update");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }


    /**
     * Records a search term once. An existing identical query only gets its ADDED time refreshed;
     * a new one is inserted with the term. Either way the row id is returned. The lookup cursor is
     * closed in both branches before the write.
     */
    public long insertOrUpdateSearch(String searchTerm) {
        Log.d(TAG,"insertOrUpdateSearch");
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(SEARCH_HISTORY_TABLE,new String[] { ID }, "query = ?", new String[] { searchTerm }, null, null, null);
        long rowId;
        ContentValues values = new ContentValues();
        values.put(ADDED, (int)(System.currentTimeMillis() / 1000L));
        if(cursor.moveToFirst()) {
            rowId = cursor.getInt(0);
            cursor.close();
            Log.d(TAG,"Updating search history item ID " + String.valueOf(rowId));
            db.update(SEARCH_HISTORY_TABLE, values, "_id = ?", new String[] { String.valueOf(rowId) });
        } else {
            cursor.close();
            values.put(QUERY,searchTerm);
            Log.d(TAG,"Inserting history item for search "+searchTerm);
            rowId = db.insert(SEARCH_HISTORY_TABLE, QUERY, values);

        }
        return rowId;
    }

    /**
     * Get-or-create for a list by name, returning its id. A null db argument makes it open the
     * writable database itself, so onUpgrade can pass its own database while ordinary methods pass
     * null. Lists created here get TYPE -1 and the current ADDED time; an existing list is
     * returned unchanged.
     */
    public long addDefaultList(SQLiteDatabase db, String listName) {
        if(db==null)
            db = getWritableDatabase();
        Log.d(TAG,"addDefaultList: "+listName);
        Cursor cursor = db.rawQuery("SELECT * FROM "+LIST_TABLE+" WHERE name=?", new String[] { listName });
        long rowId;
        ContentValues values = new ContentValues();
        values.put(ADDED, (int)(System.currentTimeMillis() / 1000L));
        if(cursor.moveToFirst()) {
            Log.d(TAG,"list "+listName+" already exists");
            rowId = cursor.getInt(0);
            cursor.close();
        } else {
            Log.d(TAG,"list "+listName+" does not exist yet. creating...");
            cursor.close();
            values.put(NAME,listName);
            values.put(TYPE,-1);
            rowId = db.insert(LIST_TABLE, NAME, values);
            Log.d(TAG,"Inserted into list table: name="+listName+" listKey="+rowId);
        }
        return rowId;
    }

    /**
     * True when at least one list row carries this exact name.
     */
    public boolean listExists(String listName) {
        Log.d(TAG,"listExists");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(LIST_TABLE,new String[] { ID }, "name = ?", new String[] { listName }, null, null, null);
        boolean listExists = cursor.moveToFirst();
        cursor.close();
        return listExists;
    }

    /**
     * Upserts a list by its NAME value after stamping ADDED onto the caller's ContentValues. An
     * existing list is overwritten with those values and the method returns -1; a new list returns
     * the inserted id. In both cases the lists screen is told to reload.
     */
    public long insertList(ContentValues values) {
        Log.d(TAG,"addLists");
        SQLiteDatabase db = getWritableDatabase();

        long rowId = -1;

        Cursor cursor = db.query(LIST_TABLE,new String[] { ID }, "name = ?", new String[] { values.getAsString(NAME) }, null, null, null);
        values.put(ADDED, (int)(System.currentTimeMillis() / 1000L));
        if(cursor.moveToFirst()) {
            int rawKeyColumn = cursor.getColumnIndex(ID);
            db.update(LIST_TABLE,values,"_id = ?",new String[] {String.valueOf(cursor.getLong(rawKeyColumn))});
        } else {
            rowId = db.insert(LIST_TABLE, NAME, values);
            Log.d(TAG,"Inserting into list table: "+values.getAsString(NAME)+"; key = "+rowId);
        }
        cursor.close();
        updateListView();
        return rowId;
    }

    /**
     * Renames the list found under oldListName, sets its type and refreshes ADDED, then broadcasts
     * a list update. Returns the list's id, or -1 with no write and no broadcast when no list has
     * that name.
     */
    public long editList(String oldListName, String newListName, int type) {
        Log.d(TAG,"editList");
        SQLiteDatabase db = getWritableDatabase();

        long rowId = -1;

        Cursor cursor = db.query(LIST_TABLE, new String[] { ID }, "name = ?", new String[] { oldListName }, null, null, null);
        ContentValues values = new ContentValues();
        values.put(ADDED, (int)(System.currentTimeMillis() / 1000L));
        if(cursor.moveToFirst()) {
            rowId = cursor.getInt(0);
            cursor.close();
            values.put(NAME, newListName);
            values.put(TYPE, type);
            db.update(LIST_TABLE, values, "_id = ?", new String[] { String.valueOf(rowId) });
            Log.d(TAG,"Updating list table: "+oldListName+"; key = "+rowId+"; new name = "+newListName);
            updateListView();
        }
        return rowId;
    }

    /**
     * Maps each given history id into the named list. Returns the mapping id of the last newly
     * inserted pair, or -1 if every pair already existed. The list must exist, because its cursor
     * is read without checking moveToFirst. An existing pair gets a fresh ADDED only for the
     * History list, so History sorts by latest touch while other lists keep the first-added time.
     * For example, ids {7, 9} with 7 already in the list insert one row for 9 and return its id.
     */
    public long addItemsToList(SQLiteDatabase db, long[] historyRowId, String listName, boolean updateHome) {
        Log.d(TAG,"addItemToList");
        long rowId;
        if(db==null)
            db = getWritableDatabase();

        Cursor c = db.query(LIST_TABLE,null,"name = ?",new String[] {listName}, null, null, null);
        c.moveToFirst();
        int keyColumn = c.getColumnIndex(ID);
        int existingListId = c.getInt(keyColumn);
        c.close();

        rowId = -1;

        long curHistoryId = -1;
        for(int i=0;i<historyRowId.length;i++) {
            curHistoryId = historyRowId[i];
            Cursor cursor = db.query(LIST_MAPPING_TABLE,new String[] { ID, HISTORYID, LISTID }, "fk_historyid = ? AND fk_listid = ?", new String[] { String.valueOf(curHistoryId), String.valueOf(existingListId) }, null, null, null);
            ContentValues values = new ContentValues();
            values.put(ADDED, (int)(System.currentTimeMillis() / 1000L));
            if(cursor.moveToFirst()) { //item is already in this list
                Log.d(TAG,"item already exists in this list");
                if(listName.equals(HISTORY_LIST)) {
                    db.update(LIST_MAPPING_TABLE, values, "_id = ?",new String[] { String.valueOf(cursor.getLong(cursor.getColumnIndex(ID))) });
                }
            } else {
                values.put(HISTORYID, curHistoryId);
                values.put(LISTID, existingListId);
                rowId = db.insert(LIST_MAPPING_TABLE, null, values);
                Log.d(TAG,"Inserting into list table: historykey="+curHistoryId+"; listkey="+existingListId+"; id in list mapping table="+rowId);
            }
            ContentValues listAddedValues = new ContentValues();
            listAddedValues.put(ADDED, (int)(System.currentTimeMillis() / 1000L));
            // The list's own ADDED is refreshed once per id, whether or not a mapping was
            // inserted, so even re-adding an existing item marks the list as changed.
            db.update(LIST_TABLE,listAddedValues,"_id = ?",new String[] {String.valueOf(existingListId)});
            cursor.close();
        }
        // Only the History list with updateHome true triggers the history and deal-recommendation
        // broadcasts. Every other call, including History with updateHome false, sends the
        // list-view broadcast instead.
        if(listName.equals(HISTORY_LIST)&& updateHome) {
            updateHistoryView();
            updateDealRecommendationsView();
        } else {
            updateListView();
        }

        return rowId;
    }

    /**
     * Returns the rows of one list by joining history to list_mapping on the given list id, newest
     * first by the mapping's ADDED. The ADDED column in the result is therefore when the item
     * entered or was last touched in this list, not the history row's own time. The caller owns
     * the cursor and must close it.
     */
    public Cursor getListCursor(long listKey) {
        Log.d(TAG,"getListCursor");
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT "+HISTORY_TABLE+"."+ID+", "+HISTORY_TABLE+"."+BARCODE+", "+HISTORY_TABLE+"."+TYPE+", "+HISTORY_TABLE+"."+TITLE+", "+HISTORY_TABLE+"."+SUBTITLE+", "+HISTORY_TABLE+"."+IMAGEURL+", "+LIST_MAPPING_TABLE+"."+ADDED+" FROM "+HISTORY_TABLE+" JOIN "+LIST_MAPPING_TABLE+" ON ("+LIST_MAPPING_TABLE+"."+HISTORYID+"="+HISTORY_TABLE+"."+ID+" AND "+LIST_MAPPING_TABLE+"."+LISTID+"="+listKey+") ORDER BY "+LIST_MAPPING_TABLE+"."+ADDED+" DESC";

        Log.d(TAG,"list cursor query: "+query);
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }

    /**
     *
     * @param addToListName limits cursor to all history items not existing in input list. if null, limits cursor to all history items.
     */
    public Cursor getAddFromHistoryListCursor(String addToListName) {
        // Always starts from the History list, creating it when absent, and leaves out type 16
        // rows. With a list name it also drops every history id already mapped to that list
        // through a NOT IN subquery, so only candidates for adding remain. That named list must
        // exist, since its cursor is read without a moveToFirst check. Rows are newest first by
        // the History mapping's ADDED, and the caller closes the cursor.
        Log.d(TAG,"getAddFromHistoryListCursor");
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM "+LIST_TABLE+" WHERE name='"+HISTORY_LIST+"'",null);
        Long listkey;
        if(!c.moveToFirst()) {
            listkey = addDefaultList(db,HISTORY_LIST);
        } else {
            int keyColIndex = c.getColumnIndex(ID);
            listkey = c.getLong(keyColIndex);
        }
        c.close();
        String query;
        if(addToListName==null) { //no list to compare
            query = "SELECT "+HISTORY_TABLE+"."+ID+", "+HISTORY_TABLE+"."+BARCODE+", "+HISTORY_TABLE+"."+TYPE+", "+HISTORY_TABLE+"."+TITLE+", "+HISTORY_TABLE+"."+SUBTITLE+", "+HISTORY_TABLE+"."+IMAGEURL+", "+LIST_MAPPING_TABLE+"."+ADDED+" FROM "+HISTORY_TABLE+" JOIN "+LIST_MAPPING_TABLE+" ON ("+LIST_MAPPING_TABLE+"."+HISTORYID+"="+HISTORY_TABLE+"."+ID+" AND "+LIST_MAPPING_TABLE+"."+LISTID+"="+listkey+" AND "+HISTORY_TABLE+"."+TYPE+" NOT IN (16)) ORDER BY "+LIST_MAPPING_TABLE+"."+ADDED+" DESC";
            Log.d(TAG,"history list cursor query: "+query);

        } else { //limit current cursor to items that do not exist in addToList
            Cursor listCursor = db.query(LIST_TABLE,new String[]{ID},"name = ?",new String[]{addToListName},null,null,null);
            listCursor.moveToFirst();
            Long addToListKey = listCursor.getLong(listCursor.getColumnIndex(ID));
            listCursor.close();

            query= "SELECT "+HISTORY_TABLE+"."+ID+", "+HISTORY_TABLE+"."+BARCODE+", "+HISTORY_TABLE+"."+TYPE+", "+HISTORY_TABLE+"."+TITLE+", "+HISTORY_TABLE+"."+SUBTITLE+", "+HISTORY_TABLE+"."+IMAGEURL+", "+LIST_MAPPING_TABLE+"."+ADDED+" FROM "+HISTORY_TABLE+" JOIN "+LIST_MAPPING_TABLE+" ON ("+LIST_MAPPING_TABLE+"."+HISTORYID+"="+HISTORY_TABLE+"."+ID+" AND "+LIST_MAPPING_TABLE+"."+LISTID+"="+listkey+")"+
                    " WHERE ("+HISTORY_TABLE+"."+ID+" NOT IN" +
                    " (SELECT "+HISTORY_TABLE+"."+ID+" FROM "+HISTORY_TABLE+" JOIN "+LIST_MAPPING_TABLE+" ON ("+LIST_MAPPING_TABLE+"."+HISTORYID+"="+HISTORY_TABLE+"."+ID+" AND "+LIST_MAPPING_TABLE+"."+LISTID+"="+addToListKey+"))"+
                    " AND "+HISTORY_TABLE+"."+TYPE+" NOT IN (16)) ORDER BY "+LIST_MAPPING_TABLE+"."+ADDED+" DESC";
            Log.d(TAG,"history list cursor query: "+query);
        }
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }

    /**
     * Returns "barcode;title" for one history id. When no row matches, both parts stay null and
     * Java string concatenation yields "null;null". A row with a NULL title gives "barcode;null".
     */
    public String getBarcodeAndTitle(String HistoryId) {
        String barcode = null;
        String title = null;
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT "+BARCODE+","+TITLE+" FROM "+HISTORY_TABLE+" WHERE "+ID+"=?";
        Cursor c = db.rawQuery(query,new String[] { HistoryId });
        if(c.moveToFirst()) {
            barcode = c.getString(c.getColumnIndex(BARCODE));
            title = c.getString(c.getColumnIndex(TITLE));
        }
        c.close();
        return barcode+";"+title;
    }

    /**
     * Returns the title for a history id, or null when the id has no row or the title is NULL.
     */
    public String getTitle(long historyId) {
        String title = null;
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT "+TITLE+" FROM "+HISTORY_TABLE+" WHERE "+ID+"="+historyId;
        Cursor c = db.rawQuery(query,null);
        if(c.moveToFirst()) {
            title = c.getString(c.getColumnIndex(TITLE));
        }
        c.close();
        return title;
    }

    /**
     * Builds one "barcode;title" string per item of the named list, in no particular order since
     * the query has no ORDER BY. An unknown name leaves listId at -1, which matches no mapping, so
     * an empty array comes back. The array is sized from getCount before the loop fills it row by
     * row.
     */
    public String[] getListBarcodesAndTitle(String listName) {
        SQLiteDatabase db = getReadableDatabase();

        //get list id
        long listId=-1;
        Cursor c = db.query(LIST_TABLE,null,"name = ?", new String[] {listName},null,null,null);
        if(c.moveToFirst()) {
            listId = c.getInt(c.getColumnIndex(ID));
        }
        c.close();

        String query = "SELECT "+HISTORY_TABLE+"."+BARCODE+", "+HISTORY_TABLE+"."+TITLE+" FROM "+HISTORY_TABLE+" JOIN "+LIST_MAPPING_TABLE+" ON ("+LIST_MAPPING_TABLE+"."+HISTORYID+"="+HISTORY_TABLE+"."+ID+" AND "+LIST_MAPPING_TABLE+"."+LISTID+"="+listId+")";
        Log.d(TAG,"getListBarcodes query:"+query);
        Cursor barcodesCursor = db.rawQuery(query, null);
        barcodesCursor.moveToFirst();
        String[] barcodes = new String[barcodesCursor.getCount()];
        int i = 0;
        int rawBarcodeColumn;
        int rawTitleColumn;

        while(!barcodesCursor.isAfterLast()) {
            rawBarcodeColumn = barcodesCursor.getColumnIndex(BARCODE);
            rawTitleColumn = barcodesCursor.getColumnIndex(TITLE);
            barcodes[i] = barcodesCursor.getString(rawBarcodeColumn);
            barcodes[i]+=";";
            barcodes[i]+= barcodesCursor.getString(rawTitleColumn);
            barcodesCursor.moveToNext();
            i++;
        }
        barcodesCursor.close();
        return barcodes;
    }

    /**
     * Deletes by _id from whichever table is named. No broadcast is sent and no related rows are
     * touched, so callers handle mappings and view updates.
     */
    public void delete(String table, long rowId) {
        Log.d(TAG,"delete");
        SQLiteDatabase db = getWritableDatabase();
        db.delete(table, ID+" = ?", new String[] {String.valueOf(rowId)});
    }

    /**
     * Empties the named table in one statement, with no broadcast.
     */
    public void deleteAll(String table) {
        Log.d(TAG,"deleteAll");
        SQLiteDatabase db = getWritableDatabase();
        db.delete(table, null, null);
    }

    /**
     * Removes one item from one list and, if that was its last list, deletes the history row and
     * its cached product files. The mapping row is deleted before the remaining mappings are
     * counted, so the item's last list is recognised. The history row is deleted only when no
     * mapping refers to it, which the foreign key on list_mapping requires while foreign keys are
     * on. The list's ADDED is refreshed even when no mapping matched. Afterwards the history
     * screens reload if listKey is the History list; otherwise the lists screen reloads.
     */
    public void deleteItemFromList(long listKey, long historyKey) {
        Log.d(TAG,"deleteItemFromList");
        SQLiteDatabase db = getWritableDatabase();
        //get current mapping entry
        Cursor listMapCursor = db.query(LIST_MAPPING_TABLE, new String[] { ID }, "fk_historyid = ? AND fk_listid = ?", new String[] { String.valueOf(historyKey), String.valueOf(listKey) }, null, null, null);
        String barcode = null;
        if(listMapCursor.moveToFirst()) {
            int rawKeyColumn = listMapCursor.getColumnIndex(ID);
            int removeKey = listMapCursor.getInt(rawKeyColumn);
            //delete from list_mapping
            db.delete(LIST_MAPPING_TABLE, "_id = ?", new String[] {String.valueOf(removeKey)});
        }
        ContentValues values = new ContentValues();
        //change list added date
        values.put(ADDED, (int)(System.currentTimeMillis() / 1000L));
        db.update(LIST_TABLE, values, "_id = ?", new String[] { String.valueOf(listKey) });
        //check if this item exists in other lists, and delete from history table if not (any list - not just History list)
        //loop through lists containing this item
        Cursor c = db.query(LIST_MAPPING_TABLE,new String[] {ID},"fk_historyid = ?",new String[] {String.valueOf(historyKey)},null,null,null);
        Cursor historyCursor = db.query(HISTORY_TABLE, new String[]{ BARCODE }, "_id = ? ",  new String[] { String.valueOf(historyKey) }, null, null, null);
        if(historyCursor.moveToFirst()) {
            barcode = historyCursor.getString(historyCursor.getColumnIndex(BARCODE));
            historyCursor.close();
        }
        // Cache cleanup runs only when no mapping remains and the history row still had a barcode.
        // The file names come from CacheUtils using the barcode and the density value for this
        // context. File.delete returns false for a file that is not there, and that result is not
        // checked.
        if(!c.moveToFirst() && barcode!=null) { //no more mapping entries for this item
            int dpi = DensityMetricAccessor.getInstance().getDensityDpi(mContext);
            File piFile = new File(Constants.CACHEDIR+(new CacheUtils().getProdInfoCacheFileName(barcode,dpi)));
            File oFile = new File(Constants.CACHEDIR+(new CacheUtils().getOffersCacheFileName(barcode, dpi)));
            File rFile = new File(Constants.CACHEDIR+(new CacheUtils().getReviewsCacheFileName(barcode, dpi)));
            File relatedFile = new File(Constants.CACHEDIR+(new CacheUtils().getRelatedCacheFileName(barcode, dpi)));
            piFile.delete();
            oFile.delete();
            rFile.delete();
            relatedFile.delete();

            db.delete(HISTORY_TABLE, "_id = ?", new String[] { String.valueOf(historyKey) });
        }
        listMapCursor.close();
        c.close();
        // getHistoryListId creates the History list if it is absent, so this comparison can itself
        // write a row.
        if(getHistoryListId()==listKey){
            updateHistoryView();
            updateDealRecommendationsView();
        } else {
            updateListView();
        }
    }

    /**
     * Deletes a list and its items. Each mapped history id goes through deleteItemFromList, which
     * may also delete the history row and sends a broadcast per item. The list row is deleted
     * last, after its mappings are gone. The list must exist, because its id is read without a
     * moveToFirst check.
     */
    public void deleteList(String listName) {
        // Get list row id
        Log.d(TAG,"deleteList");
        SQLiteDatabase db = getWritableDatabase();
        Cursor listCursor = db.query(LIST_TABLE,new String[] {ID},"name = ?",new String[] {listName},null,null,null);
        listCursor.moveToFirst();
        long listKey = listCursor.getInt(listCursor.getColumnIndex(ID));
        Log.d(TAG,"delete listKey = "+listKey);
        listCursor.close();

        // Get IDs of items in the list
        Cursor listMapCursor = db.query(LIST_MAPPING_TABLE, new String[] { ID, HISTORYID }, LISTID + " = ?", new String[] { String.valueOf(listKey) }, null, null, null);
        if(listMapCursor.moveToFirst()) {
            while(!listMapCursor.isAfterLast()) {
                long historyKey = listMapCursor.getInt(listMapCursor.getColumnIndex(HISTORYID));
                deleteItemFromList(listKey, historyKey);
                listMapCursor.moveToNext();
            }
        }
        listMapCursor.close();

        //delete this list
        delete(LIST_TABLE,listKey);
    }

    /**
     * Deletes every list except History by name through deleteList. The readable database here
     * only supplies the names; deleteList opens the writable one for the deletes.
     */
    public void deleteAllLists() {
        Log.d(TAG,"deleteAllLists");
        SQLiteDatabase db = getReadableDatabase();
        Cursor listsCursor = db.query(LIST_TABLE,new String[]{NAME},"name != ?",new String[]{HISTORY_LIST},null,null,null);
        if(listsCursor.moveToFirst()) {
            while(!listsCursor.isAfterLast()) {
                String listName = listsCursor.getString(listsCursor.getColumnIndex(NAME));
                Log.d(TAG, "listName = " + listName);
                deleteList(listName);
                listsCursor.moveToNext();
            }
        }
        listsCursor.close();
    }

    /**
     * Builds a share message as {subject, body}. Each history row, newest first, adds a numbered
     * entry showing its title (or its barcode when the title is NULL) followed by a link line
     * containing the barcode. The subject counts the entries: two rows give "2 items to check
     * out", one gives "1 item to check out", and none gives "0 item to check out". With onlyFavs
     * the query also filters on the favorite column.
     */
    public String[] generateEmailList(boolean onlyFavs) {
        Log.d(TAG,"generateEmailList");
        String message = "Check out these items:\n\n";
        int curr = 1;
        String selection = null;
        if(onlyFavs) {
            selection = FAVORITE + " = 1";
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(HISTORY_TABLE, new String[] {TITLE,BARCODE }, selection, null, null, null, ADDED+" DESC");

        if( cursor.moveToFirst() ) {
            do {
                message += curr+". "+(cursor.getString(0)==null ? cursor.getString(1) : cursor.getString(0))+"\n"+"http://www.scanapp.example/lists/Product.aspx?b="+cursor.getString(1)+"\n\n";
                curr++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        String title = (curr-1) +" item"+( (curr-1) > 1 ? "s" : "")+" to check out";
        String[] out = new String[2];
        out[0] = title;
        out[1] = message;
        return out;
    }

    /**
     * Writes a CSV file only when external storage reports the "mounted" state; otherwise it
     * returns without writing. The file has a header line and one "barcode,title" line per index.
     * titleArray must be at least as long as barcodeArray. Values are written as given, and file
     * errors are printed, not rethrown.
     */
    public void generateRawBarcodesFile(Context context, String fileName, String barcodeHeader, String titleHeader, String[] barcodeArray, String[] titleArray)   {
        Log.d(TAG,"generateRawBarcodesFile");
        if ("mounted".equals(Environment.getExternalStorageState()))     {
            Log.i(TAG, "external storage is mounted and writable");
        }     else     {
            return;
        }
        try     {
            BufferedWriter os = new BufferedWriter(new FileWriter(fileName));
            os.write(barcodeHeader+","+titleHeader+"\n");             // write header

            for (int i = 0; i < barcodeArray.length; i++) {
                os.write(barcodeArray[i]+","+titleArray[i]+"\n");
            }
            os.flush();
            os.close();
        }     catch (FileNotFoundException e)     {
            e.printStackTrace();
        }     catch (IOException e)     {
            e.printStackTrace();
        }
    }

    /**
     * Returns the row count of any table named by the caller, or 0 if the count query yields no
     * row.
     */
    public int numberOfItemsInHistory(String table) {
        Log.d(TAG,"numberOfItemsInHistory");
        int rv = 0;
        final SQLiteDatabase db = getReadableDatabase();
        final String query = "SELECT COUNT(*) FROM " + table;
        final Cursor cursor = db.rawQuery(query, new String[0]);
        if(cursor.moveToFirst()) {
            rv = cursor.getInt(0); // 0=col index
        }
        cursor.close();
        return rv;
    }


    /**
     * Get-or-create for a created QR code keyed by exact barcode text; the title is written only
     * when the row is first inserted. Every call then stamps ADDED and the given subtitle onto the
     * row, so repeating a barcode refreshes its time and subtitle but keeps its original title.
     * Returns the row's id.
     */
    public long addCreatedQR(String barcode, String title, String subtitle) {
        Log.d(TAG,"addCreatedQR");
        SQLiteDatabase db = getWritableDatabase();

        long rowId;

        Cursor cursor = db.query(CREATED_QR_TABLE,new String[] { ID }, BARCODE + " = ?", new String[] { barcode }, null, null, null);

        ContentValues values = new ContentValues();

        if(cursor.moveToFirst()) {
            rowId = cursor.getInt(0);
        } else {
            cursor.close();
            values.put(BARCODE,barcode);
            values.put(TITLE, title);
            rowId = db.insert(CREATED_QR_TABLE, NAME, values);
            Log.d(TAG,"Inserting into created qr table: "+barcode+"; key = "+rowId);
        }

        ContentValues qrAddedValues = new ContentValues();
        qrAddedValues.put(ADDED,(int)(System.currentTimeMillis() / 1000L));
        qrAddedValues.put(SUBTITLE,subtitle);
        db.update(CREATED_QR_TABLE, qrAddedValues, "_id = ?", new String[] {String.valueOf(rowId)});
        return rowId;
    }

    /**
     * Hands all tracking rows to the caller, who closes the cursor through closeTrackingCursor,
     * which also accepts null.
     */
    public Cursor getTrackingCursor() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM "+TRACKING_TABLE,null);
        return c;
    }

    public void closeTrackingCursor(Cursor c) {
        if(c!=null)
            c.close();
    }

    /**
     * this posts tracking data to a buffer instead of the db until stopPostingTrackingData() is called
     */
    public void startPostingTrackingData() {
        // Sets the process-wide flag. From here until stopPostingTrackingData, insertTrackingData
        // queues values in memory and writes nothing.
        isAccessingTrackingDb = true;
    }

    /**
     * this stops posting tracking data to a buffer instead of the db, and processes the
     * buffer instead
     */
    public void stopPostingTrackingData() {
        // The flag is cleared before draining so that insertTrackingData writes each queued value
        // to the table instead of queueing it again. With three buffered values, three rows are
        // inserted and generateJSONObject runs three times; then the buffer is emptied.
        Log.d(TAG,"stopPostingTrackingData");
        isAccessingTrackingDb=false;
        int size = trackingDataBuffer.size();
        if(size>0) {
            for(int i=0;i<size;i++) {
                insertTrackingData(trackingDataBuffer.get(i));
            }
            trackingDataBuffer.clear();
        }

    }

    /**
     * Writes one tracking row and returns its id. It returns -1 without writing when there is no
     * context, or while buffering is on, in which case the values wait in trackingDataBuffer.
     * insertOrThrow raises an exception on failure instead of returning -1. After each direct
     * write TrackingUtils.generateJSONObject runs.
     */
    public long insertTrackingData(ContentValues values) {
        long rowid=-1;
        Log.d(TAG,"insert tracking data: "+values.toString());
        if(mContext!=null) {
            if(isAccessingTrackingDb) {
                Log.d(TAG,"adding tracking data to buffer: "+values.get(E));
                trackingDataBuffer.add(values);
            }
            else {
                final SQLiteDatabase db = getWritableDatabase();
                rowid = db.insertOrThrow(TRACKING_TABLE,E,values);

                // generate json file from db
                TrackingUtils tu = new TrackingUtils(mContext);
                tu.generateJSONObject();

            }

        }
        return rowid;
    }

    /**
     * Deletes every tracking row without touching the in-memory buffer.
     */
    public void clearTrackingTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TRACKING_TABLE,null,null);
    }

    /**
     * Stores a deal in saved_deals when tableName equals ACTION_SAVED and in deals_viewed for any
     * other value. A deal that matches on merchant and title ignoring case, plus exact expiration
     * date, is not rewritten; its id is returned instead. cv must contain EXPIRATION_DATE, because
     * getAsLong returns a Long that is unboxed here. Unless the expiration is Long.MAX_VALUE, a
     * deal notification is scheduled, even for viewed or already stored deals.
     */
    public long insertDeal(Context context, ContentValues cv, String tableName) {
        Log.d(TAG,"inserting deal, action="+tableName);
        SQLiteDatabase db = getWritableDatabase();

        long rv;

        //select table
        String table;
        // Before a viewed deal is written, deals_viewed is cut to its 24 newest rows by ADDED, so
        // after the insert it holds at most 25. For example, 30 rows lose their 6 oldest and the
        // new deal makes 25.
        if(tableName.equals(ACTION_SAVED))
            table=DEALS_SAVED_TABLE;
        else {
            // prune if we're going to be inserting a viewed deal
            table=DEALS_VIEWED_TABLE;
            // prune the table
            db.execSQL("DELETE FROM "+table+" where "+ID+" NOT IN (SELECT "+ID+" from " +
                    ""+table+" ORDER BY "+ADDED+" DESC LIMIT "+SAVED_DEAL_PRUNE+")");
        }

        cv.put(ADDED, (int)(System.currentTimeMillis() / 1000L));
        String merchantName = cv.getAsString(MERCHANT);
        String title = cv.getAsString(TITLE);
        long expirationDate = cv.getAsLong(EXPIRATION_DATE);
        // String.valueOf turns a missing merchant or title into the text "null", which is then
        // matched like any other value.
        Cursor cursor = db.query(table,null, MERCHANT + " = ? COLLATE NOCASE AND "+ TITLE +" = ? COLLATE NOCASE AND "+ EXPIRATION_DATE +" = ?",new String[] { String.valueOf(merchantName), String.valueOf(title), String.valueOf(expirationDate) }, null, null, null);
        if(cursor.moveToFirst()) {
            int columnKeyIndex = cursor.getColumnIndex(ID);
            rv = cursor.getLong(columnKeyIndex);
        }
        else
            rv = db.insert(table, TITLE, cv);
        // set notifications, if they've been set
        if(expirationDate!=Long.MAX_VALUE)
            Util.setDealNotification(context, expirationDate);

        cursor.close();

        //update views
        updateDealRecommendationsView();

        return  rv;
    }

    /**
     * Looks the saved deal up by title and merchant, deletes its row and cancels the alarm for its
     * expiration date, then reloads recommendations. The deal must exist: getDeal returns null
     * otherwise, and the next line calls methods on the result. getInstance returns this same
     * shared helper.
     */
    public void deleteSavedDeal(Context context, String dealTitle, String dealMerchant) {
        DealObject savedDeal = DatabaseHelper.getInstance(context).getDeal(dealTitle, dealMerchant);
        DatabaseHelper.getInstance(context).delete(DatabaseHelper.DEALS_SAVED_TABLE, savedDeal.getDbRowId());
        Util.cancelDealNotificationAlarm(context,savedDeal.getExpDate());

        //update db change up the deal recommendations page
        updateDealRecommendationsView();
    }

    /**
     * retrieves valid saved deals - i.e. deals with exp dates in the future
     */
    public Cursor getValidSavedDeals() {
        // Returns saved deals whose expiration is at or after now shifted by the raw offset of the
        // EST zone, soonest first and then by merchant. The raw offset ignores daylight saving, so
        // the shift is always minus five hours. With now at 1,000,000,000 ms, the threshold is
        // 1,000,000,000 - 18,000,000 = 982,000,000. The threshold is quoted as text, but SQLite
        // converts it to a number when comparing against the INTEGER column. The caller closes the
        // cursor.
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM "+DEALS_SAVED_TABLE+" WHERE "+EXPIRATION_DATE+">='"+(System.currentTimeMillis()+TimeZone.getTimeZone("EST").getRawOffset())+"'"+
                " ORDER BY "+EXPIRATION_DATE+" ASC, "+MERCHANT;
        Cursor cursor = db.rawQuery(query,null);
        return cursor;
    }

    /**
     * Returns saved deals with exactly this expiration value, ordered by merchant; the caller
     * closes the cursor.
     */
    public Cursor getSavedDeals(long expirationDate) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM "+DEALS_SAVED_TABLE+" WHERE "+ EXPIRATION_DATE +"= ?"+
                " ORDER BY "+ EXPIRATION_DATE +" ASC, "+MERCHANT;
        String[] selectionArgs = {String.valueOf(expirationDate)};
        Cursor cursor = db.rawQuery(query,selectionArgs);
        return cursor;
    }

    /**
     * Returns the first saved deal matching title and merchant ignoring case, copied column by
     * column into a DealObject, or null when none matches. A printable value of 1 becomes true and
     * any other value becomes false. The cursor is closed on both paths.
     */
    public DealObject getDeal(String dealTitle, String dealMerchant) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(DEALS_SAVED_TABLE, null, TITLE + " = ? COLLATE NOCASE AND " + MERCHANT + " = ? COLLATE NOCASE", new String[] { dealTitle, dealMerchant }, null, null, null);

        final int rawIdColumn;
        final int rawDateAddedColIndex;
        final int rawTitleColumn;
        final int rawLinkColumn;
        final int rawImgUrlColumn;
        final int rawDescriptionColumn;
        final int rawMerchantColumn;
        final int rawAvailColumn;
        final int rawTypeColIndex;
        final int rawCouponCodeColumn;
        final int rawExpDateColumn;
        final int rawOrderColumn;
        final int rawSuccessRateColumn;
        final int rawSetNameColIndex;
        final int rawShortTitleColIndex;
        final int rawMerchantIdColIndex;
        final int rawSourceColIndex;
        final int rawPrintableColIndex;

        DealObject deal;

        if(cursor.moveToFirst()) {
            rawIdColumn = cursor.getColumnIndex(ID);
            rawDateAddedColIndex = cursor.getColumnIndex(ADDED);
            rawTitleColumn = cursor.getColumnIndex(TITLE);
            rawLinkColumn = cursor.getColumnIndex(LINK);
            rawImgUrlColumn = cursor.getColumnIndex(IMAGEURL);
            rawDescriptionColumn = cursor.getColumnIndex(DESCRIPTION);
            rawMerchantColumn = cursor.getColumnIndex(MERCHANT);
            rawAvailColumn = cursor.getColumnIndex(AVAIL);
            rawTypeColIndex = cursor.getColumnIndex(TYPE);
            rawCouponCodeColumn = cursor.getColumnIndex(COUPON_CODE);
            rawExpDateColumn = cursor.getColumnIndex(EXPIRATION_DATE);
            rawOrderColumn = cursor.getColumnIndex(ORDER);
            rawSuccessRateColumn = cursor.getColumnIndex(SUCCESS_RATE);
            rawSetNameColIndex = cursor.getColumnIndex(SETNAME);
            rawShortTitleColIndex = cursor.getColumnIndex(SHORT_TITLE);
            rawMerchantIdColIndex = cursor.getColumnIndex(MERCHANTID);
            rawSourceColIndex = cursor.getColumnIndex(SOURCE);
            rawPrintableColIndex = cursor.getColumnIndex(PRINTABLE);

            deal = new DealObject();

            deal.setDbRowId(cursor.getLong(rawIdColumn));
            deal.setDateAdded(cursor.getInt(rawDateAddedColIndex));
            deal.setTitle(cursor.getString(rawTitleColumn));
            deal.setLink(cursor.getString(rawLinkColumn));
            deal.setImgUrl(cursor.getString(rawImgUrlColumn));
            deal.setDescription(cursor.getString(rawDescriptionColumn));
            deal.setMerchant(cursor.getString(rawMerchantColumn));
            deal.setAvail(cursor.getInt(rawAvailColumn));
            deal.setType(cursor.getString(rawTypeColIndex));
            deal.setCouponCode(cursor.getString(rawCouponCodeColumn));
            deal.setExpDate(cursor.getLong(rawExpDateColumn));
            deal.setOrder(cursor.getString(rawOrderColumn));
            deal.setSuccessRate(cursor.getString(rawSuccessRateColumn));
            deal.setSetName(cursor.getString(rawSetNameColIndex));
            deal.setShortTitle(cursor.getString(rawShortTitleColIndex));
            deal.setMerchantId(cursor.getString(rawMerchantIdColIndex));
            deal.setSource(cursor.getString(rawSourceColIndex));

            //printables
            int printable = cursor.getInt(rawPrintableColIndex);
            if(printable==1) {
                deal.setPrintable(true);
            } else {
                deal.setPrintable(false);
            }

            //close cursor
            cursor.close();
        } else {
            Log.d(TAG, "deal: "+dealTitle+" by: "+dealMerchant+ " does not exist");
            cursor.close();
            deal = null;
        }
        return deal;

    }

    /**
     * Turns every featured_merchants row with FEATURED 2 back to 1. Rows with other values are
     * untouched, and the merchants table is not affected.
     */
    public void clearFeaturedPlusMerchants() {
        Log.d(TAG,"clearing featured_plus merchants");
        SQLiteDatabase db = getWritableDatabase();

        //reset value of all featured 'plus' merchants to normal 'featured' merchant status
        ContentValues cv = new ContentValues();
        cv.put(FEATURED, 1);
        db.update(FEATURED_MERCHANTS_TABLE, cv, FEATURED+"=?", new String[] {"2"});
    }

    /**
     * Deletes rows of the given merchant table whose name is not in the merchants set, using the
     * set's exact, case-sensitive contains. Rows whose merchant_id is "-1" are always kept, and
     * merchant_id must not be NULL because equals is called on it. The delete matches both name
     * and id.
     */
    public int removeOldMerchants(String table, HashSet<String> merchants) {

        //check to see if the merchant exists already
        Log.d(TAG,"checking new and existing merchants in db");
        SQLiteDatabase db = getWritableDatabase();

        int removeCount = 0;

        //loop through all merchants, and remove if they're not in the hashset
        Cursor dbMerchantsCursor = db.rawQuery("SELECT "+MERCHANT+", "+MERCHANTID+" FROM "+table, null);
        if(dbMerchantsCursor.moveToFirst()) {
            int merchantCol = dbMerchantsCursor.getColumnIndex(MERCHANT);
            int merchantidCol = dbMerchantsCursor.getColumnIndex(MERCHANTID);
            String merchantId;
            String merchant;
            while(!dbMerchantsCursor.isAfterLast()) {
                merchantId = dbMerchantsCursor.getString(merchantidCol);
                if(!merchantId.equals("-1")) { //don't delete rows with merchant_id = -1
                    merchant = dbMerchantsCursor.getString(merchantCol);
                    if(!merchants.contains(merchant)) {
                        db.delete(table,MERCHANT + " = ? AND "+MERCHANTID + " = ?",new String[] { merchant, merchantId });
                    }
                }
                dbMerchantsCursor.moveToNext();
            }
            dbMerchantsCursor.close();
        }
        return removeCount;
    }

    /**
     * Inserts new merchants and updates existing ones
     */
    public void insertOrUpdateMerchants(String table, HashMap<String, ContentValues> cvs, String[] merchantsReceived) {
        // Splits incoming merchants into updates and inserts and applies both in one transaction.
        // merchantsReceived becomes a quoted SQL IN list with each single quote doubled, so it's
        // turns into 'it''s'. For each existing row, the lower-cased stored name looks up cvs, so
        // cvs keys are expected in lower case. A hit moves that entry to the update set, and
        // whatever remains in cvs is inserted. A name with no lower-case key adds null to the
        // update set, which updateMerchants skips.
        SQLiteDatabase db = getWritableDatabase();

        // Create a hashset for the merchants to update, and one for the merchants to insert
        HashSet<ContentValues> merchantsToInsert = new HashSet<ContentValues>();
        HashSet<ContentValues> merchantsToUpdate = new HashSet<ContentValues>();

        //check to see if the merchant exists already,
        //if so: update, else: insert
        String preparedMerchantsQuery = "";
        for(int i=0;i<merchantsReceived.length;i++) {

            // Prepare the merchant so it works in sqlite
            String merchantString = merchantsReceived[i].replace("'","''");

            if(preparedMerchantsQuery=="") {
                preparedMerchantsQuery = "'"+merchantString+"'";
            } else {
                preparedMerchantsQuery += ", '"+merchantString+"'";
            }
        }
        String query = "SELECT * FROM "+ table +
                " WHERE "+MERCHANT+" IN ("+preparedMerchantsQuery+") COLLATE NOCASE";
        Cursor existingMerchants = db.rawQuery(query, null);
        int merchNameCol = existingMerchants.getColumnIndex(MERCHANT);
        if(existingMerchants.moveToFirst()) {
            // First iterate through the known merchants, removing merchant from cvs, add cv to update list
            while(!existingMerchants.isAfterLast()) {
                String merchant = existingMerchants.getString(merchNameCol).toLowerCase();
                ContentValues cv = cvs.get(merchant); //existing merchants
                merchantsToUpdate.add(cv);
                //remove merchant from hashmap since we're updating values for it instead of adding a new row
                cvs.remove(merchant);
                existingMerchants.moveToNext();
            }
        }
        // add any new merchants to the insert list
        Set<String> keys = cvs.keySet();
        Iterator<String> itr = keys.iterator();
        while(itr.hasNext()) {
            String merchantString = itr.next();
            ContentValues cv = cvs.get(merchantString);
            merchantsToInsert.add(cv);
        }

        // do all the inserts and updates in a transaction
        try {
            // insertMerchants and updateMerchants call getWritableDatabase, which returns this
            // same open database, so their writes join the transaction. A SQLiteException is
            // caught and ignored. setTransactionSuccessful is then skipped, so endTransaction
            // rolls back every insert and update of the batch.
            db.beginTransaction();
            insertMerchants(table, merchantsToInsert);
            updateMerchants(table, merchantsToUpdate);
            db.setTransactionSuccessful();
        } catch(SQLiteException e) {

        } finally {
            // End the transaction
            db.endTransaction();
        }
        existingMerchants.close();
    }

    /**
     * Inserts each merchant whose exact name is not yet in the table. Then, for every loyalty card
     * with merchant_id '-1' whose merchant equals the inserted name ignoring case, it calls
     * updateLoyaltyCard with the merchant's values. The loyalty query runs once before the loop,
     * and its cursor is rewound for each merchant.
     */
    private void insertMerchants(String table, HashSet<ContentValues> cvs) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor loyaltyCursor = db.rawQuery("SELECT " + MERCHANT + " FROM " + LOYALTY_CARDS_TABLE + " WHERE " + MERCHANTID + "='-1'", null);
        boolean isLoyaltyFilled = loyaltyCursor.moveToFirst();
        int merchCol = loyaltyCursor.getColumnIndex(MERCHANT);

        Iterator<ContentValues> itr = cvs.iterator();
        while(itr.hasNext()) {

            // get the cv
            ContentValues cv = itr.next();

            // insert the merchant if it is not in the table yet
            String merchQuery = "SELECT * FROM "+table+" WHERE "+MERCHANT+"=?";
            Cursor merchCursor = db.rawQuery(merchQuery, new String[]{cv.getAsString(MERCHANT)});
            if(!merchCursor.moveToFirst())
                db.insert(table, null, cv);

            if(isLoyaltyFilled) {
                loyaltyCursor.moveToFirst();
                while(!loyaltyCursor.isAfterLast()) {
                    //check to make sure the merchant is included in the loyalty card
                    String loyaltyMerch = loyaltyCursor.getString(merchCol);
                    String insertedMerch = cv.getAsString(MERCHANT);
                    // Each matching card triggers updateLoyaltyCard, which edits the first card
                    // row with that merchant name rather than this particular row.
                    if(loyaltyMerch.toLowerCase().equals(insertedMerch.toLowerCase())) {
                        updateLoyaltyCard(cv);
                    }
                    loyaltyCursor.moveToNext();
                }
            }
            merchCursor.close();
        }
        loyaltyCursor.close();

    }

    /**
     * Updates rows by merchant name ignoring case with all values in each cv, so one entry can
     * update several rows. Null entries are skipped, and the affected-row count is only logged.
     */
    private void updateMerchants(String table, HashSet<ContentValues> cvs) {
        SQLiteDatabase db = getWritableDatabase();
        Iterator<ContentValues> itr = cvs.iterator();
        while(itr.hasNext()) {
            ContentValues cv = itr.next();
            if(cv!=null) {
                String merchant = cv.getAsString(MERCHANT);
                int updated = db.update(table, cv, MERCHANT+" = ? COLLATE NOCASE", new String[]{merchant});
                Log.d(TAG,"updated "+merchant+":"+updated);
            }
        }
    }

    /**
     * Get-or-insert by merchant name ignoring case, returning the row's id. ADDED is stamped on
     * the caller's cv, but an existing row is not updated with it or with any other value.
     */
    public long insertMerchant(String table, ContentValues cv) {
        Log.d(TAG,"inserting or updating merchant");
        SQLiteDatabase db = getWritableDatabase();

        long rv;

        cv.put(ADDED, (int)(System.currentTimeMillis() / 1000L));
        String merchantName = cv.getAsString(MERCHANT);
        Cursor cursor = db.query(table,null, MERCHANT + " = ? COLLATE NOCASE",new String[] { String.valueOf(merchantName) }, null, null, null);
        if(cursor.moveToFirst()) {
            int columnKeyIndex = cursor.getColumnIndex(ID);
            rv = cursor.getLong(columnKeyIndex);
        }
        else
            rv = db.insert(table, MERCHANTID, cv);

        cursor.close();
        return  rv;
    }

    /**
     * Returns the merchant for both an id and a name, or null when either argument is null. An
     * exact id-and-name match wins. Otherwise the first row with the exact name supplies its
     * merchant_id, and the first row with that id is used. For example, id "42" with name "A" that
     * exists only under id "7" returns the first row with id "7". LOYALTY becomes false only for
     * 0.
     */
    public Merchant getMerchantInfo(String table, String merchantId, String merchant) {
        Merchant merchantObject;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;

        if(merchantId!=null && merchant!=null) {
            // match with both merchant name and merchant id for the most accurate merchant data
            cursor = db.query(table, null, MERCHANTID + " = ? AND " + MERCHANT + " = ?", new String[] { merchantId, merchant }, null, null, null);
            if (!cursor.moveToFirst()) {
                // look up merchant id based on name
                Cursor merchantCursor = db.query(table, null, MERCHANT + " = ?", new String[] { merchant }, null, null, null);
                if (!merchantCursor.moveToFirst()) {
                    Log.d(TAG,"merchant with id="+merchantId+" does not exist!");
                    cursor.close();
                    merchantObject = null;
                    return merchantObject;
                } else {
                    int rawMerchIdColumn = merchantCursor.getColumnIndex(MERCHANTID);
                    String merchIdValue = merchantCursor.getString(rawMerchIdColumn);
                    cursor = db.query(table, null, MERCHANTID + " = ?", new String[] {merchIdValue}, null, null, null);
                    if(!cursor.moveToFirst()) {
                        cursor.close();
                        return null;
                    }
                }
            }
            final int rawMerchantColumn = cursor.getColumnIndex(MERCHANT);
            final int rawMerchantIdColumn = cursor.getColumnIndex(MERCHANTID);
            final int rawLogoUrlColumn = cursor.getColumnIndex(LOGOURL);
            final int rawFeaturedColumn = cursor.getColumnIndex(FEATURED);
            final int rawLoyaltyColumn = cursor.getColumnIndex(LOYALTY);
            final int rawDealcount = cursor.getColumnIndex(DEALCOUNT);

            int i;
            merchantObject = new Merchant();
            merchantObject.setMerchant(cursor.getString(rawMerchantColumn));
            merchantObject.setMerchantId(cursor.getString(rawMerchantIdColumn));
            merchantObject.setLogoUrl(cursor.getString(rawLogoUrlColumn));
            merchantObject.setFeatured(cursor.getInt(rawFeaturedColumn));
            merchantObject.setDealCount((cursor.getInt(rawDealcount)));
            i = cursor.getInt(rawLoyaltyColumn);
            if (i == 0) {
                merchantObject.setLoyalty(false);
            } else {
                merchantObject.setLoyalty(true);
            }
            cursor.close();
        } else {
            Log.e(TAG,"missing arguments, merchantId = "+merchantId+", merchantName = "+merchant);
            merchantObject=null;
        }
        return merchantObject;
    }

    /**
     * Returns the first row whose name matches ignoring case as a Merchant, or null when none
     * does. The field mapping is the same as in the two-key overload.
     */
    public Merchant getMerchantInfo(String table, String merchant) {
        Merchant merchantObject;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;

        // match with  merchant name
        cursor = db.query(table,null,MERCHANT + " = ? COLLATE NOCASE",new String[]{merchant},null,null,null);
        if(!cursor.moveToFirst()) {
            Log.d(TAG,"merchant with name="+merchant+" does not exist!");
            merchantObject=null;
        } else {

            final int rawMerchantColumn = cursor.getColumnIndex(MERCHANT);
            final int rawMerchantIdColumn = cursor.getColumnIndex(MERCHANTID);
            final int rawLogoUrlColumn = cursor.getColumnIndex(LOGOURL);
            final int rawFeaturedColumn = cursor.getColumnIndex(FEATURED);
            final int rawLoyaltyColumn = cursor.getColumnIndex(LOYALTY);
            final int rawDealcount = cursor.getColumnIndex(DEALCOUNT);

            int i;
            merchantObject = new Merchant();
            merchantObject.setMerchant(cursor.getString(rawMerchantColumn));
            merchantObject.setMerchantId(cursor.getString(rawMerchantIdColumn));
            merchantObject.setLogoUrl(cursor.getString(rawLogoUrlColumn));
            merchantObject.setFeatured(cursor.getInt(rawFeaturedColumn));
            merchantObject.setDealCount((cursor.getInt(rawDealcount)));
            i = cursor.getInt(rawLoyaltyColumn);
            if (i == 0) {
                merchantObject.setLoyalty(false);
            } else {
                merchantObject.setLoyalty(true);
            }
            cursor.close();
        }
        return merchantObject;
    }

    /**
     * Adds a card unless one with the same card number and exact merchant name exists; in that
     * case that row's id is returned and nothing is changed. ADDED is set only on a new row, and
     * the recommendations screen is told to reload in both cases.
     */
    public long insertLoyaltyCard(ContentValues cv) {
        Log.d(TAG,"inserting new loyalty card");
        SQLiteDatabase db = getWritableDatabase();

        long rv;

        //TODO: of there exists a card with input merchant and number, pop up message of successful add
        Cursor cursor = db.query(LOYALTY_CARDS_TABLE,new String[] {ID},CARD_NUMBER +" = ? AND "+MERCHANT+" = ?",new String[] {cv.getAsString(CARD_NUMBER),cv.getAsString(MERCHANT)},null,null,null);
        if(cursor.moveToFirst()) {
            int columnKeyIndex = cursor.getColumnIndex(ID);
            rv = cursor.getLong(columnKeyIndex);
        } else {
            cv.put(ADDED, (int)(System.currentTimeMillis() / 1000L));
            rv = db.insert(LOYALTY_CARDS_TABLE, CARD_NUMBER, cv);
        }
        cursor.close();
        updateDealRecommendationsView();
        return rv;
    }

    /**
     * Returns the History list's contents through getListCursor, or null when no list named
     * History exists, since this method does not create it.
     */
    public Cursor getHistoryCursor() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        Cursor c = db.rawQuery("SELECT * FROM "+LIST_TABLE+" WHERE name='History'",null);
        if(c.moveToFirst()) {
            int columnKeyIndex = c.getColumnIndex(ID);
            long historyListRowId = c.getInt(columnKeyIndex);
            c.close();
            cursor = getListCursor(historyListRowId);
        }
        return cursor;
    }

    /**
     * Returns every loyalty card row; the caller closes the cursor.
     */
    public Cursor getLoyaltyCardsCursor() {
        SQLiteDatabase db = getWritableDatabase();
        String table;
        table = LOYALTY_CARDS_TABLE;
        Cursor cursor = db.rawQuery("SELECT * FROM "+table, null);
        return cursor;
    }

    /**
     * Returns the ids of at most the first five cards for an exact merchant name, or null when
     * none exist. With seven cards the array has five entries; with three it has three.
     */
    public long[] getLoyaltyCard(String merchant) {
        SQLiteDatabase db = getWritableDatabase();
        long[] res = null;
        Cursor cursor = db.query(LOYALTY_CARDS_TABLE,new String[]{ID},MERCHANT +" = ?",new String[]{merchant},null,null,null);
        if(cursor.moveToFirst()) { //should have already checked to see if merchant existed, therefore will not be false
            int columnKeyIndex = cursor.getColumnIndex(ID);
            if(cursor.getCount()>5) {
                res = new long[5];
            }
            else {
                res = new long[cursor.getCount()];
            }
            for(int i=0;i<res.length;i++) {
                res[i] = cursor.getLong(columnKeyIndex);
                cursor.moveToNext();
            }

        }
        return res;
    }

    /**
     * Returns the card number of the card with this row id, or null when no row has it.
     */
    public String getLoyaltyCardNumber(long rowid) {
        SQLiteDatabase db = getWritableDatabase();
        String cardNumber = null;
        Cursor cursor = db.query(LOYALTY_CARDS_TABLE, new String[]{CARD_NUMBER},ID+"=?",new String[]{String.valueOf(rowid)},null,null,null);
        if(cursor.moveToFirst()) {
            int raw_cardNum_column = cursor.getColumnIndex(CARD_NUMBER);
            cardNumber = cursor.getString(raw_cardNum_column);
        }
        return cardNumber;
    }

    /**
     * Overwrites merchant id, logo URL, description, card number and title of the first card whose
     * merchant matches ignoring case. All five are taken from cv, so a key missing from cv becomes
     * NULL. Returns the number of rows updated, 0 or 1.
     */
    public int updateLoyaltyCard(ContentValues cv) {
        SQLiteDatabase db = getWritableDatabase();
        int rv = 0;
        long rowId;
        String merchant = cv.getAsString(MERCHANT);
        final String query = "SELECT * FROM " + LOYALTY_CARDS_TABLE + " WHERE "+ MERCHANT + "= ? COLLATE NOCASE";
        Cursor cursor = db.rawQuery(query, new String[] {merchant});
        if(cursor.moveToFirst()) {
            final int rawKeyColIndex = cursor.getColumnIndex(ID);
            rowId = cursor.getInt(rawKeyColIndex);
            ContentValues newValues = new ContentValues();
            newValues.put(MERCHANTID,cv.getAsString(MERCHANTID));
            newValues.put(LOGOURL,cv.getAsString(LOGOURL));
            newValues.put(DESCRIPTION,cv.getAsString(DESCRIPTION));
            newValues.put(CARD_NUMBER,cv.getAsString(CARD_NUMBER));
            newValues.put(TITLE,cv.getAsString(TITLE));
            rv = db.update(LOYALTY_CARDS_TABLE,newValues,"_id = ?",new String[] {String.valueOf(rowId)});
        }
        cursor.close();
        return rv;
    }

    /**
     * Deletes every card matching both the card number and the exact merchant, logs the count, and
     * reloads the recommendations screen even if nothing was deleted.
     */
    public void deleteLoyaltyCard(String cardNumber, String merchant) {
        SQLiteDatabase db = getWritableDatabase();
        int rows = db.delete(LOYALTY_CARDS_TABLE, CARD_NUMBER+" = ? AND "+ MERCHANT+" = ?", new String[] {cardNumber,merchant});
        Log.d(TAG,"deleted "+rows+" rows from loyalty card table");
        updateDealRecommendationsView();
    }

    /**
     * Appends one purchase row with TYPE forced to 1 on the caller's cv. There is no duplicate
     * check, so each call adds a row.
     */
    public long insertPurchaseHistory(ContentValues cv) {
        Log.d(TAG,"inserting or updating purchase history");
        SQLiteDatabase db = getWritableDatabase();

        cv.put(TYPE, 1);
        long rv;
        rv = db.insert(PURCHASE_HISTORY_TABLE, ORDER_NUM, cv);
        return rv;
    }

    /**
     * Lists all purchases, newest ADDED first; the caller closes the cursor.
     */
    public Cursor getPurchaseHistoryCursor() {
        String query = "SELECT * FROM " + PURCHASE_HISTORY_TABLE + " ORDER BY " + ADDED + " DESC";
        Log.d(TAG,"purchase history cursor query: "+query);
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        return cursor;
    }

    /**
     * Rebuilds an AddToCartResponse from the first purchase row with this order number, or returns
     * null when none exists. The item cost is the subtitle's text before its first comma, so
     * "4.50,x" gives "4.50", and a subtitle without a comma is used whole. The subtitle must be
     * non-NULL, and the store name must match a featured_merchants row ignoring case, because the
     * merchant id is read from that lookup's result.
     */
    public AddToCartResponse getPurchaseHistoryItem(String orderNum) {
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM "+ PURCHASE_HISTORY_TABLE+" WHERE "+ ORDER_NUM +" = ?";
        Cursor cursor = db.rawQuery(query,new String[] { orderNum });
        AddToCartResponse addToCartResponse;
        if(!cursor.moveToFirst()) {
            Log.d(TAG,"purchase history with order number ="+orderNum+" does not exist!");
            addToCartResponse=null;
        } else {
            final int rawOrderNumColumn = cursor.getColumnIndex(ORDER_NUM);
            final int rawAddedColumn = cursor.getColumnIndex(ADDED);
            final int rawPurchaseTypeColumn = cursor.getColumnIndex(PURCHASE_TYPE);
            final int rawTitleColumn = cursor.getColumnIndex(TITLE);
            final int rawSubtitleColumn = cursor.getColumnIndex(SUBTITLE);
            final int rawImageUrlColumn = cursor.getColumnIndex(IMAGEURL);
            final int rawStoreNameColumn = cursor.getColumnIndex(STORE_NAME);
            final int rawShippingColumn = cursor.getColumnIndex(SHIPPING);
            final int rawSalesTaxColumn = cursor.getColumnIndex(SALES_TAX);
            final int rawShippingCostColumn = cursor.getColumnIndex(SHIPPING_COST);
            final int rawOrderTotalColumn = cursor.getColumnIndex(ORDER_TOTAL);
            final int rawShippingFirstNameColumn = cursor.getColumnIndex(SHIPPING_FIRST_NAME);
            final int rawShippingLastNameColumn = cursor.getColumnIndex(SHIPPING_LAST_NAME);
            final int rawShippingAddress1Column = cursor.getColumnIndex(SHIPPING_ADDRESS1);
            final int rawShippingAddress2Column = cursor.getColumnIndex(SHIPPING_ADDRESS2);
            final int rawShippingCityColumn = cursor.getColumnIndex(SHIPPING_CITY);
            final int rawShippingStateColumn = cursor.getColumnIndex(SHIPPING_STATE);
            final int rawShippingZipColumn = cursor.getColumnIndex(SHIPPING_ZIP);
            final int rawStoreAddressColumn = cursor.getColumnIndex(STORE_ADDRESS);
            final int rawStoreCityColumn = cursor.getColumnIndex(STORE_CITY);
            final int rawStoreStateColumn = cursor.getColumnIndex(STORE_STATE);
            final int rawStorePostalColumn = cursor.getColumnIndex(STORE_POSTAL);
            final int rawStoreDistanceColumn = cursor.getColumnIndex(STORE_DISTANCE);
            final int rawStorePhoneColumn = cursor.getColumnIndex(STORE_PHONE);
            final int rawStoreProdUrlColumn = cursor.getColumnIndex(STORE_PRODUCT_URL);

            addToCartResponse = new AddToCartResponse();
            addToCartResponse.setOrderNum(cursor.getString(rawOrderNumColumn));
            addToCartResponse.setOrderDate(cursor.getLong(rawAddedColumn));
            addToCartResponse.setOnline(cursor.getString(rawPurchaseTypeColumn));
            addToCartResponse.setProductTitle(cursor.getString(rawTitleColumn));
            String subtitle = cursor.getString((rawSubtitleColumn));
            addToCartResponse.setItemCost(subtitle.split(",")[0]);
            String merchantName = cursor.getString(rawStoreNameColumn);
            Merchant merchant = getMerchantInfo(FEATURED_MERCHANTS_TABLE, merchantName);
            addToCartResponse.setProductImageUrl(cursor.getString(rawImageUrlColumn));
            addToCartResponse.setStoreName(cursor.getString(rawStoreNameColumn));
            addToCartResponse.setShippingSchedule(cursor.getString(rawShippingColumn));
            addToCartResponse.setSalesTax(cursor.getString(rawSalesTaxColumn));
            addToCartResponse.setShippingCost(cursor.getString(rawShippingCostColumn));
            addToCartResponse.setOrderTotal(cursor.getString(rawOrderTotalColumn));
            addToCartResponse.setShippingFirstName(cursor.getString(rawShippingFirstNameColumn));
            addToCartResponse.setShippingLastName(cursor.getString(rawShippingLastNameColumn));
            addToCartResponse.setShippingAddress1(cursor.getString(rawShippingAddress1Column));
            addToCartResponse.setShippingAddress2(cursor.getString(rawShippingAddress2Column));
            addToCartResponse.setShippingCity(cursor.getString(rawShippingCityColumn));
            addToCartResponse.setShippingState(cursor.getString(rawShippingStateColumn));
            addToCartResponse.setShippingZipcode(cursor.getString(rawShippingZipColumn));
            addToCartResponse.setStoreAddress(cursor.getString((rawStoreAddressColumn)));
            addToCartResponse.setStoreCity(cursor.getString(rawStoreCityColumn));
            addToCartResponse.setStoreState(cursor.getString(rawStoreStateColumn));
            addToCartResponse.setStorePostal(cursor.getString(rawStorePostalColumn));
            addToCartResponse.setStoreDistance(cursor.getString((rawStoreDistanceColumn)));
            addToCartResponse.setStorePhone(cursor.getString(rawStorePhoneColumn));
            addToCartResponse.setStoreProductUrl(cursor.getString(rawStoreProdUrlColumn));
            addToCartResponse.setMerchantId(merchant.getMerchantId());
            cursor.close();
        }
        return addToCartResponse;
    }
}
