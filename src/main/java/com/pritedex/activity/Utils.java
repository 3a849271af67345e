package com.pritedex.activity;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * Helpers shared by the activities
 */
public abstract class Utils {

	/**
	 * Maps a position of an endless gallery to the index in its bitmap array: with 29 covers,
	 * position 293 gives 3.
	 */
	public static int getGalleryIdx(int position, Bitmap[] array) {
		return position % array.length;
	}

	public static String getStringDate(long millis) {
		return DateFormat.getDateInstance().format(new Date(millis));
	}

	public static byte[] getByteArrayFromPng(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}
}
