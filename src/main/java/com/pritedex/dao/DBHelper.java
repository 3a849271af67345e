/*
 * Opens the SQLite database as a process-wide singleton and hands out one DAO per table, all
 * sharing a single writable connection. init must store a Context before the first getInstance
 * call. That call builds the helper, opens the database (running onCreate or onUpgrade as needed)
 * and then creates the DAOs. close tears all of this down and clears the instance, so the next
 * getInstance reopens the database and builds fresh DAOs.
 */
package com.pritedex.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	/** Database name */
	private static final String DB_NAME = "bps.db";
	/**
	 * Keep incrementing this to ensure database is upgraded when you make
	 * alterations.
	 */
	private static final int DATABASE_VERSION = 4;
	/** Table name for configuration */
	protected static final String SETTINGS_TABLE_NAME = "BPSConfig";
	/** Table name for business cards */
	protected static final String BC_TABLE_NAME = "BPSBusinessCard";
	/** Table name for business card images */
	protected static final String BC_COVER_TABLE_NAME = "BPSBCCover";

	private static Context context = null;
	private static DBHelper instance = null;

	/**
	 * Only stores the context; nothing is opened until getInstance is called.
	 */
	public static void init(Context _context) {
		context = _context;
	}

	/**
	 * Builds the helper on the first call or after close, using the context given to init.
	 */
	public static DBHelper getInstance() {
		if (instance == null)
			instance = new DBHelper(context);
		return instance;
	}

	private final SQLiteDatabase db;

	private BusinessCardDao bcDao;
	private SettingsDao settingsDao;
	private CoverDao coverDao;

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		// Opening here makes SQLiteOpenHelper create or upgrade the schema before any DAO reads
		// the connection through getDb.
		db = getWritableDatabase();
		// Set before the DAOs are built so they receive this helper; getInstance assigns it again
		// once the constructor returns.
		instance = this;

		this.bcDao = new BusinessCardDao(instance);
		this.settingsDao = new SettingsDao(instance);
		this.coverDao = new CoverDao(instance);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the full version-4 schema in one step, so a fresh install never runs onUpgrade.
		String createBusinessCardTable = "create table "+DBHelper.BC_TABLE_NAME+" (id integer primary key autoincrement, "
				+ "group_id integer not null, cover_id integer,"
				+ "name text, surname text, phone1 text, phone2 text, phone3 text, fax text, "
				+ "email text, site text,"
				+ "firm text, position text, country text, city text, specialization text, "
				+ "logo blob, other text,"
				+ "daytime integer, "
				+ "comment text, cover blob, text_color integer, logo_size integer default 100)";
		String createConfigTable = "create table "+DBHelper.SETTINGS_TABLE_NAME+
				" (id integer primary key autoincrement, only_exchange integer not null, wireless_id integer not null"
				+ ", current_my_bc_id integer not null, shared_time integer not null,"
				+ "exported_count integer default 0)";
		String createCoverTable = "create table "+DBHelper.BC_COVER_TABLE_NAME+
				" (id integer primary key autoincrement, cover blob not null)";

		db.execSQL(createBusinessCardTable);
		db.execSQL(createConfigTable);
		db.execSQL(createCoverTable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("DBHelper", "Method onUpgrade called, oldVersion: " + oldVersion + ", newVersion: " + newVersion);
		// The steps are cumulative and ordered by version. From version 1 all three blocks run;
		// from version 3 only the logo_size column is added. A new schema change needs a new block
		// at the end and a higher DATABASE_VERSION.
		if (oldVersion <= 1) {
			db.execSQL("alter table "+DBHelper.BC_TABLE_NAME+" add column daytime integer default 0");
			db.execSQL("alter table "+DBHelper.SETTINGS_TABLE_NAME+" add column exported_count integer default 0");
		}
		if (oldVersion <= 2) {
			db.execSQL("alter table "+DBHelper.BC_TABLE_NAME+" add column cover_id integer default 0");
			db.execSQL("alter table "+DBHelper.BC_TABLE_NAME+" add column cover blob");
			db.execSQL("alter table "+DBHelper.BC_TABLE_NAME+" add column text_color integer default 4294967295");

			String createCoverTable = "create table "+DBHelper.BC_COVER_TABLE_NAME+
					" (id integer primary key autoincrement, cover blob not null)";
			db.execSQL(createCoverTable);
		}
		if (oldVersion <= 3) {
			db.execSQL("alter table "+DBHelper.BC_TABLE_NAME+" add column logo_size integer default 100");
		}
	}

	protected SQLiteDatabase getDb() {
		return db;
	}

	@Override
	public void close() {
		super.close();

		this.bcDao = null;
		this.settingsDao = null;
		this.coverDao = null;

		instance = null;
	}

	public BusinessCardDao getBcDao() {
		return bcDao;
	}

	public SettingsDao getSettingsDao() {
		return settingsDao;
	}

	public CoverDao getCoverDao() {
		return coverDao;
	}

}
