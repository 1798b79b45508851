/*
 * Shows an image fitted to the view and lets a tap zoom it to twice its size around the tapped
 * point, a drag pan it while zoomed, and a second tap return to the whole map. The gesture
 * listener records the tap position before calling performClick, which reads it to place the zoom.
 * move clamps the pan offsets against the doubled on-screen bounds of the drawable, and onDraw
 * applies that offset and then the 2x scale.
 */
package org.beltenex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

final class CompanionMapView extends ImageView {
    private final GestureDetector gestures;
    private final RectF artwork = new RectF();
    private int area = -1;
    private boolean zoomed;
    private float offsetX, offsetY, tapX, tapY;

    CompanionMapView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setClickable(true);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown makes the detector keep receiving the gesture, so later
            // taps and scrolls are reported.
            @Override public boolean onDown(MotionEvent e) { return true; }

            @Override public boolean onSingleTapUp(MotionEvent e) {
                // Stored before performClick because performClick reads these to centre the zoomed
                // view.
                tapX = e.getX();
                tapY = e.getY();
                return performClick();
            }

            @Override public boolean onScroll(MotionEvent first, MotionEvent second, float dx, float dy) {
                // dx and dy are the distance scrolled since the last event, so subtracting them
                // moves the map along with the finger.
                if (zoomed) move(offsetX - dx, offsetY - dy);
                return true;
            }
        });
    }

    /** Switching to a different area starts at the whole map. */
    void setArea(int area) {
        if (this.area != area) resetViewport();
        this.area = area;
    }

    void resetViewport() {
        zoomed = false;
        offsetX = offsetY = 0;
        invalidate();
    }

    private void move(float x, float y) {
        if (getDrawable() == null) return;
        artwork.set(getDrawable().getBounds());
        getImageMatrix().mapRect(artwork);
        // Bounds are doubled to match the 2x scale that onDraw applies around the origin before
        // translating.
        offsetX = fit(x, getWidth(), artwork.left * 2, artwork.right * 2);
        offsetY = fit(y, getHeight(), artwork.top * 2, artwork.bottom * 2);
        invalidate();
    }

    private static float fit(float offset, int viewport, float start, float end) {
        // When the doubled artwork fits, it is centred: left 10 and right 40 become start 20 and
        // end 80, a span of 60 in a 100-pixel view, so the offset is (100 - 20 - 80) / 2 = 0 and
        // the drawn span 20..80 is centred. Otherwise the offset is clamped so neither edge pulls
        // inside the view.
        if (end - start <= viewport) return (viewport - start - end) / 2;
        return Math.max(viewport - end, Math.min(-start, offset));
    }

    @Override public boolean performClick() {
        super.performClick();
        if (getDrawable() == null) return false;
        if (zoomed) resetViewport();
        else {
            zoomed = true;
            // Places the doubled tap point at the view centre: in a 400-pixel-wide view, a tap at
            // x 100 gives 200 - 200 = 0, so x 100 draws at 200.
            move(getWidth() / 2f - tapX * 2, getHeight() / 2f - tapY * 2);
        }
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    @Override protected void onDraw(Canvas canvas) {
        // Saving and restoring the canvas keeps the zoom transform from affecting anything drawn
        // after this view.
        int save = canvas.save();
        if (zoomed) {
            canvas.translate(offsetX, offsetY);
            canvas.scale(2, 2);
        }
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
