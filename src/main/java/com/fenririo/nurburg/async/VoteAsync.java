package com.fenririo.nurburg.async;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fenririo.nurburg.R;
import com.fenririo.nurburg.object.Tools;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VoteAsync extends AsyncTask<String, Void, Void> {

    private Context mContext;
    private static String VOTE_UPLOAD_URL = Tools.HOST + "/rateUpload.php?key=test&id=";
    private static String VOTE_BESTOF_URL = Tools.HOST + "/rateBestOf.php?key=test&id=";

    public void setContext(Context c) {
        mContext = c;
    }

    @Override
    protected Void doInBackground(String... param) {
        try {
            String urlStr = ((param.length > 2) ? VOTE_UPLOAD_URL : VOTE_BESTOF_URL )+ param[0] + "&vote=" + param[1];
            Tools.Blog(mContext, urlStr);
            URI url = new URI(urlStr);

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse r = httpClient.execute(httpGet);
            StatusLine l = r.getStatusLine();
            l.getStatusCode();
        } catch (URISyntaxException | IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        Toast.makeText(mContext, R.string.vote_sent, Toast.LENGTH_SHORT).show();
    }
}
