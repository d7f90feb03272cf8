/*
 * Full-screen, transparent dialog hosting the WebView for the account page. The constructor stores
 * the caller's strings and runs the emulator heuristic. InitWebDialog then sets up the window, a
 * keyboard-tracking layout listener and shows it, and createWebview loads the URL and registers
 * KitUnityJavaScriptNative as UnityNative. When the first page finishes, the dialog calls the
 * page's LoadPage function with the stored strings and sets m_bIsLoadURL, which also switches on
 * keyboard tracking. Failures in WebView callbacks are reported to Unity and close the dialog
 * through the bridge.
 */
package com.lanrevo.Accountkit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class KitWebDialog extends Dialog {
    /**
     * Selects the immersive flags and the real display size on KitKat and later; nothing here
     * changes it, so it stays true.
     */
    private boolean m_bImmersiveMode = true;
    private FrameLayout m_kContent = null;

    /**
     * Insets in pixels that updateContentSize subtracts from the display size; all stay 0 here, so
     * the window covers the whole display.
     */
    private int m_iTop = 0;
    private int m_iLeft = 0;
    private int m_iBottom = 0;
    private int m_iRight = 0;
    private WebView m_kWebView = null;
    private FrameLayout m_kFrameLayout = null;

    /**
     * Last keyboard height seen by the layout listener; a different value, or zero, counts as a
     * new keyboard event.
     */
    private int m_iCurrentKeyboardHeight = 0;
    private KitUnityJavaScriptNative m_kKitUnityJavaScriptNative;
    private String m_sGameObjectName = "";
    private String m_sURL = "";
    private String m_sParams = "";
    private String m_sLang = "";
    private String m_sPlayerID = "";
    private String m_sPlayerDeviceID = "";


    /**
     * Set by the first onPageFinished, so LoadPage is injected only once and keyboard events are
     * tracked only after that.
     */
    private boolean m_bIsLoadURL = false;
    private boolean m_bIsEnumlator = false;
    /**
     * Run in the page to report the keyboard hidden; the page must define KeyboardNotify.
     */
    private String m_sHideKeyboardCommand = "javascript:KeyboardNotify(false,0)";

    /**
     * Latest keyboard state as seen by the layout listener, read by the delayed hide task.
     */
    private boolean m_bIsKeybarodHide = true;
    /**
     * Bumped on every keyboard event, so a delayed hide can tell whether a newer event has
     * happened since it was posted.
     */
    private int m_iCurrentKeybaordIndex = 0;

    /**
     * Posted 200 ms after a hide is seen. It runs the hide script only if its index still matches
     * the current one, the keyboard is still hidden, the WebView still exists and no emulator was
     * detected. Example: a hide at index 3 followed by a show at index 4 within 200 ms leaves the
     * task for 3 doing nothing.
     */
    class DelayHideKeybarod implements Runnable{

        private int m_iKeybaordIndex = 0;

        public DelayHideKeybarod(int iCurrentKeybaordIndex){
            m_iKeybaordIndex = iCurrentKeybaordIndex;
        }

        @Override
        public void run() {
            if(m_kWebView != null && m_iKeybaordIndex == m_iCurrentKeybaordIndex && m_bIsKeybarodHide == true && m_bIsEnumlator == false) {
                m_kWebView.loadUrl(m_sHideKeyboardCommand);
                Log.d(EntryPoint.TAG, "Hide keyboard");
            }
        }
    }

    public String GetNativeLanguage() {
        return m_sLang;
    }

    /**
     * Called by the bridge before dismiss and on error paths; the null check makes a second call
     * do nothing.
     */
    public void ReleaseResources(){
        if(m_kWebView != null) {
            m_kWebView.removeAllViews();
            m_kWebView.destroy();
            m_kWebView = null;
        }
    }

    public String GetGameObjectName() {
        return m_sGameObjectName;
    }

    /**
     * From Jelly Bean on, it hides the status and navigation bars. On KitKat in immersive mode it
     * applies IMMERSIVE now and arms a one-shot listener that applies IMMERSIVE_STICKY on the next
     * visibility change; other versions get only FULLSCREEN.
     */
    @SuppressLint("InlinedApi")
    public void HideSystemUI() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            final View decorView = getWindow().getDecorView();
            final int uiOptions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && m_bImmersiveMode) ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE : View.SYSTEM_UI_FLAG_FULLSCREEN;

            decorView.setSystemUiVisibility(uiOptions);

            final int finalUiOptions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && m_bImmersiveMode) ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_FULLSCREEN;

            // Re-apply the flags once on the next system UI visibility change.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Removing the listener before setting the flags keeps the set call from
                    // triggering this listener again.
                    decorView.setOnSystemUiVisibilityChangeListener(null);
                    decorView.setSystemUiVisibility(finalUiOptions);
                }
            });
        }
    }

    protected void InitWebDialog() {
        Window window = getWindow();
        // The transparent background keeps the game visible around the page. FLAG_NOT_TOUCH_MODAL
        // passes touches outside the window to the activity below. ADJUST_RESIZE shrinks the
        // window for the keyboard so the layout listener can measure it.
        window.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            HideSystemUI();
        // Hide the status bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The content view
        m_kContent = new FrameLayout(getContext());
        m_kContent.setVisibility(View.VISIBLE);
        this.addContentView(m_kContent,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        // Detects the soft keyboard from layout changes. It counts as shown when the visible frame
        // and the content height differ by more than 128 px, and its height is the display height
        // minus the visible height, e.g. 1920 - 1200 = 720.
        m_kContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect kRect = new Rect();
                m_kContent.getWindowVisibleDisplayFrame(kRect);

                boolean bShow = (Math.abs(kRect.height() - m_kContent.getHeight()) > 128);

                Point kSize = displaySize();
                int iKeyboardHeight = kSize.y - kRect.height();

                if(m_bIsLoadURL == true){
                    // Each new event bumps the index, which voids any pending delayed hide; a hide
                    // is reported to the page only after 200 ms, so a quick hide-then-show sends
                    // nothing.
                    if(m_iCurrentKeyboardHeight != iKeyboardHeight || iKeyboardHeight == 0) {
                        if (bShow == true) {
                            m_bIsKeybarodHide = false;
                            m_iCurrentKeybaordIndex += 1;
                        }else {

                            m_bIsKeybarodHide = true;
                            m_iCurrentKeybaordIndex += 1;

                            // The handler binds to the current looper; layout callbacks run on the
                            // UI thread, so the delayed task runs there too.
                            Handler handler = new Handler();
                            handler.postDelayed(new DelayHideKeybarod(m_iCurrentKeybaordIndex), 200);
                        }
                        m_iCurrentKeyboardHeight = iKeyboardHeight;
                    }

                    // The bars are hidden again whenever the keyboard is up.
                    if(bShow == true) {
                        HideSystemUI();
                    }
                }
            }
        });

        // The window is sized and shown here, before createWebview adds the WebView frame to it.
        updateContentSize();
        show();
        HideSystemUI();
    }

    /**
     * The real size includes the navigation bar area, matching the immersive layout where the bars
     * are hidden; older APIs fall back to getSize or the width and height getters.
     */
    Point displaySize() {
        Window window = getWindow();
        Display display = window.getWindowManager().getDefaultDisplay();
        Point size;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && m_bImmersiveMode) {
            size = new Point();
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            size = new Point();
            display.getSize(size);
        } else {
            size = new Point(display.getWidth(), display.getHeight());
        }
        return size;
    }

    public void updateContentSize() {
        Window window = getWindow();
        Point size = displaySize();
        // Insets are subtracted and clamped at zero, e.g. a width of 1080 with left and right
        // insets of 100 gives 880; a zero result only logs and leaves the window layout unchanged.
        int width = Math.max(0, size.x - m_iLeft - m_iRight);
        int height = Math.max(0, size.y - m_iTop - m_iBottom);
        if (width == 0 || height == 0) {
            Log.d(EntryPoint.TAG,
                    "The inset is lager then screen size. Webview will not show. Please check your insets setting.");
        } else {
            window.setLayout(width, height);

            WindowManager.LayoutParams layoutParam = window.getAttributes();
            // With LEFT|TOP gravity, x and y are offsets from the top-left corner, so the window
            // starts just inside the left and top insets.
            layoutParam.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParam.x = m_iLeft;
            layoutParam.y = m_iTop;
            window.setAttributes(layoutParam);
        }
    }

    /**
     * Shows the dialog while FLAG_NOT_FOCUSABLE is set, copies the decor view's current UI flags
     * back onto it, then clears the flag so the dialog can take input.
     */
    private void showDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && m_bImmersiveMode) {
            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // show dialog
            this.show();
            View decorView = this.getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            decorView.setSystemUiVisibility(uiOptions);
            this.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else
            this.show();
    }

    /**
     * Returns true if any Build property matches one of the listed values, checked in order with
     * the first match winning. The result adds a trailing true to the LoadPage call and blocks the
     * delayed hide script.
     */
    public static Boolean CheckQEmuDriverFile() {
        Boolean bIsEmu = false;
        // Heuristic emulator detection based on Build properties.

        // Check Droid4x
        if (Build.BOARD.toLowerCase().contains("droid4x"))
            bIsEmu = true;
        else if (Build.BOARD.compareTo("unknown") == 0)
            bIsEmu = true;
        else if (Build.BRAND.compareTo("generic") == 0)
            bIsEmu =true;
        else if (Build.DEVICE.compareTo("generic") == 0)
            bIsEmu = true;
        else if (Build.MODEL.compareTo("sdk") == 0)
            bIsEmu = true;
        else if (Build.PRODUCT.compareTo("sdk") == 0)
            bIsEmu = true;
        else if (Build.HARDWARE.compareTo("goldfish") == 0)
            bIsEmu = true;
        else {
            bIsEmu =false;
        }

        return bIsEmu;
    };

    /**
     * Builds the WebView, its clients and settings, and puts it in a full-size frame added over
     * the content view. It then loads m_sURL and registers the bridge.
     */
    void createWebview() {
        m_kWebView = new WebView(getContext());
        m_kWebView.setVisibility(View.VISIBLE);

        // Set these keys to get input event.
        m_kWebView.setFocusable(true);
        m_kWebView.setFocusableInTouchMode(true);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(m_kWebView, true);
        }

        m_kWebView.setWebChromeClient(new WebChromeClient());
        m_kWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
                // The page is blanked first; reporting and closing run only once the bridge
                // exists, and both ReleaseResources here and the one the bridge posts go through
                // its null check.
                m_kWebView.loadUrl("about:blank");
                boolean bCanGoBack = m_kWebView.canGoBack();
                boolean bCanGoForward =    m_kWebView.canGoForward();

                if (m_kKitUnityJavaScriptNative != null) {
                    m_kKitUnityJavaScriptNative.SendErrorMessageToUnity(description);
                    m_kKitUnityJavaScriptNative.OnClose();
                    ReleaseResources();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                try {
                    // The load is cancelled on any SSL error; only an exception thrown by cancel
                    // is reported and closes the dialog.
                    handler.cancel();
                }catch (Throwable ex){
                    if (m_kKitUnityJavaScriptNative != null) {
                        m_kKitUnityJavaScriptNative.SendErrorMessageToUnity(ex.toString());
                        m_kKitUnityJavaScriptNative.OnClose();
                        ReleaseResources();
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                boolean bCanGoBack = m_kWebView.canGoBack();
                boolean bCanGoForward =    m_kWebView.canGoForward();
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                try {
                    boolean bCanGoBack = m_kWebView.canGoBack();
                    boolean bCanGoForward = m_kWebView.canGoForward();

                    // Only the first finished page gets the LoadPage call. It passes the stored
                    // strings wrapped in double quotes, plus a trailing true when an emulator was
                    // detected.
                    if (m_bIsLoadURL == false) {

                        String sLoadPageCommand = "";
                        if (m_bIsEnumlator)
                            sLoadPageCommand = "javascript:LoadPage(\"" + m_sParams + "\",\"" + m_sLang + "\",\"" + m_sPlayerID + "\",\"" + m_sPlayerDeviceID + "\",true);";
                        else
                            sLoadPageCommand = "javascript:LoadPage(\"" + m_sParams + "\",\"" + m_sLang + "\",\"" + m_sPlayerID + "\",\"" + m_sPlayerDeviceID + "\");";

                        Log.d(EntryPoint.TAG, sLoadPageCommand);
                        view.loadUrl(sLoadPageCommand);
                    }

                    m_bIsLoadURL = true;

                } catch (Throwable ex){
                    if (m_kKitUnityJavaScriptNative != null) {
                        m_kKitUnityJavaScriptNative.SendErrorMessageToUnity(ex.toString());
                        m_kKitUnityJavaScriptNative.OnClose();
                        ReleaseResources();
                    }
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                boolean bCanGoBack = m_kWebView.canGoBack();
                boolean bCanGoForward =    m_kWebView.canGoForward();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean bRetVal = false;
                try {
                    boolean bCanGoBack = m_kWebView.canGoBack();
                    boolean bCanGoForward = m_kWebView.canGoForward();
                    // Schemes other than http, https, file and javascript are handed to an
                    // external app, and returning true keeps the WebView from loading them; all
                    // others load in place.
                    if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://") && !url.startsWith("javascript:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                        bRetVal = true;
                    } else {
                        bRetVal = false;
                    }
                }catch (Throwable ex){
                    if (m_kKitUnityJavaScriptNative != null) {
                        m_kKitUnityJavaScriptNative.SendErrorMessageToUnity(ex.toString());
                        m_kKitUnityJavaScriptNative.OnClose();
                        ReleaseResources();
                    }
                }
                return bRetVal;
            }
        });

        try {
            WebSettings kWebSettings = m_kWebView.getSettings();
            kWebSettings.setSupportZoom(true);
            kWebSettings.setBuiltInZoomControls(true);
            kWebSettings.setDisplayZoomControls(false);
            kWebSettings.setLoadWithOverviewMode(true);
            kWebSettings.setUseWideViewPort(true);
            kWebSettings.setJavaScriptEnabled(true);

            // new option for android 4.1 and above
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                kWebSettings.setAllowUniversalAccessFromFileURLs(true);

            kWebSettings.setDatabaseEnabled(true);
            kWebSettings.setDomStorageEnabled(true);

            m_kWebView.setBackgroundColor(Color.TRANSPARENT);

            // The frame is created once and layered over m_kContent; the WebView fills it.
            if (m_kFrameLayout == null) {
                m_kFrameLayout = new FrameLayout(getContext());
                this.addContentView(m_kFrameLayout, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

                m_kFrameLayout.setFocusable(true);
                m_kFrameLayout.setFocusableInTouchMode(true);
            }

            m_kFrameLayout.addView(m_kWebView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));

            m_kWebView.setClickable(true);
            m_kWebView.setFocusable(true);

            // The software layer makes the WebView draw without hardware acceleration.
            m_kWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            m_kWebView.loadUrl(m_sURL);
            m_kKitUnityJavaScriptNative = new KitUnityJavaScriptNative(this);
            // Page script reaches the bridge as UnityNative; its OnClose and OnPageResult are what
            // close this dialog.
            m_kWebView.addJavascriptInterface(m_kKitUnityJavaScriptNative, "UnityNative");

        }catch (Throwable ex){
            if (m_kKitUnityJavaScriptNative != null) {
                m_kKitUnityJavaScriptNative.SendErrorMessageToUnity(ex.toString());
                m_kKitUnityJavaScriptNative.OnClose();
                ReleaseResources();
            }
        }
    }

    public KitWebDialog(String sGameObjectName, Context kContext, String sURL, String sParam,String sLang, String sPlayerID, String sPlayerDeviceID) {
        // The Holo NoActionBar theme gives a dialog with no action bar.
        super(kContext, android.R.style.Theme_Holo_NoActionBar);

        m_sGameObjectName = sGameObjectName;
        m_sURL = sURL;
        m_sParams = sParam;
        m_sLang = sLang;
        m_sPlayerID = sPlayerID;
        m_sPlayerDeviceID = sPlayerDeviceID;
        // Order matters: the emulator flag must be set before any page finishes, and InitWebDialog
        // must create and show the window before createWebview adds the frame and loads the URL.
        m_bIsEnumlator = CheckQEmuDriverFile();
        InitWebDialog();
        createWebview();
    }
}
