package com.theartofdev.edmodo.cropper;

/**
 * Stand-in for the image cropper library (not served by the registries): only the guideline
 * setting that the app passes, which a cropper with no crop UI has nothing to draw with.
 */
public final class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines {
        ON
    }
}
