package com.pritedex.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pritedex.dao.DBHelper;
import com.pritedex.domain.BusinessCard;
import com.pritedex.service.CoverService;
import com.pritedex.service.ImageService;

/**
 * Adapter to show Gallery elements on CardHolderActivity and BusinessCardActivity.
 * Will be used with one of bitmap arrays which are displayed as a gallery.
 *
 */
public class GalleryImageAdapter extends BaseAdapter {
    // Cached bitmaps of the gallery elements
    private final Bitmap[] bitmapArray;
    // Thread that preloads bitmaps around the requested position
    private GalleryImageUpdaterThread imageUpdaterThread;
    // Context
    private final Context context;
    // Count of displayed elements
    private final int elementsCount;
    // Is it a cover ? or a BC ?
    private final boolean isCover; 
    // Is it re-painting one cover ? or different covers ?
    private final boolean isOneCover;
    // Business card, if we build a cover for one specific business card
    private final BusinessCard bc;
    
    
    
    /**
     * Create Adapter for Galery widget
     * 
     * @param pBitmapArray      Bitmap Array 
     * @param pElementsCount    Elements count in Gallery
     * @param pIsCover          Shall be used for cover or business card ? 
     *                          true if for cover, false for BC   
     * @param pIsOneCover       Is it re-painting one cover ? or different covers ?
     * @param pBc               Business card, if we build a cover for one specific business card      
     */
    public GalleryImageAdapter(Context pContext, Bitmap[] pBitmapArray, int pElementsCount, 
                    boolean pIsCover, boolean pIsOneCover, BusinessCard pBc) {
        context = pContext;
        // The caller's array is kept by reference. The UI thread and updater threads fill its null
        // slots in place, so the caller sees the loaded bitmaps too.
        bitmapArray = pBitmapArray;
        
        elementsCount = pElementsCount;
        isCover = pIsCover;
        isOneCover = pIsOneCover;
        bc = pBc;
    }      
    
    @Override
    public int getCount() {
        // Set by the caller. CardHolderActivity passes Integer.MAX_VALUE for endless scrolling.
        return elementsCount;
    }

    @Override
    public Object getItem(int position) {
        int galleryIdx = Utils.getGalleryIdx(position, bitmapArray);
        
        // Build a missing bitmap synchronously so this view is never blank.
        if (bitmapArray[galleryIdx] == null) {
            bitmapArray[galleryIdx] = getGalleryBitmap(galleryIdx);
        }
        
        // A new thread is started on every call to preload the neighbours of this index.
        imageUpdaterThread = new GalleryImageUpdaterThread(this, galleryIdx, bitmapArray);
        imageUpdaterThread.start();        
        
        return bitmapArray[galleryIdx];
    }    
    
    
    /**
     * Generate the "gallery bitmap", i.e. the one that is displayed
     * 
     * @param pPosition Position
     * 
     * @return Bitmap, can be new generated or cached 
     */    
    public Bitmap getGalleryBitmap(int pPosition) {
        // There are three sources: the single cover for bc, the cover at pPosition, or the card
        // image rendered from the database row at pPosition. Covers are scaled down to 0.3.
        return (isCover ? 
                        (isOneCover ? 
                                        ImageService.shrinkImage(
                                                        CoverService.getCoverFor(this.context.getResources(), 
                                                                        this.bc), 0.3F)
                                        :  
                                        ImageService.shrinkImage(
                                                        CoverService.getCoverByIndex(this.context.getResources(), 
                                                                        pPosition), 0.3F) 
                        ) 
                        : 
                        ImageService.generateImg(this.context, DBHelper.getInstance().getBcDao().fetchByIdx(pPosition)));
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int galleryIdx = Utils.getGalleryIdx(position, bitmapArray);
        ImageView bcImg = new ImageView(context);
        
        bcImg.setImageBitmap((Bitmap) getItem(galleryIdx));
        
        return bcImg;
    }    
    
    
    /**
     * Preloads the missing bitmaps around the given position
     *
     */
    public class GalleryImageUpdaterThread extends Thread {
        private final GalleryImageAdapter adapter;
        private final int position;
        private final Bitmap[] bitmapArray;
        
        public GalleryImageUpdaterThread(GalleryImageAdapter pAdapter, int pPosition, Bitmap[] pBitmapArray) {
            adapter = pAdapter;
            position = pPosition;
            bitmapArray = pBitmapArray;
        }
        
        public synchronized void run() {            
            try {
                // Preload window of GALLERY_LOAD_OFFSET slots on each side, clamped to the array.
                // With 20 slots, position 1 loads 0..4 and position 18 loads 15..19.
                int startIdx = Math.max(position - Constants.GALLERY_LOAD_OFFSET, 0);
                int stopIdx  = Math.min(position + Constants.GALLERY_LOAD_OFFSET, bitmapArray.length - 1);
                 
                for (int i = startIdx; i <= stopIdx; ++i) {
                    if (bitmapArray[i] == null) {
                        bitmapArray[i] = adapter.getGalleryBitmap(i);
                    }                        
                } 
            } catch (Throwable arrExc) {
                // Ignore failures while preloading
            }
        }
    }    
}
