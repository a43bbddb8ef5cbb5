package com.ebay.redlaser.instore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Aisle411DbHelper {
	SQLiteDatabase mDb;
	
	public Aisle411DbHelper(Context context){
        String databaseDir = Aisle411MapActivity.getAisle411DbFile(context); // database file name
        // Opens the existing database file that the map screen downloaded. Without a create flag,
        // a missing file makes this throw rather than leave mDb null.
        mDb = SQLiteDatabase.openDatabase(databaseDir,  null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}
	
	public Cursor getProductSuggestions(String productName){
		Cursor cursor = null;
		if (mDb != null){
			String query = "SELECT id as _id, name as name, category as category, subcategory as subcategory FROM PRODUCTS WHERE name LIKE ?";
			// The term is wrapped in % so it matches anywhere in the name. A % or _ typed by the
			// user also acts as a wildcard. The caller owns and must close the cursor.
			cursor = mDb.rawQuery(query, new String[] {"%" + productName + "%"});
		}
		return cursor;
	}
}
