/*
 * Wraps the app's web pages in one activity built around a WebView, and links those pages to
 * native features: sharing, printing, file picking and file export. Pages under /travel/ are
 * served from assets bundled in the APK when the asset manifest lists them; other requests go to
 * the network. The main WebView, launch overlay, error panel and popup all stack inside one
 * FrameLayout stage, below a network banner and a progress bar. Each main-frame load shows the
 * overlay until the page posts "ready" or a 12-second timeout fires. Exports run on one background
 * thread, and the exporting flag lets only one be in progress at a time.
 */
package com.zenrero.travel;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.print.PrintManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request codes that tell the file-picker result apart from the save-location result in
     * onActivityResult.
     */
    private static final int PICK_FILES = 41;
    private static final int SAVE_FILE = 42;

    /**
     * Main WebView. It is set to null when its render process dies or is never created, so every
     * user checks it for null first.
     */
    WebView web;
    /**
     * The single secondary window created by onCreateWindow; closePopup destroys it and resets it
     * to null.
     */
    private WebView popup;
    private LinearLayout root;
    private FrameLayout stage;
    private ProgressBar progress;
    private TextView networkBanner;
    private LinearLayout popupContainer;
    /**
     * Non-null while an error panel covers the stage; pageReady will not dismiss the overlay while
     * it is set.
     */
    private View errorPanel;
    private LaunchOverlay launchOverlay;
    private ScriptHandler appearanceScript;
    /**
     * The chooser callback WebView is waiting on. It is completed with null when replaced, when no
     * picker exists or on destroy; otherwise onActivityResult completes it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Export written by receiveFile; the save dialog and the SAVE_FILE result read it.
     */
    private File pendingFile;
    private String pendingMime;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    AppUpdates updates;

    private final Handler launchHandler = new Handler(Looper.getMainLooper());
    // Bumped whenever the launch overlay is shown or removed, so stale callbacks are ignored.
    private int launchGeneration;
    /**
     * Last app page that started loading in the main WebView; the error panel's reload button
     * returns to it.
     */
    private String recoveryUrl = UrlPolicy.HOME;

    /**
     * Posted 12 s after showLaunch; it only reports an error if an overlay is still showing then.
     */
    private final Runnable launchTimeout = () -> {
        if (launchOverlay != null && !isDestroyed()) {
            showError("启动时间较长，请检查网络后重新加载。");
        }
    };

    /**
     * Elapsed-realtime of the back press that showed the exit hint; reset to 0 when the page
     * handles back itself.
     */
    private long lastBack;
    /**
     * True from the moment receiveFile accepts an export until it is saved, shared, cancelled or
     * fails; a second export is refused meanwhile.
     */
    private boolean exporting;

    /**
     * Asset paths taken from the keys of web-manifest.json; shouldInterceptRequest serves only
     * these from the APK.
     */
    private final Set<String> packaged = new HashSet<>();
    /**
     * Single thread, so export writes, saves and cache cleanup run one at a time in submit order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Draws behind the system bars; the insets listener below then pads root by hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(239, 243, 255));
        // Pads root by the system bars and cutout, with the bottom taking the larger of nav bar
        // and keyboard, so the keyboard shrinks the stage instead of covering it. Example: nav bar
        // 48 px and keyboard 800 px give bottom padding 800. Returning CONSUMED stops children
        // applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            var systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            var ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right,
                    Math.max(systemBars.bottom, ime.bottom));
            // Insets can arrive before the WebView exists or after a render crash cleared it.
            if (web != null) {
                web.evaluateJavascript("document.documentElement?.classList.toggle('android-ime-open'," +
                        insets.isVisible(WindowInsetsCompat.Type.ime()) + ")", null);
            }
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightNavigationBars(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) getWindow().setNavigationBarColor(Color.rgb(239, 243, 255));

        networkBanner = new TextView(this);
        networkBanner.setText("网络已断开，已填写内容会保留。联网后重试。");
        networkBanner.setTextColor(Color.rgb(115, 70, 12));
        networkBanner.setBackgroundColor(Color.rgb(255, 244, 215));
        networkBanner.setPadding(dp(16), dp(8), dp(16), dp(8));
        networkBanner.setVisibility(View.GONE);
        root.addView(networkBanner);

        // A 2 dp horizontal bar; the launch overlay and page finish hide it.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));

        stage = new FrameLayout(this);
        // Height 0 with weight 1 makes the stage take all height left under the banner and bar.
        root.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The overlay is added before the checks below so any error panel they show replaces it.
        showLaunch();

        // If the manifest cannot be read or parsed, onCreate stops here: web and updates stay null
        // and the lifecycle methods skip them.
        try {
            JSONObject manifest = new JSONObject(readAsset("web-manifest.json"));
            manifest.keys().forEachRemaining(packaged::add);
        } catch (Exception ex) {
            showFatal("安装包资源不完整，请重新安装。");
            return;
        }

        PackageInfo webView = WebView.getCurrentWebViewPackage();
        int webViewMajor = 0;
        try {
            if (webView != null) {
                webViewMajor = Integer.parseInt(webView.versionName.split("\\.")[0]);
            }
        } catch (Exception ignored) {
        }
        if (webViewMajor < 111 || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            showFatal("请先更新手机的 Android System WebView 或系统浏览器，再打开 17同游。");
            return;
        }

        // Turns off remote debugging for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);
        web = makeWebView();
        // Index 0 puts the WebView beneath the launch overlay already in the stage.
        stage.addView(web, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        installAppearanceScript();
        applyAppearance();
        updates = new AppUpdates(this, AppUpdates::fetchOfficial, this::openExternal,
                getSharedPreferences("app_updates", MODE_PRIVATE));
        installNetworkListener();
        // From Android 13 back arrives through the dispatcher; older versions go through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
        String launch = incoming(getIntent());
        // restoreState returns null when nothing could be restored, and only then is a URL loaded;
        // after a restore the incoming link is not used.
        if (saved == null || web.restoreState(saved) == null) {
            web.loadUrl(launch == null ? UrlPolicy.HOME : launch);
        }
        removeOldExports();
    }

    /**
     * Replaces any overlay with a fresh one in the current theme and restarts the 12 s timeout.
     * Bumping the generation voids any visual-state callback still pending for the old overlay.
     * Runs at startup and on every main-frame onPageStarted.
     */
    private void showLaunch() {
        launchGeneration++;
        launchHandler.removeCallbacks(launchTimeout);
        if (launchOverlay != null) {
            launchOverlay.animate().cancel();
            stage.removeView(launchOverlay);
        }
        launchOverlay = new LaunchOverlay(this, darkAppearance());
        stage.addView(launchOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progress.setVisibility(View.GONE);
        launchHandler.postDelayed(launchTimeout, 12000);
    }

    /**
     * Also bumps the generation, so a fade end-action still running finds a different value and
     * does nothing.
     */
    private void removeLaunch() {
        launchGeneration++;
        launchHandler.removeCallbacks(launchTimeout);
        if (launchOverlay != null) {
            launchOverlay.animate().cancel();
            stage.removeView(launchOverlay);
            launchOverlay = null;
        }
    }

    /**
     * Called when the main page posts "ready". It asks WebView for a visual-state callback, which
     * fires once content drawn up to this point is ready, so the overlay never uncovers a blank
     * page. The captured generation makes the callback a no-op if a new load or error replaced the
     * overlay in between.
     */
    private void pageReady(WebView view) {
        if (view != web || launchOverlay == null || errorPanel != null) return;
        int generation = launchGeneration;
        view.postVisualStateCallback(generation, new WebView.VisualStateCallback() {
            @Override public void onComplete(long requestId) {
                if (generation != launchGeneration || launchOverlay == null || isDestroyed()) return;
                launchHandler.removeCallbacks(launchTimeout);
                progress.setVisibility(View.GONE);
                // With animations off in system settings, the 180 ms fade is skipped and the
                // overlay goes at once.
                if (ValueAnimator.areAnimatorsEnabled()) {
                    launchOverlay.animate().alpha(0).setDuration(180).withEndAction(() -> {
                        // Checked again because another load may start during the fade.
                        if (generation == launchGeneration) {
                            removeLaunch();
                            if (updates != null) updates.onReady();
                        }
                    }).start();
                } else {
                    removeLaunch();
                    if (updates != null) updates.onReady();
                }
            }
        });
    }

    private boolean darkAppearance() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Sets a global and a data attribute; the documentElement guard matters because at document
     * start the element may not exist yet.
     */
    private String appearanceJavascript() {
        boolean dark = darkAppearance();
        String value = dark ? "dark" : "light";
        return "window.zenreroAndroidAppearance='" + value + "';" +
                "if(document.documentElement)document.documentElement.dataset.androidAppearance='" + value + "';";
    }

    /**
     * The script text is fixed when added, so the old script is removed first; otherwise a theme
     * change would leave both scripts injecting. It applies only to UrlPolicy.ORIGIN and to
     * documents loaded afterwards; applyAppearance covers the current one.
     */
    private void installAppearanceScript() {
        if (appearanceScript != null) {
            appearanceScript.remove();
            appearanceScript = null;
        }
        if (web != null && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            appearanceScript = WebViewCompat.addDocumentStartJavaScript(
                    web, appearanceJavascript(), Collections.singleton(UrlPolicy.ORIGIN));
        }
    }

    /**
     * Pushes the light or dark surface colour to the root, system bars, WebView, error panel and
     * banner, and re-runs the page script.
     */
    private void applyAppearance() {
        boolean dark = darkAppearance();
        int surface = dark ? Color.rgb(13, 17, 27) : Color.rgb(239, 243, 255);
        root.setBackgroundColor(surface);
        if (launchOverlay != null) launchOverlay.applyAppearance(dark);
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightStatusBars(!dark);
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightNavigationBars(!dark);
        getWindow().setStatusBarColor(surface);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) getWindow().setNavigationBarColor(surface);
        if (web != null) {
            web.setBackgroundColor(surface);
            web.evaluateJavascript(appearanceJavascript(), null);
        }
        if (errorPanel != null) errorPanel.setBackgroundColor(surface);
        if (errorPanel instanceof LinearLayout panel) {
            // The title is child 0 because showError adds the label first.
            if (panel.getChildAt(0) instanceof TextView title) {
                title.setTextColor(dark ? Color.rgb(240, 242, 247) : Color.rgb(25, 35, 53));
            }
        }
        networkBanner.setTextColor(dark ? Color.rgb(255, 208, 139) : Color.rgb(115, 70, 12));
        networkBanner.setBackgroundColor(dark ? Color.rgb(53, 42, 28) : Color.rgb(255, 244, 215));
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reinstalled so later page loads get the new theme value, not the one captured earlier.
        installAppearanceScript();
        applyAppearance();
        if (updates != null) updates.onAppearanceChanged();
    }

    /**
     * Copies in 16 KB chunks until read returns -1; callers close both streams.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[16384];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
    }

    /**
     * Converts dp to pixels, e.g. density 2.75 makes dp(16) = 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String readAsset(String name) throws IOException {
        try (InputStream input = getAssets().open(name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copy(input, output);
            return output.toString("UTF-8");
        }
    }

    /**
     * Used for the main view and the popup, so both share the same clients, message bridge and
     * download handling. File and content access are off and mixed content is refused. Multiple
     * windows are on so onCreateWindow is called, but scripts cannot open windows without a
     * gesture.
     */
    private WebView makeWebView() {
        WebView view = new WebView(this);
        view.setBackgroundColor(Color.rgb(239, 243, 255));
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setUserAgentString(settings.getUserAgentString() + " 17ZenreroAndroid/" + BuildConfig.VERSION_NAME);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Injects ZenreroNative only into frames of UrlPolicy.ORIGIN; onMessage also requires
            // the main frame and a sourceOrigin that passes trustedOrigin.
            WebViewCompat.addWebMessageListener(view, "ZenreroNative", Collections.singleton(UrlPolicy.ORIGIN), (wv, message, sourceOrigin, isMainFrame, replyProxy) -> {
                if (isMainFrame && UrlPolicy.trustedOrigin(sourceOrigin.toString())) onMessage(wv, message.getData());
            });
        }

        view.setWebViewClient(new WebViewClient() {
            // Serves the web assets bundled with the app for pages under /travel/.
            @Override public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                // Returning null lets WebView fetch from the network; only GETs to URLs passing
                // trustedOrigin are considered.
                if (!UrlPolicy.trustedOrigin(request.getUrl().toString()) || !"GET".equals(request.getMethod())) return null;
                String path = request.getUrl().getPath();
                if (path == null) return null;
                // "/travel" and "/travel/" map to index.html, "/travel/js/app.js" to "js/app.js";
                // any other path yields an empty name and goes through the same manifest check.
                String asset = path.equals("/travel/") || path.equals("/travel") ? "index.html" :
                        path.startsWith("/travel/") ? path.substring("/travel/".length()) : "";
                if (!packaged.contains(asset)) return null;
                try {
                    return response(mime(asset), getAssets().open("web/" + asset));
                } catch (IOException error) {
                    return new WebResourceResponse("text/plain", "UTF-8", 500, "Missing asset",
                            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
            }

            // Returning true cancels the load. Subframes may navigate only to URLs passing
            // trustedOrigin; main-frame app pages load in place. Other main-frame links go to the
            // external browser only on a user gesture or from the popup, and the popup closes
            // after handing off; without a gesture they are just blocked.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (!request.isForMainFrame()) return !UrlPolicy.trustedOrigin(url);
                if (UrlPolicy.appPage(url)) return false;
                if (request.hasGesture() || view == popup) {
                    openExternal(url);
                    if (view == popup) closePopup();
                }
                return true;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (view == web) {
                    // Only app pages become the reload target, so recovery never returns to a
                    // foreign page.
                    if (UrlPolicy.appPage(url)) recoveryUrl = url;
                    hideError();
                    showLaunch();
                }
            }

            @Override public void onPageFinished(WebView view, String url) {
                if (view == web) {
                    progress.setVisibility(View.GONE);
                    applyAppearance();
                }
                if (view == popup) {
                    // Replaces window.print in the popup so printing goes through the "print"
                    // message in onMessage.
                    view.evaluateJavascript("window.print=()=>ZenreroNative.postMessage(JSON.stringify({type:'print',title:document.title}));", null);
                }
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures of the main view show the panel; subresource and popup
                // errors are ignored.
                if (request.isForMainFrame() && view == web) showError("页面暂时无法打开，请检查网络后重试。");
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame() && view == web && response.getStatusCode() >= 400) {
                    showError("服务暂时不可用，请稍后重试。");
                }
            }

            // Returning true keeps the app alive after the renderer dies. A popup crash just
            // closes the popup. A main-view crash destroys that view and nulls web, so the error
            // panel's reload button recreates the activity.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (view == popup) {
                    closePopup();
                    return true;
                }
                stage.removeView(view);
                view.destroy();
                web = null;
                showFatal("页面已暂停，请重新打开应用。");
                return true;
            }
        });

        view.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) {
                if (view == web) progress.setProgress(value);
            }

            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (!UrlPolicy.trustedOrigin(view.getUrl())) {
                    callback.onReceiveValue(null);
                    return true;
                }
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                String[] accepted = Arrays.stream(params.getAcceptTypes())
                        .filter(type -> type.contains("/"))
                        .toArray(String[]::new);
                if (accepted.length == 1) intent.setType(accepted[0]);
                else if (accepted.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, accepted);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    startActivityForResult(intent, PICK_FILES);
                } catch (ActivityNotFoundException ex) {
                    fileCallback = null;
                    callback.onReceiveValue(null);
                    toast("手机没有可用的文件选择器");
                }
                return true;
            }

            // Each JS dialog must resolve its result; cancelling by back or an outside tap calls
            // cancel so the page's script is not left waiting.
            @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this).setMessage(message)
                        .setPositiveButton("确定", (dialog, which) -> result.confirm())
                        .setOnCancelListener(dialog -> result.cancel()).show();
                return true;
            }

            @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this).setMessage(message)
                        .setPositiveButton("确定", (dialog, which) -> result.confirm())
                        .setNegativeButton("取消", (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel()).show();
                return true;
            }

            @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                EditText input = new EditText(MainActivity.this);
                // The prompt starts with the page's default value, and OK returns whatever the
                // field holds.
                input.setText(defaultValue);
                new AlertDialog.Builder(MainActivity.this).setMessage(message).setView(input)
                        .setPositiveButton("确定", (dialog, which) -> result.confirm(input.getText().toString()))
                        .setNegativeButton("取消", (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel()).show();
                return true;
            }

            // Opens a window only for a user gesture from a page passing trustedOrigin, and only
            // while no popup exists. If the tapped link points outside the app, it opens
            // externally and no window is created. Otherwise a popup WebView with a close bar and
            // a save-PDF button fills the stage. Returning false tells WebView no window was made.
            @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message message) {
                if (!gesture || popup != null || !UrlPolicy.trustedOrigin(view.getUrl())) return false;
                WebView.HitTestResult hit = view.getHitTestResult();
                String hitUrl = hit.getExtra();
                if (hitUrl != null && UrlPolicy.external(hitUrl) && !UrlPolicy.appPage(hitUrl)) {
                    openExternal(hitUrl);
                    return false;
                }
                popup = makeWebView();
                popupContainer = new LinearLayout(MainActivity.this);
                popupContainer.setOrientation(LinearLayout.VERTICAL);
                popupContainer.setBackgroundColor(Color.WHITE);
                LinearLayout bar = new LinearLayout(MainActivity.this);
                Button close = new Button(MainActivity.this);
                close.setText("关闭预览");
                close.setOnClickListener(v -> closePopup());
                bar.addView(close);
                Button save = new Button(MainActivity.this);
                save.setText("保存 PDF");
                save.setOnClickListener(v -> {
                    if (popup != null) {
                        ((PrintManager) getSystemService(PRINT_SERVICE))
                                .print("17同游旅行攻略", popup.createPrintDocumentAdapter("17同游旅行攻略"), null);
                    }
                });
                bar.addView(save);
                popupContainer.addView(bar);
                popupContainer.addView(popup, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                stage.addView(popupContainer, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ((WebView.WebViewTransport) message.obj).setWebView(popup);
                message.sendToTarget();
                return true;
            }

            @Override public void onCloseWindow(WebView view) {
                if (view == popup) closePopup();
            }
        });

        // URLs failing trustedOrigin open externally. Others go back to the page's
        // zenreroAndroidDownload hook with the URL and a guessed file name, each quoted as a JS
        // string literal. If the hook is undefined, the optional call does nothing.
        view.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (!UrlPolicy.trustedOrigin(url)) {
                openExternal(url);
                return;
            }
            String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
            view.evaluateJavascript("window.zenreroAndroidDownload?.(" +
                    JSONObject.quote(url) + "," + JSONObject.quote(name) + ")", null);
        });
        return view;
    }

    /**
     * no-store makes every load reread the asset; nosniff stops the browser overriding the given
     * MIME type.
     */
    private WebResourceResponse response(String mime, InputStream stream) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers, stream);
    }

    /**
     * Four web types are fixed; others come from the extension, e.g. "img/logo.png" gives
     * image/png, with octet-stream for unknown ones.
     */
    private String mime(String path) {
        if (path.endsWith(".js")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".svg")) return "image/svg+xml";
        String value = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        return value == null ? "application/octet-stream" : value;
    }

    private void onMessage(WebView view, String raw) {
        // Raw length is counted in chars, with a cap of 28 × 1024 × 1024; larger or null messages
        // get the "too large" toast.
        if (raw == null || raw.length() > 28 * 1024 * 1024) {
            toast("文件过大，请用网页版导出");
            return;
        }
        try {
            JSONObject message = new JSONObject(raw);
            // Unknown or missing types are ignored; any exception, such as malformed JSON, shows a
            // generic retry toast.
            switch (message.optString("type")) {
                case "ready" -> pageReady(view);
                case "share" -> {
                    String text = message.optString("text");
                    // Text over 16,000 chars is ignored with no feedback.
                    if (text.length() > 16_000) break;
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                            .putExtra(Intent.EXTRA_SUBJECT, message.optString("title", "17同游")), "分享给朋友"));
                }
                case "message" -> toast(message.optString("text", "请重试"));
                case "print" -> ((PrintManager) getSystemService(PRINT_SERVICE))
                        .print("17同游旅行攻略", view.createPrintDocumentAdapter("17同游旅行攻略"), null);
                case "download" -> receiveFile(message);
            }
        } catch (Exception ex) {
            toast("操作未完成，请重试");
        }
    }

    /**
     * The flag is set on the UI thread before queueing, so a second export is refused at once. The
     * data must be a base64 data URL, e.g. "data:application/pdf;base64,...". Size is checked
     * after decoding against UrlPolicy.MAX_EXPORT_BYTES. Each export gets its own random
     * directory, so equal names never collide.
     */
    private void receiveFile(JSONObject message) {
        if (exporting) {
            toast("请先完成上一个文件的保存或分享");
            return;
        }
        exporting = true;
        io.execute(() -> {
            try {
                String data = message.getString("data");
                int comma = data.indexOf(',');
                if (comma < 0 || !data.startsWith("data:") || !data.substring(0, comma).endsWith(";base64")) throw new IOException();
                byte[] bytes = Base64.decode(data.substring(comma + 1), Base64.DEFAULT);
                if (bytes.length > UrlPolicy.MAX_EXPORT_BYTES) throw new IOException();
                File directory = new File(getCacheDir(), "exports/" + UUID.randomUUID());
                if (!directory.mkdirs()) throw new IOException();
                File file = new File(directory, UrlPolicy.safeName(message.optString("name")));
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(bytes);
                }
                String sourceMime = message.optString("mime");
                // The page's MIME type is used only if it looks like a type/subtype token such as
                // "text/csv"; otherwise it is guessed from the file name.
                String mime = sourceMime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+") ? sourceMime : mime(file.getName());
                // Back on the UI thread. Choosing save keeps the flag set until the SAVE_FILE
                // result arrives, choosing share clears it once the chooser starts, and cancel or
                // back clears it.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        exporting = false;
                        return;
                    }
                    pendingFile = file;
                    pendingMime = mime;
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(file.getName())
                            .setItems(new String[]{"保存到手机", "分享文件"}, (dialog, which) -> {
                                if (which == 0) {
                                    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                            .addCategory(Intent.CATEGORY_OPENABLE)
                                            .setType(pendingMime)
                                            .putExtra(Intent.EXTRA_TITLE, file.getName());
                                    try {
                                        startActivityForResult(create, SAVE_FILE);
                                    } catch (ActivityNotFoundException ex) {
                                        exporting = false;
                                        toast("没有可用的文件保存器");
                                    }
                                } else {
                                    shareFile(file, mime);
                                    exporting = false;
                                }
                            })
                            .setNegativeButton("取消", (dialog, which) -> exporting = false)
                            .setOnCancelListener(dialog -> exporting = false)
                            .show();
                });
            } catch (Exception ex) {
                // Any failure in decoding or writing clears the flag so the next export can start.
                runOnUiThread(() -> {
                    exporting = false;
                    toast("文件导出失败，请重试");
                });
            }
        });
    }

    /**
     * Exposes the cache file through FileProvider as a content URI; the read grant goes on both
     * the flag and ClipData so the receiving app can open it.
     */
    private void shareFile(File file, String mime) {
        Uri uri = FileProvider.getUriForFile(this, "com.zenrero.travel.files", file);
        Intent share = new Intent(Intent.ACTION_SEND).setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setClipData(ClipData.newRawUri("17同游导出", uri));
        try {
            startActivity(Intent.createChooser(share, "分享文件"));
        } catch (ActivityNotFoundException ex) {
            toast("没有可用的分享应用");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Multiple picks come in ClipData and a single pick in getData. Non-content URIs are
        // removed, and an empty list is passed as null.
        if (request == PICK_FILES && fileCallback != null) {
            List<Uri> uris = new ArrayList<>();
            if (result == RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    for (int index = 0; index < data.getClipData().getItemCount(); index++) {
                        uris.add(data.getClipData().getItemAt(index).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
            }
            uris.removeIf(uri -> !"content".equals(uri.getScheme()));
            fileCallback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
            fileCallback = null;
        }
        // A cancelled save or missing state only clears the flag; pendingFile stays in the cache
        // until removeOldExports deletes it.
        if (request == SAVE_FILE) {
            if (result != RESULT_OK || data == null || data.getData() == null || pendingFile == null) {
                exporting = false;
                return;
            }
            Uri destination = data.getData();
            File source = pendingFile;
            io.execute(() -> {
                // Mode "wt" truncates the destination so an existing document is fully replaced;
                // finally clears the flag whether the copy succeeds or fails.
                try (InputStream input = new FileInputStream(source);
                     OutputStream output = getContentResolver().openOutputStream(destination, "wt")) {
                    if (output == null) throw new IOException();
                    copy(input, output);
                    runOnUiThread(() -> toast("已保存到所选位置"));
                } catch (Exception ex) {
                    runOnUiThread(() -> toast("保存失败，请重新导出"));
                } finally {
                    runOnUiThread(() -> exporting = false);
                }
            });
        }
    }

    /**
     * Rejects URLs failing UrlPolicy.external. Browsers are found by resolving a generic https
     * link, and this app is excluded so links cannot loop back into it. One intent per browser is
     * pinned with setPackage; the first becomes the chooser target and the rest are initial
     * intents, so two browsers give a chooser listing both.
     */
    private void openExternal(String url) {
        if (!UrlPolicy.external(url)) {
            toast("此链接暂不支持，请在浏览器中打开");
            return;
        }
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = getPackageManager().queryIntentActivities(probe, 0);
        List<Intent> browsers = new ArrayList<>();
        for (ResolveInfo handler : handlers) {
            String browserPackage = handler.activityInfo.packageName;
            if (browserPackage.equals(getPackageName())) continue;
            browsers.add(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(browserPackage));
        }
        if (browsers.isEmpty()) {
            toast("没有可用的浏览器");
            return;
        }
        try {
            Intent chooser = Intent.createChooser(browsers.remove(0), "在浏览器打开");
            if (!browsers.isEmpty()) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, browsers.toArray(new Intent[0]));
            }
            startActivity(chooser);
        } catch (ActivityNotFoundException ex) {
            toast("没有可用的浏览器");
        }
    }

    /**
     * Uses the VIEW data or, for a shared text, the first app link in it. The pattern stops at
     * whitespace, angle brackets, quotes and the Chinese comma or full stop, so trailing
     * punctuation is cut off. Anything that fails appPage returns null.
     */
    private String incoming(Intent intent) {
        String value = intent.getDataString();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                var match = Pattern.compile("https://trip-planner\\.example/(?:travel/|t/)[^\\s<>\"，。]*").matcher(text);
                if (match.find()) value = match.group();
            }
        }
        return value != null && UrlPolicy.appPage(value) ? value : null;
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String value = incoming(intent);
        // Asks before replacing the page, since unsaved input may be lost, and closes any popup
        // first.
        if (value != null && web != null) {
            new AlertDialog.Builder(this).setMessage("打开收到的同游链接？当前未保存的输入可能丢失。")
                    .setPositiveButton("打开", (dialog, which) -> {
                        closePopup();
                        web.loadUrl(value);
                    })
                    .setNegativeButton("取消", null).show();
        } else if (Intent.ACTION_SEND.equals(intent.getAction()) || intent.getData() != null) {
            toast("请分享 17同游的行程或账本链接");
        }
    }

    @Override public void onBackPressed() {
        handleBack();
    }

    /**
     * Order matters: hide the keyboard, then close the popup, then finish if there is no WebView,
     * then let the page handle back. evaluateJavascript returns the JSON text "true" when the page
     * handled it. Otherwise a second press within 2000 ms moves the task to the background without
     * finishing.
     */
    void handleBack() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
        if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) {
            new WindowInsetsControllerCompat(getWindow(), root).hide(WindowInsetsCompat.Type.ime());
            return;
        }
        if (popup != null) {
            closePopup();
            return;
        }
        if (web == null) {
            finish();
            return;
        }
        web.evaluateJavascript("Boolean(window.zenreroAndroidBack && window.zenreroAndroidBack())", result -> {
            if ("true".equals(result)) {
                lastBack = 0;
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (now - lastBack < 2000) {
                moveTaskToBack(true);
            } else {
                lastBack = now;
                toast("再按一次返回退出 17同游");
            }
        });
    }

    /**
     * The container leaves the stage, and the popup is detached from it before destroy.
     */
    private void closePopup() {
        if (popup != null) {
            stage.removeView(popupContainer);
            popupContainer.removeView(popup);
            popup.destroy();
            popup = null;
            popupContainer = null;
        }
    }

    private void showFatal(String text) {
        showError(text);
    }

    /**
     * Replaces the overlay and any earlier panel. The label must stay child 0 for applyAppearance.
     * Reload reloads recoveryUrl when the WebView lives and recreates the activity when it does
     * not; the other button opens HOME externally.
     */
    private void showError(String text) {
        removeLaunch();
        hideError();
        progress.setVisibility(View.GONE);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(24), dp(24), dp(24), dp(24));
        panel.setBackgroundColor(Color.rgb(239, 243, 255));
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(18);
        label.setGravity(Gravity.CENTER);
        panel.addView(label);
        Button reload = new Button(this);
        reload.setText("重新加载");
        reload.setOnClickListener(v -> {
            if (web != null) {
                hideError();
                web.loadUrl(recoveryUrl);
            } else {
                recreate();
            }
        });
        panel.addView(reload);
        Button browser = new Button(this);
        browser.setText("用浏览器打开");
        browser.setOnClickListener(v -> openExternal(UrlPolicy.HOME));
        panel.addView(browser);
        stage.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errorPanel = panel;
        applyAppearance();
    }

    private void hideError() {
        if (errorPanel != null) {
            stage.removeView(errorPanel);
            errorPanel = null;
        }
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Tracks the default network, and the direct call sets the banner for the current state at
     * once.
     */
    private void installNetworkListener() {
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { updateConnection(); }
            @Override public void onLost(Network network) { updateConnection(); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { updateConnection(); }
        };
        connectivity.registerDefaultNetworkCallback(networkCallback);
        updateConnection();
    }

    /**
     * Callbacks run off the main thread, hence runOnUiThread. It reads the active network instead
     * of the callback's argument and forwards online or offline events to the page.
     */
    private void updateConnection() {
        Network active = connectivity.getActiveNetwork();
        NetworkCapabilities caps = connectivity.getNetworkCapabilities(active);
        boolean online = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        runOnUiThread(() -> {
            if (isDestroyed()) return;
            networkBanner.setVisibility(online ? View.GONE : View.VISIBLE);
            if (web != null) {
                web.evaluateJavascript("window.dispatchEvent(new Event('" + (online ? "online" : "offline") + "'))", null);
            }
        });
    }

    /**
     * Deletes export directories last modified over 24 hours ago, removing their files first since
     * a directory must be empty to delete; receiveFile makes only one level of nesting.
     */
    private void removeOldExports() {
        io.execute(() -> {
            File root = new File(getCacheDir(), "exports");
            File[] children = root.listFiles();
            if (children == null) return;
            for (File child : children) {
                if (System.currentTimeMillis() - child.lastModified() > 24L * 60 * 60 * 1000) {
                    File[] nested = child.listFiles();
                    if (nested != null) for (File file : nested) file.delete();
                    child.delete();
                }
            }
        });
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (web != null) web.saveState(outState);
    }

    @Override protected void onResume() {
        super.onResume();
        if (web != null) {
            web.onResume();
            web.evaluateJavascript("window.dispatchEvent(new Event('focus'))", null);
        }
        if (updates != null) updates.onResume();
    }

    /**
     * Flushes cookies to storage, so a session survives the process being killed in the
     * background.
     */
    @Override protected void onPause() {
        if (updates != null) updates.onPause();
        if (web != null) web.onPause();
        CookieManager.getInstance().flush();
        super.onPause();
    }

    /**
     * A pending chooser gets null so the page is not left waiting. shutdown lets queued export and
     * save tasks finish but accepts no new ones.
     */
    @Override protected void onDestroy() {
        if (updates != null) updates.close();
        launchHandler.removeCallbacksAndMessages(null);
        removeLaunch();
        if (networkCallback != null) connectivity.unregisterNetworkCallback(networkCallback);
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        closePopup();
        if (web != null) {
            stage.removeView(web);
            web.destroy();
        }
        io.shutdown();
        super.onDestroy();
    }

}
