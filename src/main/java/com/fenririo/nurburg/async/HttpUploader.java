/*
 * Uploads a bitmap as a form POST to a fixed server script and reports the outcome to the upload
 * screen. doInBackground scales the image, compresses it to JPEG and Base64-encodes it, then sends
 * it with a username and a description. The error flag is cleared only after a response body has
 * been read, and onPostExecute uses it to choose between the activity's two callbacks. setActivity
 * must be called before the task finishes, because onPostExecute uses the activity on both
 * branches.
 */
package com.fenririo.nurburg.async;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.fenririo.nurburg.activity.UploadActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUploader extends AsyncTask<String, Void, String> {

    private Bitmap mBmpToUpload;
    private UploadActivity mActivity;
    /**
     * True until the response body has been read, so any exception during the request is reported
     * as an error.
     */
    private Boolean mError = true;

    public HttpUploader(Bitmap bitmap) {
        mBmpToUpload = bitmap;
    }

    public void setActivity(UploadActivity activity) {
        mActivity = activity;
    }

    @Override
    protected String doInBackground(String... param) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int newWidth = 800;
        // Keeps the aspect ratio at a fixed width of 800: a 1600x1200 bitmap gives 800 / 1600 *
        // 1200 = 600.
        int newHeight = (int) (newWidth / (double) mBmpToUpload.getWidth() * mBmpToUpload.getHeight());
        Bitmap bmp = Bitmap.createScaledBitmap(mBmpToUpload, newWidth, newHeight, true);
        bmp.compress(CompressFormat.JPEG, 90, stream);
        byte[] imageBytes = stream.toByteArray();
        String result = null, encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        postParameters.add(new BasicNameValuePair("image", encodedImage));
        // The second and third parameters become the username and the description, so the caller
        // must pass at least three strings.
        postParameters.add(new BasicNameValuePair("username", param[1]));
        postParameters.add(new BasicNameValuePair("description", param[2]));

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://app-host.example/uploadPicture.php");
            httppost.setEntity(new UrlEncodedFormEntity(postParameters));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            result = EntityUtils.toString(entity);

            Log.i("GET RESPONSE\u2014-", result);
            Log.e("log_tag ******", "good connection");
            bmp.recycle();
            mError = false;
        } catch (Exception e) {
            Log.e("log_tag ******", "Error in http connection " + e.toString());
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (mError) {
            mActivity.uploadFinishedError();
        } else {
            mActivity.uploadFinishedSuccess();
        }
    }
}
