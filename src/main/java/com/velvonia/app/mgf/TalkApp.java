/*
 * Sets up process-wide networking, caches and SDKs when the application starts, and tracks whether
 * any activity is visible. onCreate installs a cookie manager and hostname verifier, then builds a
 * TLS context from the platform trust store and hands its socket factory to a Volley queue. It
 * then resolves the chat broker address on a background thread and starts ChatService from that
 * thread's callback. A lifecycle callback counts started activities and updates mAppStatus, which
 * getAppStatus and isForeground read.
 */
package com.velvonia.app.mgf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.chat.manager.ChatService;
import com.velvonia.app.mgf.me.Gifts;
import com.velvonia.app.mgf.network.ServerUrl;
import com.velvonia.app.mgf.util.FbAnalyticsUtil;
import com.velvonia.app.mgf.util.LruBitmapCache;
import com.velvonia.app.mgf.util.NotificationUtil;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ClearCacheRequest;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TalkApp extends MultiDexApplication {

    private static final String TAG = "TalkApp";

    /**
     * Stays null if queue creation throws. It backs imageLoader and the low-memory cache clear.
     */
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    /**
     * Uses a separate default Volley queue but shares bitmapCache with imageLoader, so a bitmap
     * loaded by either is served from memory to both.
     */
    private ImageLoader imageLoaderWithoutSsl;
    private LruBitmapCache bitmapCache;
    private Gson gson;

    /**
     * Captures the platform default verifier when the object is constructed, and initSecureNetwork
     * installs this same instance as the default.
     */
    private HostnameVerifier mHostNameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    /**
     * Created lazily by getSSLContext and reused afterwards. It is null before the first call or
     * after a failed creation.
     */
    private SSLContext mSSLContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before Volley setup, so the process-wide cookie handler and verifier are already
        // installed when the first request is made.
        initSecureNetwork();
        try {
            SSLContext sslContext = getSSLContext();
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            initVolley(socketFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }

        gson = new Gson();
        Emoticons.init(this);
        Gifts.init(this);
        // The service starts only after the broker lookup thread has assigned ServerUrl.URI_MQTT.
        // From Android 8 (O), the service must be started with startForegroundService.
        TalkApp.getIpBase(new Runnable() {
            @Override
            public void run() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(new Intent(TalkApp.this, ChatService.class));
                else startService(new Intent(TalkApp.this, ChatService.class));
            }
        });
        HelloMessage.init(this);

        FacebookSdk.sdkInitialize(this);
        AppEventsLogger.activateApp(this);

        Fresco.initialize(this);

        FbAnalyticsUtil.getInstance().setContext(this);

        registerActivityLifecycleCallbacks(new AnygramLifecycleCallbacks());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Volley processes ClearCacheRequest on the queue's cache thread, so the response cache is
        // emptied asynchronously while in-memory bitmaps are evicted immediately below.
        final ClearCacheRequest clearCacheRequest = new ClearCacheRequest(requestQueue.getCache(), null);
        requestQueue.add(clearCacheRequest);
        getBitmapCache().evictAll();
    }

    private void initVolley(SSLSocketFactory socketFactory) {
        // allow SSL
        try {
            // Passing a null UrlRewriter and the given factory to HurlStack makes this queue's
            // HTTPS requests use sockets from the context built in createSSLContext.
            requestQueue = Volley.newRequestQueue(
                    this, new HurlStack(null, socketFactory));
        } catch (Exception e) {
            e.printStackTrace();
        }

        bitmapCache = new LruBitmapCache(this);
        imageLoader = new ImageLoader(requestQueue, bitmapCache);
        imageLoaderWithoutSsl = new ImageLoader(Volley.newRequestQueue(this), bitmapCache);
    }

    private void initSecureNetwork() {
        // allow HttpUrlConnection to accept cookies properly
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieManager.setDefault(cookieManager);
        HttpsURLConnection.setDefaultHostnameVerifier(mHostNameVerifier);
        disableConnectionReuseIfNecessary();
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public Gson getGson() {
        return gson;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public LruBitmapCache getBitmapCache() {
        return bitmapCache;
    }

    /**
     * Passing true returns the loader on the SSL-configured requestQueue. Passing false returns
     * the loader on a default Volley queue.
     */
    public ImageLoader getImageLoader(boolean thumnail){
        return thumnail? imageLoader : imageLoaderWithoutSsl;
    }

    /**
     * After a failed creation the field stays null, so the next call tries again.
     */
    public SSLContext getSSLContext() {
        if (mSSLContext == null) {
            try {
                mSSLContext = createSSLContext();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mSSLContext;
    }


    private SSLContext createSSLContext() throws Exception {
        // Initialising with a null KeyStore makes the factory use the system default trust
        // anchors.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);
        return sslContext;
    }

    private void disableConnectionReuseIfNecessary() {
        // Keep-alive is turned off only below API 8 (Froyo).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Resolves the host on a new thread because a DNS lookup can block. The callback runs on that
     * thread, not the main thread.
     */
    public static void getIpBase(final Runnable callback){
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    InetAddress[] ips = null;
                    try {
                        ips = InetAddress.getAllByName("lb.chatservice.example");
                    } catch(UnknownHostException e) {
                        // When resolution fails, a fixed fallback broker address is used so the
                        // callback still runs.
                        ServerUrl.URI_MQTT = "tcp://203.0.113.10:1884";
                        if(callback != null) callback.run();
                        e.printStackTrace();
                        return;
                    }
                    for(int i = 0; i < ips.length; i++){
                        ServerUrl.URI_MQTT = "tcp://"+ips[i].getHostAddress()+":1884";
                    }
                    if(callback != null){
                        callback.run();
                    }
                }catch(Exception e){
                    ServerUrl.URI_MQTT = "tcp://203.0.113.10:1884";
                    if(callback != null){
                        callback.run();
                    }
                    e.printStackTrace();
                }
            }
        });
        th.start();
    }

    public static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    /**
     * Builds a new Tracker from the analytics XML resource on every call, and returns null if that
     * throws.
     */
    public synchronized Tracker getTracker() {
        try {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = analytics.newTracker(R.xml.analytics);
            return tracker;
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize Google Analytics V4");
            return null;
        }
    }

    public enum AppStatus {
        BACKGROUND, // app is background
        RETURNED_TO_FOREGROUND, // app returned to foreground(or first launch)
        FOREGROUND // app is foreground
    }

    /**
     * Stays null until the first activity starts, and isForeground treats null as not in the
     * foreground.
     */
    private AppStatus mAppStatus;

    public AppStatus getAppStatus() {
        return mAppStatus;
    }

    public boolean isForeground() {
        return mAppStatus != null && mAppStatus != AppStatus.BACKGROUND;
    }

    private class AnygramLifecycleCallbacks implements ActivityLifecycleCallbacks {

        /**
         * Counts activities between onActivityStarted and onActivityStopped. Switching activities
         * keeps the count above zero because the next activity starts before the previous one
         * stops.
         */
        private int running = 0;

        @Override
        public void onActivityStarted(Activity activity) {
            // The step from 0 to 1 is a return to the foreground, so the channel is ensured and
            // all posted notifications are cancelled.
            if (++running == 1) {
                NotificationUtil.createNotificationChannel(activity);
                NotificationUtil.notificationManager.cancelAll();
                mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
            } else if (running > 1) {
                mAppStatus = AppStatus.FOREGROUND;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--running == 0) {
                mAppStatus = AppStatus.BACKGROUND;
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // When an activity is destroyed while none are started, notifications are cancelled
            // again.
            if (running == 0) {
                NotificationUtil.createNotificationChannel(activity);
                NotificationUtil.notificationManager.cancelAll();
            }
        }

        // These event was not used in our case.
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    }
}
