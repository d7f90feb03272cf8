/*
 * Runs the Unity game as an activity that extends AndroidPlugin. It keeps the screen in immersive
 * full screen and stores deep links and notification launches in static fields, which static
 * getters read. It also passes activity and permission results on to listeners and SDK managers.
 * Most lifecycle callbacks run inside a try block; on failure they call ShowErrorDialog, which
 * sets m_bIsApplicationCrashed, and from then on the guarded callbacks skip their own work.
 * Restart and kill requests arrive as tags on new intents read through Utile, and both end in
 * killMe. The static state (the DEBUG flag, deep link strings, listener list and trace route) is
 * shared by all instances and outlives a single activity.
 */
package com.privotix.unityplugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.onevcat.uniwebview.AndroidPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Unity host activity: hides the system bars, handles deep links and the restart and kill tags,
 * and passes activity results on to the SDK managers. Once ShowErrorDialog has run, every guarded
 * callback returns at once; onStart, onResume, onPause and onDestroy still call super first, as
 * Android requires.
 */
public class MobaGameUnityActivity extends AndroidPlugin
{
    private static final String TAG = "MobaGameUnityActivity";
    /**
     * Gates only this class's own Log calls. Other paths check Utile.isDebug instead, so the two
     * switches can differ.
     */
    private static boolean DEBUG = false;
    /**
     * The single running trace route, or null. TraceRt starts one only while this is null, and
     * TraceStop clears it.
     */
    private static TracRoute trac = null;
    /**
     * Static, so it changes logging for every instance. The true case is logged before the flag is
     * set, so that line shows even when logging was off.
     */
    public static void SetDebug(boolean isDebug)
    {
        if(isDebug)
        {
            Log.d(TAG, "SetDebug: true");
        }
        DEBUG = isDebug;
    }

    //deeplink
    public static String mDeepLinkUri = ""; // 深度链接的uri
    /**
     * mDeepLinkUri is consumed once by getDeepLinkURI. This copy is set through SetDeepLinkUrl and
     * kept until it is overwritten, so GetDeepLinkUrl returns the last link on every call.
     */
    private static String mDeepLinkUrl = "";
    //deeplink

    protected boolean mbIsCreateDelayHandle = false;
    /**
     * Created on first use in delayHideSystemBar and reused for each later delayed hide.
     * mbIsCreateDelayHandle marks that a hide is already queued on it.
     */
    protected Handler mkHandler = null;
    /**
     * Created in onCreate only when the activity is allowed to run. The restart branch of
     * onNewIntent posts on it.
     */
    protected Handler mkFinishHandler = null;

    /**
     * mNeedRestartUnity is set by a restart tag, and onDestroy turns it into mIsDestroySent once.
     */
    protected boolean mIsAliveSent        = false;
    protected boolean mIsDestroySent      = false;
    protected boolean mNeedRestartUnity   = false;

    /**
     * Registered in onResume at most once and unregistered in onDestroy.
     */
    protected NetworkStateReceiver mNetworkStateReceiver = null;

    /**
     * Static and created lazily, so listeners added once survive activity recreation. None are
     * ever removed.
     */
    protected static List<GameActivityEventListener> m_vkGameActivityEventListener = null;
    /**
     * m_bIsErrorDialogShown limits ShowErrorDialog to one dialog. m_bIsApplicationCrashed is the
     * guard the lifecycle callbacks test.
     */
    private boolean m_bIsErrorDialogShown = false;
    private boolean m_bIsApplicationCrashed = false;

