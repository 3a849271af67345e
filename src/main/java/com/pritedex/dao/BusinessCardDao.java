/*
 * Maps BusinessCard objects to and from rows of the business-card table, using the SQLiteDatabase
 * that DBHelper opened. Writes go through fillContentValues. Reads query with the fields
 * projection and then go through fillBusinessCard, so the two must cover the same columns. Cards
 * are looked up by id or by position, and rows whose group_id equals BusinessCard.getGroupIdMy()
 * are what listAllMy and getCountBcsMy treat as the user's own.
 */
package com.pritedex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pritedex.domain.BusinessCard;

import java.util.ArrayList;

/**
 * Data access for BS cards
 */
public class BusinessCardDao {

	/**
	 * Projection for every query. fillBusinessCard reads cursor columns by their index in this
	 * array, not in the table's declared order (which puts name before surname), so reordering it
	 * means renumbering those reads.
	 */
	private static final String[] fields = new String[] { "id", "group_id", "cover_id",
			"surname", "name", "phone1", "phone2", "phone3", "fax", "email", "site", "firm", 
			"position", "country", "city",
			"specialization", "other", "daytime", "comment", "logo", "cover", "text_color", "logo_size" };

	private final SQLiteDatabase db;

	/**
	 * Borrows the connection DBHelper has already opened; DBHelper builds its DAOs only after
	 * getWritableDatabase returns.
	 */
	protected BusinessCardDao(DBHelper dbHelper) {
		this.db = dbHelper.getDb();
	}

	/**
	 * Leaves out id, so inserts get an autoincrement key and updates never change it.
	 */
	private ContentValues fillContentValues(BusinessCard bc) {
		ContentValues cv = new ContentValues();
		cv.put("group_id", bc.getGroupId());
		cv.put("cover_id", bc.getCoverIdx());
		cv.put("surname", bc.getSurname());
		cv.put("name", bc.getName());
		cv.put("phone1", bc.getPhone1());
		cv.put("phone2", bc.getPhone2());
		cv.put("phone3", bc.getPhone3());
		cv.put("fax", bc.getFax());
		cv.put("email", bc.getEmail());
		cv.put("site", bc.getSite());
		cv.put("firm", bc.getFirm());
		cv.put("position", bc.getPosition());
		cv.put("country", bc.getCountry());
		cv.put("city", bc.getCity());
		cv.put("specialization", bc.getSpecialization());
		cv.put("other", bc.getOther());
		cv.put("daytime", bc.getDaytime());
		cv.put("comment", bc.getComment());
		cv.put("logo", bc.getLogo());
		cv.put("cover", bc.getCover());
		cv.put("text_color", bc.getTextColor());
		cv.put("logo_size", bc.getLogoSize());
		return cv;
	}

	private BusinessCard fillBusinessCard(Cursor bc_cursor) {
		BusinessCard bc = new BusinessCard();
		bc.setId(bc_cursor.getInt(0));
		bc.setGroupId(bc_cursor.getInt(1));
		bc.setCoverIdx(bc_cursor.getInt(2));
		bc.setSurname(bc_cursor.getString(3));
		bc.setName(bc_cursor.getString(4));
		bc.setPhone1(bc_cursor.getString(5));
		bc.setPhone2(bc_cursor.getString(6));
		bc.setPhone3(bc_cursor.getString(7));
		bc.setFax(bc_cursor.getString(8));
		bc.setEmail(bc_cursor.getString(9));
		bc.setSite(bc_cursor.getString(10));
		bc.setFirm(bc_cursor.getString(11));
		bc.setPosition(bc_cursor.getString(12));
		bc.setCountry(bc_cursor.getString(13));
		bc.setCity(bc_cursor.getString(14));
		bc.setSpecialization(bc_cursor.getString(15));
		bc.setOther(bc_cursor.getString(16));
		bc.setDaytime(bc_cursor.getLong(17));
		bc.setComment(bc_cursor.getString(18));
		bc.setLogo(bc_cursor.getBlob(19));
		bc.setCover(bc_cursor.getBlob(20));
		bc.setTextColor(bc_cursor.getInt(21));
		bc.setLogoSize(bc_cursor.getInt(22));
		return bc;
	}

