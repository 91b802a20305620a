/*
 * Records the coordinates where a touch goes down in dx/dy and where it comes up in ux/uy on the
 * activity, and ignores every other action.
 */
package com.prilador.sdk;

import android.view.MotionEvent;
import android.view.View;

class TouchPositionListener implements View.OnTouchListener {
    private final VideoAdActivity activity;

    TouchPositionListener(VideoAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                activity.dx = event.getX();
                activity.dy = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                activity.ux = event.getX();
                activity.uy = event.getY();
                break;

        }
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still runs.
        return false;
    }
}
