/*
 * Stores cover images as blobs in the cover table and reads them back by id or by position,
 * through the connection DBHelper opened. Each row holds only an autoincrement id and the cover
 * bytes.
 */
package com.pritedex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Data access for BS covers
 */
public class CoverDao {

	private static final String[] fields = new String[] { "id", "cover" };

	private final SQLiteDatabase db;

	protected CoverDao(DBHelper dbHelper) {
		this.db = dbHelper.getDb();
	}

    protected static ContentValues fillContentValues(byte[] cover) {
        ContentValues cv = new ContentValues();
        cv.put("cover", cover);
        return cv;
    }

    public void insert(byte[] cover) {
        db.insert(DBHelper.BC_COVER_TABLE_NAME, null, CoverDao.fillContentValues(cover));
    }

	/**
	 * Get blob by unique image id
	 */
	public byte[] fetch(long coverId) {
		byte[] ret = null;
		Cursor bc_cursor = db.query(DBHelper.BC_COVER_TABLE_NAME, fields, "id="
				+ coverId, null, null, null, null);
		if (bc_cursor.moveToFirst()) {
			// Column 1 of the projection is the cover blob. Null is returned when no row has that
			// id.
			ret = bc_cursor.getBlob(1);
		}
		bc_cursor.close();
		return ret;
	}

	/**
	 * Uses the same WHERE id LIMIT 1 OFFSET idx selection as the card DAO, but returns the id of
	 * the row it finds rather than its bytes, so the result can be passed to fetch.
	 */
	public long fetchByIdx(int idx) {
		Long ret = null;
		Cursor bc_cursor = db.query(DBHelper.BC_COVER_TABLE_NAME, fields, "id LIMIT 1 OFFSET "
				+ idx, null, null, null, null);
		if (bc_cursor.moveToFirst()) {
			ret = bc_cursor.getLong(0);
		}
		bc_cursor.close();
		return ret;
	}

	public long getCountCovers() {
		Cursor cursor = db.rawQuery("select count(*) from "+DBHelper.BC_COVER_TABLE_NAME, null);
		cursor.moveToFirst();
		long ret = cursor.getLong(0);
		cursor.close();
		return ret;
	}
	
}
