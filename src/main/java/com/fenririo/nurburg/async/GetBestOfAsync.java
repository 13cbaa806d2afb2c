/*
 * Fetches a JSON array of pictures on a background thread and turns each element into a Camera,
 * marked as an upload when the second parameter is "upload". The result goes to MainActivity on
 * the main thread, to setCamerasUpload or to setCamerasBestOf according to that same flag.
 */
package com.fenririo.nurburg.async;

import android.os.AsyncTask;

import com.fenririo.nurburg.activity.MainActivity;
import com.fenririo.nurburg.object.Camera;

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

/**
 * Loads a list of pictures: the best-of ones, or the uploads when the second parameter is
 * "upload".
 */
public class GetBestOfAsync extends AsyncTask<String, Void, Void> {

    private List<Camera> mCameras;
    /**
     * Starts true and is cleared only after the whole array has parsed, so a network or JSON
     * failure leaves it set and no list is delivered.
     */
    private Boolean mError = true;
    private boolean mIsUpload;
    private MainActivity mActivity;

    public GetBestOfAsync(MainActivity activity) {
        this.mActivity = activity;
    }

    @Override
    protected Void doInBackground(String... param) {
        // A call with only the URL counts as best-of, but param[0] must always be present.
        mIsUpload = param.length > 1 && "upload".equals(param[1]);
        URL url;
        try {
            url = new URL(param[0]);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.connect();

            InputStream httpResponseInputStream = c.getInputStream();
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(httpResponseInputStream));
            StringBuilder alldata = new StringBuilder("");
            String line;
            while ((line = responseReader.readLine()) != null) {
                // Lines are joined without separators, which JSON parsing does not need.
                alldata.append(line);
            }
            responseReader.close();
            c.disconnect();

            JSONArray pictures = new JSONArray(alldata.toString());
            mCameras = new ArrayList<>();
            for (int i = 0; i < pictures.length(); i++) {
                Camera camera = new Camera(pictures.getJSONObject(i));
                camera.isUpload = mIsUpload;
                mCameras.add(camera);
            }
            mError = false;

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // On error nothing is called, so the page keeps what it showed before.
        if (!mError && mCameras != null) {
            if (mIsUpload) {
                mActivity.setCamerasUpload(mCameras);
            } else {
                mActivity.setCamerasBestOf(mCameras);
            }
        }
    }
}