    /**
     * A null listener is ignored. The same listener added twice is stored twice and then called
     * once per entry.
     */
    public static void AddGameActivityEventListener(GameActivityEventListener kListener)
    {
        if(kListener != null)
        {
            if(m_vkGameActivityEventListener == null)
            {
                m_vkGameActivityEventListener = new ArrayList<GameActivityEventListener>();
            }
            m_vkGameActivityEventListener.add(kListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(DEBUG)
        {
            Log.d(TAG, "onCreate, begin");
        }

        // With forceSet false, the flags are written only if the window's current flags differ
        // from the wanted set. This runs before the restart check, so even a launch that is killed
        // starts in full screen.
        dismissSystemBar(false);

        // When Utile.canRestart refuses, the process is killed before the handler, the asset
        // manager or the deep link are set up.
        if(!Utile.canRestart(this))
        {
            if(DEBUG)
            {
                Log.e(TAG, "onCreate, can not restart, finish");
            }
            killMe();
        }
        else
        {
            mbIsCreateDelayHandle = false;
            // Must exist before a restart tag arrives in onNewIntent, which posts on it.
            mkFinishHandler = new Handler();
            FileUtile.SetAssetManager(getAssets());
            // Reads the launch intent, so a link or notification that started the activity is
            // captured, not only those that come through onNewIntent.
            ParseDeeplink();
            if(DEBUG)
            {
                Log.d(TAG, "onCreate, end");
            }
        }
    }

    protected void onNewIntent(Intent intent)
    {
        if(m_bIsApplicationCrashed)
        {
            return;
        }
        else
        {
            try
            {
                super.onNewIntent(intent);
                // setIntent must come before ParseDeeplink, because ParseDeeplink reads getIntent
                // and would otherwise see the old launch intent.
                this.setIntent(intent);

                if(DEBUG)
                {
                    Log.d(TAG, "onNewIntent, begin");
                }

                if(DEBUG)
                {
                    Log.d(TAG, "onNewIntent, intent: " + intent.toString());
                }

                ParseDeeplink();
                // Only UNITY_RESTART and UNITY_KILL are acted on below. Any other tag is ignored.
                int tag = Utile.GetBuddleTag(this);

                if(DEBUG)
                {
                    Log.d(TAG, "onNewIntent, tag: " + tag);
                }

                // Logged as UNITY_RESTART. The tag is reset so it is not handled twice. After 10
                // ms, tag UNITY_DESTROYED goes to MobaGameMainActivity and this process is killed.
                if(tag == MobaGameActivityTags.UNITY_RESTART)
                {
                    // Example: with delayTime 10, the runnable runs about 10 ms after posting, on
                    // the handler made in onCreate. By then mNeedRestartUnity has already been set
                    // below.
                    int delayTime = 10;
                    Utile.ResetBuddleTag(this);

                    mkFinishHandler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            if(DEBUG)
                            {
                                Log.w(TAG, "onNewIntent, tag: MobaGameActivityTags.UNITY_RESTART");
                            }

                            Utile.SendTag2Activity(
                                    MobaGameUnityActivity.this,
                                    MobaGameActivityTags.UNITY_DESTROYED,
                                    MobaGameMainActivity.class);

                            MobaGameUnityActivity.this.killMe();
                        }
                    }, delayTime);
                    // Set right after posting and before the runnable runs. onDestroy reads it.
                    mNeedRestartUnity = true;
                }
                else if(tag == MobaGameActivityTags.UNITY_KILL)
                {
                    // runOnUiThread runs the kill at once when already on the UI thread and posts
                    // it otherwise. Unlike the restart path, no tag is sent to
                    // MobaGameMainActivity and the tag is not reset.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if(DEBUG)
                            {
                                Log.w(TAG, "onNewIntent, tag: MobaGameActivityTags.UNITY_KILL");
                            }
                            MobaGameUnityActivity.this.killMe();
                        }
                    });
                }

                if(DEBUG)
                {
                    Log.d(TAG, "onNewIntent, end");
                }
            }
            catch(Throwable e)
            {
                ShowErrorDialog();
            }
        }
    }

    public void onStart()
    {
        if(m_bIsApplicationCrashed)
        {
            super.onStart();
            return;
        }
        else
        {
            try
            {
                super.onStart();

                if(DEBUG)
                {
                    Log.d(TAG, "onStart");
                }
            }
            catch(Throwable e)
            {
                ShowErrorDialog();
            }
        }
    }

    public void onResume()
    {
        if(m_bIsApplicationCrashed)
        {
            super.onResume();
            return;
        }
        else
        {
            try
            {
                super.onResume();

                if(DEBUG)
                {
                    Log.d(TAG, "onResume");
                }
                //网络状态监听
                try
                {
                    // The null check keeps repeated resumes from registering the receiver again.
                    // The field is not cleared on pause, so the receiver stays registered until
                    // onDestroy.
                    if(mNetworkStateReceiver == null)
                    {
                        mNetworkStateReceiver = new NetworkStateReceiver();
                        IntentFilter filter = new IntentFilter();
                        // This action string is the platform's connectivity change broadcast.
                        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                        registerReceiver(mNetworkStateReceiver, filter);
                    }
                }
                catch(Throwable e)
                {
                    // A failed registration is only logged, and the rest of onResume still runs.
                    if(Utile.isDebug())
                    {
                        Utile.LogError(TAG, "onResume, Throwable: " + e.toString());
                    }
                }

                // Queues a hide of the bars 2 s later, calls Utile.WakeLock and resumes ads.
                // onPause pairs the last two with Utile.WakeUnLock and AdMobManager.Pause.
                delayHideSystemBar();
                Utile.WakeLock(this);
                AdMobManager.Resume();
            }
            catch(Throwable e)
            {
                ShowErrorDialog();
            }
        }
    }

    public void onPause()
    {
        if(m_bIsApplicationCrashed)
        {
            super.onPause();
            return;
        }
        else
        {
            try
            {
                super.onPause();

                if(DEBUG)
                {
                    Log.d(TAG, "onPause");
                }
                Utile.WakeUnLock();
                AdMobManager.Pause();
            }
            catch(Throwable e)
            {
                ShowErrorDialog();
            }
        }
    }

    public void onDestroy()
    {
        if(m_bIsApplicationCrashed)
        {
            super.onDestroy();
            return;
        }
        else
        {
            try
            {
                super.onDestroy();
                if(DEBUG)
                {
                    Log.d(TAG, "onDestroy, mIsDestroySent: " +
                            mIsDestroySent +
                            ", mNeedRestartUnity: " +
                            mNeedRestartUnity);
                }

                //取消网络状态监听
                try
                {
                    // unregisterReceiver throws if the receiver is not registered. That and any
                    // other failure is only logged, so the AdMob and handler teardown still run.
                    if(mNetworkStateReceiver != null)
                    {
                        unregisterReceiver(mNetworkStateReceiver);
                    }
                }
                catch(Throwable e)
                {
                    if(Utile.isDebug())
                    {
                        Utile.LogError(TAG, "onDestroy, Throwable: " + e.toString());
                    }
                }
                AdMobManager.Destroy();

                // Consumes a restart request once. The flags flip, so a repeated onDestroy does
                // nothing here.
                if(!mIsDestroySent &&
                        mNeedRestartUnity)
                {
                    mIsDestroySent = true;
                    mNeedRestartUnity = false;
                }

                // Both uninstalls run only if every step above returned. An earlier throw jumps to
                // ShowErrorDialog.
                ANRHandler.getInstance().uninstall();
                ExceptionHandlerManager.Uninstall();
            }
            catch(Throwable e)
            {
                ShowErrorDialog();
            }
        }
    }

    // Re-hide the system bars once focus comes back
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if(m_bIsApplicationCrashed)
        {
            return;
        }
        else
        {
            try
            {
                super.onWindowFocusChanged(hasFocus);

                if(DEBUG)
                {
                    Log.d(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus);
                }

                // Only gaining focus re-hides the bars. Losing focus does nothing beyond the log.
                if(hasFocus)
                {
                    delayHideSystemBar();
                }
            }
            catch(Throwable e)
            {
                ShowErrorDialog();
            }
        }
    }

    public void onLowMemory()
    {
        if(m_bIsApplicationCrashed)
        {
            return;
        }
        else
        {
            try
            {
                super.onLowMemory();
                // Passes this activity and TAG to FabricManager, after super has run.
                FabricManager.OnLowMemory(this, TAG);
            }
            catch(Throwable e)
            {
                ShowErrorDialog();
            }
        }
    }

    protected void delayHideSystemBar()
    {
        if(m_bIsApplicationCrashed)
        {
            return;
        }
        else
        {
            try
            {
                // While a hide is pending, further calls do nothing. The runnable clears the flag
                // after hiding, so at most one hide is queued. Example: focus regained at 0 ms and
                // a resume at 500 ms give a single hide at about 2000 ms.
                if(!mbIsCreateDelayHandle)
                {
                    if(DEBUG)
                    {
                        Log.d(TAG, "delayHideSystemBar");
                    }

                    mbIsCreateDelayHandle = true;
                    if(mkHandler == null)
                    {
                        // Created on the calling thread. The lifecycle callbacks that call this
                        // run on the main thread, so the hide runs there too.
                        mkHandler = new Handler();
                    }

                    mkHandler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            // forceSet true clears the flags first, so they are written again even
                            // if they are unchanged.
                            MobaGameUnityActivity.this.dismissSystemBar(true);
                            MobaGameUnityActivity.this.mbIsCreateDelayHandle = false;
                        }
                    }, 2000L);
                }
            }
            catch(Throwable e)
            {
                ShowErrorDialog();
            }
        }
    }

    private void dismissSystemBar(boolean forceSet)
    {
        // Below KitKat nothing is done, since the immersive sticky flag needs API 19.
        if(Utile.GetAndroidVersionCode() >= Build.VERSION_CODES.KITKAT)
        {
            if(DEBUG)
            {
                Log.d(TAG, "dismissSystemBar, forceSet: " + forceSet);
            }

            if(forceSet)
            {
                // Writing 0 and then the full set makes the view apply the flags again instead of
                // seeing an equal value.
                getWindow().getDecorView().setSystemUiVisibility(0);
            }

            final int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
            int newUiOptions = getSystemUiVisibility();
            // Example: if the flags are already equal and forceSet is false, the write is skipped.
            // Any differing bit, or forceSet, writes the whole set.
            if(newUiOptions != uiOptions ||
                    forceSet)
            {
                getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
            }
        }
    }

    /**
     * Hides both the status and navigation bars and lays content out behind them. With immersive
     * sticky, a swipe shows the bars only briefly.
     */
    private int getSystemUiVisibility()
    {
        return
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    /**
     * finish runs first, then the whole process is killed. A failed kill is only logged, and the
     * activity is still finishing.
     */
    protected void killMe()
    {
        finish();
        try
        {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        catch (Throwable e)
        {
            Log.e(TAG, "killMe, Throwable: " + e.toString());
        }
    }

    /**
     * Takes two inputs. A notification bundle is passed to PushNotification when present. For the
     * link, the intent's data URI wins over the string extra. An empty or absent link leaves
     * mDeepLinkUri unchanged, so an earlier link that has not yet been read survives.
     */
    private void ParseDeeplink()
    {
        Intent newIntent = getIntent();
        if(newIntent != null)
        {
            Bundle bundle = newIntent.getBundleExtra("NotificationClickReceiver-bundle");
            if(bundle != null)
            {
                // A bundle without a name passes an empty string.
                String name = bundle.getString("name", "");
                if(Utile.isDebug())
                {
                    Utile.LogDebug("NotificationClickReceiver", TAG + ", ParseDeeplink, hasExtra: " + name);
                }

                PushNotification.getInstance().setLaunchNotification(name);
            }

            Uri deepLinkUri = newIntent.getData();
            if(deepLinkUri != null &&
               deepLinkUri.toString().length() > 0)
            {
                mDeepLinkUri = deepLinkUri.toString();
                if(DEBUG) Log.d(TAG, "deepLinkUri.getScheme:" + mDeepLinkUri);
                SetDeepLinkUrl(mDeepLinkUri);
            }
            else
            {
                String deeplink = newIntent.getStringExtra("__DEEP_LINK_TAG_");
                if(deeplink != null &&
                   deeplink.length() > 0)
                {
                    mDeepLinkUri = deeplink;
                    if(DEBUG) Log.d(TAG, "deepLinkUri.getStringExtra:" + mDeepLinkUri);
                    SetDeepLinkUrl(mDeepLinkUri);
                }
            }
        }
    }

    /**
     * Each handler has its own try, so one throwing does not stop the rest. The order is:
     * listeners, Facebook, Google Play, VK, YouTube, image helper, social share, then super.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(m_vkGameActivityEventListener != null)
        {
            // Listeners run first, in insertion order. A failure in one is logged when DEBUG is on
            // and skipped.
            for(int i = 0; i < m_vkGameActivityEventListener.size(); ++i)
            {
                try
                {
                    m_vkGameActivityEventListener.get(i).onActivityResult(requestCode, resultCode, data);
                }
                catch(Throwable e)
                {
                    if(DEBUG)
                    {
                        Log.e(TAG, "onActivityResult, GameActivityEventListener, Throwable: " + e.toString());
                    }
                }
            }
        }

        try
        {
            FacebookManager.onActivityResult(requestCode, resultCode, data);
        }
        catch(Throwable e)
        {
            if(DEBUG)
            {
                Log.e(TAG, "onActivityResult, FacebookManager, Throwable: " + e.toString());
            }
        }

        try
        {
            SocialGooglePlay.OnActivityResult(requestCode, resultCode, data);
        }
        catch(Throwable e)
        {
            if(DEBUG)
            {
                Log.e(TAG, "onActivityResult, SocialGooglePlay, Throwable: " + e.toString());
            }
        }

        try
        {
            // A true result returns at once, so YouTube, the image helper, social share and super
            // are not called for that result. A throw falls through to them.
            if(VKManager.onActivityResult(requestCode, resultCode, data))
            {
                return;
            }
        }
        catch(Throwable e)
        {
            if(DEBUG)
            {
                Log.e(TAG, "onActivityResult, VKManager, Throwable: " + e.toString());
            }
        }

        try
        {
            YouTubeStreamManager.onActivityResult(requestCode, resultCode, data);
        }
        catch(Throwable e)
        {
            if(DEBUG)
            {
                Log.e(TAG, "onActivityResult, YouTubeStreamManager, Throwable: " + e.toString());
            }
        }

        try
        {
            SDKImageHelper.onActivityResult(requestCode, resultCode, data);
        }
        catch(Throwable e)
        {
            if(DEBUG)
            {
                Log.e(TAG, "onActivityResult, SDKImageHelper, Throwable: " + e.toString());
            }
        }

        try
        {
            SocialShareManager.onActivityResult(requestCode, resultCode, data);
        }
        catch(Throwable e)
        {
            if(DEBUG)
            {
                Log.e(TAG, "onActivityResult, SocialShareManager, Throwable: " + e.toString());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Here super runs first, then each listener in its own try, and PermissionManager last.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(m_vkGameActivityEventListener != null)
        {
            for(int i = 0; i < m_vkGameActivityEventListener.size(); ++i)
            {
                try
                {
                    m_vkGameActivityEventListener.get(i).onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                catch(Throwable e)
                {
                    if(DEBUG)
                    {
                        Log.e(TAG, "onRequestPermissionsResult, GameActivityEventListener, Throwable: " + e.toString());
                    }
                }
            }
        }


        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns the last stored link, which may be an empty string or null.
     */
    public static String GetDeepLinkUrl()
    {
        return mDeepLinkUrl;
    }

    /**
     * A null url is stored too. Only the log is skipped.
     */
    public static void SetDeepLinkUrl(String url)
    {
        if(url != null)
        {
            if(Utile.isDebug())
            {
                Utile.LogDebug("AdjustHelper", TAG + ", SetDeepLinkUrl: " + url);
            }
        }
        mDeepLinkUrl = url;
    }

    // Returns the pending deep link uri once, then clears it
    public static String getDeepLinkURI()
    {
        if(Utile.isDebug()){ Utile.LogDebug("getDeepLinkURL():"+mDeepLinkUri); }
        String tUri = mDeepLinkUri;
        mDeepLinkUri = "";
        return tUri;
    }

    /**
     * Starts at most one trace. While one exists, later calls are ignored whatever host or timeout
     * they pass, so TraceStop must run before a new trace can start. oName is stored on the tracer
     * before it starts.
     */
    public static void TraceRt(String host, int timeout, String oName)
    {
        if (trac == null){
            trac = new TracRoute();
            trac.UnityMessageObj = oName;
            trac.StartTrac(host, timeout);
        }
    }

    /**
     * Passes the flag on to StopTrac and drops the tracer. With no trace running it does nothing.
     */
    public static void TraceStop(boolean isTracRunning)
    {
        if(trac != null){
            trac.StopTrac(isTracRunning);
            trac = null;
        }
    }
    /**
     * Returns the external storage directory path, or an empty string when storage is not mounted
     * or any step throws.
     */
    public static String getSDPath()
    {
        String sdPath = "";
        try
        {
            boolean sdCardExist = Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED);
            File sdDir = null;
            if (sdCardExist){
                sdDir = Environment.getExternalStorageDirectory();
            }
            sdPath = sdDir.toString();
        }catch (Throwable e){}

            return sdPath;
    }

    protected void ShowErrorDialog()
    {
        // Set before the dialog, so the guarded callbacks stop at once. The dialog shows at most
        // once; Exit ends the game.
        m_bIsApplicationCrashed = true;
        if(!m_bIsErrorDialogShown)
        {
            m_bIsErrorDialogShown = true;
            // The dialog is built on the UI thread, as Android requires for views, whichever
            // thread hit the failure.
            MobaGameUnityActivity.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MobaGameUnityActivity.this);
                    AlertDialog dialog = builder
                            .setTitle("oops")
                            .setMessage("Please restart game")
                            .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    m_bIsErrorDialogShown = false;
                                    killMe();
                                    return;
                                }
                            })
                            .show();
                    return;
                }
            });
        }
    }
}
