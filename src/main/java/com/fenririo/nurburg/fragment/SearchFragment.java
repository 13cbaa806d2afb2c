/*
 * Searches the server for cameras and lists each match as a card with its picture, name,
 * description, score, comment count, vote buttons and comment button. The enter key or the search
 * button calls doSearch, which sends a GET request through a lazily created Volley queue; the
 * response listener parses a JSON array into Camera objects and hands them to displayResults,
 * which rebuilds the list. Votes are sent with VoteAsync and recorded in the default
 * SharedPreferences under keys built from each camera's bestOfId, so a camera cannot be voted the
 * same way twice from this device. Voting one way clears the stored flag for the other way.
 */
package com.fenririo.nurburg.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenririo.nurburg.R;
import com.fenririo.nurburg.activity.CommentActivity;
import com.fenririo.nurburg.activity.PictureActivity;
import com.fenririo.nurburg.async.VoteAsync;
import com.fenririo.nurburg.object.Camera;
import com.fenririo.nurburg.object.Tools;
import com.bugsnag.android.Bugsnag;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

    /**
     * Log tag for the result count written in displayResults.
     */
    private static final String TAG = "SearchFragment";

    /**
     * Replaced by a new list on each parsed response and read by displayResults.
     */
    private List<Camera> mCameras;

    private EditText mSearchFieldET;
    private ScrollView mScrollView;
    private ProgressBar mProgress;
    /**
     * Kept so displayResults can find the results layout after onCreateView has returned.
     */
    private View mView;
    /**
     * Created on the first search and reused by later ones.
     */
    private RequestQueue mQueue;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_search, container, false);
        mSearchFieldET = (EditText) mView.findViewById(R.id.search_field);
        mProgress = (ProgressBar) mView.findViewById(R.id.progress);
        mScrollView = (ScrollView) mView.findViewById(R.id.scrollview);

        mSearchFieldET.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_DOWN runs one search per key press instead of one for
                // the down event and another for the up event.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm =
                                (InputMethodManager) getActivity().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        // The soft keyboard is hidden before searching so the results are not
                        // covered.
                        imm.hideSoftInputFromWindow(mSearchFieldET.getWindowToken(), 0);
                        doSearch();
                        // Consuming the key keeps the enter press from reaching the EditText
                        // itself.
                        return true;
                    }
                }
                return false;
            }
        });
        mView.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSearch();
            }
        });
        return mView;
    }

    private void doSearch() {
        String query = mSearchFieldET.getText().toString();
        String url = "";
        try {
            // The query is URL-encoded as UTF-8, so "a b" is sent as q=a+b; an empty query is
            // still sent.
            url = Tools.HOST + "/search.php?q=" + URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Bugsnag.notify(e);
        }
        // When offline nothing is sent and the progress bar stays hidden.
        if (Tools.isOnline(true, getActivity())) {
            mProgress.setVisibility(View.VISIBLE);
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // The response must be a top-level JSON array of camera objects. If
                        // parsing fails, displayResults is not called, so earlier results stay on
                        // screen and only the progress bar goes.
                        JSONArray searchArray = new JSONArray(response);
                        mCameras = new ArrayList<>();
                        for (int i = 0; i < searchArray.length(); i++) {
                            JSONObject searchJSON = searchArray.getJSONObject(i);
                            // Each array element is parsed by the Camera constructor; a malformed
                            // element throws and sends the whole response to the catch below.
                            Camera camera = new Camera(searchJSON);
                            mCameras.add(camera);
                        }
                        mProgress.setVisibility(View.GONE);
                        displayResults();
                    } catch (JSONException e) {
                        mProgress.setVisibility(View.GONE);
                        e.printStackTrace();
                        Bugsnag.notify(e);
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or HTTP error the progress bar is hidden and the error
                    // reported; the list is left as it was.
                    mProgress.setVisibility(View.GONE);
                    Bugsnag.notify(error);
                }
            };
            StringRequest searchRequest = new StringRequest(Request.Method.GET, url, listener,
                                                            errorListener);
            // One RequestQueue serves every search of this fragment.
            if (mQueue == null)
                mQueue = Volley.newRequestQueue(getActivity());
            // Volley delivers the listeners on the main thread, so they may change views directly.
            mQueue.add(searchRequest);
        }
    }

    private void displayResults() {
        // Results that arrive once the fragment has left its activity are dropped.
        if (getActivity() == null)
            return;

        Log.d(TAG, mCameras.size() + " results");

        LayoutInflater inflater = getActivity().getLayoutInflater();

        if (mView != null) {
            LinearLayout resultsLayout = (LinearLayout) mView.findViewById(R.id.results_layout);
            // Old cards are removed and the scroll reset to the top before the new results are
            // added.
            resultsLayout.removeAllViews();
            mScrollView.scrollTo(0, 0);
            ImageLoader imageLoader = ImageLoader.getInstance();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                    getActivity());
            // Thumbnails go to disk cache only, so a long result list does not fill the memory
            // cache.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .build();
            for (int i = 0; i < mCameras.size(); i++) {
                final Camera camera = mCameras.get(i);
                // Each result gets its own inflated item view, which is attached to resultsLayout
                // at the end of the loop.
                View cameraView = inflater.inflate(R.layout.item_camera, null);
                ImageView cameraIV = (ImageView) cameraView.findViewById(R.id.cameraIV);
                imageLoader.displayImage(camera.getUrl(), cameraIV, options);
                cameraIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent pictureIntent = new Intent(getActivity(), PictureActivity.class);
                        pictureIntent.putExtra("url", camera.getUrl());
                        // The title is the description, or the nickname when the description is
                        // empty.
                        pictureIntent.putExtra("title",
                                               camera.description.length() > 0
                                               ? camera.description
                                               : camera.nickname);
                        pictureIntent.putExtra("extra.is_best_of", true);
                        startActivity(pictureIntent);
                    }
                });

                TextView usernameTV = (TextView) cameraView.findViewById(R.id.usernameTV);
                TextView descriptionTV = (TextView) cameraView.findViewById(R.id.descriptionTV);

                // Fill the fields with the right non-null data
                if (camera.nickname != null && camera.nickname.length() > 0)
                    usernameTV.setText(camera.nickname);
                else usernameTV.setText("Guest");

                if (camera.description != null && camera.description.length() > 0)
                    descriptionTV.setText(camera.description);
                else descriptionTV.setText("Please vote!");

                // Setup voting system
                ImageButton thumbUpButton = (ImageButton) cameraView.findViewById(R.id.thumb_up);
                // Flags use keys such as "vote_up_42" for bestOfId 42; a stored true disables the
                // button when the card is built.
                Boolean voteUp = preferences.getBoolean("vote_up_" + camera.bestOfId, false);
                if (voteUp) {
                    thumbUpButton.setEnabled(false);
                }
                thumbUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is read again at click time because it may have changed since
                        // the card was built.
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                                getActivity());
                        Boolean voteUp = preferences.getBoolean("vote_up_" + camera.bestOfId, false);
                        if (voteUp) {
                            Toast.makeText(getActivity(),
                                           R.string.already_vote,
                                           Toast.LENGTH_SHORT).show();
                            return;
                        } else if (Tools.isOnline(true, getActivity())) {
                            VoteAsync votingTask = new VoteAsync();
                            votingTask.setContext(getActivity());
                            // The vote is sent with value "1", and the flags are written right
                            // after the task starts, without waiting for its result.
                            votingTask.execute(String.valueOf(camera.bestOfId), "1", "upload");
                            preferences.edit()
                                       .putBoolean("vote_up_" + camera.bestOfId, true)
                                       .putBoolean("vote_down_" + camera.bestOfId, false).apply();
                            // Only this button is disabled; the thumb-down button of the card
                            // stays as it was until the list is rebuilt, even though its flag is
                            // now cleared.
                            v.setEnabled(false);
                        }
                    }
                });

                ImageButton thumbDownButton = (ImageButton) cameraView.findViewById(R.id.thumb_down);
                Boolean voteDown = preferences.getBoolean("vote_down_" + camera.bestOfId, false);
                if (voteDown) {
                    thumbDownButton.setEnabled(false);
                }
                thumbDownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                                getActivity());
                        Boolean voteDown = preferences.getBoolean(
                                "vote_down_" + camera.bestOfId, false);
                        if (voteDown) {
                            Toast.makeText(getActivity(),
                                           R.string.already_vote,
                                           Toast.LENGTH_SHORT).show();
                            return;
                        } else if (Tools.isOnline(true, getActivity())) {
                            VoteAsync votingTask = new VoteAsync();
                            votingTask.setContext(getActivity());
                            // Same as the thumb-up path, but with value "-1" and the flags
                            // swapped.
                            votingTask.execute(String.valueOf(camera.bestOfId), "-1", "upload");
                            preferences.edit()
                                       .putBoolean("vote_down_" + camera.bestOfId, true)
                                       .putBoolean("vote_up_" + camera.bestOfId, false).apply();
                            v.setEnabled(false);
                        }
                    }
                });

                TextView scoreTV = (TextView) cameraView.findViewById(R.id.score_textview);
                scoreTV.setText("Score : " + camera.score);
                TextView messageCountTV = (TextView) cameraView.findViewById(R.id.message_count);
                // INVISIBLE rather than GONE keeps the badge's space, so the layout of the card
                // does not shift when there are no comments.
                if (camera.commentCount > 0) {
                    messageCountTV.setText(String.valueOf(camera.commentCount));
                    messageCountTV.setVisibility(View.VISIBLE);
                } else {
                    messageCountTV.setVisibility(View.INVISIBLE);
                }

                final ImageButton commentBTN = (ImageButton) cameraView.findViewById(
                        R.id.comment_button);
                // The tag carries camera.id, which the click reads back and sends as the
                // "bestOfId" extra.
                commentBTN.setTag(camera.id);
                commentBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent commentIntent = new Intent(getActivity(), CommentActivity.class);
                        commentIntent.putExtra("bestOfId", String.valueOf(commentBTN.getTag()));
                        startActivity(commentIntent);
                    }
                });
                resultsLayout.addView(cameraView);
            }
        }
    }
}
