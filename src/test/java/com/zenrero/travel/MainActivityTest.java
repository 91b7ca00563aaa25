/*
 * Drives MainActivity under Robolectric and checks what the user and the page see: the launch
 * cover and slow-start panel, refusals to start, packaged page serving, navigation and incoming
 * links, back handling, popups and printing, the page message bridge, exports, file picking, page
 * dialogs, downloads, the error panel, offline state, appearance and update offers. Every test
 * calls start first, which fills the controller, activity and web fields that all the helpers
 * read. The helpers reach the app through the host doubles: Start for device setup and screen
 * text, DeviceWebView for requests and bridge posts, DevicePrint for print jobs and ReleaseServer
 * for update manifests. Delayed work is driven by moving the paused main looper's clock with idle,
 * while work on the app's own threads is waited for with real sleeps in await.
 */
package com.zenrero.travel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import host.DevicePrint;
import host.DeviceWebView;
import host.ReleaseServer;
import host.Start;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A trip link on the trusted origin whose id has the eight characters UrlPolicyTest accepts;
     * the navigation, incoming-link, popup, error and lifecycle tests use it as the app page that
     * must be kept.
     */
    private static final String TRIP = UrlPolicy.ORIGIN + "/t/ABCDEFGH";
    /**
     * Payload for the export tests: pdf encodes it into a base64 data URL, and it is compared byte
     * for byte with what the app writes to the cache file or to the chosen document.
     */
    private static final byte[] PDF = "%PDF-1.4 trip".getBytes(StandardCharsets.UTF_8);

    /**
     * ReleaseServer serves update manifests from this folder. It is empty, so the update check
     * finds no release, until a test publishes one there with ReleaseServer.release.
     */
    @Rule public TemporaryFolder releases = new TemporaryFolder();
    /**
     * The wildcard type lets start build either MainActivity or the AssetsLost subclass; tests
     * also use the controller to deliver new intents, configuration changes and lifecycle steps.
     */
    private ActivityController<? extends MainActivity> controller;
    private MainActivity activity;
    /**
     * The activity's WebView as read right after setup. It stays null when the activity refuses to
     * start, and tests that recreate the activity read controller.get().web instead.
     */
    private WebView web;

    /** Loses its assets when told to, as a broken install does. */
    public static class AssetsLost extends MainActivity {
        /**
         * Static because Robolectric constructs the activity and runs onCreate inside setup, so a
         * test cannot reach the instance beforehand. device resets it to false before every test
         * so that one test's loss does not leak into the next.
         */
        static boolean lost;

        @Override public AssetManager getAssets() {
            // When lost, this returns a new AssetManager instead of the application's, so reads of
            // packaged files fail. Because the flag is checked on every call, setting it mid-test
            // affects only later reads, which the packaged-file test relies on.
            return lost ? new AssetManager() : super.getAssets();
        }
    }

    /**
     * Runs before every test: the release server is pointed at the fresh temporary folder,
     * Start.prepare resets the device doubles, and the asset flag is cleared.
     */
    @Before
    public void device() throws Exception {
        ReleaseServer.serve(releases.getRoot().toPath());
        Start.prepare();
        AssetsLost.lost = false;
    }

    private void start(Class<? extends MainActivity> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so by the time the fields
        // are read the WebView exists or the activity has already refused to start.
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        web = activity.web;
    }

    private void start() {
        start(MainActivity.class, null);
    }

    private boolean post(WebView view, String json) {
        // Sends a page message through the bridge as if it came from the trusted origin with the
        // last flag set to true. The bridge test calls DeviceWebView directly with other origins
        // and flags, and there a foreign origin returns false.
        return DeviceWebView.of(view).post(json, UrlPolicy.ORIGIN, true);
    }

    private void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due, with no
        // real waiting. For example, 11 s and then 1 s more crosses the 12 s start limit exactly.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until done holds, while the app's worker threads work. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds with a 20 ms real sleep each, about 10 s in all. The sleep lets the
        // worker threads run, and idle drains whatever they posted back to the main looper.
        for (int tries = 0; tries < 500 && !done.getAsBoolean(); tries++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test when the condition never became true within those rounds.
        assertTrue(done.getAsBoolean());
    }

    private String screen() {
        return Start.screen(activity);
    }

    private void click(String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window for views whose text contains the label, so panels and bars
        // the app adds later are found too. get(0) throws when nothing matches, which fails the
        // test whenever the expected button is absent.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // Runs whatever the click posted to the main looper before the caller checks the result.
        shadowOf(getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // The newest dialog Robolectric has seen, which may already be dismissed; showing checks
        // that it is still up.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean showing() {
        return dialog() != null && dialog().isShowing();
    }

    /** The intent inside the next chooser that the app started, or null. */
    private Intent chosen() {
        // Takes the next started intent off Robolectric's queue, so each call moves one step
        // through the queue. The app is expected to wrap outgoing intents in a chooser whose
        // EXTRA_INTENT holds the real intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String browsed() {
        Intent view = chosen();
        // Null when nothing was started. The navigation test uses this to show that a link was
        // blocked without opening the browser.
        return view == null ? null : view.getDataString();
    }

    private List<WebView> printed() {
        // The print service's shadow is DevicePrint, which records every job. Each job's adapter
        // is a DeviceWebView.PageAdapter that holds the WebView it prints, so the list shows which
        // views were printed, in order.
        DevicePrint print = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
        List<WebView> views = new ArrayList<>();
        for (DevicePrint.Job job : print.jobs) views.add(((DeviceWebView.PageAdapter) job.adapter()).view);
        return views;
    }

    private static String download(String name, String data) {
        // JSONObject.quote escapes both fields, so names with slashes or non-ASCII text, and long
        // data URLs, arrive in the message intact.
        return "{\"type\":\"download\",\"name\":" + JSONObject.quote(name) + ",\"data\":" + JSONObject.quote(data) + "}";
    }

    private static String pdf() {
        // NO_WRAP keeps the base64 on a single line, as a data URL needs.
        return "data:application/pdf;base64," + Base64.encodeToString(PDF, Base64.NO_WRAP);
    }

    private static Message window(WebView view) {
        // onCreateWindow receives the new view through the WebViewTransport carried in the
        // message's obj; after the call the test reads back the popup that the app placed there.
        return Message.obtain(new Handler(getMainLooper()), 0, view.new WebViewTransport());
    }

    private static WebChromeClient.FileChooserParams accepting(int mode, String... types) {
        // Minimal chooser parameters: only the mode and the accept types are used. createIntent
        // returns null, so the picker intent the test inspects is the one the app builds itself.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    // Job 1
    @Test
    public void startServesHomeAndReadyLiftsTheCover() {
        start();
        // The home page is loaded at once, underneath the launch cover.
        assertEquals(UrlPolicy.HOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(screen().contains("launch cover: shown"));
        // Checks that the launcher drawable resolves to a real image with a width.
        assertTrue(activity.getDrawable(R.drawable.ic_launcher).getIntrinsicWidth() > 0);
        // Start.open stands in for the page reporting ready. One second of main-looper time later
        // the cover is gone and the screen text begins with the home page.
        Start.open(activity);
        idle(1000);
        assertTrue(screen().startsWith("launch cover: gone\npage: " + UrlPolicy.HOME));
    }

    @Test
    public void noReadyWithinTwelveSecondsShowsTheSlowStartPanel() {
        start();
        // At 11 s the slow-start panel is not shown yet. One more second reaches the 12 s limit,
        // when the cover is removed and the panel appears.
        idle(11_000);
        assertFalse(screen().contains("启动时间较长"));
        idle(1_000);
        assertTrue(screen().contains("launch cover: gone"));
        assertTrue(screen().contains("启动时间较长，请检查网络后重新加载。"));
    }

    // Job 2
    @Test
    public void missingOrOldWebViewAndUnreadableManifestRefuseToStart() {
        // With no WebView package at all, the activity creates no WebView and shows the update
        // message instead.
        ShadowWebView.setCurrentWebViewPackage(null);
        start();
        assertNull(web);
        assertTrue(screen().contains("请先更新手机的 Android System WebView"));
        // Start.prepare restores a usable WebView package so that only its version differs; this
        // older version is refused with the same message.
        Start.prepare();
        WebView.getCurrentWebViewPackage().versionName = "110.0.5481.154";
        start();
        assertTrue(screen().contains("请先更新手机的 Android System WebView"));
        Start.prepare();
        // When assets are lost before creation, the activity refuses to start and shows the
        // reinstall message instead of a page.
        AssetsLost.lost = true;
        start(AssetsLost.class, null);
        assertNull(web);
        assertTrue(screen().contains("安装包资源不完整，请重新安装。"));
    }

    // Job 3
    @Test
    public void packagedFilesServeListedGetsOnTheTrustedOriginOnly() throws Exception {
        // AssetsLost with the flag still false behaves like the normal activity, so the same
        // instance can lose its assets later in the test.
        start(AssetsLost.class, null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A top-level GET of /travel on the trusted origin is answered from the packaged page. The
        // response has exactly the no-store and nosniff headers, and its body contains the bridge
        // call.
        WebResourceResponse page = client.shouldInterceptRequest(web, DeviceWebView.request(UrlPolicy.ORIGIN + "/travel", "GET", true, false));
        assertEquals("text/html", page.getMimeType());
        assertEquals(Map.of("Cache-Control", "no-store", "X-Content-Type-Options", "nosniff"), page.getResponseHeaders());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("ZenreroNative.postMessage"));
        // None of these is intercepted, so each goes to the network: a file under /travel/, a POST
        // to the travel path, and another file on the same origin.
        for (String[] other : new String[][] {{"/travel/app.js", "GET"}, {"/travel/", "POST"}, {"/index.html", "GET"}}) {
            assertNull(client.shouldInterceptRequest(web, DeviceWebView.request(UrlPolicy.ORIGIN + other[0], other[1], true, false)));
        }
        // The same path on another host is not intercepted either.
        assertNull(client.shouldInterceptRequest(web, DeviceWebView.request("https://cdn.example/travel/", "GET", true, false)));
        // Once the assets are lost after start, the next load answers HTTP 500 and shows the
        // service-unavailable panel.
        AssetsLost.lost = true;
        assertEquals(500, DeviceWebView.of(web).load().getStatusCode());
        assertTrue(screen().contains("服务暂时不可用，请稍后重试。"));
    }

    // Job 4
    @Test
    public void navigationKeepsAppPagesAndSendsGestureLinksToTheBrowser() {
        start();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false lets the WebView load the app page itself.
        assertFalse(client.shouldOverrideUrlLoading(web, DeviceWebView.request(TRIP, "GET", true, false)));
        // An external top-level link with the fourth argument false (no gesture) is consumed, and
        // it opens nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, DeviceWebView.request("https://maps.example/a", "GET", true, false)));
        assertNull(browsed());
        // With the fourth argument true, the same kind of link is handed to the browser through a
        // chooser.
        assertTrue(client.shouldOverrideUrlLoading(web, DeviceWebView.request("https://maps.example/b", "GET", true, true)));
        assertEquals("https://maps.example/b", browsed());
        // With the third argument false, a URL on the trusted origin may load and a foreign one is
        // blocked.
        assertFalse(client.shouldOverrideUrlLoading(web, DeviceWebView.request(UrlPolicy.ORIGIN + "/embed", "GET", false, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, DeviceWebView.request("https://ads.example/", "GET", false, false)));
    }

    // Job 5
    @Test
    public void incomingLinksOpenAtStartAskWhileRunningAndRefuseOthers() {
        // A VIEW intent at launch loads the trip directly, with no confirmation.
        start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(TRIP)));
        assertEquals(TRIP, shadowOf(web).getLastLoadedUrl());
        String other = UrlPolicy.ORIGIN + "/t/ZYXWVUTS";
        // While the app is running, a SEND intent has its trip link picked out of the surrounding
        // text. The page stays on TRIP until the user accepts the dialog that warns about losing
        // unsaved input.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "周末一起去：" + other + "，记得看"));
        assertEquals("打开收到的同游链接？当前未保存的输入可能丢失。", shadowOf(dialog()).getMessage());
        assertEquals(TRIP, shadowOf(web).getLastLoadedUrl());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(other, shadowOf(web).getLastLoadedUrl());
        // A link with the trip path on another host is refused with a toast.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/t/ABCDEFGH")));
        assertEquals("请分享 17同游的行程或账本链接", ShadowToast.getTextOfLatestToast());
    }

    // Job 6
    @Test
    public void backLetsThePageConsumeItElseASecondPressMovesTheTaskBack() {
        start();
        idle(5_000);
        // Back asks the page through evaluateJavascript. Answering "true" means the page handled
        // it, so no toast appears.
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        // When the page answers "false", the first press only shows the press-again toast; a
        // second unhandled press moves the task to the back.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("再按一次返回退出 17同游", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    // Jobs 6 and 7
    @Test
    public void popupOpensOnAGestureSavesPdfPrintsThroughTheBridgeAndClosesOnBack() {
        start();
        // The hit-test result stands for the anchor that asked for a new window, and its URL
        // decides where the request goes.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://maps.example/x"));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // An external anchor with a gesture is opened in the browser and no window is created, so
        // the call returns false.
        assertFalse(chrome.onCreateWindow(web, false, true, window(web)));
        assertEquals("https://maps.example/x", browsed());
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, TRIP));
        // A trusted anchor with isUserGesture false is refused.
        assertFalse(chrome.onCreateWindow(web, false, false, window(web)));
        Message message = window(web);
        // With a gesture, a popup WebView is created and placed in the transport; while that popup
        // is open, a further request is refused.
        assertTrue(chrome.onCreateWindow(web, false, true, message));
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        assertFalse(chrome.onCreateWindow(web, false, true, window(web)));
        // The save-PDF button prints the popup once. After the popup finishes loading, the app
        // injects a script that replaces window.print, and the page's print message through the
        // popup's bridge prints it a second time, which is why the popup appears twice.
        click("保存 PDF");
        shadowOf(popup).getWebViewClient().onPageFinished(popup, TRIP);
        assertTrue(shadowOf(popup).getLastEvaluatedJavascript().startsWith("window.print="));
        assertTrue(post(popup, "{\"type\":\"print\",\"title\":\"行程\"}"));
        assertEquals(List.of(popup, popup), printed());
        // Back closes the popup first: its WebView is destroyed and the close-preview bar is
        // removed.
        activity.onBackPressed();
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertFalse(screen().contains("关闭预览"));
    }

    // Job 8
    @Test
    public void pageMessagesShareToastPrintAndRefuseTheRest() {
        start();
        // A share message opens a chooser that carries the text.
        assertTrue(post(web, "{\"type\":\"share\",\"text\":\"周末行程\"}"));
        assertEquals("周末行程", chosen().getStringExtra(Intent.EXTRA_TEXT));
        // A share text of 16,001 characters starts nothing.
        post(web, "{\"type\":\"share\",\"text\":\"" + "长".repeat(16_001) + "\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        post(web, "{\"type\":\"message\",\"text\":\"已复制\"}");
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        post(web, "{\"type\":\"print\"}");
        assertEquals(List.of(web), printed());
        // A message one byte over 28 MiB (28 × 1024 × 1024 + 1 = 29,360,129 characters) is refused
        // with the file-too-large toast.
        post(web, "x".repeat(28 * 1024 * 1024 + 1));
        assertEquals("文件过大，请用网页版导出", ShadowToast.getTextOfLatestToast());
        // Malformed JSON gives the generic retry toast.
        post(web, "{type");
        assertEquals("操作未完成，请重试", ShadowToast.getTextOfLatestToast());
        // With the last flag false the bridge still accepts a message from the trusted origin,
        // while a message from a foreign origin is rejected and the call returns false.
        assertTrue(DeviceWebView.of(web).post("{\"type\":\"message\",\"text\":\"子框架\"}", UrlPolicy.ORIGIN, false));
        assertFalse(DeviceWebView.of(web).post("{\"type\":\"message\",\"text\":\"外站\"}", "https://maps.example", true));
        assertEquals("操作未完成，请重试", ShadowToast.getTextOfLatestToast());
    }

    // Job 9
    @Test
    public void exportIsWrittenOneAtATimeAndSharedThroughTheFileProvider() throws Exception {
        start();
        // The leading ../ in the name is neutralised, so the dialog title is _行程.pdf. The
        // save-or-share dialog only appears after work on another thread, hence the await.
        post(web, download("../行程.pdf", pdf()));
        await(MainActivityTest::showing);
        assertEquals("_行程.pdf", shadowOf(dialog()).getTitle());
        // While the first export's dialog is open, a second download is refused with a toast.
        post(web, download("b.pdf", pdf()));
        assertEquals("请先完成上一个文件的保存或分享", ShadowToast.getTextOfLatestToast());
        // Item 1 is share: the file goes out as a content URI from the FileProvider, with a read
        // grant.
        shadowOf(dialog()).clickOnItem(1);
        Intent share = chosen();
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString().startsWith("content://com.zenrero.travel.files/exports/"));
        // In the URI the name is percent-encoded as UTF-8. The folder segment between exports and
        // the name matches the folder on disk, cacheDir/exports/<folder>/.
        assertTrue(uri.toString().endsWith("/_%E8%A1%8C%E7%A8%8B.pdf"));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File written = new File(activity.getCacheDir(), "exports/" + uri.getPathSegments().get(1) + "/_行程.pdf");
        assertArrayEquals(PDF, Files.readAllBytes(written.toPath()));
    }

    @Test
    public void exportIsSavedIntoTheChosenDocumentAndOldExportsAreRemoved() throws Exception {
        File exports = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exports");
        File old = new File(exports, "old");
        File recent = new File(exports, "recent");
        // Two export folders exist before start, and the old one's modification time is set 25 ×
        // 3,600,000 ms, that is 25 hours, in the past.
        assertTrue(old.mkdirs() && recent.mkdirs() && new File(old, "a.pdf").createNewFile());
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25 * 3_600_000L));
        start();
        // Soon after start the app deletes the stale folder in the background and keeps the recent
        // one.
        await(() -> !old.exists());
        assertTrue(recent.exists());
        // A text/plain data URL is refused with the export-failure toast, even though the name
        // ends in .pdf.
        post(web, download("a.pdf", "data:text/plain,trip"));
        await(() -> "文件导出失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        post(web, download("a.pdf", pdf()));
        await(MainActivityTest::showing);
        // Item 0 is save, which asks for a new document of type application/pdf. The test
        // registers an output stream for the chosen URI and returns that URI as the result, and
        // the bytes written to the stream must equal PDF.
        shadowOf(dialog()).clickOnItem(0);
        IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("application/pdf", create.intent.getType());
        Uri document = Uri.parse("content://documents/chosen.pdf");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(document));
        await(() -> "已保存到所选位置".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(PDF, saved.toByteArray());
    }

    // Job 10
    @Test
    public void fileChooserPassesContentUrisAnswersCancelAndRefusesUntrustedPages() {
        start();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // The extension .pdf is left out of EXTRA_MIME_TYPES, so only the two MIME types reach the
        // picker, and multiple selection is allowed.
        chrome.onShowFileChooser(web, answers::add, accepting(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
                "image/*", ".pdf", "application/pdf"));
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertArrayEquals(new String[] {"image/*", "application/pdf"}, pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The result holds one content URI and one file URI; only the content URI reaches the
        // page.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/1"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/2")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {Uri.parse("content://docs/1")}, answers.get(0));
        chrome.onShowFileChooser(web, answers::add, accepting(WebChromeClient.FileChooserParams.MODE_OPEN));
        // A cancelled pick still answers the callback, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
        // On a foreign page the chooser is answered null at once and no picker is started, so
        // three answers are recorded in all.
        web.loadUrl("https://maps.example/");
        chrome.onShowFileChooser(web, answers::add, accepting(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    // Job 11
    @Test
    public void pageDialogsAlwaysAnswerThePage() {
        start();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<JsResult> answered = new ArrayList<>();
        JsResult alert = new JsResult(answered::add);
        chrome.onJsAlert(web, UrlPolicy.HOME, "已保存", alert);
        // The alert's positive button confirms it.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JsResult confirm = new JsResult(answered::add);
        chrome.onJsConfirm(web, UrlPolicy.HOME, "删除这个行程？", confirm);
        assertEquals("删除这个行程？", shadowOf(dialog()).getMessage());
        // The confirm dialog shows the page's text, and its negative button cancels it rather than
        // confirming.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        JsPromptResult prompt = new JsPromptResult(answered::add);
        chrome.onJsPrompt(web, UrlPolicy.HOME, "行程名称", "周末", prompt);
        // Nothing is typed, so the prompt's positive button answers with the default value.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Only the alert and the prompt arrive in the receiver list; the confirm is checked
        // through its shadow instead.
        assertEquals(List.of(alert, prompt), answered);
        assertTrue(alert.getResult());
        assertTrue(shadowOf(confirm).wasCancelled());
        assertEquals("周末", prompt.getStringResult());
    }

    // Job 12
    @Test
    public void trustedDownloadsGoToThePageHookOthersToTheBrowser() {
        start();
        String url = UrlPolicy.ORIGIN + "/files/plan.pdf";
        // A download from the trusted origin is handed to the page's hook, with the file name
        // taken from Content-Disposition. The optional call does nothing on a page that has no
        // hook.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "attachment; filename=\"plan.pdf\"", "application/pdf", 9);
        assertEquals("window.zenreroAndroidDownload?.(" + JSONObject.quote(url) + ",\"plan.pdf\")",
                shadowOf(web).getLastEvaluatedJavascript());
        // A download from another host goes to the browser.
        shadowOf(web).getDownloadListener().onDownloadStart("https://cdn.example/a.pdf", "", "", "application/pdf", 9);
        assertEquals("https://cdn.example/a.pdf", browsed());
    }

    // Job 13
    @Test
    public void errorPanelReloadsTheLastAppPageOpensTheBrowserAndShowsAfterACrash() {
        start();
        // This makes TRIP the last app page loaded.
        web.loadUrl(TRIP);
        DeviceWebView.of(web).load();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A failed host lookup on the main frame shows the network error panel.
        client.onReceivedError(web, DeviceWebView.request(TRIP, "GET", true, false), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertTrue(screen().contains("页面暂时无法打开，请检查网络后重试。"));
        // The open-in-browser button opens the home page.
        click("用浏览器打开");
        assertEquals(UrlPolicy.HOME, browsed());
        web.loadUrl(UrlPolicy.HOME);
        // Even though the view has since moved to HOME, reload loads TRIP, the last app page
        // recorded, and the error panel goes away.
        click("重新加载");
        assertEquals(TRIP, shadowOf(web).getLastLoadedUrl());
        assertFalse(screen().contains("重新加载"));
        // A crashed renderer is reported as handled (true). The activity drops its WebView and
        // shows the paused panel, and that panel's reload button recreates the activity, which
        // starts again at HOME.
        assertTrue(client.onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertNull(activity.web);
        assertTrue(screen().contains("页面已暂停，请重新打开应用。"));
        click("重新加载");
        assertNotSame(activity, controller.get());
        assertEquals(UrlPolicy.HOME, shadowOf(controller.get().web).getLastLoadedUrl());
    }

    // Job 14
    @Test
    public void offlineBannerFollowsTheNetworkAndThePageIsTold() {
        start();
        assertFalse(screen().contains("网络已断开"));
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Null capabilities, followed by onLost on every registered callback, simulate losing the
        // network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onLost(connectivity.getActiveNetwork()));
        shadowOf(getMainLooper()).idle();
        assertTrue(screen().contains("网络已断开，已填写内容会保留。联网后重试。"));
        assertEquals("window.dispatchEvent(new Event('offline'))", shadowOf(web).getLastEvaluatedJavascript());
        // Start.prepare restores the network before the callbacks report it available again.
        Start.prepare();
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(connectivity.getActiveNetwork()));
        shadowOf(getMainLooper()).idle();
        assertFalse(screen().contains("网络已断开"));
        assertEquals("window.dispatchEvent(new Event('online'))", shadowOf(web).getLastEvaluatedJavascript());
    }

    // Job 15
    @Test
    @Config(qualifiers = "night")
    public void appearanceFollowsTheSystemOnStartAndOnChange() {
        start();
        // Foreign origins get no injected scripts. Under the night qualifier, the trusted origin's
        // script sets the dark scheme and the status bar takes the dark colour.
        assertEquals(List.of(), DeviceWebView.of(web).scripts("https://maps.example"));
        assertTrue(DeviceWebView.of(web).scripts(UrlPolicy.ORIGIN).get(0).contains("='dark'"));
        assertEquals(Color.rgb(13, 17, 27), activity.getWindow().getStatusBarColor());
        RuntimeEnvironment.setQualifiers("notnight");
        // After switching to day mode, the injected script is replaced rather than added, so there
        // is still one, and it now sets light. The same script is also run in the loaded page, so
        // the page changes without a reload.
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        List<String> scripts = DeviceWebView.of(web).scripts(UrlPolicy.ORIGIN);
        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0).contains("='light'"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("='light'"));
        assertEquals(Color.rgb(239, 243, 255), activity.getWindow().getStatusBarColor());
    }

    // Job 16
    @Test
    public void updateOfferedAfterReadyRebuiltOnAppearanceAndDownloadedInTheBrowser() throws Exception {
        // Publishes build 14, version 0.8.3, with release notes and a package of 3 × 1,048,576
        // bytes, which the offer shows as 3.0 MB.
        ReleaseServer.release(releases.getRoot().toPath(), "0.8.3", 14, "行程分享更快", new byte[3 * 1_048_576]);
        start();
        Start.open(activity);
        idle(1000);
        // The offer needs the page to be ready and the check to finish on another thread, hence
        // the await.
        await(MainActivityTest::showing);
        AlertDialog offered = dialog();
        assertEquals("发现新版本 0.8.3", shadowOf(offered).getTitle().toString());
        assertTrue(shadowOf(offered).getMessage().toString().startsWith("行程分享更快\n\n安装包 3.0 MB"));
        RuntimeEnvironment.setQualifiers("night");
        // A configuration change dismisses the open offer and shows a rebuilt one in the new
        // appearance.
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertFalse(offered.isShowing());
        assertTrue(showing());
        // Accepting the offer opens the build's download URL, derived from the version and code,
        // in the browser.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("https://trip-planner.example/downloads/android/0.8.3-14/trip-planner-android-0.8.3-14.apk", browsed());
    }

    @Test
    public void failedCheckRetriesAfterFiveMinutesAndLaterDefersThatBuild() throws Exception {
        // With no release published, the first check fails; three real seconds let it finish
        // without an offer.
        start();
        Start.open(activity);
        idle(1000);
        Thread.sleep(3000);
        shadowOf(getMainLooper()).idle();
        assertFalse(showing());
        // A release published after the failure is not picked up at once: a resume at four minutes
        // offers nothing, and a resume one minute later retries the check and offers the build.
        ReleaseServer.release(releases.getRoot().toPath(), "0.8.3", 14, "", new byte[1024]);
        idle(4 * 60_000);
        controller.pause().resume();
        Thread.sleep(1500);
        shadowOf(getMainLooper()).idle();
        assertFalse(showing());
        idle(60_000);
        controller.pause().resume();
        await(MainActivityTest::showing);
        // Because the notes are empty, the offer shows the default improvements text.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("体验改进与问题修复"));
        // Declining defers that build, and its code is stored as deferred_code in the app_updates
        // preferences.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(14, activity.getSharedPreferences("app_updates", Context.MODE_PRIVATE).getInt("deferred_code", 0));
    }

    // Job 17
    @Test
    public void lifecycleSavesAndRestoresThePagePausesAndReleases() {
        start();
        web.loadUrl(TRIP);
        DeviceWebView.of(web).load();
        Bundle state = new Bundle();
        // The full teardown in order: the WebView must be paused and destroyed, and every network
        // callback unregistered.
        controller.pause().saveInstanceState(state).stop().destroy();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        // A new activity built from the saved bundle restores its WebView at TRIP.
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        assertEquals(TRIP, controller.get().web.getUrl());
    }
}
