/*
 * Static bridge that Unity calls into for Facebook login, sharing, invites, event logging and live
 * streaming. Results go back to Unity through UnitySendMessage, addressed to a GameObject name
 * stored by SetFacebookCallback. Two helpers are created lazily and kept for the whole process:
 * ShareFacebook handles the account and the live event, and ShareStream pushes the video. The live
 * flow runs InitFacebook and InitStream, then CreateLive, then StartLive, which pushes to the
 * event's ingestion address. PauseLive and ResumeLive flip EasyRTMP's shared pause flag, and
 * StopLive tears the stream down. The login, sharing, invite and request wrappers catch every
 * Throwable, so failures there are only logged.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.easydarwin.easyrtmp.push.EasyRTMP;
import org.json.JSONObject;

/**
 * All members are static, so there is one Facebook helper, one stream helper and one live state
 * per process, whichever Activity created them.
 */
public class FacebookManager
{
    /**
     * Values returned by GetLiveState; the shown code moves the state to STATE_LIVE when a push
     * starts and back to STATE_INVALID in StopLive.
     */
    public static final int STATE_INVALID = 0;
    public static final int STATE_UPCOMING = 1;
    public static final int STATE_LIVE = 2;

    //facebook事件信息的key
    public static final String EVENT_DATA_KEY_ID = "id";                                              //事件id
    public static final String EVENT_DATA_KEY_TITLE = "title";                                        //事件标题
    public static final String EVENT_DATA_KEY_DESCRIPTION = "description";                            //事件描述
    /**
     * GetEventDataValue compares its key to these strings character by character, so case matters:
     * "watchUri" matches but "WatchUri" falls to the undefined-key branch and yields "".
     */
    public static final String EVENT_DATA_KEY_INGESTIONADDRESS = "ingestionAddress";                  //推流地址
    public static final String EVENT_DATA_KEY_WATCHURI = "watchUri";                                  //观看地址
    public static final String EVENT_DATA_KEY_THUMBURI = "thumbUri";                                  //封面

    //推流初始化错误码
    private static final int INIT_ERROR_NO = 0;                                                       //无错误
    /**
     * InitStream returns these codes. The library check runs first, so a device that lacks the
     * native library reports 1 even if its API level is also too low.
     */
    private static final int INIT_ERROR_EASY_RTMP_LIBRARY_SO = 1;                                     //easyrtmp so文件不存在
    /**
     * The value equals the API level of LOLLIPOP, the lowest level InitStream accepts.
     */
    private static final int INIT_ERROR_BUILD_VERSION_CODE_LOW = 21;                                  //系统版本低

    //常用错误码
    public static final String ERROR_UNINIT = "ERROR_UNINIT";                                         //未初始化组件（未调用Init系列方法）
    /**
     * Sent to Unity as the message text when a live call fails; an empty text means success.
     */
    public static final String ERROR_CONNECT_FAILED = "ERROR_CONNECT_FAILED";                         //服务连接失败
    public static final String ERROR_NO_ACCOUNT = "ERROR_NO_ACCOUNT";                                 //没有账号（未登录）
    public static final String ERROR_NO_EVENTDATA = "ERROR_NO_EVENTDATA";                             //无事件数据
    public static final String ERROR_START_STREAM_FAILED = "ERROR_START_STREAM_FAILED";               //推流失败

    private static final String TAG = "FaceBookManager";
    /**
     * GameObject that receives the UnitySendMessage callbacks; while it is null or empty, the live
     * callbacks only log, and Unity hears nothing.
     */
    private static String mGameObjectName;
    /**
     * Created once by InitFacebook; the methods that delegate to it log and return when it is
     * null.
     */
    private static ShareFacebook staticFacebook = null;
    /**
     * Created once by InitStream, and only when both the native library check and the API level
     * check pass.
     */
    private static ShareStream shareStream = null;
    /**
     * Only a successful onStartLiveCallback and StopLive change this.
     */
    private static int mCurrentLiveState = STATE_INVALID;

