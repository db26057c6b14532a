package photoeditor.photoblender.photomixer.mixphotos.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import photoeditor.photoblender.photomixer.mixphotos.R;

/**
 * Shows the backgrounds in the order of Double_Exposure_Activity.backgroundResources; a tap on one
 * stores its index in collage_id, which the main screen shows on resume.
 */
public class Bageground_Selector extends Activity {
    /**
     * Static, so the main screen reads the pick on resume with no result intent; 0 is the first
     * background.
     */
    static int collage_id = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bageground_selector);

        ViewGroup backgrounds = findViewById(R.id.backgrounds);
        for (int i = 0; i < backgrounds.getChildCount(); i++) {
            // A child's position is its background index, so the layout order must match
            // backgroundResources.
            final int index = i;
            backgrounds.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    collage_id = index;
                    finish();
                }
            });
        }
    }
}
