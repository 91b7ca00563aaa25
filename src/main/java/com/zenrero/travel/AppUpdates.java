/*
 * Checks a remote release manifest for a newer build and offers it in a dialog. The lifecycle
 * calls (onReady, onResume, onPause, onAppearanceChanged, close) set flags that gate both the
 * lookup and the dialog. A lookup runs on one background thread and hands its result back to the
 * main thread, where every field is read and written. An offer passing shouldOffer stays in
 * pending until the user downloads or postpones it, so a dialog closed by a pause or a theme
 * change comes back. Postponements live in the given preferences, so they outlast the process.
 */
package com.zenrero.travel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

final class AppUpdates {
    private static final String MANIFEST_URL = UpdateInfo.MANIFEST_URL;
    /**
     * Wait after a failed lookup (5 minutes) and after a successful one (6 hours), both measured
     * on the elapsed-realtime clock of now().
     */
    private static final long RETRY_MS = 5 * 60_000L;
    private static final long CHECK_MS = 6 * 60 * 60_000L;
    /**
     * One manifest lookup, called on the worker thread; returning null means nothing to offer, and
     * any exception counts as a failed lookup.
     */
    interface Source {
        UpdateInfo fetch() throws Exception;
    }

    private final Activity activity;
    private final Source source;
    private final Consumer<String> download;
    private final SharedPreferences prefs;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Main-thread flags: ready and resumed gate checks and dialogs, checking keeps a second fetch
     * from starting while one is in flight, and closed stops all later work.
     */
    private boolean ready, resumed, checking, closed;
    /**
     * Elapsed-realtime deadline for the next fetch; it starts at 0, so the first eligible check
     * runs at once.
     */
    private long nextCheck;
    private UpdateInfo pending;
    private AlertDialog dialog;

    AppUpdates(Activity activity, Source source, Consumer<String> download,
               SharedPreferences prefs) {
        this.activity = activity;
        this.source = source;
        this.download = download;
        this.prefs = prefs;
    }

    void onReady() {
        ready = true;
        check();
    }

    void onResume() {
        resumed = true;
        showPending();
        // 返回应用时，若已到检查时间则重新拉取清单，有新版再展示安装引导。
        check();
    }

    void onPause() {
        resumed = false;
        dismiss();
    }

    void onAppearanceChanged() {
        dismiss();
        showPending();
    }

    void close() {
        // Queued results are dropped by removeCallbacksAndMessages, shutdownNow interrupts a
        // running fetch, and a result posted anyway is ignored by the closed test in the posted
        // block.
        closed = true;
        dismiss();
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }

    private void check() {
        if (closed || !ready || !resumed || checking || now() < nextCheck) return;
        checking = true;
        worker.execute(() -> {
            UpdateInfo result = null;
            boolean lookedUp = false;
            try {
                result = source.fetch();
                lookedUp = true;
            } catch (Exception ignored) {}
            // Copied into effectively final locals so the main-thread lambda can capture them.
            UpdateInfo info = result;
            boolean ok = lookedUp;
            main.post(() -> {
                if (closed) return;
                checking = false;
                // 成功后隔较长时间再查，失败则较快重试
                nextCheck = now() + (ok ? CHECK_MS : RETRY_MS);
                // A null info with ok true means a disabled manifest: nothing is offered, but the
                // long interval still applies.
                if (info == null) return;
                // Example: installed code 13, manifest code 14, device SDK at or above minSdk and
                // no live postponement of code 14, so the offer becomes pending.
                if (!info.shouldOffer(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT,
                        prefs.getInt("deferred_code", 0),
                        prefs.getLong("deferred_until", 0), System.currentTimeMillis())) return;
                pending = info;
                showPending();
            });
        });
    }

    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void defer(UpdateInfo info) {
        // Records which code was postponed and until when; only that code is held back for 24
        // hours, and a newer code is offered at once.
        prefs.edit().putInt("deferred_code", info.code)
                .putLong("deferred_until", System.currentTimeMillis() + 24L * 3_600_000)
                .apply();
        pending = null;
    }

