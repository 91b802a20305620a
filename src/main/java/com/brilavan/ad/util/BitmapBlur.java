/*
 * Scales a bitmap by a factor and blurs it with RenderScript's intrinsic Gaussian blur. The
 * blurred result is returned as a bitmap separate from the source.
 */
package com.brilavan.ad.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import androidx.annotation.IntRange;

public class BitmapBlur {
    public static Bitmap rsBlur(Context context, Bitmap source, @IntRange(from = 1, to = 25) int radius, float scale) {
        Bitmap inputBmp = Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * scale), Math.round(source.getHeight() * scale), false);
        // createScaledBitmap can return the source itself when the size is unchanged, so a copy
        // stops the blur from overwriting the caller's bitmap.
        if (inputBmp == source) {
            inputBmp = source.copy(source.getConfig(), true);
        }
        RenderScript renderScript = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(renderScript, inputBmp);
        Allocation output = Allocation.createTyped(renderScript, input.getType());
        ScriptIntrinsicBlur scriptBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        scriptBlur.setInput(input);
        scriptBlur.setRadius(radius);
        scriptBlur.forEach(output);
        // Pixels are copied back before the RenderScript context is destroyed, because the
        // allocations belong to that context.
        output.copyTo(inputBmp);
        renderScript.destroy();
        return inputBmp;
    }
}
