/*
 * Launches Android share sheets for text, one image, several images or one video, using
 * ACTION_SEND or ACTION_SEND_MULTIPLE chooser intents started from the stored context, which must
 * be an Activity. Each share method fills null or empty arguments with fixed defaults and turns
 * file paths into Uris through Utile.UriFromFile. When no Uri results, it falls back to a
 * plain-text share. The context and debug flag are static and shared by every instance, and
 * getInstance keeps one shared instance. Failures while building or starting the intent are caught
 * and logged only when debug is on.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SocialShare {

    private static final String TAG = "SocialShare";
    /**
     * Request codes passed to startActivityForResult, one per kind of share, so the requestCode
     * that comes back with the activity result tells which share finished.
     */
    private static final int REQUEST_SHARE_TEXT = 35;
    private static final int REQUEST_SHARE_IMAGE = 36;
    private static final int REQUEST_SHARE_MULTIPLE_IMAGE = 37;
    private static final int REQUEST_SHARE_VIDEO = 39;

    private static SocialShare mSocialShare = null;
    private static Context mContext = null;
    /**
     * Gates every error log in this class; it is set through SetDebug.
     */
    private static boolean mDebug = false;

    public static void SetDebug(boolean debug) {
        mDebug = debug;
    }

    /**
     * Creates the shared instance on the first call only; later calls return that instance and
     * ignore their context argument.
     */
    public static SocialShare getInstance(Context context) {
        if(mSocialShare == null)
            mSocialShare = new SocialShare(context);
        return mSocialShare;
    }

    public void onActivityResult(int requestCode, int responseCode, Intent data)
    {
    }

    /**
     * The context is static, so each construction replaces the context used by every instance.
     */
    public SocialShare(Context context) {
        mContext = context;
    }

    public void shareText(String dialog_title, String title, String content) {
        if(mContext == null) {
            if(mDebug) Log.e(TAG, "shareText, mContext is null");
            return;
        }

        // The context must be an Activity, because startActivityForResult is an Activity method.
        Activity activity = (Activity)mContext;
        if(activity == null) {
            if(mDebug) Log.e(TAG, "shareText, activity is null");
            return;
        }

        // Null or empty strings get defaults, so the chooser and the extras never carry null. For
        // example, a title of "" becomes "Subject".
        if(dialog_title == null || dialog_title.isEmpty()) dialog_title = "Share Text";
        if(title == null || title.isEmpty()) title = "Subject";
        if(content == null || content.isEmpty()) content = "Content";

        Intent shareIntent;
        try {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, content);

            // Wrapping the intent in a chooser makes the system show its app picker, titled with
            // dialog_title.
            Intent chooser = Intent.createChooser(shareIntent, dialog_title);
            activity.startActivityForResult(chooser, REQUEST_SHARE_TEXT);
        }catch(Throwable e) {
            if(mDebug) Log.e(TAG, "shareText, Throwable: "+e.toString());
        }
    }

    public void shareSingleImage(String dialog_title, String title, String content, String imagePath) {
        if(mContext == null) {
            if(mDebug) Log.e(TAG, "shareSingleImage, mContext is null");
            return;
        }

        Activity activity = (Activity)mContext;
        if(activity == null) {
            if(mDebug) Log.e(TAG, "shareSingleImage, activity is null");
            return;
        }

        if(dialog_title == null || dialog_title.isEmpty()) dialog_title = "Share Image";
        if(title == null || title.isEmpty()) title = "Subject";
        if(content == null || content.isEmpty()) content = "Content";

        Intent shareIntent = null;
        Uri uri = null;
        try {
            // A null or empty path, or a path UriFromFile gives no Uri for, leaves uri null, and
            // the share falls back to text only.
            if(imagePath != null && !imagePath.isEmpty()) {
                uri = Utile.UriFromFile(activity, imagePath);
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            if(uri != null) {
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                shareIntent.setType("text/plain");
            }

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, content);

            Intent chooser = Intent.createChooser(shareIntent, dialog_title);
            activity.startActivityForResult(chooser, REQUEST_SHARE_IMAGE);
        }catch(Throwable e) {
            if(mDebug) Log.e(TAG, "shareSingleImage, Throwable: "+e.toString());
        }
    }

    public void shareMultipleImage(String dialog_title, String title, String content, List<String> imagePaths) {
        if(mContext == null) {
            if(mDebug) Log.e(TAG, "shareMultipleImage, mContext is null");
            return;
        }

        Activity activity = (Activity)mContext;
        if(activity == null) {
            if(mDebug) Log.e(TAG, "shareMultipleImage, activity is null");
            return;
        }

        if(dialog_title == null || dialog_title.isEmpty()) dialog_title = "Share Images";
        if(title == null || title.isEmpty()) title = "Subject";
        if(content == null || content.isEmpty()) content = "Content";

        Intent shareIntent = null;
        ArrayList<Uri> uris = null;
        try {
            // Builds the Uri list in input order. For example, the paths ["a.png", "", null] give
            // at most one Uri.
            if(imagePaths != null && imagePaths.size() > 0) {
                uris = new ArrayList<>();
                for(int i=0; i<imagePaths.size(); ++i) {
                    String imagePath = imagePaths.get(i);
                    if(imagePath != null && !imagePath.isEmpty()) {
                        // Null and empty paths are skipped, and so is a path UriFromFile gives no
                        // Uri for.
                        Uri uri = Utile.UriFromFile(activity, imagePath);
                        if(uri != null) uris.add(uri);
                    }
                }
            }

            // Several images need ACTION_SEND_MULTIPLE with a Uri list. If no Uri survived, a
            // single text ACTION_SEND is sent instead, still under REQUEST_SHARE_MULTIPLE_IMAGE.
            if(uris != null && uris.size() > 0) {
                shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("image/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
            }

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, content);

            Intent chooser = Intent.createChooser(shareIntent, dialog_title);
            activity.startActivityForResult(chooser, REQUEST_SHARE_MULTIPLE_IMAGE);
        }catch(Throwable e) {
            if(mDebug) Log.e(TAG, "shareMultipleImage, Throwable: "+e.toString());
        }
    }

    public void shareVideo(String dialog_title, String title, String content, String videoPath) {
        if(mContext == null) {
            if(mDebug) Log.e(TAG, "shareVideo, mContext is null");
            return;
        }

        Activity activity = (Activity)mContext;
        if(activity == null) {
            if(mDebug) Log.e(TAG, "shareVideo, activity is null");
            return;
        }

        if(dialog_title == null || dialog_title.isEmpty()) dialog_title = "Share Video";
        if(title == null || title.isEmpty()) title = "Subject";
        if(content == null || content.isEmpty()) content = "Content";

        Intent shareIntent = null;
        Uri uri = null;
        try {
            if(videoPath != null && !videoPath.isEmpty()) {
                uri = Utile.UriFromFile(activity, videoPath);
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            if(uri != null) {
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                shareIntent.setType("text/plain");
            }

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, content);

            Intent chooser = Intent.createChooser(shareIntent, dialog_title);
            activity.startActivityForResult(chooser, REQUEST_SHARE_VIDEO);
        }catch(Throwable e) {
            if(mDebug) Log.e(TAG, "shareVideo, Throwable: "+e.toString());
        }
    }

}
