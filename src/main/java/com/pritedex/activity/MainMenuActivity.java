package com.pritedex.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pritedex.dao.DBHelper;
import com.pritedex.domain.BusinessCard;
import com.pritedex.domain.Settings;
import com.pritedex.service.BusinessCardService;
import com.pritedex.service.ImageService;
import com.pritedex.service.SettingsService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pushwoosh.fragment.PushEventListener;
import com.pushwoosh.fragment.PushFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Main screen: shows the user's current card as an image, shares it as a JPEG or vCard, opens the
 * card holder and counts launches. The push callbacks at the end are left empty.
 */
public class MainMenuActivity extends FragmentActivity implements View.OnClickListener, View.OnCreateContextMenuListener, PushEventListener {

	private static final int REQUEST_EDIT_BC = 0;
	private static final int REQUEST_SETTINGS = 1;

	//Image view with business card image
	private ImageView myBCImg;
	//Business card bitmap
	private Bitmap myBc;
	/**
	 * The view that displays advertising
	 */
	private AdView adView;
	private BusinessCard bc;

	private Tracker tracker; 
	
	/**
	 * Called when the activity is first created. 
	 * This is where you should do all of your normal static set up: create views, bind data to lists, and so on. 
	 * This method is passed a Bundle object containing the activity's previous state, 
	 * if that state was captured. Always followed by onStart(). 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);

		PushFragment.init(this);

		//Init DB
		DBHelper.init(this.getApplicationContext());
		
		//Finding out display width for the correct in the future displaying of business card
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Both sizes are stored before updateScreen() runs below, so the card image is built after
		// they are set.
		SettingsService.setDisplayWidth(displaymetrics.widthPixels);
		SettingsService.setDisplayHeight(displaymetrics.heightPixels);

		//Admob ads
		adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
			
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
			}
		
			@Override
			public void onAdFailedToLoad(int errorCode) {
				adView.setVisibility(View.GONE);
			}
		});
        // The ad stays hidden until onAdLoaded() shows it. A failed load keeps it hidden.
        adView.setVisibility(View.GONE);

        if (SettingsService.isFirstUse()) {
        	ArrayList<BusinessCard> cardList = DBHelper.getInstance().getBcDao().listAll();
        	
        	// Seeding happens only when first use is flagged and the card table is still empty, so
        	// existing cards are never duplicated. It adds the user's own card, built from phone
        	// and account data, then one demo card.
        	if (cardList.size() == 0) {
	            TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	            Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
	            BusinessCard bc = new BusinessCard(tMgr, accounts); 
	            BusinessCardService.addMyBC(bc);

	            Bitmap icon = BitmapFactory.decodeResource(this.getResources(),R.drawable.main_icon);
	            ByteArrayOutputStream stream = new ByteArrayOutputStream();  
	            // PNG is lossless, so the quality value has no effect here.
	            icon.compress(Bitmap.CompressFormat.PNG, Constants.IMG_QUALITY, stream);
	            
	            BusinessCard bc1 = new BusinessCard(getResources().getString(R.string.demo_surname),
	            		getResources().getString(R.string.demo_name),
	            		 "+11-111-11-11-111",
	            		  "+12-222-22-22-222",
	            		  "+13-333-33-33-333",
	            		  "+14-444-44-44-444",
	            		  "support@sample-company.example",
	            		  "www.sample-company.example",
	            		  null,
	            		  getResources().getString(R.string.demo_position),
	            		  getResources().getString(R.string.demo_country),
	            		  getResources().getString(R.string.demo_city),
	            		  getResources().getString(R.string.demo_specialization),
	            				  150, stream.toByteArray(), null, System.currentTimeMillis(), null, -1);
	            BusinessCardService.addBC(bc1);
        	}
        }

        updateScreen();

        // This runs only on a fresh start, not when the activity is recreated from saved state.
        // That keeps the count at one per launch.
        if (savedInstanceState == null) {
        	SharedPreferences sPref = getPreferences(MODE_PRIVATE);
        	long startCounter = sPref.getLong(Constants.PREFERENCES_START_COUNTER, 0);
        	SharedPreferences.Editor editor = sPref.edit();
        	// Pre-increment stores and sends the new count. With a stored value of 4, both the
        	// label and the value sent are 5; the first launch sends 1.
        	editor.putLong(Constants.PREFERENCES_START_COUNTER, ++startCounter);
        	editor.commit();
	        getTracker().send(new HitBuilders.EventBuilder()
	                .setCategory(Constants.CATEGORY_START)
	                .setAction("COUNT")
	                .setLabel(String.valueOf(startCounter))
	                .setValue(startCounter)
	                .build());
        }
        
	}
	/**
	 * Initialize the contents of the Activity's standard options menu. 
	 * You should place your menu items in to menu.This method is only called 
	 * once, the first time the options menu is displayed. 
	 * Return true to display the menu. 
	 * The default implementation populates the menu with standard system menu items.
	 * These are placed in the CATEGORY_SYSTEM group so that they will be correctly ordered
	 *  with application-defined menu items. 
	 *  You can use the Menu.FIRST Menu.USER to create menu items that should be at the beginning or end of the list. 
	 *  The default implementation also calls onPrepareOptionsMenu(Menu) method. 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 *  Called when an activity you launched exits, giving you the requestCode you started it with,
	 *  the resultCode it returned, and any additional data from it. 
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result returns before data is read, since cancelled results may carry no
		// intent. Any other result code goes on to the request switch.
		switch (resultCode){
		case RESULT_CANCELED: 
			//Nothing to do
			return;
		}
		
		switch (requestCode) {
		case REQUEST_SETTINGS:
			Settings settings = (Settings) data.getExtras().get(Settings.class.getName());
			SettingsService.setSettings(settings);
			break;

		case REQUEST_EDIT_BC:
			BusinessCard bc = (BusinessCard) data.getExtras().get(BusinessCard.class.getName());
			// A new card goes through addMyBC(). An existing one is updated in place. Both paths
			// redraw the screen; a settings result does not.
			if (bc.isNew()) {
				BusinessCardService.addMyBC(bc);
			} else {
				DBHelper.getInstance().getBcDao().update(bc);
			}
			updateScreen();
			break;
		}
	}

	/**
	 * This method is called whenever an item in your options menu is selected.
	 * The default implementation simply returns false to have the normal processing 
	 * happen (calling the item's Runnable or sending a message to its Handler as appropriate). 
	 * You can use this method for any items for which you would like to do processing 
	 * without those other facilities.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(getLocalClassName(), "onOptionsItemSelected called, id: " + item.getItemId());
		
		switch (item.getItemId()){
		case R.id.btnShareAsImg:
	        Intent shareIntent = new Intent();
	        shareIntent.setAction(Intent.ACTION_SEND);
	        // getImageUri() inserts the bitmap into MediaStore, so every share adds another
	        // gallery image.
	        shareIntent.putExtra(Intent.EXTRA_STREAM, getImageUri(this, myBc));
	        shareIntent.setType("image/jpeg");
	        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
			break;
		case R.id.btnShareAsVcard:
			Intent sendIntent = new Intent();
	        sendIntent.setAction(Intent.ACTION_SEND);
	        try {
				// The vCard is written to external storage under BusinessCards, named from the
				// card. The same name overwrites the earlier file. On IOException the trace is
				// printed and nothing is shared.
				String folder = Environment.getExternalStorageDirectory().toString() + "/"
						+ Constants.PATH_TO_EXPORT;
				File f = new File(folder);
				if (!f.exists()) {
					f.mkdirs();// create path
				}
				File file = new File(folder, generateFilename(bc));
				try (OutputStream fOut = new FileOutputStream(file)) {
					fOut.write(bc.getVCard(false, getResources()).getBytes());
					fOut.flush();
				}
		        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		        sendIntent.setType("text/x-vcard");
		        startActivity(sendIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		case R.id.btnEditMyBC:
			Log.d(getLocalClassName(), "Button btnEditMyBC pressed");
			editMyBc(myBCImg);
			break;
			
		case R.id.btnCardHolder:
			Log.d(getLocalClassName(), "Button btnCardHolder pressed");
			// The count covers every row in the card table, the user's own cards included.
			if (DBHelper.getInstance().getBcDao().getCountBcs() != 0)
				startActivity(new Intent().setClass(this, CardHolderActivity.class));
			else {
				Toast.makeText(MainMenuActivity.this, R.string.err_holder_is_empty, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		
		// Every item is reported as handled, even ids not matched above.
		return true;
	}
	
	/**
	 * Spaces and path separators are replaced. Name "John Paul" with surname "Doe" gives
	 * "John_Paul_Doe.vcf"; a null surname gives "John_Paul.vcf".
	 */
	private String generateFilename(BusinessCard bc) {
		String filename = bc.getName() + (bc.getSurname() == null ? "" : "_" + bc.getSurname());
		filename = filename.replace(" ", "_").replace(File.separator, "_") + ".vcf";
		return filename;
	}

