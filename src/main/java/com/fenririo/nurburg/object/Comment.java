/*
 * Holds one comment read from a JSON object: its author, its text and its creation time.
 */
package com.fenririo.nurburg.object;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One comment of getComments.php, whose created_at reads "yyyy-MM-dd HH:mm:ss".
 */
public class Comment {
    private String username;
    private String comment;
    private Date createdAt;

    public Comment(JSONObject object) {
        try {
            username = object.getString("username");
            comment = object.getString("comment");
            // Locale.US keeps the digits and the pattern independent of the device language, and
            // the text is read in the device's default time zone. If a field is absent, parsing
            // stops there, and that field and any after it stay null.
            createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .parse(object.getString("created_at"));
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
    }

    public String getUsername() {
        return username;
    }

    public String getComment() {
        return comment;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
