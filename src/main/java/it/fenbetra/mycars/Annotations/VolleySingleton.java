/*
 * Keeps one shared Volley request queue and image loader, built lazily by the first getInstance
 * call from the context given then; later calls return the same instance and ignore their context.
 * addToRequestQueue adds requests to that queue, which is built on the application context.
 */
package it.fenbetra.mycars.Annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Handles the Volley RequestQueue in singleton mode.
 * */
public final class VolleySingleton {
	private static VolleySingleton instance;
	private static Context appContext;
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;

	private VolleySingleton(Context context) {
		// Must be set before getRequestQueue, which reads it to create the queue.
		appContext = context;
		requestQueue = getRequestQueue();

		// The LruCache's default size of one per entry keeps at most 20 bitmaps, dropping the
		// least recently used.
		imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
			/* Simple LRU image cache */
			private final LruCache<String, Bitmap> cache = new LruCache<>(20);

			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	/**
	 * Synchronized so that simultaneous first calls create only one instance.
	 */
	public static synchronized VolleySingleton getInstance(Context context) {
		if (instance == null) {
			instance = new VolleySingleton(context);
		}

		return instance;
	}

	private RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
		}

		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		getRequestQueue().add(req);
	}
}
