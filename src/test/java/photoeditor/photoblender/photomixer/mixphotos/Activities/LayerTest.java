/*
 * Robolectric tests that drive Double_Exposure_Activity through a layer's life. Camgal starts
 * CropImageActivity, and its result adds a wrapper view to rel1. Touches select, move and pinch
 * that wrapper, the two sliders set the selected image's opacity and soft edge, and Delete and
 * Done act on it. Selection lives in the static overlayImage and the tutorial step in default
 * shared preferences, so both are reset before each test, along with collage_id.
 */
package photoeditor.photoblender.photomixer.mixphotos.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import photoeditor.photoblender.photomixer.mixphotos.R;

/**
 * Registering the shadow for the whole class makes every MediaStore.Images.Media.getBitmap call in
 * these tests decode the real PNG, so sizes and colours can be asserted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LayerTest.DecodingImagesMedia.class)
public class LayerTest {
    /** Decodes the image as Android does, where Robolectric's own shadow gives a blank bitmap. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingImagesMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Double_Exposure_Activity activity;

    @Before
    public void openScreen() {
        // Static fields outlive the activity that set them, so a selection or background left by
        // an earlier test would otherwise leak into this one.
        Double_Exposure_Activity.overlayImage = null;
        Bageground_Selector.collage_id = 0;
        // Clearing drops the tutorial step key, and commit writes synchronously, so the new
        // activity reads the cleared values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        activity = Robolectric.setupActivity(Double_Exposure_Activity.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a solid red bitmap of the given size as a lossless PNG and returns a file uri; red
     * makes the layer easy to tell from a background in composed pixels.
     */
    private Uri picture(int width, int height) throws IOException {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Taps camgal and answers the cropper with the picture's uri or a cancel; returns the newest layer. */
    private ViewGroup addLayer(Uri picture) {
        activity.findViewById(R.id.camgal).performClick();
        // Robolectric records started activities instead of running them, so the cropper intent is
        // captured here and its result is delivered by hand.
        ShadowActivity.IntentForResult cropper = shadowOf(activity).getNextStartedActivityForResult();
        if (picture == null) {
            // A cancel is sent with null data, as CropImageActivity sends it.
            shadowOf(activity).receiveResult(cropper.intent, Activity.RESULT_CANCELED, null);
        } else {
            // The uri goes in the intent's data, which is where CropImage.getActivityResult reads
            // it.
            shadowOf(activity).receiveResult(cropper.intent, Activity.RESULT_OK, new Intent().setData(picture));
        }
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup layers = activity.findViewById(R.id.rel1);
        // New wrappers are appended, so the last child of rel1 is the newest; with rel1 empty,
        // getChildAt returns null.
        return (ViewGroup) layers.getChildAt(layers.getChildCount() - 1);
    }

    private ViewGroup addAndSelectLayer() throws IOException {
        ViewGroup layer = addLayer(picture(200, 100));
        // A down event at 10,10 selects this wrapper and is also the starting point of any
        // one-finger move that follows.
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        return layer;
    }

    private static void drag(View view) {
        // A down and an up with no move in between still make a SeekBar report both start and stop
        // of tracking to its listener.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 40, 10, 0));
    }

    /**
     * Builds an event with pointers 0 and 1 on one row, at x 50 and 50 plus spacing, so their
     * distance is exactly spacing.
     */
    private static MotionEvent twoFingers(int action, float spacing) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 50 + i * spacing;
            coords[i].y = 50;
        }
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static Bitmap bitmapOf(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void camgalAndAPickedImageOpenTheCropper() throws IOException {
        // With no image chosen yet, the cropper is started with no data, which makes
        // CropImageActivity ask Android for one.
        activity.findViewById(R.id.camgal).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, started.requestCode);
        assertNull(started.intent.getData());

        Uri picked = picture(10, 10);
        // Request code 1 with an image uri must lead to a second cropper start that carries that
        // uri.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, started.requestCode);
        assertEquals(picked, started.intent.getData());
    }

    @Test
    public void aCroppedPictureBecomesALayerScaledToTheScreen() throws IOException {
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        int pictureHeight = screen.heightPixels - activity.findViewById(R.id.forcalrel).getHeight();
        SeekBar blurSeek = activity.findViewById(R.id.sideblur_seek);

        ViewGroup wide = addLayer(picture(200, 100));
        Bitmap scaled = bitmapOf((ImageView) wide.getChildAt(0));
        // A 200 by 100 picture fills the screen width and keeps its 2:1 ratio, so its height is
        // half the width.
        assertEquals(screen.widthPixels, scaled.getWidth());
        assertEquals(screen.widthPixels / 2, scaled.getHeight());
        // The blur slider's range is a third of the shorter scaled side, using integer division,
        // and it starts in the middle.
        assertEquals(scaled.getHeight() / 3, blurSeek.getMax());
        assertEquals(blurSeek.getMax() / 2, blurSeek.getProgress());
        assertEquals(125, ((ImageView) wide.getChildAt(1)).getImageAlpha());

        ViewGroup tall = addLayer(picture(100, 300));
        scaled = bitmapOf((ImageView) tall.getChildAt(0));
        // A 100 by 300 picture is fitted to the height left below forcalrel, and its width is a
        // third of that.
        assertEquals(pictureHeight, scaled.getHeight());
        assertEquals(pictureHeight / 3, scaled.getWidth());
        assertEquals(scaled.getWidth() / 3, blurSeek.getMax());
        assertEquals(blurSeek.getMax() / 2, blurSeek.getProgress());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.rel1)).getChildCount());

        // At ratio 1:2, fitting the width to the screen would need twice the screen width in
        // height; the test expects height to decide, as it does wherever pictureHeight is below
        // that.
        ViewGroup wideAndTall = addLayer(picture(screen.widthPixels * 2, screen.widthPixels * 4));
        scaled = bitmapOf((ImageView) wideAndTall.getChildAt(0));
        assertEquals(pictureHeight, scaled.getHeight());
        assertEquals(pictureHeight / 2, scaled.getWidth());
    }

    @Test
    public void aCancelledCropAddsNoLayer() {
        addLayer(null);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.rel1)).getChildCount());
    }

    @Test
    public void tutorialStepOneLeavesOnlyOpacityEnabled() throws IOException {
        // The activity is already created, so step 1 is written now and is acted on when the layer
        // arrives.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("tut", 1).commit();
        addLayer(picture(200, 100));
        for (int id : new int[] {R.id.camgal, R.id.backs, R.id.startover, R.id.delete, R.id.done}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        assertTrue(activity.findViewById(R.id.opacity).isEnabled());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("tut", 0));
    }

    @Test
    public void aTouchSelectsTheLayerAndFingersMoveAndScaleIt() throws IOException {
        ViewGroup layer = addAndSelectLayer();
        assertSame(layer.getChildAt(1), Double_Exposure_Activity.overlayImage);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete).getVisibility());

        // The down was at 10,10, and raw positions equal event positions here, so a move to 40,50
        // shifts the layer by 30 and 40.
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 50, 0));
        assertEquals(30, layer.getTranslationX(), 0.01);
        assertEquals(40, layer.getTranslationY(), 0.01);

        // The pointer index 1 is packed above the action, marking the second finger as the new
        // one; getActionMasked strips it.
        layer.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10));
        layer.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 20));
        // At scale 1 the first spacing is 10 and the next is 20, so the scale becomes 1 times 20
        // over 10, which is 2.
        assertEquals(2, layer.getScaleX(), 0.01);
        assertEquals(2, layer.getScaleY(), 0.01);
    }

    @Test
    public void opacityTogglesTheSliderPanelOnlyWithALayer() throws IOException {
        View panel = activity.findViewById(R.id.seek_rel);
        activity.findViewById(R.id.opacity).performClick();
        assertEquals(activity.getString(R.string.selectim), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, panel.getVisibility());

        addAndSelectLayer();
        activity.findViewById(R.id.opacity).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.opacity).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void theOpacitySliderIsInverted() throws IOException {
        addAndSelectLayer();
        ((SeekBar) activity.findViewById(R.id.seek)).setProgress(200);
        // Alpha is 255 minus progress: 255 minus 200 is 55.
        assertEquals(55, Double_Exposure_Activity.overlayImage.getImageAlpha());
    }

    @Test
    public void theBlurSliderRedrawsTheSelectedLayersSoftEdge() throws IOException {
        Bitmap scaled = bitmapOf((ImageView) addAndSelectLayer().getChildAt(0));
        // The second layer is added without a touch, so the slider must still act on the first
        // one, whose size differs from this 3:1 picture.
        addLayer(picture(300, 100));
        SeekBar blurSeek = activity.findViewById(R.id.sideblur_seek);
        ImageView overlay = Double_Exposure_Activity.overlayImage;

        blurSeek.setProgress(20);
        // The chosen edge width is kept in the image's content description.
        assertEquals("20", overlay.getContentDescription());
        Bitmap edged = bitmapOf(overlay);
        assertEquals(scaled.getWidth(), edged.getWidth());
        assertEquals(scaled.getHeight(), edged.getHeight());
        // The corner lies inside the 20 pixel edge and is almost transparent, while 100,50 lies
        // well past it and stays nearly opaque.
        assertTrue(Color.alpha(edged.getPixel(0, 0)) < 30);
        assertTrue(Color.alpha(edged.getPixel(100, 50)) > 250);

        blurSeek.setProgress(0);
        // Progress 0 is raised to an edge width of 1.
        assertEquals("1", overlay.getContentDescription());
    }

    @Test
    public void aTouchAfterASliderDragWalksThroughTheHints() throws IOException {
        addAndSelectLayer();
        activity.findViewById(R.id.opacity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View hint = activity.findViewById(R.id.tutrel);
        View secondHint = activity.findViewById(R.id.tutrel1);
        for (int slider : new int[] {R.id.seek, R.id.sideblur_seek}) {
            // Each round shows the hint and removes its listener, so only a listener installed by
            // dragging this slider can hide it.
            hint.setVisibility(View.VISIBLE);
            hint.setOnTouchListener(null);
            drag(activity.findViewById(slider));
            hint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            assertEquals(View.GONE, hint.getVisibility());
            assertEquals(View.VISIBLE, secondHint.getVisibility());
            secondHint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            assertEquals(View.GONE, secondHint.getVisibility());
        }
    }

    @Test
    public void deleteEmptiesTheSelectedLayer() throws IOException {
        ViewGroup layer = addAndSelectLayer();
        // Opening the slider panel first lets the test check that Delete hides it again.
        activity.findViewById(R.id.opacity).performClick();
        activity.findViewById(R.id.delete).performClick();
        // Delete removes the wrapper's children but leaves the wrapper itself in rel1.
        assertEquals(0, layer.getChildCount());
        assertNull(Double_Exposure_Activity.overlayImage);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.seek_rel).getVisibility());
    }

    @Test
    public void doneNeedsALayer() {
        activity.findViewById(R.id.done).performClick();
        assertEquals(activity.getString(R.string.selectim), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void doneShowsTheComposedPictureInEditingActivity() throws IOException {
        addAndSelectLayer();
        activity.findViewById(R.id.done).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditingActivity.class.getName(), started.getComponent().getClassName());

        EditingActivity editing = Robolectric.buildActivity(EditingActivity.class, started).setup().get();
        Bitmap shown = bitmapOf((ImageView) editing.findViewById(R.id.image));
        View rel = activity.findViewById(R.id.rel);
        // The composed bitmap may differ in size from rel, so this ratio maps view coordinates to
        // bitmap pixels.
        float scale = (float) shown.getWidth() / rel.getWidth();
        int background = MainScreenTest.colourOf(activity, R.drawable.b1);
        assertEquals(background, shown.getPixel(shown.getWidth() - 1, shown.getHeight() - 1));
        // At 160,80 in rel's coordinates, the red layer drawn over the background must raise the
        // red channel by more than 50.
        int layer = shown.getPixel((int) (160 * scale), (int) (80 * scale));
        assertTrue(Color.red(layer) > Color.red(background) + 50);
    }
}
