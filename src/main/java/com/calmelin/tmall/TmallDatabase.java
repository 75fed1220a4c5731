/*
 * Caches two JSON responses fetched over HTTPS, a place list and an alias list, in the SQLite
 * database TmallData.db and turns them into lists of names. getPlaces and getAliases first read
 * the cached row. A row younger than cacheDays is parsed and handed to the ListCallback directly;
 * otherwise a GET is issued, and when the response reports success the raw text is inserted or
 * updated, then parsed and delivered from the request callback. getAliases also runs the alias
 * data through buildDeviceNames, which picks names by vendor and type codes. Each read and write
 * opens and closes its own database handle.
 */
package com.calmelin.tmall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calmelin.net.http.HttpsRequest;
import com.calmelin.utils.DateUtils;
import com.quanma.smarthome.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TmallDatabase extends SQLiteOpenHelper {
	private final String placeListUrl = "https://open.bot.tmall.com/oauth/api/placelist";
	private final String aliasListUrl = "https://open.bot.tmall.com/oauth/api/aliaslist";
	
	private final String emptyPlace = "";
	private final String emptyAlias = "";
	
	/**
	 * Cache lifetime in days, compared against an elapsed age that is rounded up.
	 */
	private final byte cacheDays = 7;
	
	private Context ctx;
	
	/**
	 * Receives the names, or null when the fetch fails or its response cannot be parsed.
	 */
	public interface ListCallback {
		public void onResult(ArrayList<String> output);
	}
	
	public TmallDatabase(Context context) {
		// Schema version 1; onCreate builds both tables the first time the database opens.
		super(context, "TmallData.db", null, 1);
		this.ctx = context;
	}
	
	/**
	 * Returns the cached alias text when fresh, emptyAlias when stale, and null when no row
	 * exists; getAliases inserts on null and updates otherwise.
	 */
	private String readAlias() {
		SQLiteDatabase db = this.getReadableDatabase();
		
		String result = null;
		
		Cursor cursor = db.query("TmallAlias", //table
				new String[] {"time", "alias"}, //getColumn
				emptyPlace, //selection
				null, //selectionArgs: the selection has no parameter
				null, //group by.
				null, //having.
				null); //order by.
		
		// Only the first row returned is used.
		if (cursor.moveToNext()) {
			Long time = cursor.getLong(cursor.getColumnIndex("time"));
			// Age is rounded up to whole days: 36 hours is 129,600,000 ms, or 1.5 days, which
			// becomes 2. Anything over six days rounds to 7 or more and counts as stale.
			int days = (int) Math.ceil(Long.valueOf(DateUtils.currentTimeMillis() - time) * 1.0 / 3600000 / 24);
			
			if (days < cacheDays) { //Use cached data.
				result = cursor.getString(cursor.getColumnIndex("alias"));
			} else { //Request internet to retrieve fresh data.
				result = emptyAlias;
			}
		} else { //has not cached data.
			result = null;
		}
		
		// Cursor and database are both closed before returning, so each call reopens the database.
		cursor.close();
		db.close();
		
		return result;
	}
	
	/**
	 * Stores the raw response with the current time; a -1 from insert is reported as false.
	 */
	private boolean insertAlias(String value) {
		SQLiteDatabase db = getWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put("", 0);
		values.put("time", DateUtils.currentTimeMillis());
		values.put("alias", value);
		
		long id = db.insert("TmallAlias", null, values);
		db.close();
		
		return id == -1 ? false : true;
	}
	
	/**
	 * Overwrites the cached text and refreshes its time, so the row counts as fresh again.
	 */
	private boolean updateAlias(String value) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("time", DateUtils.currentTimeMillis());
		values.put("alias", value);
		
		String[] args = {String.valueOf(0)};
		int id = db.update("TmallAlias", values, emptyPlace, args);
		db.close();
		
		return id == -1 ? false : true;
	}
	
	/**
	 * Same rule as readAlias, applied to the place table: fresh text, emptyPlace when stale, null
	 * when no row exists.
	 */
	private String readPlace() {
		SQLiteDatabase db = this.getReadableDatabase();
		
		String result = null;
		
		Cursor cursor = db.query("TmallPlace", //table
				new String[] {"time", "place"}, //getColumn
				emptyPlace, //selection
				null, //selectionArgs: the selection has no parameter
				null, //group by.
				null, //having.
				null); //order by.
		
		if (cursor.moveToNext()) {
			Long time = cursor.getLong(cursor.getColumnIndex("time"));
			int days = (int) Math.ceil(Long.valueOf(DateUtils.currentTimeMillis() - time) * 1.0 / 3600000 / 24);
			
			if (days < cacheDays) { //Use cached data.
				result = cursor.getString(cursor.getColumnIndex("place"));
			} else { //Request internet to retrieve fresh data.
				result = emptyPlace;
			}
		} else { //has not cached data.
			result = null;
		}
		
		cursor.close();
		db.close();
		
		return result;
	}
	
	/**
	 * Place counterpart of insertAlias, stamped with the current time.
	 */
	private boolean insertPlace(String value) {
		SQLiteDatabase db = getWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put("", 0);
		values.put("time", DateUtils.currentTimeMillis());
		values.put("place", value);
		
		long id = db.insert("TmallPlace", null, values);
		db.close();
		
		return id == -1 ? false : true;
	}
	
	private boolean updatePlace(String value) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("time", DateUtils.currentTimeMillis());
		values.put("place", value);
		
		String[] args = {String.valueOf(0)};
		int id = db.update("TmallPlace", values, emptyPlace, args);
		db.close();
		
		return id == -1 ? false : true;
	}
	
	/**
	 * Delivers names synchronously from a fresh cache, or later from the request callback after a
	 * fetch.
	 */
	public void getPlaces(final ListCallback callback) {
		final String place = readPlace();
		
		// Cached text is expected to be a JSON object whose data array holds the place names as
		// strings.
		if (place != null && !place.equals("")) {
			// On a cache hit with no callback nothing happens; a parse error is printed and the
			// callback is not called.
			if (callback != null) {
				try {
					JSONObject jsonObject = new JSONObject(place);
					JSONArray placesArray = jsonObject.getJSONArray("data");
					ArrayList<String> names = new ArrayList<String>();
					for (int i = 0; i < placesArray.length(); i++) {
						names.add(placesArray.getString(i));
					}
					callback.onResult(names);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// Runs when the cache is missing or stale.
			HttpsRequest task = new HttpsRequest("GET", new HttpsRequest.HttpsCallback() {
				
				@Override
				public void onResult(boolean success, String output) {
					if (!success || output == null) {
						callback.onResult(null);
					} else {						
						try {
							JSONObject jsonObject = new JSONObject(output);
							String isSuccess = jsonObject.getString("success");
				            // Only the exact strings true or TRUE count as success; any other
				            // value stores nothing and leaves the callback uncalled.
				            if (isSuccess.equals("true") || isSuccess.equals("TRUE")) {
				            	// A null read means no row exists yet, so the response is
				            	// inserted; a stale row is updated instead.
				            	if (place == null) {
				            		insertPlace(output);
				            	} else {
				            		updatePlace(output);
				            	}
				            	
					            // The response is stored before data is read, so a success
					            // response with no data array is still cached while the callback
					            // receives null.
					            JSONArray placesArray = jsonObject.getJSONArray("data");
					            ArrayList<String> names = new ArrayList<String>();
					            for (int i = 0; i < placesArray.length(); i++) {
					            	names.add(placesArray.getString(i));
					            }
					            callback.onResult(names);
				            }
				            
						} catch (Exception e) {
							// JSON errors, including a missing success field, are reported as
							// null.
							e.printStackTrace();
							callback.onResult(null);
						}
					}
				}
			});
			
			// The result arrives through the request callback, not from this method.
			task.execute(new String[] {placeListUrl});
		}
	}

	/**
	 * vendor and type choose which names buildDeviceNames returns; the alias data is handled the
	 * same way whether it comes from the cache or the network.
	 */
	public void getAliases(final short vendor, final short type, final ListCallback callback) {
		final String alias = readAlias();
		
		if (alias != null && !alias.equals("")) {
			if (callback != null) {
				try {
					JSONObject jsonObject = new JSONObject(alias);
					// data is read back from its string form, so it may hold a JSON array or a
					// string of JSON array text.
					JSONArray aliasArray = new JSONArray(jsonObject.getString("data"));
					ArrayList<String> names = buildDeviceNames(vendor, type, aliasArray);
					callback.onResult(names);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			HttpsRequest task = new HttpsRequest("GET", new HttpsRequest.HttpsCallback() {
				
				@Override
				public void onResult(boolean success, String output) {
					if (!success || output == null) {
						callback.onResult(null);
					} else {
						try {
							JSONObject jsonObject = new JSONObject(output);
							String isSuccess = jsonObject.getString("success");
				            if (isSuccess.equals("true") || isSuccess.equals("TRUE")) {
				            	if (alias == null) {
				            		insertAlias(output);
				            	} else {
				            		updateAlias(output);
				            	}
				            	
					            JSONArray aliasArray = new JSONArray(jsonObject.getString("data"));
					            ArrayList<String> names = buildDeviceNames(vendor, type, aliasArray);
					            callback.onResult(names);
				            }
						} catch (Exception e) {
							e.printStackTrace();
							callback.onResult(null);
						}
					}
				}
			});
			
			task.execute(new String[] {aliasListUrl});
		}
	}
	
	/**
	 * Returns a list that may be empty; an exception partway through leaves the names collected so
	 * far.
	 */
	private ArrayList<String> buildDeviceNames(short vendor, short type, JSONArray aliasArray) {
		ArrayList<String> names = new ArrayList<String>();
		
		try {	
			// For vendors 5 and 7 the names come from string resources chosen by type; an unlisted
			// type yields an empty list.
			if (vendor == 5) {
				switch (type) {
				case 7: //Human body detector.
					names.add(ctx.getResources().getString(R.string.body_sensor));
					names.add(ctx.getResources().getString(R.string.human_body_detector));
					break;
					
				case 6: //Door sensor.
					names.add(ctx.getResources().getString(R.string.door_sensor));
					names.add(ctx.getResources().getString(R.string.rf_doorwind));
					break;
					
				case 8: //Infrared detector.
					names.add(ctx.getResources().getString(R.string.infrared_detector));
					break;
				}
			} else if (vendor == 7) {
				switch (type) {
				case 11: //Smoke detector.
					names.add(ctx.getResources().getString(R.string.smoke_detector));
					names.add(ctx.getResources().getString(R.string.smoke_alarm));
					break;
					
				case 10: //Natural gas detector.
					names.add(ctx.getResources().getString(R.string.natural_gas_detector));
					names.add(ctx.getResources().getString(R.string.gas_detector));
					break;
					
				case 12: //Water immersion detector.
					names.add(ctx.getResources().getString(R.string.water_immersion_detector));
					break;	
				}
			} else if (vendor == 8) {
				// Vendors 8, 9 and 30 use fixed resource names whatever the type.
				names.add(ctx.getResources().getString(R.string.remote_control));
			} else if (vendor == 9) {
				names.add(ctx.getResources().getString(R.string.audible_visual_alarm));
				names.add(ctx.getResources().getString(R.string.warner));
			} else if (vendor == 30) {
				names.add(ctx.getResources().getString(R.string.SOS));
			} else { //Names come from the alias list.
				// Every alias entry is scanned, and each one whose key matches the vendor's
				// accepted keys adds all strings in its value array; vendors other than 1, 2, 22
				// and 4 match nothing here.
				for (int i = 0; i < aliasArray.length(); i++) {
					JSONObject aliasObject = aliasArray.getJSONObject(i);
					String value = aliasObject.getString("key");
	            	
					if (vendor == 1 && (value.equals("") || 
							value.equals("智能场景开关") ||
							value.equals(""))) {
						JSONArray valueNames = aliasObject.getJSONArray("value");
						for (int j = 0; j < valueNames.length(); j++) {
							// The cast expects strings; any other element type throws and ends the
							// scan with the names gathered so far.
							names.add((String)valueNames.get(j));
						}
					} else if ((vendor == 2 || vendor == 22) && value.equals("")) {
						JSONArray valueNames = aliasObject.getJSONArray("value");
						for (int j = 0; j < valueNames.length(); j++) {
							names.add((String)valueNames.get(j));
						}
					} else if (vendor == 4 && value.equals("")) {
						JSONArray valueNames = aliasObject.getJSONArray("value");
						for (int j = 0; j < valueNames.length(); j++) {
							names.add((String)valueNames.get(j));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return names;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table holds an integer id key, a time stamp and the raw JSON text.
		db.execSQL("create table TmallAlias (id integer primary key, time long, alias text)");
		db.execSQL("create table TmallPlace (id integer primary key, time long, place text)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
