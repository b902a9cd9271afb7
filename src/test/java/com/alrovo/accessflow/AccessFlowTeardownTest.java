/*
 * Drives the static teardown that turns recorded audits into report files. Tests record audits
 * keyed by URL and call finalizeReports with an optional key, a run name and an output directory,
 * then read back the files or the captured console output. The teardown keeps global state, so
 * reset runs before each test, and finalizing takes effect only once until the next reset. The
 * last test runs a nested test class through a new JUnit launcher, so the listener registered
 * through the service file finalizes on its own.
 */
package com.alrovo.accessflow;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.platform.launcher.core.LauncherFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;
import static org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder.request;

/**
 * Finalizing recorded audits into report files, by hand and through the registered listener.
 * Runs with CI=true (set in pom.xml): without an API key the upload is skipped after the files are
 * saved, and with one it fails, as the service cannot be reached here.
 */
class AccessFlowTeardownTest {

    @BeforeEach
    void reset() {
        AccessFlowTeardown.resetForTesting();
    }

    /**
     * Builds one image-alt rule with the given number of identical elements. A report made from it
     * should show that number as its issueCount; for example, audits(2) gives issueCount 2.
     */
    private static Map<String, Object> audits(int images) {
        List<Map<String, Object>> elements = Stream.generate(() -> Map.<String, Object>of("selector", "img", "html", "<img>"))
            .limit(images).collect(Collectors.toList());
        return Map.of("image-alt", Map.of("description", "Images need alt text.", "elements", elements));
    }

    private static List<String> reports(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // Files are sorted by path so the order of reports is stable, and the test expects the
            // first recorded URL's report to come first. The checked IOException is rewrapped
            // because this lambda cannot throw it.
            return files.sorted().map(file -> {
                try {
                    return Files.readString(file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.toList());
        }
    }

    @Test
    void writesOneReportPerAuditOnce(@TempDir Path dir) throws IOException {
        AccessFlowTeardown.recordAudit("https://one.test/", audits(2));
        AccessFlowTeardown.recordAudit("https://two.test/", audits(1));
        // The results subdirectory does not exist yet, so finalizeReports has to create it.
        Path out = dir.resolve("results");

        AccessFlowTeardown.finalizeReports(null, "run-1", out.toString());

        List<String> reports = reports(out);
        assertEquals(2, reports.size());
        assertTrue(reports.get(0).contains("\"url\": \"https://one.test/\"") && reports.get(0).contains("\"issueCount\": 2"));
        assertTrue(reports.get(1).contains("\"url\": \"https://two.test/\"") && reports.get(1).contains("\"issueCount\": 1"));
        assertTrue(AccessFlowTeardown.isFinalized());

        AccessFlowTeardown.recordAudit("https://three.test/", audits(1));
        // A second finalize in the same run is ignored: the third audit adds no file, and the
        // count stays at two.
        AccessFlowTeardown.finalizeReports(null, "run-1", out.toString());
        assertEquals(2, reports(out).size());
    }

    @Test
    void emptyRunIsFinalizedWithoutOutput(@TempDir Path dir) {
        Path out = dir.resolve("results");
        AccessFlowTeardown.finalizeReports(null, "run-1", out.toString());
        assertTrue(AccessFlowTeardown.isFinalized());
        // With nothing recorded, no output directory is created at all.
        assertFalse(Files.exists(out));
    }

    @Test
    void failedUploadIsNotReportedAsSuccess(@TempDir Path dir) {
        AccessFlowTeardown.recordAudit("https://one.test/", audits(1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        // Console output is captured to see which outcome finalizeReports printed. The finally
        // block restores the real streams even if finalizing throws, so later tests still print.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            // Any key makes it try the upload, which cannot reach the service here, so it must
            // print a failure rather than a success message.
            AccessFlowTeardown.finalizeReports("unverified-key", "run-1", dir.toString());
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        assertFalse(out.toString().contains("uploaded successfully"));
        assertTrue(err.toString().contains("Failed to upload report"));
    }

    @Test
    void listenerFinalizesWhenTheTestPlanEnds() throws IOException {
        // The nanoTime suffix keeps the URL unique, since test-results is a fixed relative
        // directory that may hold reports from earlier runs.
        String url = "https://listener.test/" + System.nanoTime();
        // The launcher creates the nested test instance itself, so the URL is passed through a
        // static field set beforehand.
        RecordingTest.url = url;

        // The listener is not handed in: the launcher finds it through META-INF/services.
        LauncherFactory.create().execute(request().selectors(selectClass(RecordingTest.class)).build());

        assertTrue(AccessFlowTeardown.isFinalized());
        // The report appears under the default test-results directory without finalizeReports
        // being called here, which shows the listener ran when the inner test plan ended.
        assertTrue(reports(Path.of("test-results")).stream().anyMatch(report -> report.contains(url)));
    }

    /** Run only by the launcher above: Surefire leaves nested classes out. */
    static class RecordingTest {
        static String url;

        @Test
        void recordsAnAudit() {
            AccessFlowTeardown.recordAudit(url, audits(1));
        }
    }
}
