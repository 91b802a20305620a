/*
 * Loads bitmaps for image URLs behind one shared instance, first asking LoaderImpl for a copy held
 * in memory and otherwise fetching the URL on a background AsyncTask. Results go to an
 * ImageCallback together with the URL. init must run before any other call: it creates LoaderImpl
 * over the two static maps, builds the set of in-flight URLs, computes the target size and sets
 * the cache directory. The two maps are static, so a later init call hands the same maps to its
 * new LoaderImpl.
 */
package com.prilador.sdk.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Display;
import android.view.WindowManager;

import com.prilador.sdk.utils.SDKLog;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * 异步ImageLoader 可在适当的时候对图片进行预加载
 */
public class AsyncImageLoader {
	/**
	 * Created lazily by the double-checked locking in getInstance.
	 */
	private static AsyncImageLoader instance;
	private Context mContext;
	
	/**
	 * Created only when still null, so every init call reuses the same maps.
	 */
	private static Map<String, SoftReference<Bitmap>> sImageCache;
	private static Map<String ,Long> filesizeCache;
	/**
	 * URLs whose fetch is running; downloadImage drops a repeat request for such a URL. init
	 * replaces this set on every call.
	 */
	HashSet<String> sDownloadingSet;
	
	LoaderImpl impl;
	/**
	 * Half of the display size, computed in init and passed as the target size to every load, e.g.
	 * 1080x1920 gives 540x960.
	 */
	int show_width;
	int show_height;
	private AsyncImageLoader(){
	}
	
	public static AsyncImageLoader getInstance(){
		if(instance == null){
			synchronized (AsyncImageLoader.class) {
				if(instance == null){
					instance = new AsyncImageLoader();
				}
			}
		}
		return instance;
	}
	
	public interface ImageCallback {
        public void onImageLoaded(Bitmap image, String imageUrl);
    }
	
	/**
	 * setCache2File and setCachedDir dereference impl without a check, so they need init first;
	 * init points the cache at the app's cache directory, and a later setCachedDir call overrides
	 * it.
	 */
	public AsyncImageLoader init(Context ctx){
		mContext = ctx;
		sDownloadingSet  = new HashSet<String>();
		if(sImageCache == null)
			sImageCache = new HashMap<String, SoftReference<Bitmap>>();
		if(filesizeCache == null)
			filesizeCache = new HashMap<String ,Long>();
		
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		show_width = display.getWidth()/2;
		show_height = display.getHeight()/2;
		
		impl = new LoaderImpl(sImageCache, filesizeCache);
		setCachedDir(ctx.getCacheDir().getAbsolutePath());
		return this;
	}
	
	/**
	 * 获取内存中是否有该图片，有则返回，没有则返回null
	 * @param imageUrl
	 * @return
	 */
	public Bitmap getBitmapFromMemory(String imageUrl){
		// Before init this returns null instead of failing.
		if(impl == null){
			return null;
		}
		return impl.getBitmapFromMemory(imageUrl, show_width, show_height);
	}

	/**
	 * 是否需要将图片缓存到文件
	 * @param cache
	 * @return
	 */
	public AsyncImageLoader setCache2File(boolean cache){
		impl.setCache2File(cache);
		return this;
	}
	
	/**
	 * 设置缓存路径
	 * @param dirPath
	 * @return
	 */
	public AsyncImageLoader setCachedDir(String dirPath){
		impl.setCachedDir(dirPath);
		return this;
	}
		
	public void downloadImage(String imageUrl, final ImageCallback callback){
		downloadImage(imageUrl, true,callback);
	}
	
	private void downloadImage(String imageUrl, boolean isDown, final ImageCallback callback){
		SDKLog.e("AsyncImageLoader", "lpic downloadImage");
		// Prevents a second fetch for a URL until onPostExecute removes it from the set.
		if (sDownloadingSet.contains(imageUrl)) {
			SDKLog.e("AsyncImageLoader", "lpic ###该图片正在下载，不能重复下载！");
			return ;
		}
		
		//从内部缓存中取下来
		Bitmap bitmap = impl.getBitmapFromMemory(imageUrl, show_width, show_height);
		// On a hit the callback runs at once on the calling thread, with no AsyncTask.
		if(bitmap != null) {
			SDKLog.e("AsyncImageLoader", "lpic 缓存或sd卡获取文件成功");
			if (callback != null) {
				callback.onImageLoaded(bitmap, imageUrl);
				sDownloadingSet.remove(imageUrl);
			}
		} else {
			SDKLog.e("AsyncImageLoader", "lpic 从网络端下载图片");
			sDownloadingSet.add(imageUrl);
			new AsyncTask<String, Void, Bitmap>(){
				@Override
				protected Bitmap doInBackground(String... params) {
					SDKLog.e("AsyncImageLoader", "lpic 网络获取图片成功");
					return impl.getBitmapFromUrl(params[0], true, show_width, show_height);
				}
				
				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					if (callback != null) {
						callback.onImageLoaded(result, imageUrl);
					}
					// Removed after the callback runs, so later requests for this URL can fetch
					// again.
					sDownloadingSet.remove(imageUrl);
				}
				
			}.executeOnExecutor(Executors.newCachedThreadPool(), imageUrl);
		}
	}
	
	/**
	 * Passes no callback, so the bitmap is never delivered; this only starts the lookup or the
	 * fetch.
	 */
	public void preLoadNextImage(String url){
		downloadImage(url, null);
	}
}
