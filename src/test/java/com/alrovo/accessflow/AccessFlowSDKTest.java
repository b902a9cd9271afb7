/*
 * Opens one Chromium page from a fixed executable path, loads an inline HTML page with five known
 * accessibility faults, and checks three things: what the SDK's audit finds, what report it builds
 * from that audit, and that it refuses to run without a verified key. The page is created once in
 * openPage and shared by every test, and closePage shuts the browser and Playwright down after all
 * of them. Two tests skip the key check by setting a private flag through reflection.
 */
package com.alrovo.accessflow;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Auditing a real page in Debian's Chromium and turning the audit into a report.
 */
class AccessFlowSDKTest {
    /**
     * Holds exactly the faults the tests count: two img tags with no alt attribute, one text input
     * with no label (the email input has one), one empty link and an html tag with no lang, five
     * in all.
     */
    private static final String PAGE = "<html><head><title>Shop</title></head><body>"
        + "<img src='a.png'><img src='b.png'><img src='c.png' alt='Logo'><img src='d.png' alt=''>"
        + "<input type='text' name='q'><label for='mail'>Mail</label><input id='mail' type='email'>"
        + "<a href='/home'></a><button>Send</button></body></html>";

    private static Playwright playwright;
    private static Browser browser;
    private static Page page;

    @BeforeAll
    static void openPage() {
        playwright = Playwright.create();
        browser = playwright.chromium().launch(new BrowserType.LaunchOptions()
            .setExecutablePath(Paths.get("/usr/bin/chromium")));
        page = browser.newPage();
        page.setContent(PAGE);
    }

    @AfterAll
    static void closePage() {
        browser.close();
        playwright.close();
    }

    /** Starts behind the licence check, as the test's own call: no key is made for it. */
    private static AccessFlowSDK verifiedSdk() throws ReflectiveOperationException {
        // A null key would make audit throw. Setting the private apiKeyVerified flag to true skips
        // that check, so these tests need no key or network. If the field is renamed, this lookup
        // throws NoSuchFieldException.
        AccessFlowSDK sdk = new AccessFlowSDK(page, null);
        Field verified = AccessFlowSDK.class.getDeclaredField("apiKeyVerified");
        verified.setAccessible(true);
        verified.setBoolean(sdk, true);
        return sdk;
    }

    private static int count(Map<String, Object> rules, String id, String field) {
        // Rule entries come back as untyped maps. The audit stores its findings as a list under
        // elements, and the report stores a number under count. So a List is measured by its size,
        // and anything else must be a Number or the cast throws.
        Object rule = ((Map<?, ?>) rules.get(id)).get(field);
        return rule instanceof List ? ((List<?>) rule).size() : ((Number) rule).intValue();
    }

    @Test
    void auditFindsThePageFaultsAndRecordsThem(@TempDir Path dir) throws Exception {
        // Recorded audits are shared static state, so this clears any left by other tests;
        // otherwise finalizeReports could write extra files and the count of one would fail.
        AccessFlowTeardown.resetForTesting();

        Map<String, Object> audits = verifiedSdk().audit();

        assertEquals(Set.of("image-alt", "form-label", "link-name", "html-lang"), audits.keySet());
        assertEquals(2, count(audits, "image-alt", "elements"));
        assertEquals(1, count(audits, "form-label", "elements"));
        assertEquals(1, count(audits, "link-name", "elements"));
        assertEquals(1, count(audits, "html-lang", "elements"));

        // A null key means no upload is tried. The single file shows that audit itself recorded
        // its result with the teardown.
        AccessFlowTeardown.finalizeReports(null, "audit", dir.toString());
        try (var files = Files.list(dir)) {
            assertEquals(1, files.count());
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void reportCountsTheAuditThroughTheCli() throws Exception {
        AccessFlowSDK sdk = verifiedSdk();

        Map<String, Object> report = sdk.generateReport(sdk.audit());

        assertEquals(page.url(), report.get("url"));
        // Five is the sum of the per-rule counts checked below: 2 + 1 + 1 + 1.
        assertEquals(5, ((Number) report.get("issueCount")).intValue());
        Map<String, Object> rules = (Map<String, Object>) report.get("rules");
        assertEquals(2, count(rules, "image-alt", "count"));
        assertEquals(1, count(rules, "form-label", "count"));
        assertEquals(1, count(rules, "link-name", "count"));
        assertEquals(1, count(rules, "html-lang", "count"));
    }

    @Test
    void auditStopsAtTheLicenceCheck() {
        // A new page leaves the shared one untouched and lets the last check see that a failed key
        // check adds nothing to the window.
        Page fresh = browser.newPage();
        RuntimeException missing = assertThrows(RuntimeException.class, () -> new AccessFlowSDK(fresh, null).audit());
        assertTrue(missing.getMessage().contains("API key is missing"));

        RuntimeException failed = assertThrows(RuntimeException.class, () -> new AccessFlowSDK(fresh, "some-key").audit());
        assertTrue(failed.getMessage().contains("API key verification failed"));
        // Neither failed call left an accessFlow object in the page, so the key check happens
        // before any script is added.
        assertEquals(false, fresh.evaluate("() => 'accessFlow' in window"));
    }
}
