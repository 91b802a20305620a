package com.prilador.sdk;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.prilador.sdk.utils.Utils;

class VideoAdHandler extends Handler {
    private final VideoAdActivity activity;

    VideoAdHandler(VideoAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0:
                try {
                    int mRight = 12;
                    int anInt = 12;
                    int mMargin = 0;
                    int mTop = 12;
                    float density = activity.getResources().getDisplayMetrics().density;

                    double a = density;
                    double b = mMargin * a;
                    double c = 23 * a;
                    mMargin = (int) b;
                    anInt = (int) c;
                    a = Utils.getBtnsz(anInt, activity.btnsz, density);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (a), (int) (a),
                            Gravity.TOP | Gravity.RIGHT);
                    lp.setMargins(mMargin, mTop, mRight, mMargin);
                    try {
                        if (PicUtils.loadImageFromAsserts(activity, activity.btnsz) == null) {
                            activity.contentView.removeView(activity.closeButton);
                            activity.closeButton = Utils.getDrawCloseView(activity, activity.btnsz);
                        }
                    } catch (Throwable tr) {
                    }
                    activity.closeButton.setTag("closebutton");

                    activity.contentView.addView(activity.closeButton, lp);
                    activity.contentView.requestLayout();
                    activity.notch(true);
                } catch (Exception e) {
                }
                break;

            case 1:
                try {
                    if (activity.waitsec >= 0) {

                        if (activity.tv_waitsec != null) {
                            activity.waitsec--;
                            if (activity.waitsec < 10) {
                                activity.tv_waitsec.setText("0"+activity.waitsec+"秒");
                            } else {
                                activity.tv_waitsec.setText(activity.waitsec+"秒");
                            }


                            // 1秒后刷新倒计时
                            activity.mHandler.sendEmptyMessageDelayed(1, 1000);
                        }

                    }
                } catch (Exception e) {
                }
                break;
        }
    }
}