    /** 初始化FaceBook */
    public static void InitFacebook(Activity activity, String appID, String permission)
    {
        // Any Throwable is logged here instead of reaching the Unity caller.
        try{
            if (Utile.isDebug()) Utile.LogDebug(TAG, "InitFacebook, appID: " + appID + ", permission: " + permission);
            // A second call is ignored, so the first appID and permission stay in effect and a
            // later Activity is not used.
            if(staticFacebook == null)
            {
                staticFacebook = new ShareFacebook(activity);
                staticFacebook.configDeveloperInfo(appID, permission);
            }
            else
            {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "InitFacebook, error: Twice");
            }
        }catch (Throwable t){
            if(Utile.isDebug())
                Utile.LogError(TAG, "InitFacebook, error: " + t.toString());
        }
    }

    /**
     * 初始化推流
     * @param activity
     */
    public static int InitStream(Activity activity)
    {
        int initErrorCode = INIT_ERROR_NO;

        if(!EasyRTMP.isValidate()) {                                                    //判断so文件是否存在
            initErrorCode = INIT_ERROR_EASY_RTMP_LIBRARY_SO;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {                                        //判断系统版本，推流要求大于等于api 21
            initErrorCode = INIT_ERROR_BUILD_VERSION_CODE_LOW;
        } else {
            // Repeat calls still rerun both checks but reuse the existing ShareStream.
            if(shareStream == null) {
                shareStream = new ShareStream(activity);
            }
        }

        // Example: with the library present on API 19 this returns 21; with the library present on
        // API 21 or later it returns 0 and a ShareStream exists afterwards.
        return initErrorCode;
    }

    /**
     * 初始化easyrtmp
     * @param key
     */
    public static void InitEasyRTMP(String key)
    {
        // Forwards the key straight to EasyRTMP without touching shareStream or the InitStream
        // checks.
        EasyRTMP.setKey(key);                                                 //设置easyrtmp的key
    }

    public static void CreateLive(String title, String description)
    {
        // Without a ShareFacebook, Unity is told of the failure at once; otherwise the request
        // goes to ShareFacebook, and this method reports nothing itself.
        if (staticFacebook == null)
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "CreateLive, shareFacebook is null");

            onCreateLiveCallback(false, "not init facebook");
            return;
        }

        staticFacebook.startCreateLiveEvent(title, description);
    }

    /**
     * Sends OnCreateLive with "" on success or an error text on failure. A failure without text
     * gets a fixed message, so Unity never receives an empty failure. Example: (false, null) sends
     * "FaceBookManager, onCreateLiveCallback, error: undefined error", while (true, null) sends
     * "".
     */
    public static void onCreateLiveCallback(boolean bSuccess, String errorMsg)
    {
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "onCreateLiveCallback, success: " + bSuccess + ", errorMsg: " + errorMsg);

        if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
            if (!bSuccess && (errorMsg == null || errorMsg.isEmpty()))
                errorMsg = new String("FaceBookManager, onCreateLiveCallback, error: undefined error");

            // Turns null into "" for the success case, because Unity receives this string as its
            // only argument.
            if(errorMsg == null || errorMsg.isEmpty())
                errorMsg = "";

            UnityPlayer.UnitySendMessage(mGameObjectName, "OnCreateLive", errorMsg);
        } else {
            if(Utile.isDebug())
                Utile.LogError(TAG, "onCreateLiveCallback, mGameObjectName is null ");
        }
    }

    /**
     * Same message rules as onCreateLiveCallback, sent as OnStartLive. On success the state
     * becomes STATE_LIVE even when no GameObject name is set; on failure the state is left
     * unchanged.
     */
    private static void onStartLiveCallback(boolean bSuccess, String errorMsg)
    {
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "onStartLiveCallback, success: " + bSuccess + ", errorMsg: " + errorMsg);

        if (bSuccess)
            mCurrentLiveState = STATE_LIVE;

        if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
            if (!bSuccess && (errorMsg == null || errorMsg.isEmpty()))
                errorMsg = new String("FaceBookManager, onStartLiveCallback, error: undefined error");
            if(errorMsg == null || errorMsg.isEmpty())
                errorMsg = "";

            UnityPlayer.UnitySendMessage(mGameObjectName, "OnStartLive", errorMsg);
        } else {
            if(Utile.isDebug())
                Utile.LogError(TAG, "onStartLiveCallback, mGameObjectName is null ");
        }
    }

    /** 开始直播 */
    public static void StartLive()
    {
        if(Utile.isDebug()) Utile.LogDebug(TAG, "StartLive");

        // Without ShareFacebook this returns quietly; unlike the shareStream check below, no
        // OnStartLive message is sent.
        if (staticFacebook == null)
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "StartLive, shareFacebook is null");

            return;
        }

        // A missing stream is reported to Unity as ERROR_UNINIT through OnStartLive.
        if (shareStream == null) {
            if(Utile.isDebug())
                Utile.LogError(TAG, "StartLive, shareStream is null");

            onStartLiveCallback(false, ERROR_UNINIT);
        } else {
            //检查YouTube是否在推流
            if (YouTubeStreamManager.IsStreaming()) {
                if (Utile.isDebug())
                    Utile.LogWarn(TAG, "StartLive, youtube is streaming");

                // An active YouTube push blocks this one, so the start is reported as
                // ERROR_START_STREAM_FAILED and no push is attempted.
                onStartLiveCallback(false, ERROR_START_STREAM_FAILED);
            } else {
                // ShareStream calls this with the push result, and that result decides which
                // OnStartLive message Unity gets.
                ShareStream.OnStartPushCallback onStartPush = new ShareStream.OnStartPushCallback() {
                    @Override
                    public void onStartPush(boolean bOk) {
                        if (Utile.isDebug())
                            Utile.LogDebug(TAG, "StartLive, start stream: " + bOk);

                        if(bOk)
                        {
                            // Clears any pause left over from an earlier PauseLive, because
                            // IsStreaming reports false while the flag is set.
                            EasyRTMP.bPause = false;
                            onStartLiveCallback(true, "");
                        }
                        else
                        {
                            onStartLiveCallback(false, ERROR_START_STREAM_FAILED);
                        }
                    }
                };
                // The event id and ingestion address are read from ShareFacebook's current live
                // event at the moment of this call.
                shareStream.start(staticFacebook.GetLiveEventData().getId(), staticFacebook.GetLiveEventData().getIngestionAddress(), onStartPush);
            }
        }
    }

    /** 暂停直播 */
    public static void PauseLive()
    {
        if(Utile.isDebug())
            Utile.LogDebug(TAG, "PauseLive");

        // Only sets the shared EasyRTMP flag: ShareStream is not stopped, and GetLiveState keeps
        // returning its current value.
        EasyRTMP.bPause = true;
    }

    /** 判断是否在推流 */
    public static boolean IsStreaming()
    {
        boolean bStreaming = false;
        // A paused push counts as not streaming, whatever ShareStream reports.
        if (EasyRTMP.bPause)
            return bStreaming;

        if (shareStream != null)
            bStreaming = shareStream.isStreaming();
        else
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "IsStreaming, shareStream is null");
        }

        // Example: started and not paused returns shareStream.isStreaming(); paused returns false;
        // without InitStream it returns false and logs.
        return bStreaming;
    }

    /** 获取直播状态 */
    public static int GetLiveState()
    {
        return mCurrentLiveState;
    }

    /** 继续直播 */
    public static void ResumeLive()
    {
        if( Utile.isDebug())
            Utile.LogDebug(TAG, "ResumeLive");

        // Clears the flag without checking that a stream exists or was ever started.
        EasyRTMP.bPause = false;
    }

    /** 停止直播 */
    public static void StopLive()
    {
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "StopLive");

        // The state reset and the OnStopLive message come first, so Unity is told the stop
        // succeeded before the push and the Facebook event are torn down, even when nothing was
        // streaming.
        mCurrentLiveState = STATE_INVALID;

        onStopLiveCallback(true, "");

        if(shareStream != null)
        {
            shareStream.stop();
        }
        else {
            if (Utile.isDebug())
                Utile.LogError(TAG, "StartLive, shareStream is null");
        }
        if (staticFacebook != null)
            staticFacebook.stopLive();
    }

    private static void onStopLiveCallback(boolean bSuccess, String errorMsg)
    {
        // It only fills in text for a failure that has none; StopLive always passes (true, ""), so
        // Unity receives an empty string.
        if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
            if(!bSuccess && (errorMsg == null || errorMsg.isEmpty()))
                errorMsg = new String("FaceBookManager, onStopLiveCallback, error: undefined error");

            if (Utile.isDebug())
                Utile.LogDebug(TAG, "onStopLiveCallback, success: " + bSuccess + ", errorMsg: " + errorMsg);

            UnityPlayer.UnitySendMessage(mGameObjectName, "OnStopLive", errorMsg);
        }
    }

    /**
     * 设置麦克风是否静音
     * @param mute
     */
    public static void SetMicrophoneMute(boolean mute)
    {
        // Ignored until InitStream has created the stream, so a mute set earlier has no effect.
        if(shareStream != null)
            shareStream.setMicrophoneMute(mute);
    }

    /**
     * 设置推流格式
     */
    public static void SetCdnFormat(String format)
    {

    }

    /**
     * 获取事件数据
     * @param key 事件信息的key
     * @return 事件信息value
     */
    public static String GetEventDataValue(String key)
    {
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "GetEventDataValue, key: " + key);

        // Every failure path returns "", so callers cannot tell an unknown key from a missing
        // event or an empty field.
        String value = "";

        if(key == null || key.isEmpty())
            return value;

        if(staticFacebook != null)
        {
            FbEventData eventData = staticFacebook.GetLiveEventData();
            if(eventData != null)
            {
                // contentEquals compares characters, so it matches by value, not by reference.
                // Example: "thumbUri" returns the event's thumbnail URL.
                if(key.contentEquals(EVENT_DATA_KEY_ID))
                {
                    value = eventData.getId();
                }
                else if(key.contentEquals(EVENT_DATA_KEY_TITLE))
                {
                    value = eventData.getTitle();
                }
                else if(key.contentEquals(EVENT_DATA_KEY_DESCRIPTION))
                {
                    value = eventData.getDescription();
                }
                else if(key.contentEquals(EVENT_DATA_KEY_THUMBURI))
                {
                    value = eventData.getThumbUrl();
                }
                else if(key.contentEquals(EVENT_DATA_KEY_INGESTIONADDRESS))
                {
                    value = eventData.getIngestionAddress();
                }
                else if(key.contentEquals(EVENT_DATA_KEY_WATCHURI))
                {
                    value = eventData.getWatchUrl();
                }
                else
                {
                    // Any key outside the EVENT_DATA_KEY_* constants leaves the value at "".
                    if(Utile.isDebug())
                        Utile.LogError(TAG, "GetEventDataValue, key: " + key + ", not defined");
                }
            }
            else
            {
                if (Utile.isDebug())
                    Utile.LogError(TAG, "GetEventDataValue, key: " + key + ", current live event is null");
            }
        }
        else
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "GetEventDataValue, key: " + key + ", shareFacebook is null");
        }

        return value;
    }

    /**
     * 设置视频帧率
     * @param fps 帧率
     */
    public static void setFPS(int fps)
    {
        if(Utile.isDebug())
            Utile.LogDebug(TAG, "setFPS: " + fps);

        // Encoding settings go straight to StreamService; no range checks happen here, and the
        // debug log is the only added step.
        StreamService.setFPS(fps);
    }

    /**
     * 设置视频码率
     * @param bitrate 码率
     */
    public static void setBitrate(int bitrate)
    {
        if(Utile.isDebug())
            Utile.LogDebug(TAG, "setBitrate: " + bitrate);

        StreamService.setBitrate(bitrate);
    }

    /**
     * 设置I帧间隔
     * @param seconds
     */
    public static void setIFrameInterval(int seconds)
    {
        if(Utile.isDebug())
            Utile.LogDebug(TAG, "setIFrameInterval: " + seconds);

        // The interval in seconds is forwarded unchanged, like the frame rate and bitrate.
        StreamService.setIFrameInterval(seconds);
    }

    /**
     * 设置屏幕缩放比例
     * @param scale 屏幕缩放比例
     */
    public static void setScreenScale(float scale)
    {
        if(Utile.isDebug())
            Utile.LogDebug(TAG, "setScreenScale: " + scale);

        // The scale factor is not validated here; StreamService receives it as given.
        StreamService.setScreenScale(scale);
    }

    /** 设置facebook回调的GameObject名，使用UnitySendMessage来调用，接口无返回值 */
    public static void SetFacebookCallback(String gameObjectName)
    {
        try{
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "SetFacebookCallback, gameObjectName: " + gameObjectName);

            // Stored before the null check, so the live callbacks can reach Unity even if
            // InitFacebook has not run yet.
            mGameObjectName = gameObjectName;

            if(staticFacebook == null)
            {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "SetFacebookCallback, error: staticFacebook is null");
            }
            else{
                // InitFacebook does not pass the stored name on, so ShareFacebook only receives it
                // when this method runs after InitFacebook.
                staticFacebook.setGameObjectName(gameObjectName);
            }
        }catch(Throwable t)
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "SetFacebookCallback, error: " + t.toString());
        }
    }

    public static String GetFaceBookValue(String key)
    {
        // Returns "" when ShareFacebook is missing or throws; otherwise it returns whatever
        // ShareFacebook.getValue gives for the key.
        String value = "";
        try{
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "GetFaceBookValue, key: "+ key);

            if(staticFacebook == null)
            {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "GetFaceBookValue, error: staticFacebook is null");
            }else{
                value = staticFacebook.getValue(key);
            }


        }catch(Throwable t)
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "GetFaceBookValue, error: "+t.toString());
        }
        return value;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        try{
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
            // Results from the host Activity go to ShareFacebook first and then to ShareStream; a
            // Throwable in the first means the second never receives the result.
            if(staticFacebook != null) {
                staticFacebook.onActivityResult(requestCode, resultCode, intent);
            }
            if(shareStream != null) {
                shareStream.onActivityResult(requestCode, resultCode, intent);
            }
        }catch(Throwable t)
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "onActivityResult, error: " + t.toString());
        }
    }

    public static void FacebookLogin()
    {
        try{
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "FacebookLogin");

            if(staticFacebook == null) {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "FacebookLogin, error: staticFacebook is null");
            }else
            {
                staticFacebook.login();
            }

        }catch(Throwable t)
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "FacebookLogin, error: "  + t.toString());
            // Even when login throws, Unity is told that the login failed, with the exception
            // text, through ShareFacebook.
            if(staticFacebook != null)
                staticFacebook.sendLoginFailed(t.toString());
        }
    }

    public static void FacebookLogout()
    {
        try{
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "FacebookLogout");

            if(staticFacebook == null) {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "FacebookLogout, error: staticFacebook is null");
            }else
            {
                staticFacebook.logout();
            }
        }catch(Throwable t)
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "FacebookLogout, error: " + t.toString());
        }
    }

    public static void SetFacebookPicture(String pictureparams){
        try{
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "SetFacebookPicture");

            if (staticFacebook == null) {
                if (Utile.isDebug())
                    Utile.LogError(TAG, "FacebookLogout, error: staticFacebook is null");
            } else {
                // Null or empty parameters return here, before reaching ShareFacebook.
                if (pictureparams == null || pictureparams.isEmpty())
                    return;

                staticFacebook.setPicture(pictureparams);
            }

        }catch(Throwable t){
            if(Utile.isDebug())
                Utile.LogError(TAG, "SetFacebookPicture, error: " + t.toString());
        }
    }

    public static void FacebookLike(String title, String content, String url)
    {
        try{
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "FacebookLike, title: " + title + ", content: " + content + ", url: " + url);

            if(staticFacebook == null) {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "FacebookLike, error: staticFacebook is null");
            }else
            {
                staticFacebook.Like(title, content, url);
            }
        }catch(Throwable t)
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "FacebookLike, error: " + t.toString());
        }
    }

    public static void SendGraphRequest(String httpMethod, String action, HashMap<String, String> metaData)
    {
        try{
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "SendGraphRequest, httpMethod: " + httpMethod + ", action: " + action + ", metaData: " + metaData.toString());

            if (staticFacebook == null)
            {
                if (Utile.isDebug())
                    Utile.LogError(TAG, "SendGraphRequest, error: staticFacebook is null");
            } else {
                // The method, action and map go to ShareFacebook unchanged; with debug on, a null
                // map throws in the log line above and ends in the catch.
                staticFacebook.doGraphRequest(httpMethod, action, metaData);
            }
        }catch(Throwable t)
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "SendGraphRequest, error: " + t.toString());
        }
    }

    public static void SendGameRequest(HashMap<String, String> metaData)
    {
        try{
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "SendGameRequest, metaData: " + metaData.toString());

            if(staticFacebook == null)
            {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "SendGameRequest, error: staticFacebook is null");
            }else{
                // Each map entry becomes a string property of a JSON object, because
                // ShareFacebook.sendGameRequest takes JSON; a null map throws and is only logged.
                JSONObject jsonMetaData = new JSONObject();
                for(Iterator<Map.Entry<String, String>> it = metaData.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();
                    jsonMetaData.put(entry.getKey(), entry.getValue());
                }
                staticFacebook.sendGameRequest(jsonMetaData);
            }
        }catch(Throwable t)
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "SendGameRequest, error: "  + t.toString());
        }
    }

    public static void InviteFriends(String appLinkUrl, String previewImageUrl)
    {
        try{
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "InviteFriends, appLinkUrl: " + appLinkUrl + ", previewImageUrl: " + previewImageUrl);

            if(staticFacebook == null) {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "InviteFriends, error: staticFacebook is null");
            }else
            {
                // Uses the two-argument Invite overload, with no promotion details.
                staticFacebook.Invite(appLinkUrl, previewImageUrl);
            }
        }catch(Throwable t)
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "InviteFriends, error: "  + t.toString());
        }
    }

    public static void InviteFriendsWithPromotionDetails(String appLinkUrl, String previewImageUrl, String promotionText, String promotionCode)
    {
        try{
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "InviteFriendsWithPromotionDetails, appLinkUrl: " + appLinkUrl + ", previewImageUrl: " + previewImageUrl + ", promotionText: " + promotionText + ", promotionCode: " + promotionCode);

            if(staticFacebook == null) {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "InviteFriendsWithPromotionDetails, error: staticFacebook is null");
            }else
            {
                // Same as InviteFriends, but calls the four-argument Invite overload with the
                // promotion text and code.
                staticFacebook.Invite(appLinkUrl, previewImageUrl, promotionText, promotionCode);
            }
        }catch(Throwable t)
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "InviteFriendsWithPromotionDetails, error: "  + t.toString());
        }

    }

    public static void AskHelp(String appLinkUrl, String previewImageUrl)
    {
        try{
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "AskHelp, appLinkUrl: " + appLinkUrl + ", previewImageUrl: " + previewImageUrl);

            if(staticFacebook == null) {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "AskHelp, error: staticFacebook is null");
            }else
            {
                staticFacebook.AskHelp(appLinkUrl, previewImageUrl);
            }
        }catch(Throwable t)
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "AskHelp, error: "  + t.toString());
        }
    }

    public static void Share(HashMap<String, String> shareParams)
    {
        try{
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "Share, shareParams: " + shareParams.toString());

            if(staticFacebook == null)
            {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "Share, error: staticFacebook is null");
            }else
            {
                // The map is passed on as is, unlike SendGameRequest, which converts it to JSON
                // first.
                staticFacebook.share(shareParams);
            }
        }catch(Throwable t)
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "Share, error: "  + t.toString());
        }

    }

    public static void LogEvent(HashMap<String, String> eventParams)
    {
        try{

            if(Utile.isDebug())
                Utile.LogDebug(TAG, "LogEvent, eventParams: " + eventParams.toString());

            if(staticFacebook == null)
            {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "LogEvent, error: staticFacebook is null");
            }else
            {
                // Event parameters go to ShareFacebook unchanged; any failure there is only
                // logged.
                staticFacebook.logEvent(eventParams);
            }

        }catch(Throwable t)
        {
            if(Utile.isDebug())
                Utile.LogError(TAG, "LogEvent, error: " + t.toString());
        }
    }

    public static void SendToMessage(HashMap<String, String> messageParams)
    {
        try{
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "SendToMessage, messageParams: " + messageParams.toString());
            if(staticFacebook == null)
            {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "SendToMessage, error: staticFacebook is null");
            }else
            {
                // Message parameters go to ShareFacebook unchanged as a HashMap.
                staticFacebook.SendToMessage(messageParams);
            }
        }catch(Throwable t)
        {

            if(Utile.isDebug())
                Utile.LogError(TAG, "SendToMessage, error: " + t.toString());
        }
    }
}
