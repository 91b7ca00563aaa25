// Stand-in for the device's WebView (a renderer, which no machine here has): a Robolectric shadow
// over ShadowWebView. It answers androidx.webkit's provider lookup (through
// org.chromium.support_lib_glue), keeps the page-message listener and the document-start scripts
// that the app installs with their origin rules, completes visual-state callbacks as a page that has
// drawn, and hands out print adapters for its view. No JavaScript runs: load() and post() do what
// the device and a page would.
package host;

import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    @RealObject private WebView view;
    private String[] listenerRules = {};
    private InvocationHandler listener;
    private final List<Script> scripts = new ArrayList<>();

    private record Script(String source, String[] rules) {
    }

    public static DeviceWebView of(WebView view) {
        return Shadow.extract(view);
    }

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        // Gives the test class path, where a device gives the loader of its WebView package;
        // androidx.webkit then finds the glue stub there.
        return DeviceWebView.class.getClassLoader();
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        // Completes on the next main-looper turn with nothing drawn, where a device waits until
        // the view's current state has been rendered.
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PageAdapter(view);
    }

    /** androidx.webkit's calls on this view's provider. */
    public Object provider(String method, Object[] args) {
        if (method.equals("addWebMessageListener")) {
            // Keeps only the last listener and ignores its object name in args[0], where a WebView
            // keeps one listener for each name.
            listenerRules = (String[]) args[1];
            listener = (InvocationHandler) args[2];
        } else if (method.equals("addDocumentStartJavaScript")) {
            Script script = new Script((String) args[0], (String[]) args[1]);
            scripts.add(script);
            return (InvocationHandler) (handler, call, values) -> scripts.remove(script);
        }
        return null;
    }

    /** The document-start scripts that a page of this origin gets. */
    public List<String> scripts(String origin) {
        List<String> found = new ArrayList<>();
        for (Script script : scripts) {
            if (allows(script.rules, origin)) found.add(script.source);
        }
        return found;
    }

    /** Posts a page message from a frame of origin; false when the listener's rules refuse it. */
    public boolean post(String data, String origin, boolean mainFrame) {
        if (listener == null || !allows(listenerRules, origin)) return false;
        InvocationHandler message = (handler, call, values) -> switch (call.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            default -> new String[0];
        };
        InvocationHandler reply = (handler, call, values) ->
                call.getName().equals("getOrCreatePeer") ? ((Callable<?>) values[0]).call() : null;
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener)
                .onPostMessage(view, message, Uri.parse(origin), mainFrame, reply);
        return true;
    }

    /**
     * Loads the last requested URL through the app's WebViewClient, as the device does; without a
     * network here, only what the client itself answers is served. Returns that answer.
     */
    public WebResourceResponse load() {
        String url = getLastLoadedUrl();
        WebViewClient client = getWebViewClient();
        WebResourceRequest request = request(url, "GET", true, false);
        client.onPageStarted(view, url, null);
        pushEntryToHistory(url);
        WebResourceResponse response = client.shouldInterceptRequest(view, request);
        if (response != null && response.getStatusCode() >= 400) client.onReceivedHttpError(view, request, response);
        client.onPageFinished(view, url);
        return response;
    }

    public static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static boolean allows(String[] rules, String origin) {
        return Arrays.asList(rules).contains("*") || Arrays.asList(rules).contains(origin);
    }

    /** A print adapter for one view; with no renderer here it lays out and writes nothing. */
    public static final class PageAdapter extends PrintDocumentAdapter {
        public final WebView view;

        PageAdapter(WebView view) {
            this.view = view;
        }

        @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                       CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
            // Layout and write always fail here, where a WebView's adapter lays out the rendered
            // page and writes it as a PDF.
            callback.onLayoutFailed("No renderer");
        }

        @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                      CancellationSignal cancel, WriteResultCallback callback) {
            callback.onWriteFailed("No renderer");
        }
    }
}
