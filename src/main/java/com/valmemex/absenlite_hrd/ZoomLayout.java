package com.valmemex.absenlite_hrd;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Lets the user pinch-zoom its first child between 1x and 4x and drag it while zoomed, applying
 * scale and translation as view properties of that child. A touch listener tracks a mode from
 * pointer events and feeds every event to a ScaleGestureDetector whose onScale updates scale; it
 * then clamps the translation to the scaled child's overflow and applies the transform. The saved
 * translation fields carry the offset from one drag to the next, and the layout needs a child at
 * index 0.
 */
public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    private TouchMode touchMode = TouchMode.NONE;
    private float scale = 1.0f;
    private float previousScaleFactor = 0;
    private float startX = 0;
    private float startY = 0;
    private float translationX = 0;
    private float translationY = 0;
    private float savedTranslationX = 0;
    private float savedTranslationY = 0;

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchHandling(context);
    }

    private void initTouchHandling(Context context) {
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, this);

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        Log.i("ZoomLayout", "DOWN");
                        // Dragging starts only when zoomed in. startX holds the finger position
                        // minus the saved offset, so the drag resumes from the last one: saved 50,
                        // down at 200 gives start 150, and a move to 230 gives translation 80.
                        if (scale > 1.0f) {
                            touchMode = TouchMode.DRAG;
                            startX = event.getX() - savedTranslationX;
                            startY = event.getY() - savedTranslationY;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        // A second finger switches to zoom, so MOVE events stop changing the
                        // translation.
                        touchMode = TouchMode.ZOOM;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (touchMode == TouchMode.DRAG) {
                            translationX = event.getX() - startX;
                            translationY = event.getY() - startY;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP: {
                        // Lifting one of two fingers ends zoom; the remaining finger does not drag
                        // until a new ACTION_DOWN.
                        touchMode = TouchMode.NONE;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        Log.i("ZoomLayout", "UP");
                        touchMode = TouchMode.NONE;
                        // Keeps the final offset so the next ACTION_DOWN can continue from it.
                        savedTranslationX = translationX;
                        savedTranslationY = translationY;
                        break;
                    }
                }

                // The detector sees every event after the mode is updated, so scale is current
                // when the clamp below runs.
                scaleDetector.onTouchEvent(event);

                if ((touchMode == TouchMode.DRAG && scale >= 1) || touchMode == TouchMode.ZOOM) {
                    // Stops parent containers, such as scrolling views, from taking the gesture
                    // while dragging or zooming.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Equals width × (scale − 1) / 2, the distance the centre-pivoted scaled child
                    // extends past each side: width 400 at scale 2 gives (400 − 200) / 2 × 2 =
                    // 200, so the offset stays within ±200.
                    float maxDx = (child().getWidth() - (child().getWidth() / scale)) / 2 * scale;
                    float maxDy = (child().getHeight() - (child().getHeight() / scale)) / 2 * scale;
                    translationX = Math.min(Math.max(translationX, -maxDx), maxDx);
                    translationY = Math.min(Math.max(translationY, -maxDy), maxDy);
                    Log.i("ZoomLayout", "Width: " + child().getWidth() + ", scale " + scale + ", dx " + translationX
                            + ", max " + maxDx);
                    applyTransform();
                }

                return true;
            }
        });
    }

    private void applyTransform() {
        child().setScaleX(scale);
        child().setScaleY(scale);
        child().setTranslationX(translationX);
        child().setTranslationY(translationY);
    }

    private View child() {
        return getChildAt(0);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        Log.i("ZoomLayout", "onScale"+scaleFactor);

        // If the factor's sign differs from the previous one, this event is skipped and
        // previousScaleFactor is reset to 0 so the next event is applied.
        if (previousScaleFactor == 0
                || (Math.signum(scaleFactor) == Math.signum(previousScaleFactor))) {
            scale *= scaleFactor;
            // Keeps scale within [1, 4]: scale 3.5 times a factor of 1.2 gives 4.2, stored as 4.
            scale = Math.max(1f, Math.min(scale, 4.0f));
            previousScaleFactor = scaleFactor;
        } else {
            previousScaleFactor = 0;
        }

        // Returning true makes the detector measure the next factor from this event rather than
        // accumulating movement.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.i("ZoomLayout", "onScaleBegin");
        // Returning true lets the detector go on reporting this gesture to onScale.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.i("ZoomLayout", "onScaleEnd");
    }

    private enum TouchMode {
        NONE,
        DRAG,
        ZOOM
    }


}
