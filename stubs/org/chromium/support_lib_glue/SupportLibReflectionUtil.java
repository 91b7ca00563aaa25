// Stand-in for the device WebView's support-library glue (part of the device, which no machine here
// has). androidx.webkit loads this class through WebView.getWebViewClassLoader(), which
// host.DeviceWebView points at the test class path; each WebView's calls go to its DeviceWebView.
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

import host.DeviceWebView;

public final class SupportLibReflectionUtil {
    public static InvocationHandler createWebViewProviderFactory() {
        return (factory, method, args) -> switch (method.getName()) {
            // Only these two features are reported, so androidx.webkit treats every other feature
            // as unsupported, unlike a device's glue.
            case "getSupportedFeatures" -> new String[] {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1"};
            case "createWebView" -> (InvocationHandler) (provider, call, values) ->
                    DeviceWebView.of((WebView) args[0]).provider(call.getName(), values);
            default -> null;
        };
    }

    private SupportLibReflectionUtil() {
    }
}
