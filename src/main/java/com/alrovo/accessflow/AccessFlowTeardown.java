package com.alrovo.accessflow;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AccessFlowTeardown - Global teardown for AccessFlow
 * Finalizes all recorded audits and outputs to ./test-results directory
 */
public class AccessFlowTeardown {
    
    /**
     * Static and shared by all SDK instances in the JVM; the synchronized wrapper lets concurrent
     * audits add records.
     */
    private static final List<Map<String, Object>> auditRecords = Collections.synchronizedList(new ArrayList<>());
    /**
     * Once true, later finalizeReports calls do nothing until resetForTesting.
     */
    private static final AtomicBoolean alreadyFinalized = new AtomicBoolean(false);
    
    /**
     * Record an audit for later finalization
     * Called automatically by AccessFlowSDK after each audit
     * 
     * @param url The URL that was audited
     * @param audits The audit results
     */
    public static void recordAudit(String url, Map<String, Object> audits) {
        // The "url" and "audits" keys are read back in finalizeReports.
        Map<String, Object> record = new HashMap<>();
        record.put("url", url);
        record.put("audits", audits);
        auditRecords.add(record);
    }
    
    /**
     * Check if reports have been finalized
     * Useful for tests that want to verify finalization status
     * 
     * @return true if reports have been finalized
     */
    public static boolean isFinalized() {
        return alreadyFinalized.get();
    }
    
    /**
     * Reset finalization state for testing purposes
     * WARNING: Only use in tests
     */
    static void resetForTesting() {
        alreadyFinalized.set(false);
        auditRecords.clear();
    }
    
    /**
     * Finalize all recorded audits
     * Saves individual reports to ./test-results and uploads to dashboard in CI mode
     * This method can be called manually or via JUnit TestExecutionListener
     */
    public static void finalizeReports() {
        // No explicit key or run id, so both fall back to the environment.
        finalizeReports(null, null, "./test-results");
    }
    
