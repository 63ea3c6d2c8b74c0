/*
 * Application subclass that stores itself in a static field when constructed, so static helpers
 * can reach the app context and a foreground flag from anywhere. On startup it sets up debugging
 * tools, the HTTP and relay client, the native player bindings, the SVS manager and GDPR consent,
 * in that order. The foreground flag is driven by a listener registered during HTTP setup. That
 * listener also broadcasts a relay refresh each time the app returns to the foreground.
 */
package com.zalvono.livecam.misc;

import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDex;

import com.zalvono.DScam.SynoPlayerLib.JavaNatives;
import com.zalvono.livecam.models.FirebaseManager;
import com.zalvono.livecam.utils.StethoUtils;
import com.zalvono.svslib.core.model.SVSManager;
import com.zalvono.sylib.gdpr.GDPRHelper;
import com.zalvono.sylib.passcode.PasscodeApplication;
import com.zalvono.sylib.syhttp3.SyHttpClient;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

public class App extends PasscodeApplication {

    /**
     * Assigned in the constructor, before onCreate runs, so the static accessors below have an
     * instance to read as soon as the application object exists.
     */
    private static App sInstance = null;

    /**
     * Starts true because no foreground callback has arrived yet; only the listener registered in
     * initSyHttp changes it afterwards.
     */
    private boolean mInBackground = true;

    public App() {
        super();
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        StethoUtils.INSTANCE.install(this);
        initSyHttp();
        JavaNatives.init(this, getPackageName());
        SVSManager.INSTANCE.prepare(this);
        GDPRHelper.init(this, GDPRHelper.AppType.FIREBASE_UDC, FirebaseManager.INSTANCE.isAnalyticsEnabled());
    }

    public static Context getContext() {
        return sInstance.getApplicationContext();
    }

    public static boolean isInBackground() {
        return sInstance.mInBackground;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install needs the base context already attached, so it must come after
        // super.attachBaseContext.
        MultiDex.install(this);
    }

    private void initSyHttp() {
        SyHttpClient.setContext(getApplicationContext());
        // Clearing first means only the two entries added below stay registered, whatever relay
        // records existed before.
        RelayUtil.clearAllRelayRecords();
        SyHttpClient.setUseHolePunch(this, true);
        String pkgName = getPackageName();
        // Both schemes register the same probe path; only the scheme and the service tag differ
        // between the two entries.
        RelayUtil.addRelayInfo(pkgName, "http", new String[]{"dsm"}, new String[]{"/webman/pingpong.cgi?quickconnect=true"});
        RelayUtil.addRelayInfo(pkgName, "https", new String[]{"dsm_https"}, new String[]{"/webman/pingpong.cgi?quickconnect=true"});
        registerForegroundBackgroundListener(new ForegroundBackgroundListener() {
            @Override
            public void onForeground() {
                //Ask syhttp to update its relay info when the app comes to the foreground
                Intent intent = new Intent();  
                intent.setAction("com.zalvono.sylib.syhttp3.UPDATE_RELAY");  
                sendBroadcast(intent);
                mInBackground = false;
            }

            @Override
            public void onBackground() {
                mInBackground = true;
            }
        });
    }
}
