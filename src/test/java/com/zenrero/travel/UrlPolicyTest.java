/*
 * Checks UrlPolicy's rules on fixed strings: which URLs belong to the trusted origin, which are
 * app pages, which are external links fit for the browser, and how export file names are made
 * safe.
 */
package com.zenrero.travel;

import static com.zenrero.travel.UrlPolicy.ORIGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 18
public class UrlPolicyTest {
    @Test
    public void trustedOriginIsHttpsOnTheAppHostAndPort443Only() {
        assertTrue(UrlPolicy.trustedOrigin(ORIGIN));
        // Scheme and host match case-insensitively, and an explicit :443 is the same origin.
        // Another port, user info, a longer host, a missing scheme, a space and null are all
        // refused.
        assertTrue(UrlPolicy.trustedOrigin("HTTPS://Trip-Planner.Example:443/t/x"));
        for (String other : new String[] {"http://trip-planner.example/", "https://trip-planner.example:8443/",
                "https://me@trip-planner.example/", "https://trip-planner.example.other/", "trip-planner.example", "https://a b", null}) {
            assertFalse(other, UrlPolicy.trustedOrigin(other));
        }
    }

    @Test
    public void appPageIsTheTravelHomeOrATripOfEightIdCharacters() {
        for (String page : new String[] {UrlPolicy.HOME, ORIGIN + "/travel", ORIGIN + "/t/aZ09_-xY?from=share#top"}) {
            assertTrue(page, UrlPolicy.appPage(page));
        }
        // Trip ids must be exactly eight characters, so 7 or 9 characters and a percent-encoded
        // slash fail, as do other paths on the origin and plain http.
        for (String other : new String[] {ORIGIN + "/t/ABCDEFG", ORIGIN + "/t/ABCDEFGHI", ORIGIN + "/t/ABCD%2FFGH",
                ORIGIN + "/travel/app.js", ORIGIN + "/", "http://trip-planner.example/travel/"}) {
            assertFalse(other, UrlPolicy.appPage(other));
        }
    }

    @Test
    public void externalIsAnHttpOrHttpsLinkWithAHostAndNoUserInfo() {
        assertTrue(UrlPolicy.external("http://maps.example/a"));
        assertTrue(UrlPolicy.external("HTTPS://maps.example"));
        for (String other : new String[] {"mailto:a@maps.example", "https:///path", "https://me@maps.example/", "javascript:alert(1)", "%"}) {
            assertFalse(other, UrlPolicy.external(other));
        }
    }

    @Test
    public void safeNameReplacesReservedCharactersStripsLeadingDotsAndKeepsTheTail() {
        // ../a.pdf becomes .._a.pdf once the slash is replaced, then loses its leading dots.
        assertEquals("_a.pdf", UrlPolicy.safeName("../a.pdf"));
        assertEquals("a_b_c_d_.pdf", UrlPolicy.safeName("a:b*c\\d\n.pdf"));
        assertEquals("17同游导出文件", UrlPolicy.safeName(null));
        // Null, or a name made only of dots, falls back to the default name.
        assertEquals("17同游导出文件", UrlPolicy.safeName("..."));
        // 204 characters are cut to 120 from the front, so the extension survives.
        String longName = UrlPolicy.safeName("x".repeat(200) + ".pdf");
        assertEquals(120, longName.length());
        assertTrue(longName.endsWith("x.pdf"));
    }
}
