/*
 * Builds a double-exposure image from a photo the user picks and crops. The photo is placed over a
 * chosen background as a movable layer with soft edges and partial transparency. A camera or
 * gallery click starts the cropper, and onActivityResult passes the cropped Uri through
 * imageFromGallery into addImage, which uses scaleToScreen and createBlurredMask to build the
 * layer. The seek bars redraw or fade the layer held in the static overlayImage, so they act on
 * whichever layer that field points to. Saving captures rootLayout into the static savedBitmap
 * before opening EditingActivity.
 */
package photoeditor.photoblender.photomixer.mixphotos.Activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.startapp.sdk.adsbase.StartAppAd;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;

import photoeditor.photoblender.photomixer.mixphotos.R;

public class Double_Exposure_Activity extends Activity {
    /**
     * Unscaled copy of the last decoded photo, kept in a static field so it outlives this
     * instance.
     */
    static Bitmap originalBitmap = null;
    static LinearLayout cameraGalleryLayout;
    static LinearLayout backgroundLayout;
    static LinearLayout opacityLayout;
    static LinearLayout button;
    static Button doneButton;
    static Button deleteButton;
    static Button startOverButton;
    static Bitmap savedBitmap = null;
    static SeekBar alphaSeek;
    static SeekBar blurSeek;
    /**
     * True while seekLayout is hidden; the opacity button toggles on it and every path that hides
     * the panel resets it.
     */
    static Boolean seekHidden = true;
    static Boolean background = false;
    static SharedPreferences tutorialPreferences;
    static RelativeLayout seekLayout;
    static Boolean needsReset = true;
    /**
     * Blurred image of the selected layer; null means no layer is selected, and both seek
     * listeners read it to find the layer they change.
     */
    static ImageView overlayImage = null;
    static RelativeLayout tutorialOverlay;
    static RelativeLayout tutorialOverlaySecond;
    SharedPreferences defaultPreferences;
    RelativeLayout rootLayout;
    RelativeLayout layersLayout;
    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    ImageView backgroundImage;
    RelativeLayout measureLayout;
    Bitmap selectedBitmap = null;
    LinearLayout footerLayout;
    SharedPreferences settingsPreferences;
    SeekBar.OnSeekBarChangeListener blurSeekListener;
    ProgressBar loadingProgress;
    /**
     * Radius last applied to a layer's edge blur; onCreate seeds blurSeek with this starting
     * value, and addImage replaces it for each new image.
     */
    int blurRadius = 150;

    private StartAppAd startAppAd;
    /**
     * Indexed by Bageground_Selector.collage_id in onResume, so that id must stay between 0 and 12
     * for these 13 entries.
     */
    int[] backgroundResources = {R.drawable.b1, R.drawable.b2, R.drawable.b3, R.drawable.b4, R.drawable.b5, R.drawable.b6, R.drawable.b7, R.drawable.b8, R.drawable.b9, R.drawable.b10, R.drawable.b11, R.drawable.b12, R.drawable.b13};

    /**
     * Decodes the image twice. One copy is scaled for display, and originalBitmap is kept unscaled.
     */
    private void imageFromGallery(Uri imageUri) throws IOException {
        selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
        originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

        addImage(selectedBitmap);

        // Tutorial step 1 leaves only the opacity control enabled once an image arrives, then
        // moves the stored step to 2 so this happens just once; commit writes synchronously.
        if (tutorialPreferences.getInt("tut", 0) == 1) {
            backgroundLayout.setEnabled(false);
            cameraGalleryLayout.setEnabled(false);
            opacityLayout.setEnabled(true);
            startOverButton.setEnabled(false);
            deleteButton.setEnabled(false);
            doneButton.setEnabled(false);

            SharedPreferences.Editor editor = tutorialPreferences.edit();
            editor.putInt("tut", 2);
            editor.commit();
        }
        startAppAd.showAd();
    }

    /**
     * Returns a copy that fills the screen width, or the height left after measureLayout, keeping
     * the aspect ratio. Small images are scaled up as well as large ones down.
     */
    public Bitmap scaleToScreen(Bitmap bitmap) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        float maxWidth = displayMetrics.widthPixels;
        float maxHeight = displayMetrics.heightPixels - measureLayout.getHeight();
        float imageWidth = bitmap.getWidth();
        float imageHeight = bitmap.getHeight();
        float imageRatio = imageWidth / imageHeight;
        float heightRatio = imageHeight / imageWidth;

