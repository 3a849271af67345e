/*
 * Chooses a card's background bitmap: either a bundled cover drawable picked by index, or the
 * card's own cover bytes when it has its own background and those bytes are present.
 */
package com.pritedex.service;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pritedex.activity.Constants;
import com.pritedex.activity.R;
import com.pritedex.domain.BusinessCard;

public class CoverService {

	public static Bitmap getCoverByIndex(Resources resources, int idx) {

		Bitmap background;

		// Cover drawables occupy consecutive resource ids
		if (idx >= 0 && idx < Constants.COVERS_COUNT) {
			background = BitmapFactory.decodeResource(resources,
					R.drawable.aaabc00 + idx);

		} else {
			// An out-of-range index, such as -1 or COVERS_COUNT, is logged and falls back to the
			// first cover instead of failing.
			Log.d("CoverService","Argument index is incorrect");
			background = BitmapFactory.decodeResource(resources, R.drawable.aaabc00);
			
		}

		return background;
	}

	public static Bitmap getCoverFor(Resources resources, BusinessCard bc) {
		Bitmap background;
		
		// A card flagged as having its own background but holding null cover bytes falls back to
		// its cover index.
		if ((!bc.hasOwnBackground()) || ((bc.hasOwnBackground())&&(bc.getCover()==null))){
			background = CoverService.getCoverByIndex(resources, bc.getCoverIdx());
		} else {
			background = BitmapFactory.decodeByteArray(bc.getCover(), 0, bc
					.getCover().length);
		}
		
		return background;
	
	}


	
}
