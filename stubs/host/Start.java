// Stand-in for the device that hosts the app (Android, which no machine here has): starts the real
// MainActivity under Robolectric and does the device's part and no more: a WebView of major version
// 120, a browser app, the network up, the release server serving a newer build, the page that the
// app loads fetched through its own WebViewClient and the page's ready message posted as the
// packaged page posts it. Then it prints what the screen shows. Run: mvn test -Dtest=Start
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;


import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import com.zenrero.travel.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Path releases = Files.createTempDirectory("releases");
        ReleaseServer.release(releases, "0.8.3", 14, "行程分享更快，修复若干问题。", new byte[3 * 1024 * 1024]);
        ReleaseServer.serve(releases);
        prepare();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebResourceResponse page = open(activity);
        settle(3000);
        System.out.println("served: " + (page == null ? "nothing" : page.getStatusCode() + " " + page.getMimeType()));
        System.out.println(screen(activity));
    }

    /** The device: a WebView of major version 120, a browser app and the network up. */
    public static void prepare() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
                        .addCategory(Intent.CATEGORY_BROWSABLE), browser);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Only INTERNET is set, so the network never reports VALIDATED, which a connected device
        // network usually also reports; a check for VALIDATED sees no usable network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Loads the page that the app asked for and, when it was served, posts its ready message. */
    public static WebResourceResponse open(Activity activity) {
        WebView web = page(activity.getWindow().getDecorView());
        // Only what the app's client answers is served: when shouldInterceptRequest gives null, a
        // device fetches from the network, but here null comes back and nothing loads.
        WebResourceResponse response = DeviceWebView.of(web).load();
        if (response != null && response.getStatusCode() == 200) {
            Uri url = Uri.parse(web.getUrl());
            // No page script runs here: the ready message is posted as soon as any 200 answer
            // arrives, from the loaded URL's origin and as the main frame.
            DeviceWebView.of(web).post("{\"type\":\"ready\"}", url.getScheme() + "://" + url.getAuthority(), true);
        }
        return response;
    }

    /** Lets the main thread and the device's clock run for millis, as time passes on a device. */
    public static void settle(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    public static String screen(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("launch cover: ")
                .append(screen.findViewWithTag("zenrero-launch") == null ? "gone\n" : "shown\n");
        describe(screen, out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(shadowOf(dialog).getTitle()).append(" / ")
                    .append(shadowOf(dialog).getMessage()).append('\n');
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if ("zenrero-launch".equals(view.getTag())) return;
        if (view instanceof WebView web) {
            out.append("page: ").append(web.getUrl()).append('\n');
        } else if (view instanceof TextView text) {
            out.append(text instanceof Button ? "button: " : "text: ").append(text.getText()).append('\n');
        } else if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) describe(group.getChildAt(index), out);
        }
    }

    private static WebView page(View view) {
        if (view instanceof WebView web) return web;
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                WebView found = page(group.getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }
}
