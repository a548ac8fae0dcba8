package at.anext.xtouch.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import at.anext.xtouch.XLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images over HTTP in the background and keeps them in memory by URL. Callbacks run on the
 * main thread, since callers set the images on their views.
 */
public class ImageCache
{
	public interface ImageCallback
	{
		/**
		 * image is null when the image could not be loaded.
		 */
		public void onImageLoaded(Drawable image, String url);
	}

	private static final int TIMEOUT = 10000; // ms

	private static ImageCache instance;

	private final Map<String, Drawable> cache = Collections.synchronizedMap(new HashMap<String, Drawable>());
	private final ExecutorService executor = Executors.newFixedThreadPool(4);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized ImageCache getInstance()
	{
		if (instance == null)
			instance = new ImageCache();
		return instance;
	}

	/**
	 * Returns the loaded image, or null when it is not in memory.
	 */
	public Drawable loadFromCache(String url)
	{
		return cache.get(url);
	}

	public void loadAsync(String url, ImageCallback callback, Context context)
	{
		loadAsync(url, callback, context, true);
	}

	/**
	 * @param keepInCache whether the loaded image is kept in memory for later calls
	 */
	public void loadAsync(final String url, final ImageCallback callback, final Context context, final boolean keepInCache)
	{
		final Drawable cached = cache.get(url);
		if (cached != null) {
			handler.post(new Runnable() {
				public void run() {
					callback.onImageLoaded(cached, url);
				}
			});
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				final Drawable image = load(url, context);
				if (image != null && keepInCache)
					cache.put(url, image);
				handler.post(new Runnable() {
					public void run() {
						callback.onImageLoaded(image, url);
					}
				});
			}
		});
	}

	private Drawable load(String url, Context context)
	{
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				XLog.warn("Could not load image " + url + ": HTTP " + con.getResponseCode());
				return null;
			}
			InputStream in = con.getInputStream();
			try {
				Bitmap bm = BitmapFactory.decodeStream(in);
				if (bm == null) {
					XLog.warn("Could not decode image " + url);
					return null;
				}
				return new BitmapDrawable(context.getResources(), bm);
			} finally {
				in.close();
			}
		} catch (Exception exc) {
			XLog.warn("Could not load image " + url, exc);
			return null;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}
}
