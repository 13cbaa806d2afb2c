/*
 * Screen that lists the comments attached to the id passed in the "bestOfId" extra and lets the
 * user post a new one. onCreate prefills the nickname from default shared preferences and, when
 * online, starts GetCommentsAsync on the getComments.php URL. setComments stores a given list and
 * redraws it through displayComments, which builds a new CommentAdapter each time, and
 * refreshCommentsError only shows a toast. Sending checks both fields, sends them as a GET query
 * to addComment.php in the background, and on success reloads the list and clears the comment
 * field. mLastMessage keeps the last text sent, so the same text cannot be sent twice in a row.
 */
package com.fenririo.nurburg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenririo.nurburg.R;
import com.fenririo.nurburg.async.GetCommentsAsync;
import com.fenririo.nurburg.object.Comment;
import com.fenririo.nurburg.object.Tools;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class CommentActivity extends Activity {
	private ListView mCommentsLV;
	private EditText mUsernameET;
	private EditText mCommentET;
	private TextView mNoMessageTV;
	/**
	 * Holds the "bestOfId" extra as a string; it goes into both the load URL and the send URL as
	 * camera_id.
	 */
	private String mCameraId;
	private List<Comment> mComments;
	/**
	 * Stays null until a send succeeds, so the first check in the send button never matches.
	 */
	private String mLastMessage;
	private SharedPreferences mSharedPreferences;

	/**
	 * A null list is accepted; the adapter then counts zero rows.
	 */
	public void setComments(List<Comment> comments) {
		mComments = comments;
		displayComments();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getActionBar().setTitle(R.string.Comments);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mCommentsLV = (ListView) findViewById(R.id.commentsLV);
		mUsernameET = (EditText) findViewById(R.id.usernameET);
		mCommentET = (EditText) findViewById(R.id.commentET);

		// Get camera Id
		mCameraId = getIntent().getExtras().getString("bestOfId");
		mNoMessageTV = (TextView) findViewById(R.id.noMessageTV);

		// Get saved nickname preference
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String nickname = mSharedPreferences.getString("nickname", "");
		if (nickname.length() > 0) {
			mUsernameET.setText(nickname);
			mCommentET.requestFocus();
		}

		// Refresh comments
		if (Tools.isOnline(true, this))
			refreshComments();
		else
			finish();

		((Button) findViewById(R.id.sendBTN))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Both sides are trimmed, so adding spaces around an already sent comment
						// does not get it past this check.
						if (mCommentET.getText().toString().trim()
								.equals(mLastMessage)) {
							Toast.makeText(CommentActivity.this,
									R.string.CommentAlreadySent,
									Toast.LENGTH_LONG).show();
						} else {
							if (Tools.isOnline(true, CommentActivity.this))
								addComment();
						}
					}
				});

		// Load the ad banner
		AdView adView = (AdView) findViewById(R.id.adView);
		// addTestDevice marks the listed devices to receive test ads instead of live ones.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("EA6F6D0A23B37EFB543DA52189CEEE44")
				.addTestDevice("5F674CAE1171F296044486DF3879EAA2")
				.addTestDevice("9B8F9E4F78937124755B71B2E08571C0").build();
		adView.loadAd(adRequest);
	}

	/**
	 * Row adapter over a comment list. It keeps the list reference it was given, and
	 * displayComments makes a new one on each redraw.
	 */
	class CommentAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Comment> mComments;
		/**
		 * SimpleDateFormat without a pattern uses the default pattern of the default locale.
		 */
		private DateFormat mSdf = new SimpleDateFormat();

		public CommentAdapter(Context context, List<Comment> comments) {
			mInflater = LayoutInflater.from(context);
			mComments = comments;
		}

		/**
		 * A null list reads as empty, so the list can be drawn before any data arrives.
		 */
		public int getCount() {
			if (mComments != null)
				return mComments.size();
			else
				return 0;
		}

		public Object getItem(int position) {
			return mComments.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a view is inflated only when the list offers none, and its three
			// text views are cached in a ViewHolder stored as the view's tag.
			if (view == null) {
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.item_comment, null);

				// Set holder
				holder.mUsernameTV = (TextView) view
						.findViewById(R.id.usernameTV);
				holder.mCommentTV = (TextView) view
						.findViewById(R.id.commentTV);
				holder.mCreatedAtTV = (TextView) view
						.findViewById(R.id.createdAtTV);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			Comment comment = mComments.get(position);

			holder.mUsernameTV.setText(comment.getUsername());
			holder.mCommentTV.setText(comment.getComment());
			holder.mCreatedAtTV.setText(mSdf.format(comment.getCreatedAt()));

			return view;
		}

		private class ViewHolder {
			private TextView mUsernameTV;
			private TextView mCommentTV;
			private TextView mCreatedAtTV;
		}
	}

	private void displayComments() {
		// Show message NoReply
		if (mComments != null && mComments.size() == 0) {
			mNoMessageTV.setVisibility(View.VISIBLE);
			mCommentsLV.setVisibility(View.INVISIBLE);
		} else {
			mNoMessageTV.setVisibility(View.INVISIBLE);
			mCommentsLV.setVisibility(View.VISIBLE);
		}

		// Create adapter
		CommentAdapter commentAdapter = new CommentAdapter(this, mComments);
		// After the adapter is set, the list jumps to its last row: with 5 comments, position 4 is
		// selected.
		mCommentsLV.setAdapter(commentAdapter);

		// Go to bottom
		mCommentsLV.setSelection(mCommentsLV.getAdapter().getCount() - 1);
	}

	private void addComment() {
		final String username = mUsernameET.getText().toString().trim();
		final String comment = mCommentET.getText().toString().trim();

		// Fields are trimmed and checked in order; the first empty one shows a toast and nothing
		// is sent.
		if (username.length() == 0) {
			Toast.makeText(CommentActivity.this,
					R.string.empty_nickname, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (comment.length() == 0) {
			Toast.makeText(CommentActivity.this,
					R.string.empty_comment, Toast.LENGTH_SHORT).show();
			return;
		}

		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				try {
					// When offline, the task skips the request and returns null, which leads to
					// the error toast.
					if (Tools.isOnline(false, CommentActivity.this)) {
						// Save nickname preference
						mSharedPreferences.edit()
								.putString("nickname", username).apply();

						// Encode String
						String usernameEncoded = URLEncoder.encode(username,
								"UTF-8");
						// With camera id "42" and username "Ann Lee", the encoded name is
						// "Ann+Lee" and the key is Tools.rot13("42Ann+Lee"), built from the id
						// string and the encoded name.
						String messageEncoded = URLEncoder.encode(comment,
								"UTF-8");

						// Get URL
						String urlStr = Tools.HOST
								+ "/addComment.php?camera_id=" + mCameraId
								+ "&username=" + usernameEncoded + "&comment="
								+ messageEncoded + "&key="
								+ Tools.rot13(mCameraId + usernameEncoded);
						Tools.Blog(CommentActivity.this, urlStr);

						// HTTP GET
						URL url = new URL(urlStr);
						// getInputStream throws IOException for error statuses such as 404, so
						// those land in the catch and give a null result.
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
						connection.setRequestMethod("GET");

						// connect and get input stream
						connection.connect();

						// set inputstream to BufferedReader and read
						InputStream is = connection.getInputStream();
						BufferedReader bReader = new BufferedReader(
								new InputStreamReader(is));

						String line;
						StringBuilder messageBack = new StringBuilder("");
						// readLine drops line breaks, so the lines of a multi-line reply are
						// joined with no separator.
						while ((line = bReader.readLine()) != null) {
							messageBack.append(line);
						}
						bReader.close();
						connection.disconnect();

						// Log the reply
						Tools.Blog(CommentActivity.this, messageBack.toString());

						// Remember the last message
						mLastMessage = comment;
						// Returning the comment text marks success; mLastMessage was set just
						// before this, on the background thread.
						return comment;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				return null;
			}

			// Runs on the UI thread once the request ends and hides the keyboard for both fields,
			// whatever the result.
			protected void onPostExecute(Object result) {
				InputMethodManager inputManager = (InputMethodManager) CommentActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(
						mUsernameET.getWindowToken(), 0);
				inputManager.hideSoftInputFromWindow(
						mCommentET.getWindowToken(), 0);

				// Not sent: the comment stays in the field for another try
				if (result == null) {
					Toast.makeText(CommentActivity.this, R.string.error,
							Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(CommentActivity.this, R.string.Message_sent,
						Toast.LENGTH_LONG).show();
				// The list is reloaded from the server to show the new comment. mLastMessage still
				// holds the cleared text, so typing the same text again is refused.
				refreshComments();
				mCommentET.setText("");
			};

		}.execute(null, null, null);
	}

	/** Options menu */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, not only the Up arrow, closes the screen.
		finish();
		return super.onOptionsItemSelected(item);
	}

	/** Start function **/
	@Override
	protected void onStart() {
		super.onStart();
		// Get Analytics tracker
		Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(
				R.xml.global_tracker);
		// Each start sends one screen-view hit under this name.
		tracker.setScreenName("CommentActivity");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	private void refreshComments() {
		// With id "42", for example, this requests HOST/getComments.php?sort=1&camera_id=42.
		new GetCommentsAsync(this).execute(new String[] { Tools.HOST
				+ "/getComments.php" + "?sort=1" + "&camera_id=" + mCameraId });
	}

	public void refreshCommentsError() {
		Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
	}
}
