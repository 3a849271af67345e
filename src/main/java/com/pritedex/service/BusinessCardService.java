/*
 * Static helpers that move business cards between callers and the DAO reached through DBHelper.
 * The user's own current card is found through the id kept by SettingsService, and addMyBC updates
 * that id after each insert, so later getMyCurrentBC calls return the new card. Other cards get a
 * new id, the default group and a timestamp before insert. getByParams looks for a stored card
 * with the same name, surname, firm and position.
 */
package com.pritedex.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pritedex.activity.Constants;
import com.pritedex.dao.DBHelper;
import com.pritedex.domain.BusinessCard;
import com.pritedex.domain.Settings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class BusinessCardService {

	public static BusinessCard getMyCurrentBC() {
		return DBHelper.getInstance().getBcDao()
				.fetch(SettingsService.getSettings().getCurrentMyBCId());
	}

	/**
	 * Prepares the current own card for sending: the comment is blanked and a new id is assigned
	 * before any cover is re-encoded as JPEG at SEND_IMG_QUALITY.
	 */
	public static BusinessCard getMyCurrentBCForSending(Context context) {
		BusinessCard outCard = BusinessCardService.getMyCurrentBC();
		outCard.setComment("");
		outCard.setNewId();

		if (outCard.hasOwnBackground()) {

			// Recompress the custom cover to keep the outgoing card small
			Bitmap bitmap = BitmapFactory.decodeByteArray(outCard.getCover(), 0,
					outCard.getCover().length);

			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, Constants.SEND_IMG_QUALITY, blob);

			outCard.setCover(blob.toByteArray());
		}

		return outCard;
	}

	public static long addMyBC(BusinessCard bc) {
		bc.setMyGroupId();
		bc.setDaytime(System.currentTimeMillis());

		// The id returned by insert becomes the current own card id and is persisted at once
		// through setSettings.
		int myBCid = DBHelper.getInstance().getBcDao().insert(bc);

		Settings settings = SettingsService.getSettings();
		settings.setCurrentMyBCId(myBCid);
		SettingsService.setSettings(settings);

		return myBCid;
	}

	public static long addBC(BusinessCard bc) {
		bc.setNewId();
		bc.setDefaultGroupId();
		bc.setDaytime(System.currentTimeMillis());

		return DBHelper.getInstance().getBcDao().insert(bc);
	}

	public static BusinessCard getByParams(BusinessCard bc) {
		ArrayList<BusinessCard> arr = DBHelper.getInstance().getBcDao()
				.listAll();

		Iterator<BusinessCard> iterator = arr.iterator();
		while (iterator.hasNext()) {
			BusinessCard b = iterator.next();
			// A field matches when both values are null or both are non-null and equal, and all
			// four fields must match; a null name matches only a stored null name, not an empty
			// string.
			if ((((bc.getName() == null) && (b.getName() == null)) || ((bc
					.getName() != null && b.getName() != null) && (bc.getName()
					.equals(b.getName()))))
					&& (((bc.getSurname() == null) && (b.getSurname() == null)) || ((bc
							.getSurname() != null && b.getSurname() != null) && (bc
							.getSurname().equals(b.getSurname()))))
					&& (((bc.getFirm() == null) && (b.getFirm() == null)) || ((bc
							.getFirm() != null && b.getFirm() != null) && (bc
							.getFirm().equals(b.getFirm()))))
					&& (((bc.getPosition() == null) && (b.getPosition() == null)) || ((bc
							.getPosition() != null && b.getPosition() != null) && (bc
							.getPosition().equals(b.getPosition()))))) {
				// The first match in listAll order is returned; null means no stored card matched.
				return b;
			}
		}
		return null;
	}

}
