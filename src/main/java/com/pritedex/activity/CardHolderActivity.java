/*
 * Shows the stored business cards in a gallery that scrolls as if it never ends, and lets the user
 * edit, delete or export the selected card. onCreate sizes a bitmap cache from the DAO's card
 * count and shares it with a GalleryImageAdapter. Each selection change maps the gallery position
 * back to a card index through Utils.getGalleryIdx and updates currentPosition, currentBc and the
 * Delete button. The "n/total" label is repainted by a broadcast sent from a short timer thread
 * that restarts on every selection or delete. Export choices arrive in onCheckedChanged and write
 * a PNG or vCard file, or insert a contact.
 */
package com.pritedex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pritedex.dao.DBHelper;
import com.pritedex.domain.BusinessCard;
import com.pritedex.service.ContactsService;
import com.pritedex.service.ImageService;
import com.pritedex.service.SettingsService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Card Holder screen for Android.
 *
 */
public class CardHolderActivity extends Activity implements View.OnClickListener, 
                        AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener
{
    /**
     * Request code for the card editor; onActivityResult acts only on this code.
     */
    private static final int REQUEST_EDIT_BC = 0;
    /**
     * Request code for the Contacts edit screen opened after an insert; no result is processed for
     * it.
     */
    private static final int REQUEST_ADD_TO_CONTACTS = 1;
    
    // Bitmap array of all BC images
    private Bitmap[] bitmapArray;
    // Gallery with all BC`s
    private Gallery  galleryHolder;
    // Text element for currently selected BC position ("7/20")
    private TextView selHolderItem;
    // Export or QR image mode
    private boolean  isQRCodeView = false;
    // Current BC position index
    private int      currentPosition = -1;
    // Current BC
    private BusinessCard currentBc = null;
    // Button to delete selected BC
    private Button btnDelete;
    // Button to export selected BC
    private Button btnExport;
    // Button to edit data of selected BC
    private Button btnExtra;
    // Counter Thread
    private Thread timerThread = null;
        
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_holder);

        // Must run before any DBHelper.getInstance() call below.
        DBHelper.init(getApplicationContext());
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen size is recorded before the adapter is created and starts rendering card images.
        SettingsService.setDisplayWidth(metrics.widthPixels);
        SettingsService.setDisplayHeight(metrics.heightPixels);
        
        // One slot per stored card, all starting null; the adapter fills each slot on demand and
        // keeps it as a cache.
        bitmapArray = new Bitmap[(int)DBHelper.getInstance().getBcDao().getCountBcs()];
        
        int startPosInCycle = 0;
        if (this.getIntent().getExtras() != null) {
            // With any extras present the gallery opens on the last card index; the id value only
            // selects this branch.
            Long id = this.getIntent().getExtras().getLong(BusinessCard.class.getName());
            if (id != null) {
                startPosInCycle = bitmapArray.length - 1;
            }
        }
        
        // Initialize gallery
        galleryHolder = findViewById(R.id.galleryHolder);
        // A count of Integer.MAX_VALUE lets the Gallery scroll almost without end; getGalleryIdx
        // folds each position back into the array. false, false, null asks for card images rather
        // than covers.
        galleryHolder.setAdapter(new GalleryImageAdapter(this, bitmapArray, Integer.MAX_VALUE, false, false, null));
        // Set the listener when gallery position is changed
        galleryHolder.setOnItemSelectedListener(this);
        // Select the position
        galleryHolder.setSelection(bitmapArray.length * Constants.GALLERY_CYCLES + startPosInCycle);
        
        // Initialize "currently selected" TextView and register the BroadcastReceiver to change the number
        selHolderItem = findViewById(R.id.selHolderItem);
        IntentFilter filter = new IntentFilter(Constants.ACTION_REPAINT_NUMBER);
        // Registered here and unregistered in onDestroy; without it the delayed repaint broadcasts
        // would change nothing.
        registerReceiver(mReceiver, filter);
                
        // Initialize buttons
        btnExtra = findViewById(R.id.btnExtra);
        btnExport = findViewById(R.id.btnExport);
        btnDelete = findViewById(R.id.btnDelete);
        
        // Add Listener to all buttons
        btnExtra.setOnClickListener(this);
        btnExport.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
    }

    /**
     * Handle "Delete", "Extra" and "Export" button pressing
     */ 
    @Override
    public void onClick(View v) {
        Log.d(getLocalClassName(), "onClick called, id: " + v.getId());
        
        switch(v.getId()) {
            case R.id.btnExport:        
                Log.d(getLocalClassName(), "Button btnExport pressed");
                
                // The dialog receives this activity, which also implements the radio group
                // listener used for export.
                ExportDialog exportDialog = new ExportDialog(v.getContext(), this);
                exportDialog.show();
                break;
            case R.id.btnDelete:
                Log.d(getLocalClassName(), "Button btnDelete pressed");
                
                new AlertDialog.Builder(this)
                    .setMessage(R.string.text_confirm_delete)
                    .setPositiveButton(R.string.app_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Log.d(getLocalClassName(), "Method AlertDialog.Builder.onClick called.");
                            
                            // Removes the row at the current index before the local array is
                            // rebuilt, so the DAO indexes and the array slots stay aligned.
                            DBHelper.getInstance().getBcDao().deleteByIdx(currentPosition);
                            
                            // Refill Bitmap array
                            if (bitmapArray.length == 1) {
                                // Deleting the only card leaves nothing to show, so the screen
                                // closes.
                                CardHolderActivity.this.finish();
                            } else {
                                // Builds the array without the deleted slot. Example: length 5,
                                // index 2 copies slots 0–1, then slots 3–4 into 2–3 (5-1-2 = 2
                                // items). Deleting index 4 copies only slots 0–3 and moves the
                                // index to 3.
                                Bitmap[] bitmapArrayLocal = new Bitmap[bitmapArray.length - 1];
                                System.arraycopy(bitmapArray, 0, bitmapArrayLocal, 0, currentPosition);
                                if (currentPosition != bitmapArray.length - 1) {
                                    System.arraycopy(bitmapArray, currentPosition + 1, bitmapArrayLocal, currentPosition, bitmapArray.length-1-currentPosition);
                                } else {
                                    --currentPosition;
                                }
                                // The cached bitmaps are kept, so only cards not yet drawn need
                                // rendering.
                                bitmapArray = bitmapArrayLocal;
                                // Refill the gallery
                                galleryHolder.setAdapter(new GalleryImageAdapter(CardHolderActivity.this, bitmapArray, Integer.MAX_VALUE, false, false, null));
                                // Reselects with the new length so the gallery position maps back
                                // to currentPosition.
                                galleryHolder.setSelection(bitmapArray.length * Constants.GALLERY_CYCLES + currentPosition);
                                // Refresh visual gallery
                                currentBc = DBHelper.getInstance().getBcDao().fetchByIdx(currentPosition);
                                // The user's own card cannot be deleted.
                                if (currentBc.isMy()) {
                                    btnDelete.setEnabled(false);
                                } else {
                                    btnDelete.setEnabled(true);
                                }
                                ((BaseAdapter)galleryHolder.getAdapter()).notifyDataSetChanged();
                                
                                startRepaintCounter();
                            }
                        }
                    })
                    .setNegativeButton(R.string.app_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    })
                    .show();
               
                break;
            case R.id.btnExtra:
                Log.d(getLocalClassName(), "Button btnExtra pressed");
                
                Intent i = new Intent();
                i.setClass(v.getContext(), BusinessCardActivity.class);
                // The card is fetched again by index, so the editor gets the stored data rather
                // than currentBc.
                i.putExtra(BusinessCard.class.getName(), DBHelper.getInstance().getBcDao().fetchByIdx(currentPosition));  
                // The edited card comes back in onActivityResult.
                startActivityForResult(i, REQUEST_EDIT_BC);
                
                break;
        }
    }
    
    /**
     * Process the data after the BusinessCard Activity was closed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(getLocalClassName(), "Method onActivityResult called, requestCode = " + requestCode + ", resultCode = " + resultCode);
        switch (requestCode) {
            case REQUEST_EDIT_BC: {
                // Store the edited BC unless the edit was cancelled
                if (resultCode != RESULT_CANCELED) {
                    // Only a result other than cancelled is read, and the edited card is taken
                    // from the same extras key that was used to send it.
                    BusinessCard editedBc = (BusinessCard) data.getExtras().get(BusinessCard.class.getName());
                    DBHelper.getInstance().getBcDao().update(editedBc);
                    // Drop the cached image so the gallery draws the edited card again
                    bitmapArray[currentPosition] = null;
                    ((BaseAdapter)galleryHolder.getAdapter()).notifyDataSetChanged();
                }
                break;
            }
        }
    }    

    /**
     * Receive any Broadcasts
     */    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            // Runs on the main thread, so it can update the TextView that the timer thread must
            // not touch.
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(getLocalClassName(), "Method onReceive() called, action: " + action);
                
                // Repaint the number of the current BC
                if (Constants.ACTION_REPAINT_NUMBER.equals(action)) {
                    // Shows a 1-based position. Example: index 6 of 20 cards gives "7/20".
                    selHolderItem.setText((currentPosition + 1) + "/" + bitmapArray.length);
                }
            }
        };
        
        
    /**
     * Repaints the counter 300 ms after the last call: each new call cancels the pending one, so
     * fast scrolling leads to a single repaint.
     */
    private void startRepaintCounter() {
        // There is some activity since the last call -- terminate the thread
        if (timerThread != null) {
            // Interrupting breaks the older thread out of sleep, so its broadcast is never sent.
            timerThread.interrupt();
            timerThread = null;
        }      
             
        // Start again
        timerThread = new Thread() {
            public void run() { 
                try {
                    // Delay before the repaint; any new selection in this window restarts the
                    // timer.
                    sleep(300);
                
                    // Send the Intent to repaint the number 300 ms later
                    Intent i = new Intent();
                    i.setAction(Constants.ACTION_REPAINT_NUMBER);
                    // The broadcast hands the UI update to mReceiver, which runs on the main
                    // thread.
                    sendBroadcast(i);
                } catch (InterruptedException e) {
                    // An interrupted timer only logs and sends nothing.
                    e.printStackTrace();
                }
            }
        };
        timerThread.start();   
    }        
    
    /**
     * Listen the change of active gallery item
     */     
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Maps the unbounded gallery position to an index in 0..length-1 for the DAO and the
		// cache.
		currentPosition = Utils.getGalleryIdx(position, bitmapArray);
		currentBc = DBHelper.getInstance().getBcDao().fetchByIdx(currentPosition);
        // Own card: Delete is disabled here and after every delete.
        if (currentBc.isMy()) {
            btnDelete.setEnabled(false);
        } else {
            btnDelete.setEnabled(true);
        }
		// Each selection restarts the counter timer.
		startRepaintCounter();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override 
    public void onDestroy() {
        super.onDestroy();
        Log.d(getLocalClassName(), "Method onDestroy called");
        // Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(mReceiver);
    }    
    
    
    private String generateFilename(BusinessCard bc) {
        // Example: name "Ann Lee" with surname "Smith" gives "Ann_Lee_Smith". A null surname adds
        // nothing. Path separators become "_" too, so the file stays in the export folder.
        return (bc.getName() + (bc.getSurname() == null ? "" : "_" + bc.getSurname())).replace(" ", "_").replace(File.separator, "_");
    }    
    
    
    /**
     * Writes text when txt is non-null, otherwise the bitmap as PNG, into the export folder on
     * external storage; the outcome is shown as a toast.
     */
    private void exportBC(String fileName, String txt, Bitmap bmp) {
        try {
            // The folder is a fixed subfolder, PATH_TO_EXPORT, of the external storage root.
            String path = Environment.getExternalStorageDirectory().toString()+"/"+ Constants.PATH_TO_EXPORT;

            File fpath = new File(path);
            // The result of mkdirs is ignored; a folder that cannot be made shows up as a failure
            // when the stream opens.
            if(!fpath.exists()) fpath.mkdirs();
            
            File file = new File(path, fileName);
            
            // try-with-resources closes the stream even if writing fails; any Throwable reaches
            // the catch below and shows the error toast.
            try (OutputStream fOut = new FileOutputStream(file)) {
                if (txt != null) {
                	
                	// String.getBytes() encodes with the platform default charset.
                	fOut.write(txt.getBytes());            	
                } else {
                    // PNG is lossless, so Bitmap.compress ignores the quality value here.
                    bmp.compress(Bitmap.CompressFormat.PNG, Constants.IMG_QUALITY, fOut);
                }
                
                fOut.flush();
            }
            
            Toast.makeText(this, R.string.text_bc_stored, Toast.LENGTH_SHORT).show();            
        } catch(Throwable t) {
            t.printStackTrace();
        
            Toast.makeText(this, R.string.err_bc_not_stored, Toast.LENGTH_SHORT).show();
        }    	
    }    
    

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        
        // Reread the active BC info
        Log.d(getLocalClassName(), "Was checked: " + checkedId);        
        // Rereads the selected card from the database so the export uses stored data.
        BusinessCard bc = DBHelper.getInstance().getBcDao().fetchByIdx(currentPosition);          
     
        String fileName = generateFilename(bc);
                
        switch (checkedId) {
            case R.id.radioExportToPngFile: {
                Bitmap bmp = null;
                
                // In QR mode the cached gallery bitmap is written; otherwise a full card image is
                // rendered for the file.
                if (isQRCodeView) {
                    bmp = bitmapArray[currentPosition];
                    fileName += "_QR.png";
                } else {
                    bmp = ImageService.generateImg(this, bc);
                    fileName += "_BC.png";
                }
                
                exportBC(fileName, null, bmp);
            
                break;
            }
            case R.id.radioExportToVcfFile: {
                // bc.getVCard supplies the text, so exportBC takes its text branch and the bitmap
                // is not used.
                exportBC(fileName + ".vcf", bc.getVCard(true, getResources()), null);

                break;
            }
            case R.id.radioExportToContacts: {
                try {
                    ArrayList<ContentProviderOperation> ops = ContactsService.generateContact(bc, getResources());
                    ContentResolver cr = this.getContentResolver();
                    // applyBatch returns results in operation order, so results[0] belongs to the
                    // first operation that generateContact built.
                    ContentProviderResult[] results = cr.applyBatch(ContactsContract.AUTHORITY, ops);
                                        
                    // Open Contacts App to edit the info
                    Uri rawContactUri = results[0].uri;
                    // Converts the raw contact URI into a contact lookup URI that the Contacts
                    // editor can open.
                    Uri newContactUri = ContactsContract.RawContacts.getContactLookupUri(cr, rawContactUri);
                    
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_EDIT);
                    i.setData(newContactUri);
                    // Opens the Contacts app's editor for the new contact so the user can review
                    // it.
                    startActivityForResult(i, REQUEST_ADD_TO_CONTACTS);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.err_bc_not_stored, Toast.LENGTH_SHORT).show();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.err_bc_not_stored, Toast.LENGTH_SHORT).show();
                } catch(Throwable t) {
                    // Any other failure, such as no app handling ACTION_EDIT, is reported as
                    // unsupported. The two checked exceptions above report the card as not stored.
                    Toast.makeText(this, R.string.err_export_to_contacts_not_supported, Toast.LENGTH_SHORT).show();                	
                }
                break;
            }
        }
    }
}
