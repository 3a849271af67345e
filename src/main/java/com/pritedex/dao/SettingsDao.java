/*
 * Saves and loads a row of the config table keyed by id. From a Settings object it keeps only
 * getCurrentMyBCId and builds a new Settings from that column alone.
 */
package com.pritedex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pritedex.domain.Settings;

/**
 * 
 * Data access for Settings
 * 
 */
public class SettingsDao {
	
	private static final String [] fields = new String[] {"only_exchange", "wireless_id", 
		"current_my_bc_id", "shared_time", "exported_count" };

	private final SQLiteDatabase db;
	
	protected SettingsDao(DBHelper dbHelper) {
		this.db = dbHelper.getDb();
	}

	/**
	 * Every other column is written as 0, so each store resets whatever they held.
	 */
	private ContentValues fillContentValues(Settings settings) {
		ContentValues cv = new ContentValues();
		cv.put("only_exchange", 0);
		cv.put("wireless_id", 0);
		cv.put("current_my_bc_id", settings.getCurrentMyBCId());
		cv.put("shared_time", 0);
		cv.put("exported_count", 0);

		return cv;
	}

	/**
	 * Inserts when load finds no row with that id, letting autoincrement choose the new id.
	 * Otherwise it updates the row whose id equals userId.
	 */
	public void store(int userId, Settings settings) {
		Log.d("SettingsDao", "store()");
		if (load(userId) == null) {
			db.insert(DBHelper.SETTINGS_TABLE_NAME, null, fillContentValues(settings));
		} else {
			db.update(DBHelper.SETTINGS_TABLE_NAME, this.fillContentValues(settings), "id="	+ userId, null);
		}
	}

	public Settings load(int userId) {
		Log.d("SettingsDao", "load()");
		Settings ret = null;
		
		Cursor c = db.query(DBHelper.SETTINGS_TABLE_NAME, fields, "id=" + userId, null, null, null, null);

		if (c.moveToFirst()) {
			// Only index 2 of the projection, current_my_bc_id, is read into Settings.
			ret = new Settings(c.getInt(2));
		} 

		c.close();
		return ret;
	}

}
