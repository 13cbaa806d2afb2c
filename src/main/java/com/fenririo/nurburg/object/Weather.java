/*
 * Parses a weather JSON object that comes in one of two shapes. One has a "main" object with
 * current readings plus wind and cloud data; the other has a "temp" object with day, min and max
 * values and a "dt" timestamp. Both shapes take the description and icon from the first element of
 * the "weather" array. A parse failure is printed, and every field not yet set keeps its default.
 */
package com.fenririo.nurburg.object;

import org.json.JSONException;
import org.json.JSONObject;

public class Weather {
    private static final String PNG = ".png";

    private int currentTmp;
    private String icon;
    private int humidity;
    private int pressure;
    private int tmpMin;
    private int tmpMax;
    private String description;
    private int cloudiness;
    private String windSpeed;
    /**
     * Only the "temp" shape sets this, so it stays 0 for the "main" shape.
     */
    private long timestamp;

    public int getCurrentTmp() {
        return currentTmp;
    }

    public void setCurrentTmp(int currentTmp) {
        this.currentTmp = currentTmp;
    }

    /**
     * If parsing failed before the icon was read, icon is null and this returns "null.png".
     */
    public String getPngIcon() {
        return icon + PNG;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getHumidity() {
        return humidity;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public int getPressure() {
        return pressure;
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
    }

    public int getTmpMin() {
        return tmpMin;
    }

    public void setTmpMin(int tmpMin) {
        this.tmpMin = tmpMin;
    }

    public int getTmpMax() {
        return tmpMax;
    }

    public void setTmpMax(int tmpMax) {
        this.tmpMax = tmpMax;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCloudiness() {
        return cloudiness;
    }

    public void setCloudiness(int cloudiness) {
        this.cloudiness = cloudiness;
    }

    public String getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(String windSpeed) {
        this.windSpeed = windSpeed;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Weather(JSONObject weatherJSON) {
        try {
            // This is read first, so a missing or empty "weather" array throws before any field is
            // set.
            JSONObject weatherJSONObject = (JSONObject) weatherJSON.getJSONArray("weather").get(0);
            if (weatherJSON.has("main")) {
                JSONObject mainObject = weatherJSON.getJSONObject("main");
                // The cast truncates toward zero: 21.8 becomes 21 and -3.7 becomes -3.
                this.setCurrentTmp((int) mainObject.getDouble("temp"));
                this.setHumidity(mainObject.getInt("humidity"));
                this.setPressure(mainObject.getInt("pressure"));
                this.setTmpMin(mainObject.getInt("temp_min"));
                this.setTmpMax(mainObject.getInt("temp_max"));
                this.setWindSpeed(weatherJSON.getJSONObject("wind").getString("speed"));
                this.setCloudiness(weatherJSON.getJSONObject("clouds").getInt("all"));
                this.setDescription(weatherJSONObject.getString("description"));
            } else {
                // The "temp" shape has no humidity, pressure, wind or cloud data, so those fields
                // stay 0 or null.
                JSONObject tempObject = weatherJSON.getJSONObject("temp");
                this.setCurrentTmp((int) tempObject.getDouble("day"));
                this.setTmpMin(tempObject.getInt("min"));
                this.setTmpMax(tempObject.getInt("max"));
                this.setDescription(weatherJSONObject.getString("description"));
                this.setTimestamp(weatherJSON.getLong("dt"));
            }
            // This runs after either branch, so if a branch throws, icon stays null.
            this.setIcon(weatherJSONObject.getString("icon"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
