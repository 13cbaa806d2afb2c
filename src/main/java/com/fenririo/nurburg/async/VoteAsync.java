/*
 * Sends one up or down vote for an image to the server and tells the user whether it was accepted.
 * doInBackground builds the vote URL and the same preference key the caller sets. onPostExecute
 * runs on the main thread and shows a toast. When the server did not answer 200 or the request
 * failed, it also removes that key. setContext must be called before execute, because both
 * Tools.Blog and onPostExecute receive the context.
 */
package com.fenririo.nurburg.async;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.fenririo.nurburg.R;
import com.fenririo.nurburg.object.Tools;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VoteAsync extends AsyncTask<String, Void, Void> {

    private Context mContext;
    private Boolean mError = true;
    private String mVoteKey;
    private static String VOTE_UPLOAD_URL = Tools.HOST + "/rateUpload.php?key=test&id=";
    private static String VOTE_BESTOF_URL = Tools.HOST + "/rateBestOf.php?key=test&id=";

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(String... param) {
        // param[0] is the image id and param[1] the vote: "1" with id 42 gives vote_up_42, and any
        // other value gives vote_down_42.
        mVoteKey = ("1".equals(param[1]) ? "vote_up_" : "vote_down_") + param[0];
        try {
            // Any third parameter switches to the upload rating script; with only two, as the
            // best-of screen sends, the best-of script is used.
            String urlStr = ((param.length > 2) ? VOTE_UPLOAD_URL : VOTE_BESTOF_URL )+ param[0] + "&vote=" + param[1];
            Tools.Blog(mContext, urlStr);
            URI url = new URI(urlStr);

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            // Only HTTP 200 counts as success; an exception skips this line and leaves the error
            // flag true.
            mError = statusLine.getStatusCode() != HttpStatus.SC_OK;
            httpClient.getConnectionManager().shutdown();
        } catch (URISyntaxException | IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        if (mError) {
            // The caller has marked the vote as done: a vote the server did not take can be made again
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove(mVoteKey).apply();
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(mContext, R.string.vote_sent, Toast.LENGTH_SHORT).show();
    }
}
