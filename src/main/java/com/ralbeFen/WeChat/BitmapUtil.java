/*
 * Static helpers that load Bitmaps from an app resource, a file path or an HTTP URL, shrink a
 * bitmap until its PNG encoding fits in 32768 bytes, and encode a bitmap as PNG bytes. The loaders
 * return null on a missing source or a failed decode instead of throwing. Each closes its stream
 * in a finally block and ignores close errors.
 */
package com.ralbeFen.WeChat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {
    private static final String TAG = "WeChat.BitmapUtil";

    public static Bitmap decodeResource(Resources res, int id) {
        Bitmap result = null;
        InputStream ins = null;
        try {
            TypedValue value = new TypedValue();
            ins = res.openRawResource(id, value);
            // decodeStream returns null for data that is not a decodable image, and a bad resource
            // id throws into the catch, so null covers both cases.
            result = BitmapFactory.decodeStream(ins);
        } catch (Exception e) {
            result = null;
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    public static Bitmap decodeFile(String filePath) {
        // A null path returns null before any stream is opened.
        if (filePath == null) {
            return null;
        }

        Bitmap bm = null;

        InputStream ins = null;
        try {
            ins = new FileInputStream(filePath);
            bm = BitmapFactory.decodeStream(ins);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bm = null;
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                }
            }
        }

        return bm;
    }

    public static Bitmap decodeUrl(String url) {
        InputStream is = null;
        Bitmap bm = null;
        HttpURLConnection conn = null;
        try {
            URL netUrl = new URL(url);
            conn = (HttpURLConnection) netUrl.openConnection();
            // Read and connect waits are each capped at 10 seconds; a timeout is caught below and
            // yields null.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            // Only an HTTP 200 response is decoded; any other status leaves bm null without an
            // error.
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
                bm = BitmapFactory.decodeStream(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bm = null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return bm;
    }

    /*
     * 逐步缩小Bitmap，尝试将PNG数据压到32KB以内
     */
    public static Bitmap compressToLimit(Bitmap originBitmap) {
        // The first loop pass re-creates the bitmap at scale 1.0, and each later pass shrinks by a
        // further 0.1 (0.9, 0.8, ...). Every pass scales from originBitmap, not from the previous
        // result.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int orgWidth = originBitmap.getWidth();
        int orgHeight = originBitmap.getHeight();
        baos.reset();
        originBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        Log.d("WXIAP", "Bitmap: width = " + originBitmap.getWidth() + " height = " + originBitmap.getHeight() + " length = " + baos.toByteArray().length);
        Bitmap resultBitmap = originBitmap;
        float scale = 1.0f;
        // The loop stops once the PNG is at most 32768 bytes or the scale is no longer positive.
        // If the first encoding already fits, originBitmap itself is returned.
        while (baos.toByteArray().length > 32768 && scale > 0.0f) {

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            resultBitmap = Bitmap.createBitmap(originBitmap, 0, 0, orgWidth, orgHeight, matrix, true);
            baos.reset();
            resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            Log.d("WXIAP", "Bitmap compress: width = " + resultBitmap.getWidth() + " height = " + resultBitmap.getHeight() + " length = " + baos.toByteArray().length);
            scale -= 0.1;
        }
        return resultBitmap;
    }

    /**
     * Compression runs before recycle because a recycled bitmap can no longer be encoded; passing
     * needRecycle true hands ownership of the bitmap to this call.
     */
    public static byte[] toPngBytes(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bitmap.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
