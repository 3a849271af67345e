/*
 * Caches the single Settings record, stored in the DAO under id 1, in a static field that is
 * loaded on first access. isFirstUse reports whether no record exists yet. getSettings creates and
 * stores a default record with card id 0 when none is found. The display width and height are
 * plain static values that stay -1 until set.
 */
package com.pritedex.service;

import com.pritedex.dao.DBHelper;
import com.pritedex.domain.Settings;

public class SettingsService {

	private static Settings settings = null;
	private static int displayWidth = -1;
	private static int displayHeight = -1;
	
	
	static final private int SETTINGS_ID = 1; 

	/**
	 * A successful load here also fills the cache, so later calls skip the DAO.
	 */
	public static boolean isFirstUse() {
		if (settings==null) {
			settings = DBHelper.getInstance().getSettingsDao().load(SETTINGS_ID);
		}
		
		return settings == null;
	}

	public static Settings getSettings() {
		if (settings != null) {
			return settings;
		} else {
			
			if (settings == null) {
				settings = DBHelper.getInstance().getSettingsDao().load(SETTINGS_ID);
				if (settings == null) {
					settings = new Settings(0);
					storeSettings();
				}
			}
			return settings;
		}
	}

	public static void setSettings(Settings sets) {
		SettingsService.settings = sets;
		storeSettings();
	}
	
	/**
	 * Writes the cached field, so the field must be assigned before this is called.
	 */
	private static void storeSettings() {
		DBHelper.getInstance().getSettingsDao().store(SETTINGS_ID, settings);
	}

	public static int getDisplayWidth() {
		return displayWidth;
	}

	public static void setDisplayWidth(int displayWidth) {
		SettingsService.displayWidth = displayWidth;
	}

	public static int getDisplayHeight() {
		return displayHeight;
	}

	public static void setDisplayHeight(int displayHeigth) {
		SettingsService.displayHeight = displayHeigth;
	}

}
