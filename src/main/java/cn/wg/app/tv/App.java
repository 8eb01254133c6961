/*
 * Holds process-wide state for the other classes: the application Context, one shared
 * OkHttpClient, and the Activity now in the foreground, which lifecycle callbacks keep up to date.
 * onCreate sets the context first. It then starts history, the API client (passing it the shared
 * client), cloud control, and the cast and remote servers. Last, it starts a main-thread loop that
 * advances billing and applies it to the top Activity every CHECK_INTERVAL_MS.
 */
package cn.wg.app.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.wg.app.tv.api.ApiClient;
import cn.wg.app.tv.util.BillingManager;
import cn.wg.app.tv.util.CastServer;
import cn.wg.app.tv.util.CloudCtl;
import cn.wg.app.tv.util.PlayHistory;
import cn.wg.app.tv.util.RemoteServer;

import okhttp3.OkHttpClient;

/**
 * Application：全局 Context、共享 OkHttpClient、前台 Activity，
 * 启动历史 / API / 云控 / 投屏 / 遥控，并按 CHECK_INTERVAL_MS 推进计费时钟。
 */
public class App extends Application {

    /**
     * Set in onCreate, so ctx() returns null if it is called before the Application is created.
     */
    private static Context sCtx;
    /**
     * A single client is shared so that ApiClient, EPay and LiveManager all use one connection
     * pool and one dispatcher.
     */
    private static final OkHttpClient sHttp = new OkHttpClient();
    /**
     * volatile so that a read from any thread sees the latest value written by the main-thread
     * callbacks. It is null whenever no Activity is resumed.
     */
    private static volatile Activity sTop;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * The task posts itself again at the end of every run, so the single post in onCreate keeps it
     * ticking for the life of the process. enforce receives null when no Activity is resumed.
     */
    private final Runnable mBillingTick = new Runnable() {
        @Override public void run() {
            BillingManager.tick();
            BillingManager.enforce(topActivity());
            mMain.postDelayed(this, BillingManager.CHECK_INTERVAL_MS);
        }
    };

    public static Context ctx() { return sCtx; }
    public static OkHttpClient http() { return sHttp; }
    public static Activity topActivity() { return sTop; }

    @Override
    public void onCreate() {
        super.onCreate();
        sCtx = getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) { sTop = a; }
            // The field is cleared only if it still holds the paused Activity, so a newer Activity
            // that was already recorded as resumed is not wiped out.
            @Override public void onActivityPaused(Activity a) { if (sTop == a) sTop = null; }
            @Override public void onActivityDestroyed(Activity a) { if (sTop == a) sTop = null; }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        });

        // These run only after sCtx is set, and the order here is the startup order of the
        // services.
        PlayHistory.init(this);
        ApiClient.init(this, http());
        CloudCtl.start(this);
        CastServer.startIfNeeded(this);
        RemoteServer.startIfNeeded(this);
        // The first billing tick fires one interval after startup, not immediately.
        mMain.postDelayed(mBillingTick, BillingManager.CHECK_INTERVAL_MS);
    }
}
