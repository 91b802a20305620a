/*
 * Reads images from the app's assets as Drawables, picks a numbered close-button image with a
 * fallback, and converts between Drawable, Bitmap and PNG bytes.
 */
package com.prilador.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.prilador.sdk.utils.SDKLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * assets 图片读取与位图转换
 */
public class PicUtils {

	/** 读取 assets 中的图片，不存在返回null */
	public static Drawable loadAssetDrawable(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// A missing or undecodable asset yields null rather than an exception.
			return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
		} catch (Exception e) {
			SDKLog.e("PicUtils", "loadAssetDrawable " + name + " err:" + e.getMessage());
			return null;
		}
	}

	/** 按编号取关闭按钮图片 uniplayad_close_<number>.png，没有则用 uniplayad_close.png */
	public static Drawable getCloseDrawable(Context context, int number) {
		Drawable drawable = null;
		// A zero or negative number goes straight to the default; for example, 2 tries
		// uniplayad_close_2.png first.
		if (number > 0) {
			drawable = loadAssetDrawable(context, "uniplayad_close_" + number + ".png");
		}
		// The result can still be null when neither asset exists.
		return drawable != null ? drawable : loadAssetDrawable(context, "uniplayad_close.png");
	}

	public static byte[] bitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			// The bitmap the drawable already holds is returned, not a copy.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// A drawable without an intrinsic size, such as a color that reports -1, is drawn into a
		// 1x1 bitmap.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
