/*
 * Object exposed to the page's JavaScript under the name UnityNative, relaying page events back to
 * the Unity game object whose name the dialog holds. OnPageResult parses the page's JSON result
 * and forwards it to Unity as an OnReceivedMessage string. It then calls OnClose, which notifies
 * Unity and tears the dialog down on the main thread. Errors go to Unity's OnReceivedError.
 */
package com.lanrevo.Accountkit;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.json.JSONTokener;

public class KitUnityJavaScriptNative {

    private KitWebDialog m_kKitWebDialog = null;
    public KitUnityJavaScriptNative(KitWebDialog kKitWebDialog) {
        m_kKitWebDialog = kKitWebDialog;
    }

    @JavascriptInterface
    public void OnClose() {
        if (m_kKitWebDialog != null) {
            UnityPlayer.UnitySendMessage(m_kKitWebDialog.GetGameObjectName(), "OnReceivedMessage", "UnityNative://OnClose");
            Handler mHandler = new Handler( Looper.getMainLooper() );
            // Each task closes the dialog it was posted for: when the page closes twice before the
            // first task runs, the second task runs after the first has cleared the field.
            final KitWebDialog kKitWebDialog = m_kKitWebDialog;
            mHandler.post(new Runnable() {
                public void run() {
                    kKitWebDialog.ReleaseResources();
                    kKitWebDialog.dismiss();
                    // From here on OpenWeb, OnPageResult and OnClose do nothing, and
                    // GetNativeLanguage returns an empty string.
                    m_kKitWebDialog = null;
                }
            });
        }
    }

    @JavascriptInterface
    public void OpenWeb(String sURLPath){
        if(m_kKitWebDialog != null) {
            // The URL goes to whatever app handles ACTION_VIEW for it, started from the dialog's
            // context.
            Uri uri = Uri.parse(sURLPath);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            m_kKitWebDialog.getContext().startActivity(intent);
        }
    }

    @JavascriptInterface
    public String GetNativeLanguage(){

            String sLang = "";
            if(m_kKitWebDialog != null)
                sLang = m_kKitWebDialog.GetNativeLanguage();
            return sLang;
    }

    /**
     * Called from the dialog's WebView error paths and from OnPageResult's catch block, with the
     * error description or exception text.
     */
    public void SendErrorMessageToUnity(String sErrorMessage) {
        UnityPlayer.UnitySendMessage(m_kKitWebDialog.GetGameObjectName(), "OnReceivedError", sErrorMessage);
    }

    @JavascriptInterface
    public void OnPageResult(String sPageName, String sJson) {
        if(m_kKitWebDialog != null) {
            try {
                JSONTokener jsonTokener = new JSONTokener(sJson);
                // The cast expects a top-level JSON object; an array or bare value throws
                // ClassCastException, which the catch below logs and reports to Unity.
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                String sRetPageName = "";
                String sRetResultCode = "";
                String sRetUserID = "";
                String sRetSessionID = "";
                String sRetUserName = "";

                // Each missing key becomes an empty string, so Unity always gets all five
                // parameters: {"pagename":"login","resultcode":"0"} yields
                // ?pagename=login&resultcode=0&userid=&usersession=&username=.
                if(jsonObject.has("pagename"))
                    sRetPageName = jsonObject.getString("pagename");
                else
                    sRetPageName = "";

                if(jsonObject.has("resultcode"))
                    sRetResultCode = jsonObject.getString("resultcode");
                else
                    sRetResultCode = "";

                if(jsonObject.has("userid"))
                    sRetUserID = jsonObject.getString("userid");
                else
                    sRetUserID = "";

                if(jsonObject.has("usersession"))
                    sRetSessionID = jsonObject.getString("usersession");
                else
                    sRetSessionID = "";

                if(jsonObject.has("username"))
                    sRetUserName = jsonObject.getString("username");
                else
                    sRetUserName = "";

                String kRetMsg = "UnityNative://OnPageResult?pagename=" + sRetPageName +
                                        "&resultcode=" + sRetResultCode +
                                        "&userid=" + sRetUserID +
                                        "&usersession=" + sRetSessionID +
                                        "&username=" + sRetUserName;

                UnityPlayer.UnitySendMessage(m_kKitWebDialog.GetGameObjectName(), "OnReceivedMessage", kRetMsg);
                // The session token is kept out of the log.
                Log.d(EntryPoint.TAG, "UnityNative://OnPageResult?pagename=" + sRetPageName +
                                        "&resultcode=" + sRetResultCode);
                // A parsed result always closes the dialog; a parse failure leaves it open and
                // only reports the error.
                OnClose();
            } catch (Throwable e) {
                if (e != null) {
                    Log.e(EntryPoint.TAG, e.toString());
                    SendErrorMessageToUnity(e.toString());
                }
            }
        }
    }
}
