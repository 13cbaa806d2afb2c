/*
 * Shows the ranked best-of pictures with voting and comment buttons. Choosing a sort order in the
 * spinner starts GetBestOfAsync for that order when the device is online. The loaded list arrives
 * through setCameras, and display then rebuilds one row per camera; display needs setActivity and
 * onCreateView to have run first. Votes are remembered in the default shared preferences under
 * vote_up_ and vote_down_ keys with the best-of id. VoteAsync removes such a key again when the
 * server rejects the vote.
 */
package com.fenririo.nurburg.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenririo.nurburg.R;
import com.fenririo.nurburg.activity.CommentActivity;
import com.fenririo.nurburg.activity.MainActivity;
import com.fenririo.nurburg.activity.PictureActivity;
import com.fenririo.nurburg.async.GetBestOfAsync;
import com.fenririo.nurburg.async.VoteAsync;
import com.fenririo.nurburg.object.Camera;
import com.fenririo.nurburg.object.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BestOfFragment extends Fragment {

    private List<Camera> mCameras;
    private MainActivity mActivity;
    /**
     * Set in onCreateView; display does nothing while it is null, so a list delivered before the
     * view exists is not shown.
     */
    private View mView;

    public void setCameras(List<Camera> cameras) {
        mCameras = cameras;
    }

    public void setActivity(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_best_of, container, false);
        Spinner spinnerBestOf = (Spinner) mView.findViewById(R.id.spinnerBestOf);
        spinnerBestOf.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (Tools.isOnline(true, getActivity())) {
                    GetBestOfAsync task = new GetBestOfAsync((MainActivity) getActivity());
                    // The spinner position itself is the sort value: picking the third item
                    // requests sort=2. A Spinner also reports its initial selection, so position 0
                    // is loaded when the view first appears.
                    task.execute(Tools.HOST + "/getBestOf.php?sort=" + pos);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return mView;
    }

    public void display() {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        if (mView != null) {
            LinearLayout bestOfLL = (LinearLayout) mView.findViewById(R.id.bestofLayout);
            // Removes the old rows and scrolls back to the top, so each call replaces the list
            // instead of adding to it.
            bestOfLL.removeAllViews();
            ScrollView scrollView = (ScrollView) mView.findViewById(R.id.scrollviewBestOf);
            scrollView.scrollTo(0, 0);

            ImageLoader imageLoader = ImageLoader.getInstance();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // Row images are kept in the disk cache only, not in memory.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).build();

            // mCameras must be set before display runs with a view present, or the size call
            // fails.
            for (int i = 0; i < mCameras.size(); i++) {
                final Camera camera = mCameras.get(i);
                View rowView = inflater.inflate(R.layout.item_camera, null);

                // Display the picture
                ImageView image = (ImageView) rowView.findViewById(R.id.cameraIV);
                imageLoader.displayImage(camera.getUrl(), image, options);
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mActivity, PictureActivity.class);
                        i.putExtra("url", camera.getUrl());
                        // The viewer title falls back to the nickname when the description is
                        // empty.
                        i.putExtra("title", camera.description.length() > 0 ? camera.description : camera.nickname);
                        i.putExtra("extra.is_best_of", true);
                        startActivity(i);
                    }
                });

                // Display the username and the descriptions
                TextView usernameTV = (TextView) rowView.findViewById(R.id.usernameTV);
                TextView descriptionTV = (TextView) rowView.findViewById(R.id.descriptionTV);
                // Rows without a nickname or a description show fixed placeholder text instead of
                // an empty field.
                if (camera.nickname != null && camera.nickname.length() > 0) {
                    usernameTV.setText(camera.nickname);
                } else {
                    usernameTV.setText("Demo-User");
                }
                if (camera.description != null && camera.description.length() > 0) {
                    descriptionTV.setText(camera.description);
                } else {
                    descriptionTV.setText("Please vote!");
                }

                // Display if the user already voted
                ImageButton thumbUpButton = (ImageButton) rowView.findViewById(R.id.thumb_up);
                // The button state is taken from the stored flag when the row is built. The click
                // handler reads the flag again, because a vote on the other button or a failed
                // vote may have changed it since then.
                Boolean alreadyVotedUp = prefs.getBoolean("vote_up_" + camera.bestOfId, false);
                if (alreadyVotedUp) {
                    thumbUpButton.setEnabled(false);
                }
                thumbUpButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                        Boolean alreadyVotedUp = prefs.getBoolean("vote_up_" + camera.bestOfId, false);
                        if (alreadyVotedUp) {
                            Toast.makeText(mActivity, R.string.already_vote, Toast.LENGTH_SHORT).show();
                        } else if (Tools.isOnline(true, mActivity)) {
                            VoteAsync voteAsync = new VoteAsync();
                            voteAsync.setContext(mActivity);
                            // The id and "1" make VoteAsync build the key vote_up_ plus this id,
                            // so on failure it removes exactly this flag.
                            voteAsync.execute(String.valueOf(camera.bestOfId), "1");
                            // The flag is written right after execute, on the main thread, before
                            // VoteAsync's onPostExecute can run there, so a failed vote still
                            // finds the flag to remove. Clearing the down flag lets the user
                            // reverse the vote later.
                            prefs.edit().putBoolean("vote_up_" + camera.bestOfId, true)
                                    .putBoolean("vote_down_" + camera.bestOfId, false)
                                    .apply();
                            // Only the pressed button is disabled; the other button in this row
                            // keeps the state it had when the row was built.
                            v.setEnabled(false);
                        }
                    }
                });
                ImageButton thumbDownButton = (ImageButton) rowView.findViewById(R.id.thumb_down);
                Boolean alreadyVotedDown = prefs.getBoolean("vote_down_" + camera.bestOfId, false);
                if (alreadyVotedDown) {
                    thumbDownButton.setEnabled(false);
                }
                thumbDownButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                        Boolean alreadyVotedDown = prefs.getBoolean("vote_down_" + camera.bestOfId, false);
                        if (alreadyVotedDown) {
                            Toast.makeText(mActivity, R.string.already_vote, Toast.LENGTH_SHORT).show();
                        } else if (Tools.isOnline(true, mActivity)) {
                            VoteAsync voteAsync = new VoteAsync();
                            voteAsync.setContext(mActivity);
                            // Same flow as the up vote, but with "-1", which VoteAsync maps to the
                            // vote_down_ key.
                            voteAsync.execute(String.valueOf(camera.bestOfId), "-1");
                            prefs.edit().putBoolean("vote_down_" + camera.bestOfId, true)
                                    .putBoolean("vote_up_" + camera.bestOfId, false)
                                    .apply();
                            v.setEnabled(false);
                        }
                    }
                });

                // Display the Score
                TextView scoreTextView = (TextView) rowView.findViewById(R.id.score_textview);
                scoreTextView.setText("Score : " + camera.score);

                // Display the comment count
                TextView messageCountTV = (TextView) rowView.findViewById(R.id.message_count);
                // With no comments the count badge is hidden but still takes up its space.
                if (camera.commentCount > 0) {
                    messageCountTV.setText(String.valueOf(camera.commentCount));
                    messageCountTV.setVisibility(View.VISIBLE);
                } else {
                    messageCountTV.setVisibility(View.INVISIBLE);
                }

                // Add the listener to allow the user to see the comments
                ImageButton commentBTN = (ImageButton) rowView.findViewById(R.id.comment_button);
                // The camera id is stored as the button's tag and read back as a string for the
                // comment screen's extra.
                commentBTN.setTag(camera.id);
                commentBTN.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mActivity, CommentActivity.class);
                        i.putExtra("bestOfId", String.valueOf(commentBTN.getTag()));
                        startActivity(i);
                    }
                });

                bestOfLL.addView(rowView);
            }
        }
    }

}
