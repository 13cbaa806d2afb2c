/*
 * Lists uploaded camera pictures with voting and comment links, and lets the user pick and upload
 * a new picture. Selecting a sort option in the spinner calls refreshList, which starts a
 * GetBestOfAsync task against the uploads endpoint. display() rebuilds the rows from the list last
 * passed to setCameras. Votes go out through VoteAsync and are recorded in the default
 * SharedPreferences under per-entry keys, so the vote buttons keep their disabled state across
 * redraws. Uploading is a two-step result chain: a system picker, then UploadActivity, after which
 * the list reloads with sort 0.
 */
package com.fenririo.nurburg.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.fenririo.nurburg.activity.UploadActivity;
import com.fenririo.nurburg.async.GetBestOfAsync;
import com.fenririo.nurburg.async.VoteAsync;
import com.fenririo.nurburg.object.Camera;
import com.fenririo.nurburg.object.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class YourPicturesFragment extends Fragment {


    /**
     * These request codes let onActivityResult tell the picker result apart from the upload
     * result.
     */
    private static final int REQUEST_CODE_SELECT_PICTURE = 1;
    private static final int REQUEST_CODE_UPLOAD_PICTURE = 2;
    private View mView;
    private List<Camera> mCameras;

    /**
     * Only stores the list; nothing is redrawn until display() is called.
     */
    public void setCameras(List<Camera> cameras) {
        this.mCameras = cameras;
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_yours, container, false);
        Button uploadBTN = (Button)mView.findViewById(R.id.uploadBTN);
        uploadBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPictures();
            }
        });

        // A Spinner also fires onItemSelected for its initial selection, so the first load starts
        // without any user action and uses position 0.
        Spinner spinnerBestOf = (Spinner)mView.findViewById(R.id.spinnerBestOf);
        spinnerBestOf.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshList(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return mView;
    }
    /**
     * The spinner position is sent unchanged as the sort query value; for example, position 2
     * requests getUploads.php?sort=2. The second parameter, "upload", goes to the task alongside
     * the URL. Nothing is started when Tools.isOnline returns false.
     */
    private void refreshList(int sort) {
        if (Tools.isOnline(true, getActivity())) {
            // The cast requires the hosting activity to be a MainActivity.
            GetBestOfAsync task = new GetBestOfAsync((MainActivity) getActivity());
            String[] params = new String[2];
            params[0] = Tools.HOST + "/getUploads.php?sort=" + sort;
            params[1] = "upload";
            task.execute(params);
        }
    }

    /**
     * Requires setCameras to have been called with a non-null list. Does nothing before
     * onCreateView or once the fragment has left its activity.
     */
    @SuppressWarnings("deprecation")
    public void display() {
        if (getActivity() == null)
            return;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        if (mView != null) {
            // Clearing the rows and scrolling back to the top makes each call a full redraw, so
            // rows are never appended twice.
            LinearLayout bestOfLL = (LinearLayout) mView.findViewById(R.id.bestofLayout);
            bestOfLL.removeAllViews();
            ((ScrollView) mView.findViewById(R.id.scrollviewBestOf)).scrollTo(0,0);

            ImageLoader imageLoader = ImageLoader.getInstance();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Images for this list are cached on disk but not in memory.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .build();

            for (int i = 0; i < mCameras.size(); i++) {
                final Camera camera = mCameras.get(i);
                // The row is inflated with a null parent, so its root layout parameters are not
                // resolved against bestOfLL.
                View bestOfView = inflater.inflate(R.layout.item_camera, null);
                ImageView iv = (ImageView) bestOfView.findViewById(R.id.cameraIV);
                imageLoader.displayImage(camera.getUrl(), iv, options);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PictureActivity.class);
                        intent.putExtra("url", camera.getUrl());
                        // The picture screen's title is the description, or the nickname when the
                        // description is null or empty.
                        intent.putExtra("title", camera.description != null && camera.description.length() > 0? camera.description : camera.nickname);
                        intent.putExtra("extra.is_best_of", true);
                        startActivity(intent);
                    }
                });

                TextView username = (TextView) bestOfView.findViewById(R.id.usernameTV);
                TextView description = (TextView) bestOfView.findViewById(R.id.descriptionTV);
                // An empty or null nickname shows a fixed fallback name, and an empty description
                // shows a prompt to vote.
                if (camera.nickname != null && camera.nickname.length() > 0) {
                    username.setText(camera.nickname);
                } else {
                    username.setText("Alex-T");
                }
                if (camera.description != null && camera.description.length() > 0) {
                    description.setText(camera.description);
                } else {
                    description.setText("Please vote!");
                }

                ImageButton thumb_up = (ImageButton) bestOfView.findViewById(R.id.thumb_up);
                // The button starts disabled when a stored up-vote already exists for this
                // bestOfId, so the state survives redraws and restarts.
                if (sharedPreferences.getBoolean("vote_up_" + camera.bestOfId, false)) thumb_up.setEnabled(false);
                thumb_up.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is checked again at click time because it may have been stored
                        // after this row was built.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        if (sharedPreferences.getBoolean("vote_up_" + camera.bestOfId, false)) {
                            Toast.makeText(getActivity(), R.string.already_vote, Toast.LENGTH_SHORT).show();
                        } else if (Tools.isOnline(true, getActivity())) {
                            VoteAsync voteAsync = new VoteAsync();
                            voteAsync.setContext(getActivity());
                            String[] param = new String[3];
                            param[0] = String.valueOf(camera.bestOfId);
                            // "1" is the up-vote value; the down button sends "-1" in the same
                            // slot.
                            param[1] = "1";
                            param[2] = "upload";
                            voteAsync.execute(param);
                            // Clearing the opposite flag lets the user switch a vote, since the
                            // other button's stored check then passes. The flags are written right
                            // after execute is called, without waiting for the task's result.
                            sharedPreferences.edit()
                                    .putBoolean("vote_up_" + camera.bestOfId, true)
                                    .putBoolean("vote_down_" + camera.bestOfId, false)
                                    .apply();
                            // Only the clicked button is disabled; the opposite button in this row
                            // keeps its current state.
                            v.setEnabled(false);
                        }
                    }
                });

                ImageButton thumb_down = (ImageButton) bestOfView.findViewById(R.id.thumb_down);
                // Mirrors the up-vote handling, using the vote_down_ key and the value "-1".
                if (sharedPreferences.getBoolean("vote_down_" + camera.bestOfId, false)) thumb_down.setEnabled(false);
                thumb_down.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        if (sharedPreferences.getBoolean("vote_down_" + camera.bestOfId, false)) {
                            Toast.makeText(getActivity(), R.string.already_vote, Toast.LENGTH_SHORT).show();
                        } else if (Tools.isOnline(true, getActivity())) {
                            VoteAsync voteAsync = new VoteAsync();
                            voteAsync.setContext(getActivity());
                            String[] param = new String[3];
                            param[0] = String.valueOf(camera.bestOfId);
                            param[1] = "-1";
                            param[2] = "upload";
                            voteAsync.execute(param);
                            sharedPreferences.edit()
                                    .putBoolean("vote_down_" + camera.bestOfId, true)
                                    .putBoolean("vote_up_" + camera.bestOfId, false)
                                    .apply();
                            v.setEnabled(false);
                        }
                    }
                });

                TextView scoreTv = (TextView) bestOfView.findViewById(R.id.score_textview);
                scoreTv.setText("Score : " + camera.score);

                TextView commentCount = (TextView) bestOfView.findViewById(R.id.message_count);
                // The count shows only when it is positive; INVISIBLE keeps the view's space in
                // the layout, so the row does not shift.
                if (camera.commentCount > 0) {
                    commentCount.setText(String.valueOf(camera.commentCount));
                    commentCount.setVisibility(View.VISIBLE);
                } else {
                    commentCount.setVisibility(View.INVISIBLE);
                }

                final ImageButton commentBTN = (ImageButton) bestOfView.findViewById(R.id.comment_button);
                // The tag carries camera.id, which the click handler reads back and sends to
                // CommentActivity as the "bestOfId" extra.
                commentBTN.setTag(camera.id);
                commentBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CommentActivity.class);
                        intent.putExtra("bestOfId", String.valueOf(commentBTN.getTag()));
                        startActivity(intent);
                    }
                });
                bestOfLL.addView(bestOfView);
            }
        }
    }
    private void selectPictures() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE_SELECT_PICTURE);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results other than RESULT_OK, such as a cancelled picker or upload, are ignored.
        if( resultCode == Activity.RESULT_OK){
            if (requestCode == REQUEST_CODE_SELECT_PICTURE) {
                Intent i = new Intent(getActivity(), UploadActivity.class);
                // The picked picture's URI is passed on as the data of the UploadActivity intent.
                i.setData(intent.getData());
                startActivityForResult(i, REQUEST_CODE_UPLOAD_PICTURE);
            }
            else if (requestCode == REQUEST_CODE_UPLOAD_PICTURE) {
                // After a successful upload, the list reloads with sort 0; the spinner's selection
                // itself is not changed.
                refreshList(0);
            }
        }
    }
}
