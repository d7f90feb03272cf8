/*
 * mCallbackManager is the hub every SDK outcome passes through: configDeveloperInfo registers the
 * login callback on it, each dialog method registers its own callback before showing, and
 * onActivityResult feeds it results. configDeveloperInfo must therefore run before login, and
 * setGameObjectName before any answer is due, or send drops it. The live video path chains two
 * asynchronous Graph requests, the second filling mLiveEventData through onLiveVideoRead, and
 * stopLive reads and resets that data. Most entry points catch every Throwable and turn it into an
 * error answer instead of letting it reach the caller.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Facebook side of FacebookManager: login, the signed-in user's values, Graph requests, the
 * dialogs (share, like, message, game request, invite), app events and the live video that
 * FacebookManager streams to.
 *
 * Every outcome goes to Unity through UnitySendMessage on the game object set by
 * setGameObjectName, under "On" + the name of the FacebookManager method that asked for it
 * (FacebookLogin answers OnFacebookLogin, Share answers OnShare ...). The text is "" on success
 * and the error otherwise; an operation that returns data (a Graph response, a request id) sends
 * that data. Calls that need the signed-in user answer FacebookManager.ERROR_NO_ACCOUNT before
 * login. The live video answers through FacebookManager.onCreateLiveCallback instead.
 *
 * Dialogs and login run in the Facebook app, started for a result: their outcome arrives when the
 * host hands that result to FacebookManager.onActivityResult.
 */
public class ShareFacebook
{
    private static final String TAG = "ShareFacebook";

    //getValue的key
    private static final String VALUE_KEY_ID = "id";                                    //用户id
    private static final String VALUE_KEY_NAME = "name";                                //用户名
    private static final String VALUE_KEY_TOKEN = "token";                              //access token
    private static final String VALUE_KEY_PICTURE = "picture";                          //头像地址

    //share和SendToMessage参数的key
    private static final String SHARE_KEY_URL = "url";                                  //链接
    private static final String SHARE_KEY_IMAGE = "imagePath";                          //图片路径（无链接时使用）
    private static final String SHARE_KEY_TEXT = "text";                                //文字

    //logEvent参数的key，其余的key都是事件参数
    private static final String EVENT_KEY_NAME = "eventName";                           //事件名

    //sendGameRequest参数的key
    private static final String REQUEST_KEY_MESSAGE = "message";
    private static final String REQUEST_KEY_TITLE = "title";
    private static final String REQUEST_KEY_DATA = "data";
    private static final String REQUEST_KEY_TO = "to";                                  //接收者id，逗号或分号分隔

    //Unity回调方法名
    private static final String ON_LOGIN = "OnFacebookLogin";
    private static final String ON_LOGOUT = "OnFacebookLogout";
    private static final String ON_LIKE = "OnFacebookLike";
    private static final String ON_GRAPH_REQUEST = "OnSendGraphRequest";
    private static final String ON_GAME_REQUEST = "OnSendGameRequest";
    private static final String ON_INVITE = "OnInviteFriends";
    private static final String ON_INVITE_PROMOTION = "OnInviteFriendsWithPromotionDetails";
    private static final String ON_ASK_HELP = "OnAskHelp";
    private static final String ON_SHARE = "OnShare";
    private static final String ON_LOG_EVENT = "OnLogEvent";
    private static final String ON_SEND_TO_MESSAGE = "OnSendToMessage";

    /**
     * Status the live video is created with in startCreateLiveEvent.
     */
    private static final String LIVE_STATUS = "LIVE_NOW";
    /**
     * The fields read back for a new live video; video{picture} nests the thumbnail under video,
     * which onLiveVideoRead opens.
     */
    private static final String LIVE_FIELDS = "id,title,description,stream_url,permalink_url,video{picture}";
    /**
     * Prefixed to the permalink_url value in onLiveVideoRead to form the watch address.
     */
    private static final String WATCH_HOST = "https://www.facebook.com";

