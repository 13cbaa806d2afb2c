/*
 * Builds a camera record from a JSON object and derives its image URL from Tools.HOST, the id and
 * the isUpload flag. The URL path and file extension depend on whether the entry is an upload and
 * on the id's contents.
 */
package com.fenririo.nurburg.object;

import org.json.JSONException;
import org.json.JSONObject;

public class Camera {
    public String id;
    public String nickname;
    public String description;
    public int bestOfId;
    public int score;
    public int commentCount;

    /**
     * The constructor does not set this, so it stays false until a caller sets it, and getUrl then
     * builds a best-of URL.
     */
    public boolean isUpload;

    /**
     * A missing or mistyped key prints the exception and stops parsing, so the fields after it
     * keep null or 0.
     */
    public Camera(JSONObject object) {
        try {
            id = object.getString("id");
            nickname = object.getString("nickname");
            description = object.getString("description");
            bestOfId = object.getInt("best_of_id");
            score = object.getInt("score");
            commentCount = object.getInt("comment_count");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUrl() {
        String url = "";
        if (isUpload) {
            url = Tools.HOST + "/uploads/" + id;
        } else {
            // contains matches anywhere in the id, so "19_4" also takes the .jpg branch, while
            // "8_4" gets .ben.
            if (id.contains("9_") || id.contains("10_")) {
                url = Tools.HOST + "/bestof/" + id + ".jpg";
            } else {
                url = Tools.HOST + "/bestof/" + id + ".ben";
            }
        }

        return url;
    }
}
