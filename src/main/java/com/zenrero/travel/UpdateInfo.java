package com.zenrero.travel;

/**
 * Immutable, validated release metadata; the constructor throws IllegalArgumentException on bad
 * fields, so every instance is usable as it stands.
 */
final class UpdateInfo {
    static final String MANIFEST_URL =
            "https://trip-planner.example/downloads/android/latest.json";
    final int code;
    final String version;
    final String url;
    final String notes;
    final long bytes;
    final String sha256;
    final int minSdk;

    UpdateInfo(int code, String version, String url, String notes, long bytes,
               String sha256, int minSdk) {
        boolean validVersion = version != null
                && version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}");
        // Size must be from 1 byte to 200 MiB, minSdk from 26 to 100, and notes at most 2,000
        // characters.
        boolean validSize = bytes >= 1 && bytes <= 200 * 1024 * 1024;
        boolean validHash = sha256 != null && sha256.matches("[a-f0-9]{64}");
        boolean validSdk = minSdk >= 26 && minSdk <= 100;
        if (code < 1 || !validVersion || !validSize || !validHash
                || !validSdk || notes == null || notes.length() > 2000) {
            throw new IllegalArgumentException("Invalid release metadata");
        }
        // The URL must match exactly; for version 0.9.0 and code 14, the path must end
        // "0.9.0-14/trip-planner-android-0.9.0-14.apk".
        String expected = "https://trip-planner.example/downloads/android/" + version
                + "-" + code + "/trip-planner-android-" + version + "-" + code + ".apk";
        if (!expected.equals(url)) {
            throw new IllegalArgumentException("Invalid release URL");
        }
        this.code = code;
        this.version = version;
        this.url = url;
        this.notes = notes;
        this.bytes = bytes;
        this.sha256 = sha256;
        this.minSdk = minSdk;
    }

    boolean shouldOffer(int installedCode, int deviceSdk, int deferredCode,
                        long deferredUntil, long nowMillis) {
        // Example: with installed code 13, an offer of code 14 postponed until time T stays hidden
        // before T; code 15 shows at once.
        return code > installedCode && deviceSdk >= minSdk
                && (deferredCode != code || nowMillis >= deferredUntil);
    }
}
