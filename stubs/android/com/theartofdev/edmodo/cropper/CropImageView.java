// Stand-in for com.theartofdev.edmodo:android-image-cropper (not served by the registry),
// written from its callers in this app. Only the holder of the Guidelines enum.
package com.theartofdev.edmodo.cropper;

/**
 * Not a View here, unlike the library's CropImageView.
 */
public class CropImageView {

    /** When the crop guidelines are shown (kept for the caller; the stand-in shows no crop UI). */
    public enum Guidelines { OFF, ON_TOUCH, ON }
}
