/*
 * Home-screen widget that shows a randomly chosen picture from the app's server and reloads it
 * every minute. onUpdate stores the context, the manager and every widget id of this provider in
 * fields, and binds the tap actions through updateAppWidget. It then starts one self-reposting
 * loop on a static main-thread Handler that calls displayPicture, which loads a picture for each
 * widget and pushes it once the image loader finishes. A tap on the refresh button sends a
 * broadcast with a custom action back to this provider, where onReceive shows a toast and pushes
 * one new picture to every instance.
 */
package com.fenririo.nurburg;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.fenririo.nurburg.activity.MainActivity;
import com.fenririo.nurburg.object.Tools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class NapplyWidget extends AppWidgetProvider {
	private static final String ACTION_SHOW_NOTIFICATION = "fr.miximum.widget.SHOW_NOTIFICATION";
	/**
	 * Reload period of the loop in milliseconds: 60000 ms is one minute.
	 */
	private static int REFRESH_MILLI = 60000;
	// One reload loop for all the widgets: each update replaces the one before
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private int[] mAppWidgetIds;
	private Context mContext;
	private AppWidgetManager mAppWidgetManager;

	@Override
	public void onUpdate(final Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Get the layout for the App Widget and attach an on-click listener
		// to the button
		mContext = context;
		mAppWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, NapplyWidget.class));
		mAppWidgetManager = appWidgetManager;
		// Drops every pending callback on the shared handler, including a loop posted by an
		// earlier onUpdate, so only the loop posted below stays queued.
		sHandler.removeCallbacksAndMessages(null);

		// Reload the picture periodically
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				displayPicture(mContext);
				// Removing before reposting keeps at most one copy of this runnable in the queue.
				sHandler.removeCallbacks(this);
				sHandler.postDelayed(this, REFRESH_MILLI);
			}
		};

		sHandler.postDelayed(r, REFRESH_MILLI);

		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int appWidgetId : appWidgetIds) {

			// Update the refresh Button
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}

		// Shows a picture at once, because the loop first fires only after one full period.
		displayPicture(context);
	}

	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.napply_widget_layout);

		// Open the App
		Intent intentOpenApp = new Intent(context, MainActivity.class);
		intentOpenApp.putExtra("event_label", "widget");
		views.setOnClickPendingIntent(R.id.widgetImage,
				PendingIntent.getActivity(context, 0, intentOpenApp,
						PendingIntent.FLAG_UPDATE_CURRENT));

		// Refresh the App
		Intent intent = new Intent(context, NapplyWidget.class);
		intent.putExtra("appWidgetId", appWidgetId);
		// onReceive matches this custom action to tell a refresh tap apart from the standard
		// widget broadcasts that super.onReceive handles.
		intent.setAction(ACTION_SHOW_NOTIFICATION);
		views.setOnClickPendingIntent(R.id.widgetRefresh,
				PendingIntent.getBroadcast(context, 0, intent, 0));

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	private void displayPicture(Context context) {
		final RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.napply_widget_layout);

		// Load the picture
		final ImageSize targetSize = new ImageSize(100, 90);

		for (final int appWidgetId : mAppWidgetIds) {
			int rand = Tools.randInt(1, 8);
			// A draw of 7 is swapped for 1, so picture 7 is never requested; a draw of 3, for
			// example, loads HOST/nur/3.ben.
			if (rand == 7)
				rand = 1;

			ImageLoader.getInstance().loadImage(Tools.HOST + "/nur/" + rand + ".ben", targetSize,
					null, new SimpleImageLoadingListener() {
						// Only the success callback is overridden, so a failed load leaves the
						// widget showing its previous picture.
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							views.setImageViewBitmap(R.id.widgetImage, loadedImage);
							mAppWidgetManager.updateAppWidget(appWidgetId, views);
						}
					});
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// The base class routes standard widget broadcasts, such as updates, to onUpdate before
		// the custom action is checked here.
		super.onReceive(context, intent);

		if (ACTION_SHOW_NOTIFICATION.equals(intent.getAction())) {
			showNotification(context);

			// The manager is fetched again from the context instead of relying on the field that
			// onUpdate sets.
			mAppWidgetManager = AppWidgetManager.getInstance(context);

			final RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.napply_widget_layout);

			// Load the picture
			final ImageSize targetSize = new ImageSize(100, 90);
			int rand = Tools.randInt(1, 8);
			if (rand == 7)
				rand = 1;

			ImageLoader.getInstance().loadImage(Tools.HOST + "/nur/" + rand + ".ben", targetSize,
					null, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							views.setImageViewBitmap(R.id.widgetImage, loadedImage);
							// Updating by ComponentName puts the same picture on every instance of
							// this widget, unlike the per-id update in displayPicture.
							mAppWidgetManager.updateAppWidget(
									new ComponentName(context.getPackageName(), NapplyWidget.class
											.getName()), views);
						}
					});
		}
	}

	private void showNotification(Context context) {
		// With a null context the toast is skipped and nothing else happens.
		if (context != null)
			Toast.makeText(context, context.getString(R.string.Loading), Toast.LENGTH_SHORT).show();
	}
}