	/**
	 * Accepts only cards whose isNew() is true. Returns the new row id cast to int;
	 * SQLiteDatabase.insert gives -1 when the insert fails.
	 */
	public int insert(BusinessCard bc) {
		if (!bc.isNew()) {
			throw new IllegalArgumentException("Argument bc is incorrect");
		}

		return (int) db.insert(DBHelper.BC_TABLE_NAME, null,
				fillContentValues(bc));
	}

	/**
	 * Rewrites every column except id in the row whose id equals bc.getId(). Cards reporting
	 * isNew() are rejected.
	 */
	public void update(BusinessCard bc) {
		if (bc.isNew()) {
			throw new IllegalArgumentException("Argument bc is incorrect");
		}

		db.update(DBHelper.BC_TABLE_NAME, this.fillContentValues(bc), "id="
				+ bc.getId(), null);
	}

	/**
	 * Get business card by unique business card id
	 */
	public BusinessCard fetch(long bcId) {
		BusinessCard bc = null;
		Cursor bc_cursor = db.query(DBHelper.BC_TABLE_NAME, fields, "id="
				+ bcId, null, null, null, null);
		if (bc_cursor.moveToFirst()) {
			bc = fillBusinessCard(bc_cursor);
		}
		bc_cursor.close();
		return bc;
	}

	/**
	 * The selection is placed after WHERE, so the query reads WHERE id LIMIT 1 OFFSET idx. Rows
	 * with a nonzero id pass, idx of them are skipped, and the next one is returned. For example,
	 * idx 2 gives the third row the query yields. The result is null once idx runs past the end.
	 */
	public BusinessCard fetchByIdx(int idx) {
		BusinessCard bc = null;
		Cursor bc_cursor = db.query(DBHelper.BC_TABLE_NAME, fields, "id LIMIT 1 OFFSET "
				+ idx, null, null, null, null);
		if (bc_cursor.moveToFirst()) {
			bc = fillBusinessCard(bc_cursor);
		}
		bc_cursor.close();
		return bc;
	}

	/**
	 * Delete BusinessCard
	 * 
	 * @param bc_id
	 * @return 1 if deleted
	 */
	public int delete(long bc_id) {
		return db.delete(DBHelper.BC_TABLE_NAME,
				"id=" + bc_id, null);
	}

	/**
	 * Finds the card at position idx with fetchByIdx, then deletes that card by its id and returns
	 * the count of deleted rows.
	 */
	public int deleteByIdx(int idx) {
		BusinessCard bc = this.fetchByIdx(idx);
		return this.delete(bc.getId());
	}

	/**
	 * Returns the user's own cards in ascending id order, or an empty list (not null) when there
	 * are none.
	 */
	public ArrayList<BusinessCard> listAllMy() {
		ArrayList<BusinessCard> ret = new ArrayList<BusinessCard>();
	    Cursor cursor = db.query(DBHelper.BC_TABLE_NAME, fields, "group_id="+BusinessCard.getGroupIdMy(),
	    		 null, null, null, "id");
	    if (cursor.moveToFirst()) {
		    do {
				BusinessCard bc = fillBusinessCard(cursor);
				ret.add(bc);
		    } while (cursor.moveToNext());
	    }
		cursor.close();
		return ret;
	}

	public ArrayList<BusinessCard> listAll() {
		ArrayList<BusinessCard> ret = new ArrayList<BusinessCard>();
	    Cursor cursor = db.query(DBHelper.BC_TABLE_NAME, fields, null, null, null, null, "id");
	    if (cursor.moveToFirst()) {
		    do {
				BusinessCard bc = fillBusinessCard(cursor);
				ret.add(bc);
		    } while (cursor.moveToNext());
	    }

	    if (cursor != null && !cursor.isClosed()) {
	    	cursor.close();
	    }

	    return ret;
	}

	/**
	 * count(*) always yields exactly one row, so moveToFirst needs no check.
	 */
	public long getCountBcs() {
		Cursor cursor = db.rawQuery("select count(*) from "+DBHelper.BC_TABLE_NAME, null);
		cursor.moveToFirst();
		long ret = cursor.getLong(0);
		cursor.close();
		return ret;
	}

	public long getCountBcsMy() {
		Cursor cursor = db.rawQuery("select count(*) from "+DBHelper.BC_TABLE_NAME+" where group_id="+BusinessCard.getGroupIdMy(), null);
		cursor.moveToFirst();
		long ret = cursor.getLong(0);
		cursor.close();
		return ret;
	}
	
}