    private final Activity mActivity;
    /**
     * One CallbackManager for the object's whole life: every callback is registered on it, and
     * onActivityResult is its only input.
     */
    private final CallbackManager mCallbackManager;
    /**
     * GetLiveEventData hands out this same object, so a holder of it sees stopLive's reset and the
     * next live video's values.
     */
    private final FbEventData mLiveEventData = new FbEventData();
    /**
     * Until set, send drops every answer.
     */
    private String mGameObjectName;
    /**
     * Empty until configDeveloperInfo runs, so a login before it asks for no read permissions.
     */
    private List<String> mPermissions = new ArrayList<>();
    /**
     * Picture size for getValue("picture"), 200 by 200 until setPicture changes it.
     */
    private int mPictureWidth = 200;
    private int mPictureHeight = 200;

    /**
     * The CallbackManager is made once here, so login and all dialogs created later share it.
     */
    public ShareFacebook(Activity activity)
    {
        mActivity = activity;
        mCallbackManager = CallbackManager.Factory.create();
    }

    /**
     * Sets the app id and the read permissions asked at login (a comma or semicolon list), then
     * starts the SDK, which throws without an app id.
     */
    public void configDeveloperInfo(String appID, String permission)
    {
        if (Utile.isDebug()) Utile.LogDebug(TAG, "configDeveloperInfo, appID: " + appID + ", permission: " + permission);

        // Example: "email; public_profile," gives [email, public_profile]; null gives an empty
        // list.
        mPermissions = splitList(permission);
        // Set before sdkInitialize, which reads it.
        FacebookSdk.setApplicationId(appID);
        FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
        // Login outcomes reach Unity only through this callback; a cancel is answered as the error
        // "login cancelled".
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (Utile.isDebug()) Utile.LogDebug(TAG, "login, success");
                sendSuccess(ON_LOGIN, "");
            }

