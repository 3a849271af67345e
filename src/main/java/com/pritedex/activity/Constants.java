package com.pritedex.activity;

/**
 * Application-wide constants
 *
 */
public abstract class Constants {
    // Quality of image if it`s stored as PNG or JPEG file for export
    public static final int IMG_QUALITY = 80;
    // Quality of an image that is sent
    public static final int SEND_IMG_QUALITY = 20;
    // Relative name of the directory to where Business cards will be exported
    public static final String PATH_TO_EXPORT = "BusinessCards";
    
    // Number of covers available to selection
    public static final int COVERS_COUNT = 29;
    // Width of a cover IMAGE. If resources are changed, this should be updated !!!
    public static final int COVER_WIDTH = 630;
    // Height of a cover IMAGE. If resources are changed, this should be updated !!!    
    public static final int COVER_HEIGHT = 350;
    // Height of a logo
    public static final int LOGO_HEIGHT = 96;
    
    // Default logo size multiplier
    public static final int LOGO_SIZE_PERCENT_DEFAULT = 100;
    // Minimal logo size multiplier
    public static final int LOGO_SIZE_PERCENT_MIN = 50;
    // Maximum logo size multiplier
    public static final int LOGO_SIZE_PERCENT_MAX = 300;    
    
    // This broadcast intent will be processed by Activity to repaint the number of:
    // * Current BC and Holder size
    public static final String ACTION_REPAINT_NUMBER = "com.pritedex.activity.CardHolderActivity.REPAINT_NUMBER";
           
    // Category of the start screen
    public static final String CATEGORY_START = "START";
    // Preferences key of the start counter
    public static final String PREFERENCES_START_COUNTER = "START_COUNTER";    
    
    // Cycles are used to generate the illusion that gallery is cycled
    public static final int GALLERY_CYCLES = 10;
    
    // Number of images in gallery that must be preloaded
    public static final int GALLERY_LOAD_OFFSET = 3;    
    
}
