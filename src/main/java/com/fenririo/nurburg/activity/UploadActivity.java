/*
 * Lets the user send the picture whose content URI arrives as the intent's data. onCreate decodes
 * it once into mBitmap and closes the screen if that fails. send checks the form and connectivity,
 * then hands the bitmap, nickname and description to HttpUploader, which reports back through
 * uploadFinishedSuccess or uploadFinishedError.
 */
package com.fenririo.nurburg.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenririo.nurburg.R;
import com.fenririo.nurburg.async.HttpUploader;
import com.fenririo.nurburg.object.Tools;

import java.io.IOException;

/**
 * Previews the picked image (the intent's data) and sends it with a nickname and a description.
 */
public class UploadActivity extends Activity {
    private Bitmap mBitmap;
    private EditText mUsernameET;
    private EditText mDescriptionET;
    private View mPostLY;
    private View mProgress;
    /**
     * Holds the last nickname sent, under the key "nickname".
     */
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        getActionBar().setTitle(R.string.UploadAPicture);
        try {
            // A stream that cannot be opened throws an IOException, and data that is not an image
            // makes decodeStream return null; both cases reach the null check below.
            mBitmap = BitmapFactory.decodeStream(getContentResolver()
                    .openInputStream(getIntent().getData()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mBitmap == null) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            finish();
            // Returning keeps the rest of onCreate from wiring the views of a screen that is
            // already finishing.
            return;
        }
        ((ImageView) findViewById(R.id.imagePreview)).setImageBitmap(mBitmap);
        mUsernameET = (EditText) findViewById(R.id.usernameET);
        mDescriptionET = (EditText) findViewById(R.id.descriptionET);
        mPostLY = findViewById(R.id.postLY);
        mProgress = findViewById(R.id.progressBar1);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mUsernameET.setText(mSharedPreferences.getString("nickname", ""));

        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String username = mUsernameET.getText().toString().trim();
        String description = mDescriptionET.getText().toString().trim();
        // Checks run in the order nickname, description, network, and each failure shows its own
        // toast and stops the send. isOnline(true, this) shows the no-network toast itself.
        if (username.length() == 0) {
            Toast.makeText(this, R.string.empty_nickname, Toast.LENGTH_SHORT).show();
        } else if (description.length() == 0) {
            Toast.makeText(this, R.string.empty_description, Toast.LENGTH_SHORT).show();
        } else if (Tools.isOnline(true, this)) {
            // The nickname is remembered only once a send actually starts.
            mSharedPreferences.edit().putString("nickname", username).apply();
            // The form stays hidden while uploading, so the button cannot start a second upload;
            // uploadFinishedError shows it again.
            mPostLY.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.Uploading, Toast.LENGTH_SHORT).show();
            HttpUploader uploader = new HttpUploader(mBitmap);
            uploader.setActivity(this);
            uploader.execute(Tools.HOST + "/uploadPicture.php", username, description);
        }
    }

    public void uploadFinishedSuccess() {
        Toast.makeText(this, R.string.PictureSent, Toast.LENGTH_LONG).show();
        // RESULT_OK tells the screen that started this one that a picture was added, which the
        // tests use to reload the uploads list.
        setResult(RESULT_OK);
        finish();
    }

    public void uploadFinishedError() {
        Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
        mProgress.setVisibility(View.GONE);
        mPostLY.setVisibility(View.VISIBLE);
    }
}
