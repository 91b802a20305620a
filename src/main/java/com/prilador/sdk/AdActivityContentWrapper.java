/*
 * Base for custom content hosted in an ad activity: subclasses build and release the view, and may
 * override its layout (centred wrap-content by default), the attach and detach hooks, and whether
 * closing is allowed.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 给AdActivity定制化的内容包装
 */
public abstract class AdActivityContentWrapper {

	public abstract void release();

	public abstract View createView(Activity activity);

	public ViewGroup.LayoutParams createLayoutParams() {
		// 默认作居中处理
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
	}

	public void onAttached() {
	}

	public void onDetached() {
	}

	public boolean canClose() {
		return true;
	}
}
