package com.zentania.newsflash.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The app's Application under Robolectric, which starts it anew for each test in one process:
 * the process-wide state a real start finds empty (Parse, the Api instance) is cleared first.
 */
public class TestApplicationContext extends ApplicationContext {

    @Override
    public void onCreate() {
        try {
            Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
            reset.setAccessible(true);
            reset.invoke(null);
            Field api = Api.class.getDeclaredField("sInstance");
            api.setAccessible(true);
            api.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }
}
