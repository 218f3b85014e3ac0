/*
 * Gives static access to the running Application's context, resources, default preferences, colors
 * and drawables, posts work to a Handler or a ThreadHandler, and opens links in other apps. The
 * constructor stores the instance in a static field, so every static helper works only after the
 * framework has built this Application. The one-argument openURL picks a MIME type from the link
 * and passes it to the three-argument form, which builds and starts the VIEW intent.
 */
package com.norralia.arart.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.res.ResourcesCompat;

public class App extends Application {
	/**
	 * Set in the constructor and read by app(), which every context and resource helper goes
	 * through.
	 */
	private static App mInstance;
	/**
	 * Created when the class is initialised and bound to the Looper of that thread; post and the
	 * delayed post queue runnables on it.
	 */
	private static final Handler mHandler = new Handler();
	private static final ThreadHandler mThreadHandler = new ThreadHandler("app-thread");
	
	public App() {
		mInstance = this;
		this.init();
	}
	
	private static App app() { return mInstance; }
	
	public static Context context() { return app().getApplicationContext(); }
	
	public static Resources res() {
		return context().getResources();
	}
	
	public static SharedPreferences pref() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}
	
	/**
	 * Convert color resource to color int value
	 * @param colorId Color resource id
	 * @return color int value
	 */
	@ColorInt
	public static int color(@ColorRes int colorId) {
		return color(colorId, res());
	}
	
	@SuppressWarnings("deprecation")
	@ColorInt
	public static int color(@ColorRes int colorId, Resources resources) {
		// API 23 and later take a Theme argument, passed here as null; older levels use the
		// deprecated one-argument overload.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return resources.getColor(colorId, null);
		else
			return resources.getColor(colorId);
	}

	public static Drawable drawable(@DrawableRes int drawableId){
		return ResourcesCompat.getDrawable(res(), drawableId, null);
	}

	public static void post(Runnable runnable) {
		mHandler.post(runnable);
	}

	public static void post(Runnable runnable, long delayMills) {
		mHandler.postDelayed(runnable, delayMills);
	}

	public static void postThread(Runnable runnable) {
		mThreadHandler.post(runnable);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	private void init() {
	}

	public static void openURL(Activity activity, String url) {
		// A null URL is ignored rather than passed to Uri.parse.
		if(url == null)
			return;

		// PDF links are opened with an explicit MIME type
		String mimeType = url.toLowerCase().endsWith(".pdf") ? "application/pdf" : null;

		openURL(activity, url, mimeType);
	}

	public static void openURL(Activity activity, String url, String mimeType) {
		Uri uri = Uri.parse(url);
		if(uri == null)
			return;

		Intent openURLIntent = new Intent(Intent.ACTION_VIEW);
		if(mimeType != null)
			openURLIntent.setDataAndType(uri, mimeType);
		else
			openURLIntent.setData(uri);

		activity.startActivity(openURLIntent);
	}
}
