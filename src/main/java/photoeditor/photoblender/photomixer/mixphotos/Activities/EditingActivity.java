/*
 * Displays a bitmap taken from a static field of Double_Exposure_Activity rather than from the
 * intent; the field is read once in onCreate, so later changes never reach this screen.
 */
package photoeditor.photoblender.photomixer.mixphotos.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import photoeditor.photoblender.photomixer.mixphotos.R;

/** Shows the picture that Done composed, handed on through Double_Exposure_Activity.savedBitmap. */
public class EditingActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editing);
        ((ImageView) findViewById(R.id.image)).setImageBitmap(Double_Exposure_Activity.savedBitmap);
    }
}
