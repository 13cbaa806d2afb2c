/*
 * Builds a screen whose buttons each start an outside action. They open a map search for the
 * track, a share chooser with the app link, the store listing, a social page and a video channel,
 * or they show a list of sources. Each listener only fires an intent or shows a toast, and the
 * fragment keeps no state. The rating button falls back to the web listing when no app can open
 * the store link.
 */
package com.fenririo.nurburg.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.fenririo.nurburg.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MoreFragment extends Fragment {

    private static final String FACEBOOK_URL = "https://www.facebook.com/example.page";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_more, container, false);
        // Adds no items to the activity's options menu while this fragment is shown.
        setHasOptionsMenu(false);

        Button goThere = (Button) v.findViewById(R.id.button_go_there);
        goThere.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.co.in/maps?q=nurburgring"));
                startActivity(intent);
            }
        });
        Button shareApp = (Button) v.findViewById(R.id.button_share_app);
        shareApp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SEND with text/plain lets any text-sharing app receive the app link as
                // the body and the subject string.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.appUrl));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.check_out_this_app));
                // The chooser shows the list of apps with the Share title on every press, instead
                // of using a stored default app.
                startActivity(Intent.createChooser(sendIntent, getString(R.string.Share)));
            }
        });

        Button rateApp = (Button) v.findViewById(R.id.button_rate_app);
        rateApp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A market: link opens the store app. If no activity can handle it,
                    // startActivity throws ActivityNotFoundException, and the catch opens the
                    // app's web address from the appUrl string instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.fenririo.nurburg"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.appUrl)));
                    startActivity(intent);
                }
            }
        });

        Button facebook = (Button) v.findViewById(R.id.button_facebook_page);
        facebook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(FACEBOOK_URL));
                startActivity(i);
            }
        });

        Button sources = (Button) v.findViewById(R.id.button_sources);
        sources.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String sSources = "www.nuerburgring.de\nwww.ringnews.de\nwww.doettinger-hoehe.de\nwww.rennhotel.de\nwww.e-unit.eu";
                // The sources appear as a long toast with one site per line, instead of opening a
                // page.
                Toast.makeText(getActivity(), sSources, Toast.LENGTH_LONG).show();
            }
        });
        Button youtube = (Button) v.findViewById(R.id.button_youtube);
        youtube.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press creates a tracker from the global_tracker XML config and sends one
                // ui_action/button_press event labelled youtube before leaving the app.
                Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("button_press")
                        .setLabel("youtube")
                        .build());

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.youtube.com/channel/example-channel"));
                startActivity(i);
            }
        });
        return v;
    }

}
