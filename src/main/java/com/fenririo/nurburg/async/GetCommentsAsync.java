/*
 * Downloads one picture's comments as a JSON array, builds a Comment from each element in the
 * background, and hands the list to CommentActivity on the main thread, or tells it the refresh
 * failed.
 */
package com.fenririo.nurburg.async;

import android.os.AsyncTask;

import com.fenririo.nurburg.activity.CommentActivity;
import com.fenririo.nurburg.object.Comment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetCommentsAsync extends AsyncTask<String, Void, Void> {

    private List<Comment> mComments;
    /**
     * True until the array is fully parsed; any IOException or JSONException leaves it set.
     */
    private Boolean mError = true;
    private CommentActivity mActivity;

    public GetCommentsAsync(CommentActivity activity) {
        this.mActivity = activity;
    }

    @Override
    protected Void doInBackground(String... param) {
        URL url;
        try {
            // param[0] is the full request URL, and no other parameter is read.
            url = new URL(param[0]);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.connect();

            InputStream httpResponseInputStream = c.getInputStream();
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(httpResponseInputStream));
            StringBuilder alldata = new StringBuilder("");
            String line;
            while ((line = responseReader.readLine()) != null) {
                alldata.append(line);
            }
            responseReader.close();
            c.disconnect();

            JSONArray comments = new JSONArray(alldata.toString());
            // An empty array gives an empty list, which still goes to setComments rather than to
            // the error path.
            mComments = new ArrayList<>();
            for (int i = 0; i < comments.length(); i++) {
                mComments.add(new Comment(comments.getJSONObject(i)));
            }
            mError = false;

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // Unlike the other loaders, this one reports a failure to the activity, through
        // refreshCommentsError.
        if (mError) {
            mActivity.refreshCommentsError();
        } else {
            mActivity.setComments(mComments);
        }
    }
}
