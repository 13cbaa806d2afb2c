/*
 * Downloads a weather forecast as JSON on a background thread and hands it to the main activity.
 * doInBackground reads the whole response from the URL in its first parameter and parses each
 * entry of the "list" array into a Weather. It clears the error flag only when every step
 * succeeds. onPostExecute then runs on the main thread and passes the list to the activity's
 * display callback; after any I/O or JSON failure no callback is made.
 */
package com.fenririo.nurburg.async;

import android.os.AsyncTask;

import com.fenririo.nurburg.activity.MainActivity;
import com.fenririo.nurburg.object.Weather;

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
import org.json.JSONObject;

public class GetWeatherForecastAsync extends AsyncTask<String, Void, Void> {

    private List<Weather> mForecastList;
    /**
     * Starts true, so a failure anywhere before the end of doInBackground leaves it set and the
     * callback is skipped.
     */
    private Boolean mError = true;
    private MainActivity mActivity;

    public GetWeatherForecastAsync(MainActivity activity) {
        this.mActivity = activity;
    }

    @Override
    protected Void doInBackground(String... param) {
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
            // readLine strips the line breaks, so the lines are joined without them before
            // parsing.
            while ((line = responseReader.readLine()) != null) {
                alldata.append(line);
            }
            responseReader.close();
            c.disconnect();

            JSONObject jsonData = new JSONObject(alldata.toString());
            mForecastList = new ArrayList<>();
            JSONArray list = jsonData.getJSONArray("list");
            // Starts at index 1, so the first entry is not added: a list of 8 entries gives 7
            // Weather objects.
            for (int i = 1; i < list.length(); i++) {
                JSONObject forecastJSON = list.getJSONObject(i);
                Weather w = new Weather(forecastJSON);
                mForecastList.add(w);
            }
            mError = false;

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        if (!mError && mForecastList != null) {
            mActivity.callbackDisplay(mForecastList);
        }
    }
}
