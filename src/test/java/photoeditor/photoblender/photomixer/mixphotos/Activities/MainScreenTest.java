/*
 * Robolectric tests of how the main screen starts: the launcher intent opens
 * Double_Exposure_Activity in its default state, Start over finishes it, and a background tapped
 * in Bageground_Selector appears once the main screen is paused and resumed. The two helpers
 * compare backgrounds by their top-left pixel, and LayerTest uses them too.
 */
package photoeditor.photoblender.photomixer.mixphotos.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import photoeditor.photoblender.photomixer.mixphotos.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launcherOpensTheMainScreen() {
        // collage_id is static and survives earlier tests, and index 0 is expected to show b1.
        Bageground_Selector.collage_id = 0;
        // Resolves the launcher entry declared in the manifest, so the test checks which activity
        // the app starts with.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("photoeditor.photoblender.photomixer.mixphotos");
        assertEquals(Double_Exposure_Activity.class.getName(), launcher.getComponent().getClassName());

        Double_Exposure_Activity activity = Robolectric.buildActivity(Double_Exposure_Activity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.seek_rel).getVisibility());
        SeekBar seek = activity.findViewById(R.id.seek);
        assertEquals(255, seek.getMax());
        assertEquals(125, seek.getProgress());
        assertEquals(colourOf(activity, R.drawable.b1), backgroundColour(activity));
    }

    @Test
    public void startOverClosesTheScreen() {
        Double_Exposure_Activity activity = Robolectric.setupActivity(Double_Exposure_Activity.class);
        activity.findViewById(R.id.startover).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePickedBackgroundShowsOnResume() {
        Bageground_Selector.collage_id = 0;
        ActivityController<Double_Exposure_Activity> controller = Robolectric.buildActivity(Double_Exposure_Activity.class).setup();
        Double_Exposure_Activity activity = controller.get();
        activity.findViewById(R.id.backs).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Bageground_Selector.class.getName(), started.getComponent().getClassName());

        Bageground_Selector selector = Robolectric.buildActivity(Bageground_Selector.class, started).setup().get();
        ((ViewGroup) selector.findViewById(R.id.backgrounds)).getChildAt(4).performClick();
        assertTrue(selector.isFinishing());
        // The selector only writes a static field, so the main screen needs a pause and a resume
        // to pick it up.
        controller.pause().resume();
        assertEquals(colourOf(activity, R.drawable.b5), backgroundColour(activity));
    }

    static int backgroundColour(Double_Exposure_Activity activity) {
        // Throws ClassCastException unless the background of R.id.image is a BitmapDrawable.
        return ((BitmapDrawable) activity.findViewById(R.id.image).getBackground()).getBitmap().getPixel(0, 0);
    }

    /**
     * Comparing single pixels treats two drawables as the same when their top-left pixels match,
     * so it relies on backgrounds that differ there.
     */
    static int colourOf(Double_Exposure_Activity activity, int drawable) {
        return ((BitmapDrawable) activity.getDrawable(drawable)).getBitmap().getPixel(0, 0);
    }
}
