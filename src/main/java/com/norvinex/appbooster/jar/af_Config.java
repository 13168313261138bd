/*
 * Holds the SDK's shared constants: the base addresses of its web services and of the images drawn
 * on the notification wall. Each address is built by string concatenation from a common prefix,
 * and classes that implement the interface, such as af_NotificationAdapter, read the constants
 * without qualification.
 */
package com.norvinex.appbooster.jar;

public interface af_Config {
    /***************************************************************************************/
    /* Web services */
    static final String APPBOOSTER_VERSION = "1";
    /**
     * The version constant is spliced into the path, so the generic directory ends in "v1/".
     */
    static final String APPBOOSTER_GENERIC_DIR = 
    					"https://sdk.vendor.example/ws/sdk/generic/v"+APPBOOSTER_VERSION+"/";
    /**
     * The bracketed tokens stay as literal text here; af_NotificationAdapter passes this URL
     * through af_Network.tweakUrl before it shows the feedback page.
     */
    static final String APPBOOSTER_FEEDBACK_URL = 
					APPBOOSTER_GENERIC_DIR + "feedback/feedbackForm.php?t=[SDKTOKEN]&did=[DID]";
    
    /***************************************************************************************/
    /* Wall Ressource images */
    static final String APPBOOSTER_IMGS = "https://static.vendor.example/sdk/android/";
    static final String APPBOOSTER_IMG_OVERL_BLACK = APPBOOSTER_IMGS + "overlay_icon_black.png";
    static final String APPBOOSTER_IMG_LOGO = APPBOOSTER_IMGS + "vendor_logo.png";
    static final String APPBOOSTER_IMG_BACK = APPBOOSTER_IMGS + "back.png";
    static final String APPBOOSTER_IMG_FEEDBACK = APPBOOSTER_IMGS + "feedback.png";
    static final String APPBOOSTER_IMG_CLOSE = APPBOOSTER_IMGS + "close.png";
    static final String APPBOOSTER_IMG_OVERL_CLOSE = APPBOOSTER_IMGS + "overlay_close.png";
    static final String APPBOOSTER_IMG_MORE_ARROW = APPBOOSTER_IMGS + "moreArrow.png";
    static final String APPBOOSTER_IMG_READ = APPBOOSTER_IMGS + "read.png";
    static final String APPBOOSTER_IMG_READ_INACTIVE = APPBOOSTER_IMGS + "readInactive.png";
}