    /**
     * Finalize all recorded audits with options
     * 
     * @param apiKey API key for dashboard export (overrides ACCESSFLOW_SDK_API_KEY env var)
     * @param runId Run identifier (defaults to CI-specific ID or timestamp)
     * @param outputDir Output directory
     */
    public static synchronized void finalizeReports(String apiKey, String runId, String outputDir) {
        // Check if already finalized
        if (alreadyFinalized.get()) {
            System.out.println("Reports already finalized - skipping duplicate finalization");
            return;
        }
        
        // With nothing recorded, the run is marked finalized without creating the output
        // directory.
        if (auditRecords.isEmpty()) {
            System.out.println("No audit records to finalize");
            alreadyFinalized.set(true);
            return;
        }
        
        // Ensure output directory exists
        try {
            // On failure this returns without marking the run finalized, so a later call can
            // retry.
            Files.createDirectories(Paths.get(outputDir));
        } catch (IOException e) {
            System.err.println("Failed to create output directory: " + e.getMessage());
            return;
        }
        
        // Detect CI environment
        // CI must equal "true", ignoring case; the other variables only need to be present.
        boolean isCI = "true".equalsIgnoreCase(System.getenv("CI")) ||
                      System.getenv("JENKINS_URL") != null ||
                      System.getenv("GITHUB_ACTIONS") != null ||
                      System.getenv("GITLAB_CI") != null ||
                      System.getenv("CIRCLECI") != null;
        
        // Generate run ID if not provided
        if (runId == null) {
            // Fallback order is GitHub, then GitLab, then CircleCI, then the fixed "ci-run".
            if (isCI) {
                runId = System.getenv("GITHUB_RUN_ID");
                if (runId == null) {
                    runId = System.getenv("CI_PIPELINE_ID");
                }
                if (runId == null) {
                    runId = System.getenv("CIRCLE_BUILD_NUM");
                }
                if (runId == null) {
                    runId = "ci-run";
                }
            } else {
                // Example: "local-1700000000000", milliseconds since the epoch.
                runId = "local-" + System.currentTimeMillis();
            }
        }
        
        // Get CLI binary path
        String cliPath = extractCliPath();
        
        // Record all audits
        System.out.println("Recording " + auditRecords.size() + " audit(s) to " + outputDir + "...");
        
        // A copy, as iterating the synchronized list itself throws when another thread records.
        for (Map<String, Object> record : new ArrayList<>(auditRecords)) {
            Path tempFile = null;
            try {
                tempFile = Files.createTempFile("audit", ".json");
                // Each record gets its own temp file. A failure is logged and the loop moves on to
                // the next record.
                Files.writeString(tempFile, new Gson().toJson(record.get("audits")));
                
                // Run CLI to record the audit
                ProcessBuilder pb = new ProcessBuilder(
                    cliPath,
                    "record",
                    "--id", runId,
                    "--file", tempFile.toString(),
                    "--url", (String) record.get("url"),
                    "--output", outputDir
                );
                // The output is not read, so it is discarded rather than left to fill a pipe.
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
                
                Process process = pb.start();
                // The exit code is not read.
                process.waitFor();
                
            } catch (Exception e) {
                System.err.println("Failed to record audit: " + e.getMessage());
            } finally {
                if (tempFile != null) {
                    try {
                        Files.deleteIfExists(tempFile);
                    } catch (IOException ignored) {}
                }
            }
        }
        
        // The count is the number of records attempted, not the number that succeeded.
        System.out.println("✓ Saved " + auditRecords.size() + " audit report(s) to " + outputDir + "/");
        
        // Upload to dashboard only in CI environment
        if (isCI) {
            // An explicit apiKey argument overrides the environment variable. An empty string is
            // not null and is passed through.
            String key = apiKey != null ? apiKey : System.getenv("ACCESSFLOW_SDK_API_KEY");
            if (key == null) {
                System.out.println("Warning: No API key provided - skipping upload to AccessFlow dashboard");
                // This early return still marks the run finalized and clears the records, matching
                // the normal end of the method.
                alreadyFinalized.set(true);
                auditRecords.clear();
                return;
            }
            
            System.out.println("CI environment detected - uploading to AccessFlow dashboard...");
            
            try {
                ProcessBuilder pb = new ProcessBuilder(
                    cliPath,
                    "finalize",
                    "--id", runId,
                    "--api-key", key,
                    "--output", outputDir
                );
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
                
                Process process = pb.start();
                int exitCode = process.waitFor();
                
                if (exitCode != 0) {
                    System.err.println("✗ Failed to upload report: CLI exited with code " + exitCode);
                } else {
                    System.out.println("✓ Report uploaded successfully to AccessFlow dashboard");
                }
            } catch (Exception e) {
                System.err.println("✗ Failed to upload report: " + e.getMessage());
            }
        } else {
            System.out.println("Local mode - reports saved for inspection (not uploaded to dashboard)");
        }
        
        alreadyFinalized.set(true);
        // Clearing after the flag is set means a later audit is recorded but not written until
        // resetForTesting.
        auditRecords.clear(); // Clear records after finalization
    }
    
    /**
     * Extract and get path to CLI binary from resources
     * @return Path to the extracted binary
     */
    private static String extractCliPath() {
        // Platform selection matches AccessFlowSDK; this copy gets no checksum check.
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        
        String binary;
        if (os.contains("mac")) {
            String archSuffix = (arch.contains("aarch64") || arch.contains("arm")) ? "arm64" : "x64";
            binary = "aflow-core-macos-" + archSuffix;
        } else if (os.contains("linux")) {
            binary = "aflow-core-linux-x64";
        } else if (os.contains("win")) {
            binary = "aflow-core-win-x64.exe";
        } else {
            throw new RuntimeException("Unsupported platform: " + os);
        }
        
        String resourcePath = "/bin/" + binary;

        try (InputStream binaryStream = AccessFlowTeardown.class.getResourceAsStream(resourcePath)) {
            if (binaryStream == null) {
                throw new RuntimeException("CLI binary not found in package: " + resourcePath);
            }

            // Copy the binary to a temp file that is removed on JVM exit
            Path tempFile = Files.createTempFile("aflow-core", os.contains("win") ? ".exe" : "");
            tempFile.toFile().deleteOnExit();
            Files.copy(binaryStream, tempFile, StandardCopyOption.REPLACE_EXISTING);

            // Make executable on Unix-like systems (best-effort)
            if (!os.contains("win")) {
                tempFile.toFile().setExecutable(true);
            }

            return tempFile.toString();

        } catch (IOException e) {
            throw new RuntimeException("Failed to extract CLI binary", e);
        }
    }
}
