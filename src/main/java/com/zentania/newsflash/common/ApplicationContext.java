/*
 * Runs start-up in order: Parse is initialised from string resources, then AppUtils, then Api
 * records version, device and first-open details, runs the Firebase migration and starts provider
 * offers and custom-provider polling. get() casts the application context of any Context to this
 * class, which is how other classes reach the Api singleton.
 */
package com.zentania.newsflash.common;

import android.app.Application;
import android.content.Context;

import com.newsflashapp.usnews.R;
import com.parse.Parse;
import com.zentania.newsflash.AppUtils;

/**
 * The app's Application: its onCreate is the app's start-up.
 */
public class ApplicationContext extends Application {

    public static ApplicationContext get(Context context) {
        return (ApplicationContext) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());

        AppUtils.get().initApplication(this);

        Api api = Api.getInstance(this);
        api.updateVersionCode();
        api.updateShortVersionCode();
        api.updateOriginalVersion();
        api.updateDeviceDetails();
        api.updateFirstOpenTime();
        api.migrateToFirebase();
        api.startOfferProviders();
        api.startCustomProvidersPolling();
    }
}
