package photoeditor.photoblender.photomixer.mixphotos.Activities;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Selects, moves and scales one layer: a touch makes it the current layer, one finger drags it and
 * two fingers pinch it.
 */
public class Photo_MultiTouchListener implements View.OnTouchListener {
    /**
     * Pointer and raw position of the previous event, to tell a continuing drag from a finger that
     * changed.
     */
    private int lastPointerId;
    private float lastX;
    private float lastY;
    private float lastSpacing;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The wrapper's first child is the hidden sizing image, the second the soft-edged
                // layer that the sliders, Delete and Done act on.
                Double_Exposure_Activity.overlayImage = (ImageView) ((ViewGroup) view).getChildAt(1);
                Double_Exposure_Activity.deleteButton.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpacing = spacing(view, event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float spacing = spacing(view, event);
                    // Scale follows the spacing ratio: fingers 10 px apart moving to 20 px turn
                    // scale 1 into 2.
                    float scale = view.getScaleX() * spacing / lastSpacing;
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                    lastSpacing = spacing;
                } else if (event.getPointerId(0) == lastPointerId) {
                    // Raw coordinates stay put while the view moves under the finger.
                    view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
                    view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
                }
                break;
        }
        // After a pinch the remaining finger may be another pointer: its first move only takes
        // its position.
        lastPointerId = event.getPointerId(0);
        lastX = event.getRawX();
        lastY = event.getRawY();
        // Consuming every event, the down included, keeps the rest of the gesture coming to this
        // listener.
        return true;
    }

    /** The fingers' distance on screen: event coordinates are the view's own, so its scale is put back. */
    private static float spacing(View view, MotionEvent event) {
        // Only pointers 0 and 1 count for the pinch; a third finger is ignored.
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.hypot(dx, dy) * view.getScaleX();
    }
}
