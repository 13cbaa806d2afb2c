/*
 * Form that lets the user submit a nickname and a description for the camera whose id arrives in
 * the "camera_id" extra. The nickname is prefilled from default shared preferences. On send, both
 * fields are checked, and a background task saves the nickname and then sends both values as an
 * HTTP GET query to the server. A non-null task result closes the screen with a confirmation,
 * while a null result keeps the form open and shows an error toast.
 */
package com.fenririo.nurburg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenririo.nurburg.R;
import com.fenririo.nurburg.object.Tools;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AddBestOfActivity extends Activity {
	private TextView mNicknameTV;
	private TextView mDescriptionTV;
	private SharedPreferences mSharedPreferences;
	/**
	 * Path appended to Tools.HOST to build the request URL.
	 */
	private static final String URL_ADD_BEST_OF = "/addBestOf.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_best_of);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.Add_to_best_of);

		mNicknameTV = (EditText) findViewById(R.id.nickname);
		mDescriptionTV = (EditText) findViewById(R.id.description);

		((Button) findViewById(R.id.button_send))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A missing extra yields the default 0, which counts as no camera: the
						// screen shows an error and closes without sending.
						int cameraId = getIntent().getIntExtra("camera_id",
								0);
						if (cameraId == 0) {
							Toast.makeText(AddBestOfActivity.this,
									R.string.error, Toast.LENGTH_LONG).show();
							finish();
						} else {
							addToBestOf(cameraId);
						}
					}
				});

		// Get saved nickname preference
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String nickname = mSharedPreferences.getString("nickname", "");
		mNicknameTV.setText(nickname);

		// When a nickname is remembered, focus goes straight to the description.
		if (mNicknameTV.getText().length() > 0) {
			mDescriptionTV.requestFocus();
		}
	}

	private void addToBestOf(final int cameraId) {
		final String nickname = mNicknameTV.getText().toString().trim();
		final String description = mDescriptionTV.getText().toString().trim();

		// Fields are trimmed first, so input made only of spaces counts as empty. The nickname is
		// checked before the description, and only one toast shows.
		if (nickname.length() == 0) {
			Toast.makeText(this, R.string.empty_nickname, Toast.LENGTH_SHORT)
					.show();
		} else if (description.length() == 0) {
			Toast.makeText(this, R.string.empty_description, Toast.LENGTH_SHORT)
					.show();
		} else {
			new AsyncTask<String, Object, Object>() {

				@Override
				protected Object doInBackground(String... params) {
					try {
						if (Tools.isOnline(false, AddBestOfActivity.this)) {
							// The nickname is stored before the request is made, so it is
							// remembered even if sending fails.
							mSharedPreferences.edit()
									.putString("nickname", nickname).apply();

							// Encode String
							String nicknameEncoded = URLEncoder.encode(nickname,
									"UTF-8");
							// URLEncoder with UTF-8 turns spaces into "+", so the nickname "Jo
							// Ann" becomes "Jo+Ann". With camera id 12 the key is then
							// Tools.rot13("12Jo+Ann"), built from the encoded nickname rather than
							// the raw one.
							String descriptionEncoded = URLEncoder.encode(
									description, "UTF-8");

							// Get URL
							String urlStr = Tools.HOST
									+ URL_ADD_BEST_OF + "?camera_id="
									+ cameraId + "&nickname="
									+ nicknameEncoded + "&description="
									+ descriptionEncoded + "&key="
									+ Tools.rot13(cameraId + nicknameEncoded);
							Tools.Blog(AddBestOfActivity.this,
									urlStr);

							// A malformed URL raises URISyntaxException, which the catch below
							// handles the same way as a network failure.
							URI url = new URI(urlStr);

							// HTTP GET
							HttpClient httpclient = new DefaultHttpClient();
							HttpGet request = new HttpGet(url);

							HttpResponse response = httpclient.execute(request);
							StatusLine statusLine = response.getStatusLine();

							// Only status 200 counts as success; its body is read into a buffer
							// and then left unused.
							if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								response.getEntity().writeTo(out);
								out.close();
							} else {
								// Closes the connection.
								response.getEntity().getContent().close();
								// The reason phrase travels in the IOException, which the catch
								// below turns into a null result.
								httpclient.getConnectionManager().shutdown();
								throw new IOException(
										statusLine.getReasonPhrase());
							}
							httpclient.getConnectionManager().shutdown();
							// onPostExecute treats any non-null return as success.
							return true;
						}
					} catch (IOException | URISyntaxException e) {
						e.printStackTrace();
					}

					// Reached when offline or after an exception, which onPostExecute reports as
					// an error.
					return null;
				}

				protected void onPostExecute(Object result) {
					InputMethodManager inputManager = (InputMethodManager) AddBestOfActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// onPostExecute runs on the UI thread, so the keyboard can be hidden for both
					// fields here, whatever the result.
					inputManager.hideSoftInputFromWindow(
							mNicknameTV.getWindowToken(), 0);
					inputManager.hideSoftInputFromWindow(
							mDescriptionTV.getWindowToken(), 0);

					// Offline or refused: the form stays for another try
					if (result == null) {
						Toast.makeText(AddBestOfActivity.this,
								R.string.error, Toast.LENGTH_LONG).show();
						return;
					}
					Toast.makeText(AddBestOfActivity.this,
							R.string.best_of_sent, Toast.LENGTH_LONG).show();
					finish();
				};

			}.execute((String) null, null, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Up arrow is handled here; other items fall through to the base class.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Start function **/
	@Override
	protected void onStart() {
		super.onStart();
		// Get Analytics tracker
		Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(
				R.xml.global_tracker);
		// Each start sends one screen-view hit under this name, through a tracker built from the
		// global_tracker config.
		tracker.setScreenName("AddBestOfActivity");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
}