        // Fit to the available width unless the image is tall enough to be limited by the height
        if (imageWidth > maxWidth && maxWidth * heightRatio <= maxHeight || imageHeight <= maxHeight && (imageRatio > 0.75f || heightRatio <= 1.5f)) {
            maxHeight = maxWidth * heightRatio;
        } else {
            maxWidth = maxHeight * imageRatio;
        }

        // The int casts truncate, so a computed 573.33 becomes 573.
        return Bitmap.createScaledBitmap(bitmap, (int) maxWidth, (int) maxHeight, false);
    }

    /**
     * Returns an image the size of bitmap whose edges fade to transparent over about blurRadius
     * pixels. It first paints a blurred opaque rectangle inset by the radius, then draws bitmap
     * with SRC_IN so pixels show only where that mask has alpha.
     */
    public Bitmap createBlurredMask(Bitmap bitmap, int blurRadius) {
        Bitmap maskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(maskBitmap);

        Paint maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));

        Path path = new Path();
        // Example: for 1080x810 with radius 135, the rectangle runs from (135,135) to (945,675),
        // and the blur spreads it back out toward the border.
        path.moveTo(blurRadius, blurRadius);
        path.lineTo(canvas.getWidth() - blurRadius, blurRadius);
        path.lineTo(canvas.getWidth() - blurRadius, canvas.getHeight() - blurRadius);
        path.lineTo(blurRadius, canvas.getHeight() - blurRadius);
        path.lineTo(blurRadius, blurRadius);
        path.close();
        canvas.drawPath(path, maskPaint);

        // SRC_IN keeps the mask's alpha and takes colour from the bitmap. The mask must already be
        // drawn, or the result would be fully transparent.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, maskPaint);
        return maskBitmap;
    }

    /**
     * Adds one wrapper per image to layersLayout. Child 0 is the invisible scaled source, and
     * child 1 is the visible blurred copy that BlurSeekListener rebuilds from child 0.
     */
    public void addImage(Bitmap bitmap) {
        // Only the scaled copy goes into the layout; the invisible image keeps it for later blur
        // redraws.
        bitmap = scaleToScreen(bitmap);

        RelativeLayout wrapperLayout = new RelativeLayout(getApplicationContext());
        ImageView hiddenImage = new ImageView(getApplicationContext());
        hiddenImage.setImageBitmap(bitmap);
        hiddenImage.setVisibility(View.INVISIBLE);
        wrapperLayout.addView(hiddenImage);

        ImageView blurredImage = new ImageView(getApplicationContext());
        // The listener is detached while max and progress change, so BlurSeekListener does not
        // fire and redraw overlayImage with the new default.
        blurSeek.setOnSeekBarChangeListener(null);
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // The blur range is a third of the shorter side and starts at half of that. Example:
        // 1080x810 gives max 270 and a starting radius of 135. A square image takes the width
        // branch, which gives the same numbers.
        if (bitmapHeight < bitmapWidth) {
            blurSeek.setMax(bitmapHeight / 3);
            blurSeek.setProgress((bitmapHeight / 3) / 2);
            blurRadius = (bitmapHeight / 3) / 2;
        } else if (bitmapWidth < bitmapHeight) {
            blurSeek.setMax(bitmapWidth / 3);
            blurSeek.setProgress((bitmapWidth / 3) / 2);
            blurRadius = (bitmapWidth / 3) / 2;
        } else {
            blurSeek.setMax(bitmapWidth / 3);
            blurSeek.setProgress((bitmapWidth / 3) / 2);
            blurRadius = (bitmapWidth / 3) / 2;
        }

        blurredImage.setImageBitmap(createBlurredMask(bitmap, blurRadius));
        // The content description holds the layer's current radius as text, and BlurSeekListener
        // keeps it updated.
        blurredImage.setContentDescription("" + blurRadius);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // 125 of 255 makes the new layer about half transparent.
            blurredImage.setImageAlpha(125);
        } else {
            blurredImage.setAlpha(125);
        }

        wrapperLayout.addView(blurredImage);
        hiddenImage.setVisibility(View.INVISIBLE);
        blurSeek.setOnSeekBarChangeListener(blurSeekListener);
        // Each wrapper gets its own touch listener, so layers are moved independently.
        wrapperLayout.setOnTouchListener(new Photo_MultiTouchListener());
        layersLayout.addView(wrapperLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Error results are accepted here so the cropper's error branch below can report them; a
        // null data intent is ignored.
        if ((resultCode == RESULT_OK || resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) && data != null) {
            switch (requestCode) {
                // An image returned under request code 1 is sent to the cropper instead of being
                // used directly.
                case 1:
                    CropImage.activity(data.getData()).start(this);
                    break;
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);

                    if (resultCode == RESULT_OK) {
                        try {
                            imageFromGallery(result.getUri());
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.loadfail), Toast.LENGTH_LONG).show();
                        }
                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        // The cropper's error is read but only a generic load failure message is
                        // shown.
                        Exception error = result.getError();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.loadfail), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.love_photo_blender);

        startAppAd = new StartAppAd(this);
        startAppAd.loadAd();

        loadingProgress = findViewById(R.id.progressBar);
        backgroundImage = findViewById(R.id.image);
        cameraGalleryLayout = findViewById(R.id.camgal);
        backgroundLayout = findViewById(R.id.backs);
        opacityLayout = findViewById(R.id.opacity);
        doneButton = findViewById(R.id.done);
        deleteButton = findViewById(R.id.delete);
        startOverButton = findViewById(R.id.startover);
        measureLayout = findViewById(R.id.forcalrel);
        footerLayout = findViewById(R.id.footer);

        // The footer is hidden, then shown again with the fade-in animation once the views are
        // wired.
        footerLayout.setVisibility(View.INVISIBLE);
        alphaSeek = findViewById(R.id.seek);
        alphaSeek.setMax(255);
        alphaSeek.setProgress(125);

        blurSeek = findViewById(R.id.sideblur_seek);
        // These are starting values; addImage resets max and progress to fit each image's size.
        blurSeek.setMax(255);
        blurSeek.setProgress(blurRadius);

        rootLayout = findViewById(R.id.rel);
        layersLayout = findViewById(R.id.rel1);
        seekLayout = findViewById(R.id.seek_rel);
        tutorialOverlay = findViewById(R.id.tutrel);
        tutorialOverlaySecond = findViewById(R.id.tutrel1);
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);

        footerLayout.setVisibility(View.VISIBLE);
        footerLayout.startAnimation(fadeInAnimation);
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        settingsPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        tutorialPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        backgroundImage.setBackgroundResource(R.drawable.bs1);

        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(Color.TRANSPARENT);

        cameraGalleryLayout.setOnClickListener(new CameraClickListener());
        backgroundLayout.setOnClickListener(new BackgroundClickListener());
        opacityLayout.setOnClickListener(new OpacityClickListener());
        alphaSeek.setOnSeekBarChangeListener(new AlphaSeekListener());
        // Kept in a field so addImage can reattach the same listener after adjusting the bar.
        blurSeekListener = new BlurSeekListener();
        blurSeek.setOnSeekBarChangeListener(blurSeekListener);
        startOverButton.setOnClickListener(new StartOverClickListener());
        deleteButton.setOnClickListener(new DeleteClickListener());
        doneButton.setOnClickListener(new SaveClickListener());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs again after the background selector closes, so the chosen background appears on
        // return.
        backgroundImage.setBackgroundResource(backgroundResources[Bageground_Selector.collage_id]);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Hides the seek panel first, then snapshots rootLayout's drawing cache. The cache is copied
     * with createBitmap before the cache is disabled, and the copy is scaled to the screen and
     * stored in the static savedBitmap before EditingActivity starts.
     */
    public void save_mg() {
        seekLayout.setVisibility(View.GONE);
        seekHidden = true;
        rootLayout.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(rootLayout.getDrawingCache());
        rootLayout.setDrawingCacheEnabled(false);
        savedBitmap = scaleToScreen(bitmap);

        startActivity(new Intent(this, EditingActivity.class));
        startAppAd.showAd();
    }

    class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Saving requires a selected layer; the previous saved bitmap is cleared before a new
            // capture.
            if (overlayImage == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.selectim), Toast.LENGTH_LONG).show();
            } else {
                savedBitmap = null;
                save_mg();
            }
        }
    }

    class DeleteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Removes the selected layer's views and its touch listener. The emptied wrapper stays
            // in layersLayout, and the selection is cleared so the seek panel hides with it.
            if (overlayImage != null) {
                overlayImage.setImageBitmap(null);
                RelativeLayout imageLayout = (RelativeLayout) overlayImage.getParent();
                imageLayout.removeAllViews();
                imageLayout.setOnTouchListener(null);
                overlayImage = null;
                deleteButton.setVisibility(View.INVISIBLE);
                seekLayout.setVisibility(View.GONE);
                seekHidden = true;
            }
        }
    }

    class StartOverClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Closes the screen directly rather than resetting it in place.
            finish();
        }

        /**
         * Clears every layer and the background image, hides the seek panel and clears the
         * selection before closing the dialog.
         */
        class ResetDialogListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                seekLayout.setVisibility(View.GONE);
                seekHidden = true;
                needsReset = true;
                deleteButton.setVisibility(View.INVISIBLE);
                layersLayout.removeAllViews();
                backgroundImage.setImageBitmap(null);
                rootLayout.setBackgroundColor(Color.TRANSPARENT);
                overlayImage = null;
                dialogInterface.cancel();
            }
        }

        class CancelDialogListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        }
    }

    class BlurSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // The blur is rebuilt from the selected layer's own scaled bitmap, which the invisible
            // image before it in the wrapper holds.
            Bitmap layerBitmap = ((BitmapDrawable) ((ImageView) ((RelativeLayout) overlayImage.getParent()).getChildAt(0)).getDrawable()).getBitmap();
            // A progress of 0 is mapped to radius 1, since BlurMaskFilter requires a radius above
            // zero.
            if (progress == 0) {
                overlayImage.setImageBitmap(createBlurredMask(layerBitmap, 1));
                overlayImage.setContentDescription("1");
                blurRadius = 1;
            } else {
                overlayImage.setImageBitmap(createBlurredMask(layerBitmap, progress));
                overlayImage.setContentDescription("" + progress);
                blurRadius = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // After the user lets go, the first touch on the tutorial overlay swaps it for the
            // second overlay, and a touch there hides that too. Both handlers return true to
            // consume the touch.
            tutorialOverlay.setOnTouchListener(new BlurShowTouchListener());
        }

        class BlurShowTouchListener implements View.OnTouchListener {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                tutorialOverlay.setVisibility(View.GONE);
                tutorialOverlaySecond.setVisibility(View.VISIBLE);
                tutorialOverlaySecond.setOnTouchListener(new BlurHideTouchListener());
                return true;
            }

            class BlurHideTouchListener implements View.OnTouchListener {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    tutorialOverlaySecond.setVisibility(View.GONE);
                    return true;
                }
            }
        }
    }

    class AlphaSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // The bar is inverted: progress 0 gives alpha 255, fully opaque, and progress 200
            // gives alpha 55, so moving right makes the layer more transparent.
            int alpha = alphaSeek.getMax() - progress;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                overlayImage.setImageAlpha(alpha);
            } else {
                overlayImage.setAlpha(alpha);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Arms the same two-step tutorial dismissal as the blur bar.
            tutorialOverlay.setOnTouchListener(new AlphaShowTouchListener());
        }

        class AlphaShowTouchListener implements View.OnTouchListener {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                tutorialOverlay.setVisibility(View.GONE);
                tutorialOverlaySecond.setVisibility(View.VISIBLE);
                tutorialOverlaySecond.setOnTouchListener(new AlphaHideTouchListener());
                return true;
            }

            class AlphaHideTouchListener implements View.OnTouchListener {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    tutorialOverlaySecond.setVisibility(View.GONE);
                    return true;
                }
            }
        }
    }

    class OpacityClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Toggles the seek panel only when a layer is selected; otherwise it asks the user to
            // select an image.
            if (overlayImage == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.selectim), Toast.LENGTH_LONG).show();
            } else if (seekHidden) {
                seekLayout.setVisibility(View.VISIBLE);
                seekHidden = false;
                needsReset = true;
            } else {
                seekLayout.setVisibility(View.GONE);
                seekHidden = true;
            }
        }
    }

    class BackgroundClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The selector's choice is read back through Bageground_Selector.collage_id in
            // onResume.
            startActivity(new Intent(Double_Exposure_Activity.this, Bageground_Selector.class));
        }
    }

    class CameraClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Closes the seek panel before leaving for the cropper.
            seekLayout.setVisibility(View.GONE);
            seekHidden = true;
            needsReset = true;

            // With no Uri, the cropper asks for the image source itself, and its result returns to
            // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity(null)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(Double_Exposure_Activity.this);
        }
    }
}
