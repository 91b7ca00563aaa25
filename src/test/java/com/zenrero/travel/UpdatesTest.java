/*
 * Checks how update manifests are handled: parse turns manifest JSON into an UpdateInfo, returns
 * null, or rejects it, and the UpdateInfo constructor validates each field. shouldOffer decides
 * whether a build is offered, and readManifest caps how much of the body it reads. manifest builds
 * a valid manifest, and each test changes one field at a time.
 */
package com.zenrero.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;

public class UpdatesTest {
    private static final String URL = "https://trip-planner.example/downloads/android/0.8.3-14/trip-planner-android-0.8.3-14.apk";
    /**
     * 64 lowercase hex characters, the length of a hex SHA-256 digest; the uppercase form is
     * refused.
     */
    private static final String HASH = "ab".repeat(32);

    private static JSONObject manifest() throws Exception {
        return new JSONObject().put("schema_version", 1).put("platform", "Android")
                .put("application_id", "com.zenrero.travel").put("enabled", true).put("version_code", 14)
                .put("version", "0.8.3").put("url", URL).put("notes", "新功能").put("bytes", 1024)
                .put("sha256", HASH).put("min_sdk", 26);
    }

    private static UpdateInfo info(int code, String version, String url, String notes, long bytes, String hash, int minSdk) {
        return new UpdateInfo(code, version, url, notes, bytes, hash, minSdk);
    }

    @Test
    public void parseReadsAValidManifestAndGivesNullWhenUpdatesAreOff() throws Exception {
        UpdateInfo info = AppUpdates.parse(manifest().toString());
        assertEquals(14, info.code);
        assertEquals(URL, info.url);
        assertEquals(1024, info.bytes);
        // Turning enabled off gives null rather than an error.
        assertNull(AppUpdates.parse(manifest().put("enabled", false).toString()));
    }

    @Test
    public void parseRefusesAnotherSchemaPlatformOrPackageAndMalformedNumbers() throws Exception {
        // Each pair breaks one field: the schema, the platform, the package, a zero code, a
        // negative size, a min_sdk given as a string, a code past Integer.MAX_VALUE and a min_sdk
        // above 100. Each one gives IOException.
        Object[][] wrong = {{"schema_version", 2}, {"platform", "iOS"}, {"application_id", "com.other"},
                {"version_code", 0}, {"bytes", -1}, {"min_sdk", "026"},
                {"version_code", 2_147_483_648L}, {"min_sdk", 101}};
        for (Object[] field : wrong) {
            String value = manifest().put((String) field[0], field[1]).toString();
            assertThrows(value, IOException.class, () -> AppUpdates.parse(value));
        }
        // A fractional code is refused even though its value equals 14.
        String fraction = manifest().toString().replace("\"version_code\":14", "\"version_code\":14.0");
        assertThrows(IOException.class, () -> AppUpdates.parse(fraction));
        // A changed version no longer matches the URL derived from the version and the code, so
        // the constructor's IllegalArgumentException comes through instead of an IOException.
        assertThrows(IllegalArgumentException.class, () -> AppUpdates.parse(manifest().put("version", "0.8.4").toString()));
    }

    @Test
    public void updateInfoRefusesInvalidMetadataAndAnyUrlButTheDerivedOne() {
        // The limits themselves are accepted: notes of 2,000 characters, exactly 200 MiB and min
        // SDK 100.
        info(14, "0.8.3", URL, "n".repeat(2000), 200 * 1024 * 1024, HASH, 100);
        // Each breaks one rule: a zero code, a two-part version, any URL but the derived one,
        // notes of 2,001 characters or null, a size of 0 or one byte over 200 MiB, an uppercase
        // hash, and min SDK 25.
        Runnable[] invalid = {
            () -> info(0, "0.8.3", URL, "", 1, HASH, 26),
            () -> info(14, "0.8", URL, "", 1, HASH, 26),
            () -> info(14, "0.8.3", URL + "?", "", 1, HASH, 26),
            () -> info(14, "0.8.3", URL, "n".repeat(2001), 1, HASH, 26),
            () -> info(14, "0.8.3", URL, null, 1, HASH, 26),
            () -> info(14, "0.8.3", URL, "", 0, HASH, 26),
            () -> info(14, "0.8.3", URL, "", 200 * 1024 * 1024 + 1, HASH, 26),
            () -> info(14, "0.8.3", URL, "", 1, HASH.toUpperCase(), 26),
            () -> info(14, "0.8.3", URL, "", 1, HASH, 25),
        };
        for (Runnable call : invalid) assertThrows(IllegalArgumentException.class, call::run);
    }

    @Test
    public void shouldOfferOnlyANewerRunnableBuildThatIsNotDeferred() {
        UpdateInfo info = info(14, "0.8.3", URL, "", 1, HASH, 30);
        // As the assertions use them, the arguments are the installed code, the device SDK, the
        // deferred code, the deferred-until time and now. Build 14 is offered when it is newer,
        // the SDK reaches 30, and the deferral is either for another code or has run out (2,000 ≥
        // 2,000).
        assertTrue(info.shouldOffer(13, 30, 0, 0, 1_000));
        assertFalse(info.shouldOffer(14, 30, 0, 0, 1_000));
        assertFalse(info.shouldOffer(13, 29, 0, 0, 1_000));
        assertFalse(info.shouldOffer(13, 30, 14, 2_000, 1_000));
        assertTrue(info.shouldOffer(13, 30, 14, 2_000, 2_000));
        assertTrue(info.shouldOffer(13, 30, 13, 2_000, 1_000));
    }

    @Test
    public void readManifestStopsPast16KiB() throws Exception {
        // 16,384 bytes are read in full; one more byte throws.
        assertEquals(16_384, AppUpdates.readManifest(new ByteArrayInputStream(new byte[16_384])).length());
        assertThrows(IOException.class, () -> AppUpdates.readManifest(new ByteArrayInputStream(new byte[16_385])));
    }
}
