/*
 * Hosts the app's single screen: a side drawer whose positions 0 to 12 swap fragments into the
 * content frame, a weather strip, an ad banner and a one-time hint arrow. Taps in the drawer list
 * go to DrawerItemClickListener.selectItem. It builds or reuses a fragment for the position, then
 * recomputes the weather strip's visibility from the selected position and the orientation.
 * Background tasks started here report back through the callbackDisplay overloads and
 * setCamerasBestOf/setCamerasUpload, which cache results and push them into reused fragment
 * instances. Lifecycle hooks also count starts to decide when to ask for a store rating, and each
 * creation reschedules a reminder notification three days ahead.
 */
package com.fenririo.nurburg.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenririo.nurburg.R;
import com.fenririo.nurburg.async.GetBestOfAsync;
import com.fenririo.nurburg.async.GetWeatherAsync;
import com.fenririo.nurburg.async.GetWeatherForecastAsync;
import com.fenririo.nurburg.fragment.BestOfFragment;
import com.fenririo.nurburg.fragment.MoreFragment;
import com.fenririo.nurburg.fragment.NurburgFragment;
import com.fenririo.nurburg.fragment.SearchFragment;
import com.fenririo.nurburg.fragment.WeatherFragment;
import com.fenririo.nurburg.fragment.YourPicturesFragment;
import com.fenririo.nurburg.object.Camera;
import com.fenririo.nurburg.object.NotificationPublisher;
import com.fenririo.nurburg.object.Tools;
import com.fenririo.nurburg.object.Weather;
import com.bugsnag.android.Bugsnag;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MainActivity extends FragmentActivity {

	/**
	 * Fragments for positions 8 to 11 are created once and reused on every selection, so data
	 * pushed into them by callbacks survives switching screens. Camera screens and the More screen
	 * get fresh instances instead.
	 */
	private WeatherFragment mWeatherFragment = new WeatherFragment();
	private SearchFragment mSearchFragment = new SearchFragment();
	private BestOfFragment mBestOfFragment = new BestOfFragment();
	private YourPicturesFragment mUploadFragment = new YourPicturesFragment();

	/**
	 * Drawer labels from resources. selectItem indexes this array by position to set the title, so
	 * every position it handles must exist here.
	 */
	private String mMenuItems[];
	private ListView mMenuLV;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerItemClickListener mDrawerItemClickListener;
	private TextView mWeatherTV;
	private DrawerAdapter mDrawerAdapter;
	/**
	 * Kept in step by the drawer toggle callbacks and read by onBackPressed, so back closes an
	 * open drawer instead of navigating.
	 */
	private boolean mIsDrawerOpened;
	/**
	 * Weather header strip; in landscape it is hidden unless the weather screen is selected.
	 */
	private LinearLayout mWeatherLayout;

	private AdView mAdView;

	private RelativeLayout mArrowLayout;
	/**
	 * Preference key that stays true once the hint arrow has been dismissed.
	 */
	private static final String PREF_HAVE_SEEN_ARROW_HELP = "have_seen_arrow_help";

	/**
	 * Latest lists from the callbacks. Each is null until its callback runs and is handed to the
	 * matching fragment whenever its drawer item is chosen.
	 */
	private List<Camera> mCamerasBestOf;
	private List<Camera> mCamerasUpload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Bugsnag.init(this);

		// Ad setup failures are printed and ignored, so the rest of the screen still builds.
		try {
			mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().setGender(
					AdRequest.GENDER_MALE)
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.addTestDevice("EA6F6D0A23B37EFB543DA52189CEEE44")
					.addTestDevice("5F674CAE1171F296044486DF3879EAA2")
					.addTestDevice("9B8F9E4F78937124755B71B2E08571C0").build();
			mAdView.loadAd(adRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Must be assigned before selectItem(0), because selectItem ends in
		// checkWeatherVisibility, which touches this layout.
		mWeatherLayout = (LinearLayout) findViewById(R.id.weather);
		initLeftMenu();

		// Shows the first camera as the start screen on each creation.
		mDrawerItemClickListener.selectItem(0);

		mWeatherTV = (TextView) findViewById(R.id.textView1);

		mArrowLayout = (RelativeLayout) findViewById(R.id.arrow_layout);
		// The hint arrow stays until its OK button is tapped or the drawer is opened; both paths
		// go through haveSeenMenuArrowHelp.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				PREF_HAVE_SEEN_ARROW_HELP, false)) {
			mArrowLayout.setVisibility(View.GONE);
		} else {
			Button arrowOK = (Button) findViewById(R.id.arrow_ok);
			arrowOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					haveSeenMenuArrowHelp();
				}
			});
		}
		if (Tools.isOnline(true, this)) {
			GetBestOfAsync async = new GetBestOfAsync(this);
			async.execute(new String[] { Tools.HOST + "/getBestOf.php?sort=0" });
		}
		// Runs on each creation, so every launch pushes the reminder to three days from now.
		prepareNextNotification();
	}

	/**
	 * Hides the hint and stores the flag asynchronously with apply. Repeated calls only write the
	 * same values again.
	 */
	private void haveSeenMenuArrowHelp() {
		mArrowLayout.setVisibility(View.GONE);
		PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
				.putBoolean(PREF_HAVE_SEEN_ARROW_HELP, true).apply();
	}

	/**
	 * Creates the adapter and click listener before the toggle; onCreate relies on
	 * mDrawerItemClickListener existing once this returns.
	 */
	private void initLeftMenu() {
		mMenuItems = getResources().getStringArray(R.array.array_menu);
		mMenuLV = (ListView) findViewById(R.id.left_drawer);
		mDrawerAdapter = new DrawerAdapter(this, mMenuItems);
		mMenuLV.setAdapter(mDrawerAdapter);
		mDrawerItemClickListener = new DrawerItemClickListener();
		mMenuLV.setOnItemClickListener(mDrawerItemClickListener);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle's open and close callbacks refresh the options menu and record the drawer
		// state. Opening also dismisses the hint arrow.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.menu_icon, R.string.app_name, R.string.app_name) {
			@Override
			public void onDrawerClosed(View drawerView) {
				mIsDrawerOpened = false;
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				mIsDrawerOpened = true;
				invalidateOptionsMenu();
				haveSeenMenuArrowHelp();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle icon with the drawer's open or closed state, which is only settled
		// after onCreate has finished.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
		// Recomputed here because the strip's visibility depends on orientation.
		checkWeatherVisibility();
	}

	/**
	 * Example: with position 11 in landscape the strip stays visible, and with position 0 in
	 * landscape it is hidden. In portrait it is always shown, and any other orientation value
	 * leaves it unchanged.
	 */
	private void checkWeatherVisibility() {
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			if (mDrawerItemClickListener.mSelectedItemPosition != 11) {
				mWeatherLayout.setVisibility(View.GONE);
			} else {
				mWeatherLayout.setVisibility(View.VISIBLE);
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			mWeatherLayout.setVisibility(View.VISIBLE);
			break;

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the toggle consume taps on the home icon to open or close the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdView.resume();
		// Weather is fetched again on each resume while online. Both requests use fixed
		// coordinates, metric units and the device language, and the forecast asks for six daily
		// entries. Results return through the two callbackDisplay overloads.
		if (Tools.isOnline(true, this)) {
			GetWeatherAsync async = new GetWeatherAsync(this);
			String lang = Locale.getDefault().getLanguage();

			async.execute(new String[] { "http://api.openweathermap.org/data/2.5/weather?APPID="
					+ "YOUR_OPENWEATHERMAP_API_KEY"
					+ "&units=metric&lat=50.20&lon=6.56&lang=" + lang });

			GetWeatherForecastAsync asyncForecast = new GetWeatherForecastAsync(
					this);

			asyncForecast.execute(new String[] {
					"http://api.openweathermap.org/data/2.5/forecast/daily?APPID="
							+ "YOUR_OPENWEATHERMAP_API_KEY"
							+ "&lat=50.20&lon=6.56&cnt=6&mode=json&units=metric&lang="
							+ lang });
		}
	}

	public void callbackDisplay(Weather weather) {
		// Fills the header with the temperature and description and loads the icon from the
		// provider's image path. It then hands the same object to the weather fragment so that
		// screen matches the header.
		mWeatherTV.setText(weather.getCurrentTmp() + "° " + weather.getDescription());
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage("http://openweathermap.org/img/w/"
				+ weather.getPngIcon(),
				(ImageView) findViewById(R.id.weatherIcon));

		mWeatherFragment.setWeather(weather);
	}

	public void callbackDisplay(List<Weather> weatherList) {
		// Forecast results go only to the weather fragment; the header shows current conditions
		// alone.
		mWeatherFragment.setForecast(weatherList);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new tracker is made on each start. It records a screen view, plus a widget event when
		// the launching intent carries event_label.
		GoogleAnalytics instance = GoogleAnalytics.getInstance(this);
		final Tracker tracker = instance.newTracker(R.xml.global_tracker);

		tracker.setScreenName("MainActivity");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		if (getIntent().hasExtra("event_label")) {
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("widget").setAction("open_app")
					.setLabel("open").build());
		}

		
		// ask for a rating once enough launches have been counted
		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Trace with the defaults: over nine starts, launchs climbs from 0 to 9. On the tenth
		// start 9 > 8, so the dialog shows and the counter stops moving. It keeps showing on each
		// start until Yes or No is tapped. Later doubles the threshold to 16 and resets launchs to
		// 0, so the next prompt comes on the eighteenth start after that.
		final int launchsBeforeAsk = sharedPreferences.getInt("launchsBeforeAsk", 8);
		int launchs = sharedPreferences.getInt("launchs", 0);
		if (launchs > launchsBeforeAsk) {
			Boolean saidNo = sharedPreferences.getBoolean("saidNo2", false);
			Boolean alreadyRated = sharedPreferences.getBoolean("hasAnswer", false);

			if (!saidNo && !alreadyRated) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						this);
				alertDialogBuilder.setTitle(getString(R.string.app_name));
				alertDialogBuilder
						.setMessage(
								getString(R.string.Rate_app_dialog))
						.setPositiveButton(getString(R.string.Yes),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
                                                        int id) {

										// open Google Play App Store

										try {
											// Tries the store app first. If no activity handles
											// the market link, it falls back to the web URL from
											// resources.
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id="
															+ "com.fenririo.nurburg")));
										} catch (ActivityNotFoundException anfe) {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse( getString(R.string.appUrl) )));
										}

										// Marks the question as answered, so the check above
										// suppresses the dialog from then on.
										sharedPreferences.edit()
												.putBoolean("hasAnswer", true)
												.apply();

										tracker.send(new HitBuilders.EventBuilder()
										.setCategory("ui_action").setAction("button_press")
										.setLabel("rate_yes").build());
									}
								})
						.setNegativeButton(getString(R.string.No),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int id) {
										// saidNo2 suppresses every later prompt, just as hasAnswer
										// does.
										sharedPreferences.edit()
												.putBoolean("saidNo2", true)
												.apply();
										tracker.send(new HitBuilders.EventBuilder()
										.setCategory("ui_action").setAction("button_press")
										.setLabel("rate_no").build());
										dialog.cancel();
									}
								})
								.setNeutralButton(getString(R.string.Later),
										new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog,
													int id) {
												// The doubling compounds on each Later: 8, then 16,
												// then 32.
												sharedPreferences.edit()
														.putInt("launchsBeforeAsk", launchsBeforeAsk * 2)
														.putInt("launchs", 0)
														.apply();
												tracker.send(new HitBuilders.EventBuilder()
												.setCategory("ui_action").setAction("button_press")
												.setLabel("rate_later").build());
												dialog.cancel();
											}

										}
										
										)
										.create().show();



				}
				} else {
					// Only starts at or below the threshold are counted.
					SharedPreferences.Editor ed = sharedPreferences.edit();
					ed.putInt("launchs", ++launchs);
					ed.apply();
				}
			}

	@Override
	public void onPause() {

		// Pauses the ad before the activity pauses; onResume resumes it and onDestroy releases it.
		mAdView.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the drawer, treating the drawer layout's second child as
		// the drawer.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!mDrawerLayout.isDrawerOpen(mDrawerLayout.getChildAt(1))) {
				mDrawerLayout.openDrawer(mDrawerLayout.getChildAt(1));
			} else {
				mDrawerLayout.closeDrawer(mDrawerLayout.getChildAt(1));
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first. From any other screen it returns to the first camera,
		// and it leaves the activity only from position 0.
		if (mIsDrawerOpened) {
			mDrawerLayout.closeDrawers();
		} else if (mDrawerItemClickListener.mSelectedItemPosition == 0) {
			super.onBackPressed();
		} else {
			mDrawerItemClickListener.selectItem(0);
		}
	}

	public class DrawerItemClickListener implements
			ListView.OnItemClickListener {

		/**
		 * Last committed position. It starts at 0 and is read by checkWeatherVisibility and
		 * onBackPressed in the outer class.
		 */
		private int mSelectedItemPosition;

		@Override
		public void onItemClick(AdapterView parent, View view, int position,
								long id) {
			selectItem(position);
		}

		public void selectItem(int position) {
			// The list is redrawn and the drawer closed before the switch, so an unknown position
			// that falls to default and returns still has these effects.
			mDrawerAdapter.setSelectedPosition();
			mDrawerLayout.closeDrawer(mMenuLV);
			// Positions 0 to 7 get a fresh camera fragment with a camera id and image URL. The ids
			// do not follow the positions: position 1 shows camera 9, while position 3 shows
			// camera 3.
			Fragment fragment = new NurburgFragment();
			switch (position) {
			case 0:
				((NurburgFragment) fragment).setCameraId(1);
				((NurburgFragment) fragment).setUrl(Tools.HOST + "/nur/1.ben");
				((NurburgFragment) fragment).setPosition(position);
				break;
			case 1:
				((NurburgFragment) fragment).setCameraId(9);
				((NurburgFragment) fragment).setUrl(Tools.HOST + "/nur/9.jpg");
				((NurburgFragment) fragment).setPosition(position);
				break;
			case 2:
				((NurburgFragment) fragment).setCameraId(10);
				((NurburgFragment) fragment).setUrl(Tools.HOST + "/nur/10.jpg");
				((NurburgFragment) fragment).setPosition(position);
				break;
			case 3:
				((NurburgFragment) fragment).setCameraId(3);
				((NurburgFragment) fragment).setUrl(Tools.HOST + "/nur/3.ben");
				((NurburgFragment) fragment).setPosition(position);
				break;
			case 4:
				((NurburgFragment) fragment).setCameraId(4);
				((NurburgFragment) fragment).setUrl(Tools.HOST + "/nur/4.ben");
				((NurburgFragment) fragment).setPosition(position);
				break;
			case 5:
				((NurburgFragment) fragment).setCameraId(5);
				((NurburgFragment) fragment).setUrl(Tools.HOST + "/nur/5.ben");
				((NurburgFragment) fragment).setPosition(position);
				break;
			case 6:
				((NurburgFragment) fragment).setCameraId(6);
				((NurburgFragment) fragment).setUrl(Tools.HOST + "/nur/6.ben");
				((NurburgFragment) fragment).setPosition(position);
				break;
			case 7:
				((NurburgFragment) fragment).setCameraId(7);
				((NurburgFragment) fragment).setUrl(Tools.HOST + "/nur/7.ben");
				((NurburgFragment) fragment).setPosition(position);
				break;
			case 8:
				fragment = mSearchFragment;
				break;
			case 9:
				// Passes the cached list, which is still null if the best-of fetch has not
				// returned yet.
				fragment = mBestOfFragment;
				((BestOfFragment) fragment).setCameras(mCamerasBestOf);
				break;
			case 10:
				fragment = mUploadFragment;
				((YourPicturesFragment) fragment).setCameras(mCamerasUpload);
				break;
			case 11:
				fragment = mWeatherFragment;
				// Made visible here; checkWeatherVisibility below also keeps it visible for this
				// position in either orientation.
				mWeatherLayout.setVisibility(View.VISIBLE);
				break;
			case 12:
				fragment = new MoreFragment();
				break;
			default:
				return;
			}

			// replace removes the previous fragment from the frame. commit only schedules the
			// transaction, so the swap happens after this method returns.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, fragment).commit();
			mMenuLV.setItemChecked(position, true);
			// Recorded before checkWeatherVisibility, so the visibility check sees the new
			// position.
			mSelectedItemPosition = position;
			checkWeatherVisibility();

			setTitle(mMenuItems[position]);
		}
	}

	/**
	 * Copies the labels into a list and picks an icon by position: positions 8 to 12 have their
	 * own icons, and every other row shows the camera icon.
	 */
	class DrawerAdapter extends BaseAdapter {

		private List<String> mItems;
		private LayoutInflater mInflater;

		public DrawerAdapter(Context context, String[] items) {
			mInflater = LayoutInflater.from(context);
			mItems = new ArrayList<String>();
			Collections.addAll(mItems, items);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are not used; every row reports 0.
			return 0;
		}

		/**
		 * Only triggers a redraw. The checked row comes from setItemChecked in selectItem.
		 */
		public void setSelectedPosition() {
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_drawer, null);
				holder.mIconIV = (ImageView) convertView
						.findViewById(R.id.item_drawer_image);
				holder.mNameTV = (TextView) convertView
						.findViewById(R.id.item_drawer_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String item = mItems.get(position);
			switch (position) {
			case 8:
				holder.mIconIV.setImageResource(R.drawable.search);
				break;
			case 9:
				holder.mIconIV.setImageResource(R.drawable.drawer_best_of);
				break;
			case 10:
				holder.mIconIV.setImageResource(R.drawable.drawer_insta);
				break;
			case 11:
				holder.mIconIV.setImageResource(R.drawable.drawer_weather);
				break;
			case 12:
				holder.mIconIV.setImageResource(R.drawable.drawer_gear);
				break;
			default:
				holder.mIconIV.setImageResource(R.drawable.drawer_camera);
				break;
			}

			holder.mNameTV.setText(item);
			return convertView;
		}

		/**
		 * Caches a row's two child views between getView calls.
		 */
		private class ViewHolder {
			private ImageView mIconIV;
			private TextView mNameTV;
		}
	}

	/**
	 * Caches the list for later selectItem(9) calls and also pushes it into the reused fragment at
	 * once. It gives the fragment this activity and asks it to redraw.
	 */
	public void setCamerasBestOf(List<Camera> cameras) {
		this.mCamerasBestOf = cameras;
		if (mBestOfFragment != null) {
			mBestOfFragment.setCameras(cameras);
			mBestOfFragment.setActivity(this);
			mBestOfFragment.display();
		}
	}

	/**
	 * Same caching as setCamerasBestOf for the upload screen, without passing the activity.
	 */
	public void setCamerasUpload(List<Camera> cameras) {
		this.mCamerasUpload = cameras;
		if (mUploadFragment != null) {
			mUploadFragment.setCameras(cameras);
			mUploadFragment.display();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		//handle requestpermission in fragments
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On Android 6.0 and newer, permission results are forwarded to every fragment the
			// manager currently holds. The null check covers a manager that returns no list.
			List<Fragment> fragments = getSupportFragmentManager().getFragments();

			if (fragments != null) {
				for (Fragment fragment : fragments) {

					fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			}
		}
	}

	private void prepareNextNotification(){
		Intent notificationIntent = new Intent(this, NotificationPublisher.class);
		// This PendingIntent matches any earlier alarm for the same receiver and request code 0,
		// whatever its extras, so cancel removes a previously scheduled reminder.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);

		notificationIntent = new Intent(this, NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, getNotification());
		// FLAG_UPDATE_CURRENT writes the new extras into the matching PendingIntent. The delay is
		// 3*24*60*60*1000 = 259,200,000 ms, well within int range, added to wall-clock time;
		// RTC_WAKEUP wakes the device when the alarm fires.
		pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// fire once, three days from now
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (3 * 24 * 60 * 60 * 1000), pendingIntent);
	}

	/**
	 * Tapping the notification opens this activity and dismisses it. The LED blinks white, 500 ms
	 * on and 500 ms off, and only the default sound is enabled. The builder uses channel id 0.
	 */
	private Notification getNotification() {
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(
				this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_launcher);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"0");
		builder.setContentTitle(getString(R.string.notification_title));
		builder.setContentText(getString(R.string.notification_content));

		builder.setLights(ContextCompat.getColor(this, R.color.white), 500, 500);

		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.mipmap.ic_launcher_foreground);
		builder.setLargeIcon(largeIcon);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_SOUND);

		return builder.build();
	}
}
