/*
 * Shows the about screen. Three rows open the news, attribution and privacy policy screens, three
 * links only send tracking events, and the app's version name is written into the build number
 * text. Every tap handler first builds a TrackingEvent with its own event type and passes it to
 * TrackingService.trackEvent. The window is registered with ViewServer in onCreate, marked focused
 * in onResume and removed in onDestroy, and no options menu is offered.
 */
package com.ebay.redlaser.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;

public class SettingsAboutActivity extends BaseActionBarActivity {
    
    private static final String PLATFORM = "android";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.about);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.menu_about);
        ab.setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.newsRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TrackingEvent is an inner class, so each tap creates a TrackingUtils bound to
                // this activity to serve as its outer instance.
                TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsAboutActivity.this).new TrackingEvent());
                event.eventType = "ANDR.TAPPED_NEWS";
                TrackingService.trackEvent(event);

                // The event is recorded before navigation starts.
                Intent intent = new Intent(SettingsAboutActivity.this, NewsActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.attrRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsAboutActivity.this).new TrackingEvent());
                event.eventType = "ANDR.TAPPED_ATTRIBUTION";
                TrackingService.trackEvent(event);

                Intent intent = new Intent(SettingsAboutActivity.this, AttributionActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.ppRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsAboutActivity.this).new TrackingEvent());
                event.eventType = "ANDR.TAPPED_PRIVACY";
                TrackingService.trackEvent(event);

                Intent intent = new Intent(SettingsAboutActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        });
        TextView buildText = (TextView)findViewById(R.id.buildnumber_text);
        try {
            // Flag 0 asks for no extra package details; only versionName is shown.
            buildText.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView webLink = (TextView)findViewById(R.id.website_link);
        webLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only records the tap; this handler starts no activity or browser.
                TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsAboutActivity.this).new TrackingEvent());
                event.eventType = "ANDR.ABOUT_TAPPED_WEBSITE";
                TrackingService.trackEvent(event);
            }
        });

        TextView fbLink = (TextView)findViewById(R.id.facebook_link);
        fbLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the website link, this handler sends only the tracking event.
                TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsAboutActivity.this).new TrackingEvent());
                event.eventType = "ANDR.ABOUT_TAPPED_FACEBOOK";
                TrackingService.trackEvent(event);
            }
        });

        TextView twitterLink = (TextView)findViewById(R.id.twitter_link);
        twitterLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the other two links, this handler sends only the tracking event.
                TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsAboutActivity.this).new TrackingEvent());
                event.eventType = "ANDR.ABOUT_TAPPED_TWITTER";
                TrackingService.trackEvent(event);
            }
        });
        
        // Pairs with removeWindow in onDestroy; onResume marks this window focused.
        ViewServer.get(this).addWindow(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // don't create any menu options for this activity
        return false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ViewServer.get(this).setFocusedWindow(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewServer.get(this).removeWindow(this);
    }
}