            @Override
            public void onCancel() {
                sendError(ON_LOGIN, "login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                sendError(ON_LOGIN, error.toString());
            }
        });
    }

    public void setGameObjectName(String gameObjectName)
    {
        mGameObjectName = gameObjectName;
    }

    /** Starts the login; its outcome comes as OnFacebookLogin when the result is handed back. */
    public void login()
    {
        if (Utile.isDebug()) Utile.LogDebug(TAG, "login, permissions: " + mPermissions);

        // Asks for the permissions split by configDeveloperInfo; nothing is sent to Unity at this
        // point.
        LoginManager.getInstance().logInWithReadPermissions(mActivity, mPermissions);
    }

    /**
     * Lets other code answer OnFacebookLogin with a failure without going through the SDK.
     */
    public void sendLoginFailed(String msg)
    {
        sendError(ON_LOGIN, msg);
    }

    public void logout()
    {
        try {
            // Success is sent at once, since logOut returns without any callback.
            LoginManager.getInstance().logOut();
            sendSuccess(ON_LOGOUT, "");
        } catch (Throwable t) {
            sendError(ON_LOGOUT, t.toString());
        }
    }

    /**
     * The signed-in user's id, name, access token or picture URL; "" before login or for another
     * key.
     */
    public String getValue(String key)
    {
        AccessToken token = AccessToken.getCurrentAccessToken();
        Profile profile = Profile.getCurrentProfile();
        // Both a token and a profile are required; with either missing, every key gives "".
        if (token == null || profile == null)
        {
            if (Utile.isDebug()) Utile.LogError(TAG, "getValue, key: " + key + ", error: " + FacebookManager.ERROR_NO_ACCOUNT);
            return "";
        }

        // Keys are matched exactly and case-sensitively, so "ID" falls through to "".
        if (VALUE_KEY_ID.equals(key))
            return profile.getId();
        if (VALUE_KEY_NAME.equals(key))
            return profile.getName();
        if (VALUE_KEY_TOKEN.equals(key))
            return token.getToken();
        // Builds the address for the size last set by setPicture.
        if (VALUE_KEY_PICTURE.equals(key))
            return profile.getProfilePictureUri(mPictureWidth, mPictureHeight).toString();

        if (Utile.isDebug()) Utile.LogError(TAG, "getValue, key: " + key + ", not defined");
        return "";
    }

    /**
     * The size of the picture getValue("picture") gives: "width,height" (or "width;height"); one
     * number sets both.
     */
    public void setPicture(String params)
    {
        List<String> size = splitList(params);
        // Example: "300,150" gives 300 by 150 and "300" gives 300 by 300. A value without a
        // number, such as "" or "x", throws to the caller, since nothing here catches it.
        mPictureWidth = Integer.parseInt(size.get(0));
        mPictureHeight = size.size() > 1 ? Integer.parseInt(size.get(1)) : mPictureWidth;
    }

    /** Shares the link with its title and text through the share dialog: OnFacebookLike. */
    public void Like(String title, String content, String url)
    {
        try {
            // Any builder or dialog failure, such as a null url reaching Uri.parse, is sent as the
            // OnFacebookLike error.
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(content)
                    .setContentUrl(Uri.parse(url))
                    .build();
            ShareDialog dialog = new ShareDialog(mActivity);
            // Registered before show so the outcome already has a callback when the activity
            // result arrives.
            dialog.registerCallback(mCallbackManager, new AnswerCallback<Sharer.Result>(ON_LIKE));
            dialog.show(linkContent);
        } catch (Throwable t) {
            sendError(ON_LIKE, t.toString());
        }
    }

    /**
     * A Graph API request as the signed-in user: OnSendGraphRequest with the response's JSON, or
     * the error's message.
     */
    public void doGraphRequest(String httpMethod, String action, HashMap<String, String> metaData)
    {
        try {
            AccessToken token = AccessToken.getCurrentAccessToken();
            // Checked before the method name is parsed, so without a login the answer is the
            // no-account error whatever the method.
            if (token == null)
            {
                sendError(ON_GRAPH_REQUEST, FacebookManager.ERROR_NO_ACCOUNT);
                return;
            }

            // Example: "get" or "Post" become GET or POST; a name HttpMethod lacks throws
            // IllegalArgumentException, which is sent as the error.
            HttpMethod method = HttpMethod.valueOf(httpMethod.toUpperCase());
            Bundle params = new Bundle();
            if (metaData != null)
            {
                // Each metadata pair becomes a string parameter of the request; null metadata adds
                // none.
                for (Map.Entry<String, String> entry : metaData.entrySet())
                    params.putString(entry.getKey(), entry.getValue());
            }

            new GraphRequest(token, action, params, method, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // On error only the message goes to Unity; on success the raw response text,
                    // which Unity has to parse itself.
                    if (response.getError() != null)
                        sendError(ON_GRAPH_REQUEST, response.getError().getErrorMessage());
                    else
                        sendSuccess(ON_GRAPH_REQUEST, response.getRawResponse());
                }
            }).executeAsync();
        } catch (Throwable t) {
            sendError(ON_GRAPH_REQUEST, t.toString());
        }
    }

    /**
     * A game request with the keys message, title, data and to (recipient ids): OnSendGameRequest
     * with the request id.
     */
    public void sendGameRequest(JSONObject metaData)
    {
        try {
            if (AccessToken.getCurrentAccessToken() == null)
            {
                sendError(ON_GAME_REQUEST, FacebookManager.ERROR_NO_ACCOUNT);
                return;
            }

            // A missing key leaves its field null; a null metaData throws at the first has and is
            // sent as the error.
            GameRequestContent.Builder builder = new GameRequestContent.Builder()
                    .setMessage(metaData.has(REQUEST_KEY_MESSAGE) ? metaData.getString(REQUEST_KEY_MESSAGE) : null)
                    .setTitle(metaData.has(REQUEST_KEY_TITLE) ? metaData.getString(REQUEST_KEY_TITLE) : null)
                    .setData(metaData.has(REQUEST_KEY_DATA) ? metaData.getString(REQUEST_KEY_DATA) : null);
            // Example: "12,34; 56" gives the recipients 12, 34 and 56.
            if (metaData.has(REQUEST_KEY_TO))
                builder.setRecipients(splitList(metaData.getString(REQUEST_KEY_TO)));

            showGameRequest(builder.build(), ON_GAME_REQUEST);
        } catch (Throwable t) {
            sendError(ON_GAME_REQUEST, t.toString());
        }
    }

    /** An app invite to the app link with its preview image: OnInviteFriends. */
    public void Invite(String appLinkUrl, String previewImageUrl)
    {
        try {
            // Builds the content and shows the dialog without checking for a login first, unlike
            // the game requests.
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            showInvite(content, ON_INVITE);
        } catch (Throwable t) {
            sendError(ON_INVITE, t.toString());
        }
    }

    /** An app invite with a promotion text and code: OnInviteFriendsWithPromotionDetails. */
    public void Invite(String appLinkUrl, String previewImageUrl, String promotionText, String promotionCode)
    {
        try {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .setPromotionDetails(promotionText, promotionCode)
                    .build();
            showInvite(content, ON_INVITE_PROMOTION);
        } catch (Throwable t) {
            sendError(ON_INVITE_PROMOTION, t.toString());
        }
    }

    /**
     * A game request asking friends for help: the app link is its message, the preview image its
     * data. OnAskHelp with the request id.
     */
    public void AskHelp(String appLinkUrl, String previewImageUrl)
    {
        try {
            if (AccessToken.getCurrentAccessToken() == null)
            {
                sendError(ON_ASK_HELP, FacebookManager.ERROR_NO_ACCOUNT);
                return;
            }

            // The title is fixed and no recipients are set.
            GameRequestContent content = new GameRequestContent.Builder()
                    .setTitle("Ask for help")
                    .setMessage(appLinkUrl)
                    .setData(previewImageUrl)
                    .build();
            showGameRequest(content, ON_ASK_HELP);
        } catch (Throwable t) {
            sendError(ON_ASK_HELP, t.toString());
        }
    }

    /** Shares a link ("url") or else an image ("imagePath") with its "text": OnShare. */
    public void share(HashMap<String, String> params)
    {
        try {
            ShareDialog dialog = new ShareDialog(mActivity);
            // Built after the dialog but before the callback is registered, so bad params throw
            // before anything is registered.
            ShareContent content = shareContent(params);
            dialog.registerCallback(mCallbackManager, new AnswerCallback<Sharer.Result>(ON_SHARE));
            dialog.show(content);
        } catch (Throwable t) {
            sendError(ON_SHARE, t.toString());
        }
    }

    /**
     * Logs an app event: "eventName" is its name, every other key a parameter. OnLogEvent.
     */
    public void logEvent(HashMap<String, String> params)
    {
        try {
            // A null params map throws here and is sent as the error.
            String eventName = params.get(EVENT_KEY_NAME);
            // An empty event name counts as missing.
            if (eventName == null || eventName.isEmpty())
            {
                sendError(ON_LOG_EVENT, "no " + EVENT_KEY_NAME);
                return;
            }

            Bundle parameters = new Bundle();
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                // Skips the name key so it isn't also sent as a parameter; every other value goes
                // in as a string.
                if (!entry.getKey().equals(EVENT_KEY_NAME))
                    parameters.putString(entry.getKey(), entry.getValue());
            }
            // A new logger is made for each event.
            AppEventsLogger.newLogger(mActivity).logEvent(eventName, parameters);
            // Success is sent right after logEvent returns.
            sendSuccess(ON_LOG_EVENT, "");
        } catch (Throwable t) {
            sendError(ON_LOG_EVENT, t.toString());
        }
    }

    /** The content of share, sent as a private message through Messenger: OnSendToMessage. */
    public void SendToMessage(HashMap<String, String> params)
    {
        try {
            MessageDialog dialog = new MessageDialog(mActivity);
            // The same content rules as share apply here.
            ShareContent content = shareContent(params);
            dialog.registerCallback(mCallbackManager, new AnswerCallback<Sharer.Result>(ON_SEND_TO_MESSAGE));
            dialog.show(content);
        } catch (Throwable t) {
            sendError(ON_SEND_TO_MESSAGE, t.toString());
        }
    }

    /**
     * Creates a live video of the signed-in user (POST me/live_videos), reads it back for the watch
     * and thumbnail addresses, keeps it in the event data and answers
     * FacebookManager.onCreateLiveCallback.
     */
    public void startCreateLiveEvent(String title, String description)
    {
        if (Utile.isDebug()) Utile.LogDebug(TAG, "startCreateLiveEvent, title: " + title + ", description: " + description);

        try {
            // final so the nested callbacks can use the same token for the read-back request.
            final AccessToken token = AccessToken.getCurrentAccessToken();
            if (token == null)
            {
                // Live video answers go to FacebookManager.onCreateLiveCallback as a success flag
                // and a message, never through UnitySendMessage.
                FacebookManager.onCreateLiveCallback(false, FacebookManager.ERROR_NO_ACCOUNT);
                return;
            }

            Bundle params = new Bundle();
            params.putString("title", title);
            params.putString("description", description);
            params.putString("status", LIVE_STATUS);
            new GraphRequest(token, "me/live_videos", params, HttpMethod.POST, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response.getError() != null)
                    {
                        FacebookManager.onCreateLiveCallback(false, response.getError().getErrorMessage());
                        return;
                    }

                    Bundle fields = new Bundle();
                    fields.putString("fields", LIVE_FIELDS);
                    // The new video's id from the create response is the path of the read-back
                    // request.
                    new GraphRequest(token, response.getJSONObject().optString("id"), fields, HttpMethod.GET, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            // Only after this second request does the caller hear of the outcome.
                            onLiveVideoRead(response);
                        }
                    }).executeAsync();
                }
            }).executeAsync();
        } catch (Throwable t) {
            FacebookManager.onCreateLiveCallback(false, t.toString());
        }
    }

    private void onLiveVideoRead(GraphResponse response)
    {
        if (response.getError() != null)
        {
            FacebookManager.onCreateLiveCallback(false, response.getError().getErrorMessage());
            return;
        }

        JSONObject live = response.getJSONObject();
        JSONObject video = live.optJSONObject("video");
        mLiveEventData.setId(live.optString("id"));
        mLiveEventData.setTitle(live.optString("title"));
        mLiveEventData.setDescription(live.optString("description"));
        mLiveEventData.setIngestionAddress(live.optString("stream_url"));
        // permalink_url is joined to WATCH_HOST as it stands; a missing one leaves the watch URL
        // as the host alone.
        mLiveEventData.setWatchUrl(WATCH_HOST + live.optString("permalink_url"));
        // The thumbnail is "" when the response has no video object.
        mLiveEventData.setThumbUrl(video == null ? "" : video.optString("picture"));

        if (Utile.isDebug()) Utile.LogDebug(TAG, "startCreateLiveEvent, live video: " + live.toString());
        // Success is answered only after every field is stored, so the data is complete when it is
        // read.
        FacebookManager.onCreateLiveCallback(true, "");
    }

    public FbEventData GetLiveEventData()
    {
        return mLiveEventData;
    }

    /**
     * Ends the live video on Facebook (end_live_video) and resets the event data at once. Its
     * outcome is only logged: FacebookManager has already answered OnStopLive.
     */
    public void stopLive()
    {
        // The id is taken and the data reset before any check, so the event data is empty
        // afterwards even when no request is sent or it fails.
        String id = mLiveEventData.getId();
        mLiveEventData.reset();

        if (id == null || id.isEmpty())
        {
            // With no id there is nothing to end, and only a warning is logged.
            if (Utile.isDebug()) Utile.LogWarn(TAG, "stopLive, " + FacebookManager.ERROR_NO_EVENTDATA);
            return;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null)
        {
            // The data is already reset, so this live video can no longer be ended through
            // stopLive.
            if (Utile.isDebug()) Utile.LogError(TAG, "stopLive, live video " + id + " not ended: " + FacebookManager.ERROR_NO_ACCOUNT);
            return;
        }

        Bundle params = new Bundle();
        params.putString("end_live_video", "true");
        // Posts end_live_video to the video's id; the response is only logged.
        new GraphRequest(token, id, params, HttpMethod.POST, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null)
                {
                    if (Utile.isDebug()) Utile.LogError(TAG, "stopLive, error: " + response.getError().getErrorMessage());
                }
                else
                {
                    if (Utile.isDebug()) Utile.LogDebug(TAG, "stopLive, ended: " + response.getRawResponse());
                }
            }
        }).executeAsync();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Must receive every activity result meant for the SDK; without it no login or dialog
        // outcome is ever sent.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void showGameRequest(GameRequestContent content, final String method)
    {
        GameRequestDialog dialog = new GameRequestDialog(mActivity);
        // Unlike AnswerCallback, success here carries the request id from the result.
        dialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                sendSuccess(method, result.getRequestId());
            }

            @Override
            public void onCancel() {
                // A cancel is sent as the error "cancelled", never as an empty success.
                sendError(method, "cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                sendError(method, error.toString());
            }
        });
        dialog.show(content);
    }

    private void showInvite(AppInviteContent content, String method)
    {
        AppInviteDialog dialog = new AppInviteDialog(mActivity);
        dialog.registerCallback(mCallbackManager, new AnswerCallback<AppInviteDialog.Result>(method));
        dialog.show(content);
    }

    /** A link when "url" is given, else the image at "imagePath"; "text" goes with either. */
    private ShareContent shareContent(HashMap<String, String> params)
    {
        String url = params.get(SHARE_KEY_URL);
        String imagePath = params.get(SHARE_KEY_IMAGE);
        String text = params.get(SHARE_KEY_TEXT);

        // A non-empty url wins and the image is then ignored; text becomes the link's quote here
        // and the photo's caption below.
        if (url != null && !url.isEmpty())
        {
            return new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .setQuote(text)
                    .build();
        }
        if (imagePath != null && !imagePath.isEmpty())
        {
            // A path that is not a regular file and one BitmapFactory can't decode both give null
            // and the same error.
            Bitmap bitmap = new File(imagePath).isFile() ? BitmapFactory.decodeFile(imagePath) : null;
            if (bitmap == null)
                throw new IllegalArgumentException("cannot read image: " + imagePath);

            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(bitmap)
                    .setCaption(text)
                    .build();
            return new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
        }
        // With neither key set, the caller's catch turns this into the error sent to Unity.
        throw new IllegalArgumentException("nothing to share: no " + SHARE_KEY_URL + " and no " + SHARE_KEY_IMAGE);
    }

    private static List<String> splitList(String list)
    {
        List<String> items = new ArrayList<>();
        if (list == null)
            return items;

        // Splits on both commas and semicolons, trims each piece and drops empty ones. Example: "
        // a;;b , " gives [a, b].
        for (String item : Arrays.asList(list.split("[,;]")))
        {
            if (!item.trim().isEmpty())
                items.add(item.trim());
        }
        return items;
    }

    /** Answers a dialog that gives no data: "" when completed, the error otherwise. */
    private class AnswerCallback<RESULT> implements FacebookCallback<RESULT>
    {
        private final String mMethod;

        AnswerCallback(String method)
        {
            mMethod = method;
        }

        @Override
        public void onSuccess(RESULT result) {
            // Dialogs using this answer "" on success; the Result object is not looked at.
            sendSuccess(mMethod, "");
        }

        @Override
        public void onCancel() {
            sendError(mMethod, "cancelled");
        }

        @Override
        public void onError(FacebookException error) {
            sendError(mMethod, error.toString());
        }
    }

    private void sendSuccess(String method, String data)
    {
        // A null payload goes out as "" and so reads as a success.
        send(method, data == null ? "" : data);
    }

    /**
     * A failure never goes out empty, so Unity cannot read it as a success.
     */
    private void sendError(String method, String errorMsg)
    {
        if (Utile.isDebug()) Utile.LogError(TAG, method + ", error: " + errorMsg);

        // Example: sendError(ON_LOGIN, null) sends "ShareFacebook, OnFacebookLogin, error:
        // undefined error".
        if (errorMsg == null || errorMsg.isEmpty())
            errorMsg = "ShareFacebook, " + method + ", error: undefined error";
        send(method, errorMsg);
    }

    private void send(String method, String text)
    {
        // Without a game object name the answer is dropped, with a log only in debug builds.
        if (mGameObjectName == null || mGameObjectName.isEmpty())
        {
            if (Utile.isDebug()) Utile.LogError(TAG, method + ", mGameObjectName is null");
            return;
        }

        // Unity calls the method of that name on the game object, with the text as its one string
        // argument.
        UnityPlayer.UnitySendMessage(mGameObjectName, method, text);
    }
}
