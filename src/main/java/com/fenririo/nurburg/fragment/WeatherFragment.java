/*
 * Shows the current weather and a five-slot forecast on one screen. Data arrives through
 * setWeather and setForecast, which store it and render at once, while onCreateView looks up every
 * view and renders again. Whichever of these happens first, the values appear as soon as both the
 * data and the views exist. Each update method checks one view field for null because the setters
 * may run before the layout is inflated. Icons load asynchronously through the shared ImageLoader
 * by appending each Weather's icon name to a fixed base URL.
 */
package com.fenririo.nurburg.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenririo.nurburg.R;
import com.fenririo.nurburg.object.Weather;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeatherFragment extends Fragment{

    /**
     * Forecast entries in display order; only indices 0 to 4 are read.
     */
    private List<Weather> mForecasts;
    private Weather mWeather;

    private View mView;
    /**
     * Base for icon URLs; the value from Weather.getPngIcon() is appended with no separator added.
     */
    private static final String IMG_URL = "http://openweathermap.org/img/w/";

    private TextView mTmpMinTV;
    private TextView mTmpMaxTV;
    private TextView mCurrentHumidityTV;
    private TextView currentPressure;
    private TextView windspeed;
    private TextView cloudiness;

    private TextView forecastText1;
    private TextView forecastText2;
    private TextView forecastText3;
    private TextView forecastText4;
    private TextView forecastText5;

    private ImageView forecastImg1;
    private ImageView forecastImg2;
    private ImageView forecastImg3;
    private ImageView forecastImg4;
    private ImageView forecastImg5;

    private TextView forecastTmp1;
    private TextView forecastTmp2;
    private TextView forecastTmp3;
    private TextView forecastTmp4;
    private TextView forecastTmp5;

    /**
     * Stores the list and renders it now if the views exist; otherwise onCreateView renders it
     * later.
     */
    public void setForecast(List<Weather> forecasts) {
        this.mForecasts = forecasts;
        updateWeatherForecast();
    }

    public Weather getWeather() {
        return mWeather;
    }

    public void setWeather(Weather weather) {
        this.mWeather = weather;
        updateWeather();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_weather, container, false);
        setHasOptionsMenu(false);

        mTmpMinTV = (TextView)mView.findViewById(R.id.weatherTempMin);
        mTmpMaxTV = (TextView)mView.findViewById(R.id.weatherTempMax);
        mCurrentHumidityTV = (TextView)mView.findViewById(R.id.currentHumidity);
        currentPressure = (TextView)mView.findViewById(R.id.currentPressure);
        windspeed = (TextView)mView.findViewById(R.id.windspeed);
        cloudiness = (TextView)mView.findViewById(R.id.cloudiness);

        forecastText1 = (TextView)mView.findViewById(R.id.forecastText1);
        forecastText2 = (TextView)mView.findViewById(R.id.forecastText2);
        forecastText3 = (TextView)mView.findViewById(R.id.forecastText3);
        forecastText4 = (TextView)mView.findViewById(R.id.forecastText4);
        forecastText5 = (TextView)mView.findViewById(R.id.forecastText5);
        forecastImg1 = (ImageView)mView.findViewById(R.id.forecastImg1);
        forecastImg2 = (ImageView)mView.findViewById(R.id.forecastImg2);
        forecastImg3 = (ImageView)mView.findViewById(R.id.forecastImg3);
        forecastImg4 = (ImageView)mView.findViewById(R.id.forecastImg4);
        forecastImg5 = (ImageView)mView.findViewById(R.id.forecastImg5);
        forecastTmp1 = (TextView)mView.findViewById(R.id.forecastTmp1);
        forecastTmp2 = (TextView)mView.findViewById(R.id.forecastTmp2);
        forecastTmp3 = (TextView)mView.findViewById(R.id.forecastTmp3);
        forecastTmp4 = (TextView)mView.findViewById(R.id.forecastTmp4);
        forecastTmp5 = (TextView)mView.findViewById(R.id.forecastTmp5);

        // Renders any data delivered through the setters before this view existed.
        updateWeather();
        updateWeatherForecast();
        return mView;
    }

    private void updateWeather() {
        // mTmpMinTV stands in for all the current-weather views: they are assigned together in
        // onCreateView, so one non-null field means the layout is ready.
        if (mWeather != null && mTmpMinTV != null) {
            mTmpMinTV.setText("min. " + mWeather.getTmpMin() + "\u00b0");
            mTmpMaxTV.setText("    max. " + mWeather.getTmpMax() + "\u00b0");
            mCurrentHumidityTV.setText(mWeather.getHumidity() + " %");
            currentPressure.setText(mWeather.getPressure() + " hPa");
            windspeed.setText(mWeather.getWindSpeed() + " mps");
            cloudiness.setText(mWeather.getCloudiness() + " %");

            // The icon view is looked up on each update rather than kept in a field.
            final ImageView imageView = (ImageView) mView.findViewById(R.id.weatherImg);
            ImageLoader.getInstance().displayImage(IMG_URL + mWeather.getPngIcon(), imageView);
        }
    }

    private void updateWeatherForecast() {
        // forecastText5 is the last forecast text view assigned in onCreateView, so its presence
        // shows the forecast views are ready. The list must hold at least five entries, because
        // get(0) to get(4) are called with no size check and a shorter list throws
        // IndexOutOfBoundsException.
        if (mForecasts != null && forecastText5 != null){
            ImageLoader imageLoader = ImageLoader.getInstance();
            Weather weather1 = mForecasts.get(0);
            imageLoader.displayImage(IMG_URL + weather1.getPngIcon(), forecastImg1);
            // Example: min 12 and max 20 display as "12°/20°".
            forecastTmp1.setText(weather1.getTmpMin() + "\u00b0/" + weather1.getTmpMax() + "\u00b0");
            forecastText1.setText(getDate(weather1.getTimestamp()));

            Weather weather2 = mForecasts.get(1);
            imageLoader.displayImage(IMG_URL + weather2.getPngIcon(), forecastImg2);
            forecastTmp2.setText(weather2.getTmpMin() + "\u00b0/" + weather2.getTmpMax() + "\u00b0");
            forecastText2.setText(getDate(weather2.getTimestamp()));

            Weather weather3 = mForecasts.get(2);
            imageLoader.displayImage(IMG_URL + weather3.getPngIcon(), forecastImg3);
            forecastTmp3.setText(weather3.getTmpMin() + "\u00b0/" + weather3.getTmpMax() + "\u00b0");
            forecastText3.setText(getDate(weather3.getTimestamp()));

            Weather weather4 = mForecasts.get(3);
            imageLoader.displayImage(IMG_URL + weather4.getPngIcon(), forecastImg4);
            forecastTmp4.setText(weather4.getTmpMin() + "\u00b0/" + weather4.getTmpMax() + "\u00b0");
            forecastText4.setText(getDate(weather4.getTimestamp()));

            Weather weather5 = mForecasts.get(4);
            imageLoader.displayImage(IMG_URL + weather5.getPngIcon(), forecastImg5);
            forecastTmp5.setText(weather5.getTmpMin() + "\u00b0/" + weather5.getTmpMax() + "\u00b0");
            forecastText5.setText(getDate(weather5.getTimestamp()));

        }
    }

    /**
     * Converts a timestamp in seconds to a short day/month label in the default time zone. The
     * value is multiplied by 1000 because Calendar works in milliseconds. Date.getMonth is
     * zero-based, so 1 is added. Example in a UTC zone: 86400 becomes 86400000 ms, which is
     * January 2, 1970; a French locale shows "2/1", while any other language shows "1/2".
     */
    private static String getDate(long timeStamp){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp * 1000);
        Date date = cal.getTime();
        String displayDate;
        // Only the language code is compared, so every French-language locale uses day-first order
        // and every other language uses month-first order.
        if (Locale.getDefault().getLanguage().equals("fr")){
            displayDate = date.getDate() + "/" + (date.getMonth() + 1);
        } else {
            displayDate = (date.getMonth() + 1) + "/" + date.getDate();
        }

        return displayDate;
    }
}
