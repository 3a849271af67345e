/*
 * Renders a business card as a bitmap. generateImg copies the CoverService background onto a new
 * ARGB_8888 bitmap of the same size, and addBcToCanvas then draws the logo and text fields on top.
 * Text is placed top to bottom using a running y coordinate that advances by fixed steps whether
 * or not a field is present, so a missing field leaves a gap rather than moving later lines up.
 * shrinkImage scales any bitmap by a factor.
 */
package com.pritedex.service;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.pritedex.activity.Constants;
import com.pritedex.activity.R;
import com.pritedex.domain.BusinessCard;

public class ImageService {

	public static Bitmap generateImg(Context context, BusinessCard bc) {
		Resources res = context.getResources();

		Bitmap background = CoverService.getCoverFor(res, bc);

		Bitmap result = Bitmap.createBitmap(background.getWidth(), background
				.getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas cs = new Canvas(result);
		cs.drawBitmap(background, 0f, 0f, null);

		addBcToCanvas(context, cs, bc);

		return result;
	}

	private static void addBcToCanvas(Context context, Canvas cs,
			BusinessCard bc) {

		Resources res = context.getResources();

		// Sizes are given in dp and converted to pixels for the device's density; for example,
		// 40dp becomes 80px at density 2.
		float heightFirm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				40f, res.getDisplayMetrics());

		float heightHigh = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				32f, res.getDisplayMetrics());
		
		float heightSmall = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				24f, res.getDisplayMetrics());
		
		float positionSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				28f, res.getDisplayMetrics());

		float indent = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				30f, res.getDisplayMetrics());
		
		Paint paint40 = new Paint();
		paint40.setTextSize(heightFirm);
		paint40.setColor(bc.getTextColor());
		paint40.setStyle(Style.FILL);
		
		Paint paint32 = new Paint();
		paint32.setTextSize(heightHigh);
		paint32.setTypeface(Typeface.DEFAULT_BOLD);
		paint32.setColor(bc.getTextColor());
		paint32.setStyle(Style.FILL);

		Paint paintPosition = new Paint();
		paintPosition.setTextSize(positionSize);
		paintPosition.setColor(bc.getTextColor());
		paintPosition.setStyle(Style.FILL);

		Paint paint24 = new Paint();
		paint24.setTextSize(heightSmall);
		paint24.setColor(bc.getTextColor());
		paint24.setStyle(Style.FILL);

		float x_coord, y_coord;
		// x_finish and y_start stay 0, so the logo is placed one indent from the top-right corner.
		float x_finish = 0f;
		float y_start = 0f;

		
		if (bc.getLogo() != null) {
			Bitmap bitmap_full = BitmapFactory.decodeByteArray(bc.getLogo(), 0,
					bc.getLogo().length);

			Matrix matrix = new Matrix();
			
			// Logo size is a percentage of a 96px base height
			float newsize = bc.getLogoSize()/100f*Constants.LOGO_HEIGHT/bitmap_full.getHeight();
			// Worked example: logo size 50, LOGO_HEIGHT 96 and a 192px-tall image give
			// 50/100*96/192 = 0.25, so the image is drawn 48px tall. The 100f divisor keeps the
			// arithmetic in float.
			matrix.postScale(newsize, newsize);


			Bitmap bitmap = Bitmap.createBitmap(bitmap_full, 0, 0, bitmap_full.getWidth(),
					bitmap_full.getHeight(), matrix, false);
			
			x_coord = cs.getWidth() - bitmap.getWidth() - indent - x_finish;
			y_coord = y_start + indent;

			cs.drawBitmap(bitmap, x_coord, y_coord, null);
		} else {
			// Without a logo, the text starts at the same y, so the layout below does not depend
			// on the logo.
			y_coord = y_start + indent;
		}

		x_coord = indent;
		if (bc.getFirm() != null) {
			// The firm baseline sits one indent below y_coord, which puts it two indents from the
			// top.
			cs.drawText(bc.getFirm(), x_coord, y_coord + indent, paint40);
		}

		// The name row is placed a full LOGO_HEIGHT plus indent lower, whether or not a logo was
		// drawn.
		y_coord += Constants.LOGO_HEIGHT + indent;

		// The surname comes first; a surname without a name is not drawn at all.
		if ((bc.getSurname() != null) && (bc.getName() != null)) {
			cs.drawText(bc.getSurname() + " " + bc.getName(), x_coord, y_coord,
					paint32);
		} else if (bc.getName() != null) {
			cs.drawText(bc.getName(), x_coord, y_coord, paint32);
		}

		y_coord += indent/2 + heightHigh;

		if (bc.getPosition() != null) {
			cs.drawText(bc.getPosition(), x_coord, y_coord, paintPosition);
		}

		y_coord += heightHigh + indent;

		// Both phones share one comma-separated line; if neither is set, nothing is drawn, but the
		// row's space is still used.
		if ((bc.getPhone1() != null) && (bc.getPhone2() != null)) {
			cs.drawText(res.getString(R.string.bc_phone) + " " + bc.getPhone1()
					+ ", " + bc.getPhone2(), x_coord, y_coord, paint24);
		} else if ((bc.getPhone1() == null) && (bc.getPhone2() != null)) {
			cs.drawText(res.getString(R.string.bc_phone) + " " + bc.getPhone2(),
					x_coord, y_coord, paint24);
		} else if ((bc.getPhone1() != null) && (bc.getPhone2() == null)) {
			cs.drawText(res.getString(R.string.bc_phone) + " " + bc.getPhone1(),
					x_coord, y_coord, paint24);
		}

		y_coord += indent;
		if (bc.getFax() != null) {
			cs.drawText(res.getString(R.string.bc_fax) + " " + bc.getFax(),
					x_coord, y_coord, paint24);
		}

		y_coord += indent;
		if (bc.getEmail() != null) {
			cs.drawText(res.getString(R.string.bc_email) + " " + bc.getEmail(),
					x_coord, y_coord, paint24);
		}

		y_coord += indent;
		if (bc.getSite() != null) {
			cs.drawText(res.getString(R.string.bc_site) + " " + bc.getSite(),
					x_coord, y_coord, paint24);
		}

	}

	/**
	 * Both sides are multiplied by koef and truncated, so 0.5 turns 301x200 into 150x100; false
	 * turns off filtering.
	 */
	public static Bitmap shrinkImage(Bitmap bm, float koef) {
		int width = (int) (bm.getWidth() * koef);
		int height = (int) (bm.getHeight() * koef);
		
		return Bitmap.createScaledBitmap(bm, width, height, false);
	}

}