	/**
	 * Get image Uri path 
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	    // The gallery title is the current card's name.
	    String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, bc.getName(), null);
	    return Uri.parse(path);
	}
	
	/**
	 * Called when a view has been clicked. 
	 * The default implementation simply logs event information
	 */
	@Override
	public void onClick(View v) {
		Log.d(getLocalClassName(), "onClick called, id: " + v.getId());

		switch (v.getId()) {
		}
	}

	/**
	 * Called when a hardware key is pressed
	 * For use: onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
		    // Back opens a confirmation dialog. Yes calls finish(); No only dismisses the dialog.
		    // The key is consumed, so its release does not finish the activity on its own.
		    case KeyEvent.KEYCODE_BACK:
		    	new AlertDialog.Builder(this)
	            .setMessage(R.string.text_exit)
	            .setPositiveButton(R.string.app_yes, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    finish();
	                }
	            })
	            .setNegativeButton(R.string.app_no, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            })
	            .show();
		        return true;
	    }
	    return super.onKeyDown(keyCode, event);      
	}

	/**
	 *  Perform any final cleanup before an activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// This also clears the DBHelper singleton, so the next getInstance() opens a new helper.
		DBHelper.getInstance().close();
	}
	
    /**
     * Reloads the current own card and redraws its image. With no stored card, an empty card is
     * drawn instead, so the image is never built from null. The long-click listener is set again
     * on every call.
     */
    private void updateScreen() {
		bc = BusinessCardService.getMyCurrentBC();
		if (bc == null) {
			bc = new BusinessCard();
		}

        //Calculate and add business card image
        myBCImg = findViewById(R.id.myBCImg);
        myBCImg.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				editMyBc(v);
				return true;
			}
		});
        myBc = ImageService.generateImg(this, bc);
        myBCImg.setImageBitmap(myBc);
		}
	
    private void editMyBc(View v) {
		Intent intent = new Intent();
		intent.setClass(v.getContext(), BusinessCardActivity.class);
		// This passes the stored card as is, without the empty-card fallback used in
		// updateScreen().
		intent.putExtra(BusinessCard.class.getName(), BusinessCardService.getMyCurrentBC());
		startActivityForResult(intent, REQUEST_EDIT_BC);
    }
	/**
	 * Gets the default {@link Tracker} for this activity.
	 * @return tracker
	 */
	synchronized Tracker getTracker() {
	    if (tracker == null) {
	        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	        analytics.getLogger().setLogLevel(0);
	        tracker = analytics.newTracker(R.xml.global_tracker); // tracker is initialized lazily.
	        tracker.enableAdvertisingIdCollection(true);
	    }
	    return tracker;
	}

	@Override
	public void doOnRegistered(String registrationId) {
	}

	@Override
	public void doOnUnregistered(String message) {
	}

	@Override
	public void doOnMessageReceive(String message) {
	}

	@Override
	public void doOnRegisteredError(String errorId) {
	}

	@Override
	public void doOnUnregisteredError(String errorId) {
	}

}
