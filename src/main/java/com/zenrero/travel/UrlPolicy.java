/*
 * Static URL and file-name checks built on java.net.URI, where any parse failure, including null
 * input, yields false.
 */
package com.zenrero.travel;

import java.net.URI;

public final class UrlPolicy {
    public static final String ORIGIN = "https://trip-planner.example";
    public static final String HOME = ORIGIN + "/travel/";
    public static final int MAX_EXPORT_BYTES = 20 * 1024 * 1024;

    public static boolean trustedOrigin(String value) {
        try {
            URI uri = new URI(value);
            // Port -1 means no explicit port, so only the default port and an explicit 443 pass.
            boolean allowedPort = uri.getPort() == -1 || uri.getPort() == 443;
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "trip-planner.example".equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null && allowedPort;
        } catch (Exception error) {
            return false;
        }
    }

    public static boolean appPage(String value) {
        if (!trustedOrigin(value)) return false;
        try {
            String path = new URI(value).getPath();
            // Accepts /travel, /travel/ or /t/ followed by exactly 8 ID characters; a backslash
            // anywhere in the raw string is refused.
            return ("/travel".equals(path) || "/travel/".equals(path)
                    || path.matches("/t/[A-Za-z0-9_-]{8}")) && !value.contains("\\");
        } catch (Exception error) {
            return false;
        }
    }

    public static boolean external(String value) {
        try {
            URI uri = new URI(value);
            // Any http or https URL with a host and no user info counts as external, including the
            // app's own origin.
            return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && uri.getRawUserInfo() == null;
        } catch (Exception error) {
            return false;
        }
    }

    public static String safeName(String value) {
        // Example: "../a:b.txt" becomes ".._a_b.txt", then leading dots are stripped, giving
        // "_a_b.txt".
        String base = value == null ? "" : value
                .replaceAll("[\\\\/\\p{Cntrl}:*?\"<>|]", "_")
                .replaceAll("^\\.+", "")
                .trim();
        if (base.isEmpty()) base = "17同游导出文件";
        // Keeps the last 120 characters so that an extension at the end survives truncation.
        if (base.length() > 120) base = base.substring(base.length() - 120);
        return base;
    }

    private UrlPolicy() {
    }
}
