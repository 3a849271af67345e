/*
 * Lets the user view or edit one business card. onCreate binds the views and calls fillIn, which
 * loads the card from the launching intent, or builds a new one, into the form and the cover
 * gallery. Save runs fillout to copy the form back into the card and returns it as the activity
 * result. Logo and own-cover images come from a file dialog through onFileSelected and are kept as
 * compressed bytes. isOneCover, galleryIdx and bitmapArray together track whether the gallery
 * shows the stock covers or a single own cover.
 */
package com.pritedex.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.Toast;

import com.pritedex.dao.DBHelper;
import com.pritedex.domain.BusinessCard;

import de.devmil.common.ui.color.ColorSelectorDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Acts as the listener for its own buttons, the file dialog, gallery selection and the background
 * radio group, so every callback reads and writes the same fields below.
 */
public class BusinessCardActivity extends Activity implements View.OnClickListener,
		OpenFileDialog.OnFileSelectedListener, AdapterView.OnItemSelectedListener,
		RadioGroup.OnCheckedChangeListener {
	private TableRow logoRow;
	private TableRow textRow;
	private EditText logoSize;
	private ImageView imageLogo;
	private EditText editSurname;
	private EditText editName;
	private EditText editPhone1;
	private EditText editPhone2;
	private EditText editPhone3;
	private EditText editFax;
	private EditText editEmail;
	private EditText editSite;
	private EditText editFirm;
	private EditText editPosition;
	private EditText editCountry;
	private EditText editCity;
	private EditText editSpecialization;
	private EditText editOther;
	private EditText editDate;
	private EditText editComment;
	private EditText textColor;
	private Gallery galleryCover;
	private RadioButton radioGallery;
	private RadioButton radioOwn;
	private RadioGroup radioBackground;
	/**
	 * Compressed logo bytes, or null when there is no logo; fillout writes this into the card, so
	 * clearing it here removes the logo on save.
	 */
	private byte[] logoBuffer;
	private BusinessCard bc;
	/**
	 * Bitmaps handed to the gallery adapter: one slot in own-cover mode, Constants.COVERS_COUNT
	 * slots in stock-cover mode; its length is also what onItemSelected maps positions against.
	 */
	private Bitmap[] bitmapArray;
	private byte[] coverBuffer;
	/**
	 * Selected cover as an index into bitmapArray, not a raw gallery position; it is always 0 in
	 * own-cover mode.
	 */
	private int galleryIdx;
	/**
	 * Text colour chosen so far; it starts from the card and is written back only by fillout.
	 */
	private int currentColor;

	/**
	 * True while the gallery shows a single own or inherited cover, false while it shows the stock
	 * covers; fillout uses it to decide what cover data to store.
	 */
	private boolean isOneCover = false;
	/**
	 * Routes the next onFileSelected call to the cover branch instead of the logo branch; it is
	 * set just before the cover file dialog opens.
	 */
	private boolean isCoverSelecting = false;

	/**
	 * Must run after all view fields are bound in onCreate, since it writes into every one of
	 * them.
	 */
	private void fillIn() {
		// A missing card extra yields null, which means a new card built from the phone's
		// telephony and account data.
		bc = (BusinessCard) getIntent().getExtras().get(
				BusinessCard.class.getName());
		if (bc == null) {
			TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			Account[] accounts = AccountManager.get(getApplicationContext())
					.getAccounts();
			bc = new BusinessCard(tMgr, accounts);
		}
		editSurname.setText(bc.getSurname());
		editName.setText(bc.getName());
		editPhone1.setText(bc.getPhone1());
		editPhone2.setText(bc.getPhone2());
		editPhone3.setText(bc.getPhone3());
		editFax.setText(bc.getFax());
		editEmail.setText(bc.getEmail());
		editSite.setText(bc.getSite());
		editFirm.setText(bc.getFirm());
		editPosition.setText(bc.getPosition());
		editCountry.setText(bc.getCountry());
		editCity.setText(bc.getCity());
		editSpecialization.setText(bc.getSpecialization());
		editOther.setText(bc.getOther());
		editComment.setText(bc.getComment());
		// A daytime of 0 is treated as unset and replaced by the current time, so the date field
		// and the saved card always carry a time.
		if (bc.getDaytime() == 0) {
			bc.setDaytime(System.currentTimeMillis());
		}
		editDate.setText(Utils.getStringDate(bc.getDaytime()));
		logoBuffer = bc.getLogo();
		coverBuffer = bc.getCover();

		logoSize.setText(String.valueOf(bc.getLogoSize()));
		// With a logo the logo row and size field are shown and enabled; without one the text row
		// shows instead and the size cannot be edited.
		if (logoBuffer != null) {
			imageLogo.setImageBitmap(BitmapFactory.decodeByteArray(logoBuffer,
					0, logoBuffer.length));
			logoRow.setVisibility(View.VISIBLE);
			textRow.setVisibility(View.GONE);

			logoSize.setEnabled(true);
		} else {
			logoRow.setVisibility(View.GONE);
			textRow.setVisibility(View.VISIBLE);
			logoSize.setEnabled(false);
			findViewById(R.id.btnDelete).setEnabled(false);
		}
		currentColor = bc.getTextColor();
		textColor.setBackgroundColor(currentColor);
		textColor.setEnabled(false);
		findViewById(R.id.btnDelete).setEnabled(false);
		((Button) findViewById(R.id.btnChange))
				.setWidth(findViewById(R.id.btnBrowse).getWidth());

		editDate.setEnabled(false);

		// A card for which isMy() is false is read-only: every field and image button is disabled,
		// so only the comment and the buttons left enabled can change it.
		if (!bc.isMy()) {
			editSurname.setEnabled(false);
			editName.setEnabled(false);
			editPhone1.setEnabled(false);
			editPhone2.setEnabled(false);
			editPhone3.setEnabled(false);
			editFax.setEnabled(false);
			editEmail.setEnabled(false);
			editSite.setEnabled(false);
			editFirm.setEnabled(false);
			editPosition.setEnabled(false);
			editCountry.setEnabled(false);
			editCity.setEnabled(false);
			editSpecialization.setEnabled(false);
			editOther.setEnabled(false);
			imageLogo.setEnabled(false);
			logoSize.setEnabled(false);

			findViewById(R.id.btnBrowse).setEnabled(false);
			findViewById(R.id.btnDelete1).setEnabled(false);
			findViewById(R.id.btnBrowse1).setEnabled(false);
			findViewById(R.id.btnChange).setEnabled(false);
		}
		// A card that is not the user's, or that has its own background, shows just one cover; for
		// a card that is not the user's the radio group is hidden, so the cover cannot be
		// switched.
		if (!bc.isMy() || bc.hasOwnBackground()) {
			isOneCover = true;
			galleryIdx = 0;
			bitmapArray = new Bitmap[1];
			galleryCover.setAdapter(new GalleryImageAdapter(this, bitmapArray,
					1, true, isOneCover, bc));
			if (!bc.isMy()) {
				radioBackground.setVisibility(View.GONE);
			} else {
				radioOwn.setChecked(true);
			}
			galleryCover.setOnItemSelectedListener(this);
			galleryCover.setSelection(galleryIdx);
		} else {
			isOneCover = false;
			galleryIdx = bc.getCoverIdx();
			// Stock-cover mode: the adapter gets Integer.MAX_VALUE as its count while bitmapArray
			// holds only COVERS_COUNT slots.
			bitmapArray = new Bitmap[Constants.COVERS_COUNT];
			galleryCover.setAdapter(new GalleryImageAdapter(this, bitmapArray,
					Integer.MAX_VALUE, true, isOneCover, bc));
			radioGallery.setChecked(true);
			galleryCover.setOnItemSelectedListener(this);
			// The start position is the stored index offset by whole cycles of the array length;
			// for example, with 10 covers and 5 cycles, index 3 selects position 53.
			galleryCover.setSelection(bitmapArray.length * Constants.GALLERY_CYCLES + galleryIdx);
		}
	}

	/**
	 * Turns a blank or whitespace-only field into null rather than an empty string, so the card
	 * stores null for fields left empty.
	 */
	private String strip(EditText editText) {
		String str = editText.getText().toString().trim();
		if (str.length() == 0) {
			str = null;
		}
		return str;
	}

	/**
	 * The own cover keeps its image bytes. Choosing a gallery cover stores only the index and
	 * drops any own image. Someone else's card keeps the cover it came with.
	 */
	private void fillout() {
		// Someone else's card with one cover matches neither branch, so its cover fields stay as
		// loaded.
		if (isOneCover && bc.isMy()) {
			bc.setOwnCoverIdx();
			bc.setCover(coverBuffer);
		} else if (!isOneCover) {
			bc.setCoverIdx(galleryIdx);
			bc.setCover(null);
		}
		bc.setSurname(strip(editSurname));
		bc.setName(strip(editName));
		bc.setPhone1(strip(editPhone1));
		bc.setPhone2(strip(editPhone2));
		bc.setPhone3(strip(editPhone3));
		bc.setFax(strip(editFax));
		bc.setEmail(strip(editEmail));
		bc.setSite(strip(editSite));
		bc.setFirm(strip(editFirm));
		bc.setPosition(strip(editPosition));
		bc.setCountry(strip(editCountry));
		bc.setCity(strip(editCity));
		bc.setSpecialization(strip(editSpecialization));
		bc.setOther(strip(editOther));
		bc.setComment(strip(editComment));
		bc.setLogo(logoBuffer);
		bc.setTextColor(currentColor);

		int logoPercentSize;
		try {
			logoPercentSize = Integer.parseInt(logoSize.getText().toString()
					.trim());
		} catch (NumberFormatException e) {
			// empty or invalid input keeps the previous size
			logoPercentSize = bc.getLogoSize();
		}
		// Clamps the parsed size into the allowed percent range, so values below
		// LOGO_SIZE_PERCENT_MIN become the minimum and values above LOGO_SIZE_PERCENT_MAX become
		// the maximum.
		logoPercentSize = Math.min(Math.max(logoPercentSize, Constants.LOGO_SIZE_PERCENT_MIN),
				Constants.LOGO_SIZE_PERCENT_MAX);
		bc.setLogoSize(logoPercentSize);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_card);
		DBHelper.init(getApplicationContext());
		logoRow = findViewById(R.id.logoRow);
		textRow = findViewById(R.id.textRow);
		logoSize = findViewById(R.id.editLogoSize);
		imageLogo = findViewById(R.id.imageLogo);
		editSurname = findViewById(R.id.editSurname);
		editName = findViewById(R.id.editName);
		editPhone1 = findViewById(R.id.editPhone1);
		editPhone2 = findViewById(R.id.editPhone2);
		editPhone3 = findViewById(R.id.editPhone3);
		editFax = findViewById(R.id.editFax);
		editEmail = findViewById(R.id.editEmail);
		editSite = findViewById(R.id.editSite);
		editFirm = findViewById(R.id.editFirm);
		editPosition = findViewById(R.id.editPosition);
		editCountry = findViewById(R.id.editCountry);
		editCity = findViewById(R.id.editCity);
		editSpecialization = findViewById(R.id.editSpecialization);
		editOther = findViewById(R.id.editOther);
		editDate = findViewById(R.id.editDate);
		editComment = findViewById(R.id.editComment);
		textColor = findViewById(R.id.editTextColor);
		galleryCover = findViewById(R.id.galleryCover);
		radioGallery = findViewById(R.id.radioGallery);
		radioOwn = findViewById(R.id.radioOwn);
		radioBackground = findViewById(R.id.radioBackground);
		fillIn();
		findViewById(R.id.btnDelete).setOnClickListener(this);
		findViewById(R.id.btnBrowse).setOnClickListener(this);
		findViewById(R.id.btnDelete1).setOnClickListener(this);
		findViewById(R.id.btnBrowse1).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnChange).setOnClickListener(this);
		radioBackground.setOnCheckedChangeListener(this);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * A single Intent is created up front and serves as the result for both Save and Cancel.
	 */
	public void onClick(View v) {
		Log.d(getLocalClassName(), "Method onClick called");
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btnDelete:
		case R.id.btnDelete1:
			// Only when Yes is confirmed are the logo bytes, the image and the card's logo all
			// cleared; No does nothing.
			new AlertDialog.Builder(this)
					.setMessage(R.string.text_logo_confirm_delete)
					.setPositiveButton(R.string.app_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									bc.setLogo(null);
									imageLogo.setImageBitmap(null);
									logoBuffer = null;
									logoRow.setVisibility(View.GONE);
									textRow.setVisibility(View.VISIBLE);
									logoSize.setEnabled(false);
								}
							})
					.setNegativeButton(R.string.app_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
			break;
		case R.id.btnBrowse:
		case R.id.btnBrowse1:
			// OpenFileDialog throws IllegalStateException when it cannot open, and the user gets a
			// toast saying the SD card is absent.
			try {
				new OpenFileDialog(v.getContext(), Environment
						.getExternalStorageDirectory().toString(),
						new String[] { "png", "jpg", "jpeg", "jpe", "jif",
								"jfif", "jfi" }, this).show();
			} catch (IllegalStateException e) {
				Toast.makeText(this, R.string.err_sdcard_absent,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btnChange:
			ColorSelectorDialog dlg = new ColorSelectorDialog(this,
					new ColorSelectorDialog.OnColorChangedListener() {

						public void colorChanged(int color) {
							currentColor = color;
							textColor.setBackgroundColor(color);
						}
					}, currentColor);
			dlg.setTitle(getResources().getString(R.string.color_select_color));
			dlg.show();
			break;
		case R.id.btnSave:
			Log.d(getLocalClassName(), "Button btnSave pressed");
			fillout();
			// fillout has already changed bc at this point, but an incomplete card only shows a
			// toast and the activity stays open without setting a result.
			if (!bc.isFilled()) {
				Toast.makeText(this, R.string.err_required_fields_absent,
						Toast.LENGTH_SHORT).show();
				break;
			}
			intent.putExtra(BusinessCard.class.getName(), bc);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.btnCancel:
			Log.d(getLocalClassName(), "Button btnCancel pressed");
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	/**
	 * Rounds to the nearest factor and looks only at height; for example, a 500-pixel-high image
	 * with reqHeight 120 gives round(4.17) = 4.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options,
			int reqHeight) {
		final int height = options.outHeight;
		int inSampleSize = 1;

		if (height > reqHeight) {
			inSampleSize = Math.round((float) height / reqHeight);
		}
		return inSampleSize;
	}

	/**
	 * Each axis uses the floor of its ratio, and the smaller factor wins; for example, height 900
	 * against 200 gives 4 and width 700 against 300 gives 2, so the result is 2 and both decoded
	 * sides stay at or above the required size.
	 */
	private int calculateCoverInSampleSize(BitmapFactory.Options options,
			int reqHeight, int reqWidth) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSizeHeight = 1;
		int inSampleSizeWidth = 1;

		// rounded down so the decoded image is never smaller than required
		if (height > reqHeight) {
			inSampleSizeHeight = height / reqHeight;
		}
		if (width > reqWidth) {
			inSampleSizeWidth = width / reqWidth;
		}
		return Math.min(inSampleSizeHeight, inSampleSizeWidth);
	}

	/**
	 * isCoverSelecting decides which branch runs: logo mode downsamples and recompresses the file
	 * into logoBuffer, cover mode crops and rounds it into coverBuffer.
	 */
	public void onFileSelected(File file) {
		if (!isCoverSelecting) {
			Log.d(getLocalClassName(), "File selected " + file.getAbsolutePath());
			if (file.getAbsolutePath() != null
					&& file.getAbsolutePath().length() != 0) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// First pass reads only the image size into options, so the second decode can be
				// downsampled to about LOGO_HEIGHT without loading the full bitmap.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				options.inSampleSize = calculateInSampleSize(options, Constants.LOGO_HEIGHT);
				options.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeFile(
						file.getAbsolutePath(), options);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The extension is the text after the last dot; a path with no dot yields the
				// whole path, which matches no format and is rejected by the else branch.
				String[] filenameArray = file.getAbsolutePath().split("\\.");
				String extension = filenameArray[filenameArray.length - 1];
				// The format is chosen from the text after the last dot, compared
				// case-sensitively; any other keeps the logo as it was. PNG is lossless and
				// ignores the quality.
				if ("png".equals(extension)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, Constants.IMG_QUALITY, stream);
				} else if ("jpg".equals(extension)
						|| "jpeg".equals(extension)
						|| "jpe".equals(extension)
						|| "jif".equals(extension)
						|| "jfif".equals(extension)
						|| "jfi".equals(extension)) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, Constants.IMG_QUALITY, stream);
				} else {
					Toast.makeText(this, R.string.err_illegal_file_format,
							Toast.LENGTH_SHORT).show();
					return;
				}
				logoBuffer = stream.toByteArray();
				imageLogo.setImageBitmap(bitmap);
				logoRow.setVisibility(View.VISIBLE);
				textRow.setVisibility(View.GONE);
				logoSize.setEnabled(true);
			}
		} else {
			// Cleared first, so the next file selection defaults to the logo branch whatever
			// happens below.
			isCoverSelecting = false;
			if (file.getAbsolutePath() != null
					&& file.getAbsolutePath().length() != 0) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				// An image smaller than the cover in either dimension is rejected; checking
				// radioGallery calls onCheckedChanged and returns the gallery to stock covers.
				if (options.outHeight < Constants.COVER_HEIGHT
						|| options.outWidth < Constants.COVER_WIDTH) {
					radioGallery.setChecked(true);
					Toast.makeText(this, R.string.err_image_size,
							Toast.LENGTH_SHORT).show();
				} else {
					options.inSampleSize = calculateCoverInSampleSize(options,
							Constants.COVER_HEIGHT, Constants.COVER_WIDTH);
					options.inJustDecodeBounds = false;
					Bitmap coverSized = BitmapFactory.decodeFile(
							file.getAbsolutePath(), options);
					Log.d(getLocalClassName(), coverSized.getWidth() + " " + coverSized.getHeight());
					// Takes the top-left COVER_WIDTH by COVER_HEIGHT region of the decoded image,
					// which the sample size keeps at least that large.
					Bitmap transp = Bitmap.createBitmap(coverSized, 0, 0,
							Constants.COVER_WIDTH, Constants.COVER_HEIGHT);
					// clear the corner pixels to give the cover rounded corners
					int[] offsets = new int[] { 26, 19, 16, 15, 13, 12, 10, 9, 8, 7, 7, 6, 5, 5, 4, 3, 3, 3, 2, 2, 1, 1, 1, 1, 0, 0, 0 };
					int color = Color.TRANSPARENT;
					// For column i from each side edge, rows 0 through offsets[i] are cleared in
					// all four mirrored corners; for example, i = 0 clears 27 pixels down and up
					// from each corner, and i = 24 clears just the corner row.
					for (int i=0; i<offsets.length; i++) {
						for (int j=0; j<=offsets[i]; j++) {
							transp.setPixel(i, j, color);
							transp.setPixel(Constants.COVER_WIDTH - 1 - i, j, color);
							transp.setPixel(i, Constants.COVER_HEIGHT - 1 - j, color);
							transp.setPixel(Constants.COVER_WIDTH - 1 - i, Constants.COVER_HEIGHT - 1 - j, color);
						}
					}
					// The cover is stored as PNG bytes so that the cleared corner pixels keep
					// their transparency.
					coverBuffer = Utils.getByteArrayFromPng(transp);
					Log.d(getLocalClassName(), "coverBuffer.length: " + coverBuffer.length);
					// Switches the gallery to a single-slot adapter that holds the new cover,
					// matching the own-cover layout that fillIn and onCheckedChanged use.
					isOneCover = true;
					galleryIdx = 0;
					bitmapArray = new Bitmap[1];
					bitmapArray[0] = transp;
					galleryCover.setAdapter(new GalleryImageAdapter(this, bitmapArray,
							1, true, isOneCover, bc));
					galleryCover.setSelection(galleryIdx);
				}
			}
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Turns the raw gallery position back into an index into bitmapArray through
		// Utils.getGalleryIdx.
		galleryIdx = Utils.getGalleryIdx(position, bitmapArray);
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radioGallery:
			Log.d(getLocalClassName(), "radioGallery");
			isOneCover = false;
			// A card with its own background has no stored stock index to return to, so selection
			// starts at cover 0.
			galleryIdx = (!bc.hasOwnBackground()) ? bc.getCoverIdx() : 0;
			bitmapArray = new Bitmap[Constants.COVERS_COUNT];
			galleryCover.setAdapter(new GalleryImageAdapter(this, bitmapArray,
					Integer.MAX_VALUE, true, isOneCover, bc));
			galleryCover.setSelection(bitmapArray.length * Constants.GALLERY_CYCLES + galleryIdx);
			break;

		case R.id.radioOwn:
			Log.d(getLocalClassName(), "radioOwn");
			// An own cover already loaded or picked is shown again from its bytes; only when there
			// is none does the file dialog open to pick one.
			if (coverBuffer != null) {
				isOneCover = true;
				galleryIdx = 0;
				bitmapArray = new Bitmap[1];
				bitmapArray[0] = BitmapFactory.decodeByteArray(coverBuffer, 0, coverBuffer.length);
				galleryCover.setAdapter(new GalleryImageAdapter(this,
						bitmapArray, 1, true, isOneCover, bc));
				galleryCover.setSelection(galleryIdx);
			} else {
				try {
					// Set before show() so the callback routes the chosen file to the cover
					// branch, and reset if the dialog cannot open.
					isCoverSelecting = true;
					new OpenFileDialog(group.getContext(), Environment
							.getExternalStorageDirectory().toString(),
							new String[] { "png", "jpg", "jpeg", "jpe", "jif",
									"jfif", "jfi" }, this).show();
				} catch (IllegalStateException e) {
					Toast.makeText(this, R.string.err_sdcard_absent,
							Toast.LENGTH_SHORT).show();
					isCoverSelecting = false;
				}
			}
		}
	}

}
