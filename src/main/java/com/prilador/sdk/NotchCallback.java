/*
 * Repositions ad overlay views when the notch library reports the screen cutout margin. It falls
 * back to 15 pixels when that margin is zero. The countdown text in the video player moves to the
 * bottom-left corner, and the logo and close button in the content view are re-added at the top.
 * Views are found by tag, and each failure is caught so it never escapes the callback.
 */
package com.prilador.sdk;

import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.joomob.notchtools.core.NotchProperty;
import com.joomob.notchtools.core.OnNotchCallBack;
import com.prilador.sdk.utils.Utils;

class NotchCallback implements OnNotchCallBack {
    private final VideoAdActivity activity;

    NotchCallback(VideoAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNotchPropertyCallback(NotchProperty notchProperty) {
        try {
            Log.d("notchtools-videoAD", "notchProperty:" + notchProperty.getMarginTop());

            if (activity.videoPlayerView != null) {
                TextView tv = (TextView) activity.videoPlayerView.findViewWithTag("countdowntextview");
                if (tv != null) {
                    try {
                        // Only an attached view is moved. It has to be removed and re-added so
                        // that the new bottom-left layout params take effect.
                        if (tv.getParent() != null) {
                            activity.videoPlayerView.removeView(tv);
                            FrameLayout.LayoutParams lp_tv_waitsec = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
                            tv.setTextColor(Color.WHITE);
                            tv.setBackgroundColor(Color.parseColor("#79000000"));
                            tv.setPadding(10, 2, 10, 2);
                            // The left and bottom margins both equal the notch margin: 40 gives
                            // 40,0,0,40, and no notch gives 15 on both sides.
                            lp_tv_waitsec.setMargins(notchProperty.getMarginTop() != 0 ? notchProperty.getMarginTop() : 15, 0, 0, notchProperty.getMarginTop() != 0 ? notchProperty.getMarginTop() : 15);
                            activity.videoPlayerView.addView(tv, lp_tv_waitsec);
                        }
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                }
            }

            // Without a content view there is no logo or close button to place, so the rest is
            // skipped.
            if (activity.contentView == null) {
                return;
            }
            float density = activity.getResources().getDisplayMetrics().density;
            int mTop = 15;
            int mMargin = 0;
            try {
                ImageView logo = (ImageView) activity.contentView.findViewWithTag("logoImage");
                if (logo != null) {
                    activity.contentView.removeView(logo);
                    FrameLayout.LayoutParams lp_logo = new FrameLayout.LayoutParams(200, 80,
                            Gravity.TOP | Gravity.LEFT);
                    // The left margin is 10 less than the top: a notch margin of 40 gives left 30
                    // and top 40, and no notch gives 5 and 15.
                    lp_logo.setMargins(notchProperty.getMarginTop() != 0 ? notchProperty.getMarginTop() - 10 : mTop - 10, notchProperty.getMarginTop() != 0 ? notchProperty.getMarginTop() : mTop,//这里为了节省空间,appTop和closeButtonTop一致
                            mMargin,
                            mMargin);
                    logo.setTag("logoImage");
                    activity.contentView.addView(logo, lp_logo);
                }
                View closebutton = activity.contentView.findViewWithTag("closebutton");
                // If there is no close button, positioning stops here, but the logo has already
                // been moved.
                if (closebutton == null) {
                    return;
                }
                activity.contentView.removeView(closebutton);
                int pt = notchProperty.getMarginTop() != 0 ? notchProperty.getMarginTop() : mTop;
                // The base size is 23dp converted to pixels by density and then scaled by the
                // btnsz setting.
                int buttonSize = Utils.scaleSize((int) (23.0 * density), activity.btnsz, density);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonSize, buttonSize,
                        Gravity.TOP | Gravity.RIGHT);
                // The top and right margins share pt, so the button sits as far from the right
                // edge as from the top.
                lp.setMargins(mMargin, pt, pt, mMargin);
                try {
                    // When no close image exists, a drawn view takes the found button's place and
                    // gets a FinishClickListener.
                    if (PicUtils.getCloseDrawable(activity, activity.btnsz) == null) {
                        activity.contentView.removeView(closebutton);
                        closebutton = Utils.getDrawCloseView(activity, activity.btnsz);
                        closebutton.setOnClickListener(new FinishClickListener(activity));
                    }
                } catch (Throwable tr) {
                }
                closebutton.setTag("closebutton");
                activity.contentView.addView(closebutton, lp);
            } catch (Throwable tr) {
            }
        } catch (Throwable ex) {

        }

    }
}