    private void showPending() {
        // The dialog != null test stops a second dialog from stacking on the first, and the
        // activity checks avoid showing over a finishing or destroyed window.
        if (closed || !ready || !resumed || pending == null || dialog != null
                || activity.isFinishing() || activity.isDestroyed()) return;
        UpdateInfo info = pending;
        int mask = activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        boolean night = mask == Configuration.UI_MODE_NIGHT_YES;
        int theme = night ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert;
        // Locale.CHINA fixes the decimal point; for example, 15,728,640 bytes gives "15.0 MB".
        String size = String.format(Locale.CHINA, "%.1f MB", info.bytes / 1_048_576.0);
        String notes = info.notes.trim().isEmpty() ? "体验改进与问题修复" : info.notes;
        // Download clears pending so the offer is not shown again. Cancel (for example, back)
        // postpones like the negative button. A plain dismiss from onPause does neither, so the
        // offer returns on resume.
        dialog = new AlertDialog.Builder(activity, theme)
                .setTitle("发现新版本 " + info.version)
                .setMessage(notes + "\n\n安装包 " + size + "\n下载后按手机提示覆盖安装，无需卸载旧版。")
                .setPositiveButton("下载更新", (item, which) -> {
                    pending = null;
                    download.accept(info.url);
                })
                .setNegativeButton("稍后", (item, which) -> defer(info))
                .setOnCancelListener(item -> defer(info))
                .create();
        // The identity test stops a late dismiss callback from an old dialog clearing a newer one
        // opened by onAppearanceChanged.
        dialog.setOnDismissListener(item -> {
            if (dialog == item) dialog = null;
        });
        dialog.show();

        // The button colours are set after show() because the dialog's buttons exist only once it
        // has been shown.
        int accent = night ? Color.rgb(0x7B, 0xA9, 0xFF) : Color.rgb(0x25, 0x63, 0xEB);
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        positive.setTextColor(accent);
        negative.setTextColor(accent);
    }

    static UpdateInfo parse(String value) throws Exception {
        JSONObject json = new JSONObject(value);
        // Rejects a manifest meant for another schema, platform or application with an
        // IOException, which check() treats as a failed lookup.
        if (json.getInt("schema_version") != 1 || !"Android".equals(json.getString("platform"))
                || !BuildConfig.APPLICATION_ID.equals(json.getString("application_id"))) {
            throw new IOException("Wrong manifest");
        }
        if (!json.getBoolean("enabled")) return null;
        Object[] numbers = {json.get("version_code"), json.get("min_sdk"), json.get("bytes")};
        for (Object number : numbers) {
            // Each number must be 1 to 10 digits with no sign, fraction or leading zero; quoted
            // digits also pass because only the text form is tested, so 0, -5 and 1.5 fail.
            if (!number.toString().matches("[1-9][0-9]{0,9}")) {
                throw new IOException("Invalid number");
            }
        }
        // Ten digits can exceed int, so the version code is bounded before getInt; the UpdateInfo
        // constructor then checks size, hash and version and may throw IllegalArgumentException.
        if (json.getLong("version_code") > Integer.MAX_VALUE
                || json.getLong("min_sdk") > 100) {
            throw new IOException("Number outside supported range");
        }
        return new UpdateInfo(json.getInt("version_code"), json.getString("version"),
                json.getString("url"), json.getString("notes"),
                json.getLong("bytes"), json.getString("sha256"), json.getInt("min_sdk"));
    }

    static UpdateInfo fetchOfficial() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
        try {
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            // With redirects off, a 3xx response is not 200, so it fails as missing metadata.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("No update metadata");
            try (InputStream input = connection.getInputStream()) {
                return parse(readManifest(input));
            }
        } finally {
            connection.disconnect();
        }
    }

    static String readManifest(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The total may reach exactly 16,384 bytes; the read that would go past it fails
            // before anything more is buffered.
            if (output.size() + read > 16_384) throw new IOException("Manifest too large");
            output.write(buffer, 0, read);
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    private static long now() {
        // Elapsed realtime is used so that wall-clock changes cannot move the retry schedule.
        return SystemClock.elapsedRealtime();
    }
}
