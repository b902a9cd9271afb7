package com.alrovo.accessflow;

import com.google.gson.Gson;
import com.microsoft.playwright.Page;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * AccessFlowSDK - A Java SDK for auditing web pages using the AccessFlow engine
 */
public class AccessFlowSDK {
    private final Page page;
    private final String apiKey;
    private final String cliPath;
    private final String auditorJs;
    private final String auditorCss;
    /**
     * Set only after a 200 response; later audits on this instance skip the network call. A
     * failure is not cached, so the check runs again on the next audit.
     */
    private boolean apiKeyVerified = false;

    // Expected SHA-256 checksums of the bundled CLI binaries, kept in BinaryChecksums
    // The placeholder value skips verification
    private static final Map<String, String> BINARY_CHECKSUMS = Map.of(
        "aflow-core-macos-arm64", BinaryChecksums.MACOS_ARM64,
        "aflow-core-macos-x64", BinaryChecksums.MACOS_X64,
        "aflow-core-linux-x64", BinaryChecksums.LINUX_X64,
        "aflow-core-win-x64.exe", BinaryChecksums.WIN_X64
    );

    /**
     * Initialize the AccessFlowSDK with a Playwright page object
     * @param page Playwright Page object
     */
    public AccessFlowSDK(Page page) {
        // Null when the variable is unset. A missing key is not reported here but on the first
        // audit().
        this(page, System.getenv("ACCESSFLOW_SDK_API_KEY"));
    }

    /**
     * Initialize the AccessFlowSDK with a Playwright page object and API key
     * @param page Playwright Page object
     * @param apiKey API key
     */
    public AccessFlowSDK(Page page, String apiKey) {
        // The CLI binary is extracted and the assets are loaded eagerly, so a missing resource or
        // an unsupported platform makes the constructor throw.
        this.page = page;
        this.apiKey = apiKey;
        
        // Extract and get CLI binary path
        this.cliPath = extractAndGetCliPath();
        
        // Load auditor.js and auditor.css from resources
        this.auditorJs = loadResourceAsString("/assets/auditor.js");
        this.auditorCss = loadResourceAsString("/assets/auditor.css");
    }

    /**
     * Extract CLI binary from resources and return its path
     * @return Path to the extracted binary
     */
    private String extractAndGetCliPath() {
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        
        String binary;
        if (os.contains("mac")) {
            // Any arch containing "aarch64" or "arm" maps to arm64 and everything else to x64.
            // Linux and Windows always get the x64 binary.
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

        // The leading slash resolves the path from the classpath root, not from this class's
        // package.
        try (InputStream binaryStream = getClass().getResourceAsStream(resourcePath)) {
            if (binaryStream == null) {
                throw new RuntimeException("CLI binary not found in package: " + resourcePath);
            }

            // Copy the binary to a temp file that is removed on JVM exit
            Path tempFile = Files.createTempFile("aflow-core", os.contains("win") ? ".exe" : "");
            // This is registered before the copy, so the file is removed at exit even if the copy
            // fails.
            tempFile.toFile().deleteOnExit();
            // REPLACE_EXISTING is required because createTempFile already created an empty file;
            // without it the copy throws FileAlreadyExistsException.
            Files.copy(binaryStream, tempFile, StandardCopyOption.REPLACE_EXISTING);

            // CRITICAL SECURITY: Verify binary integrity before any use
            verifyBinaryChecksum(tempFile, binary);

            // Make executable on Unix-like systems
            if (!os.contains("win")) {
                // The boolean result is ignored.
                tempFile.toFile().setExecutable(true);
            }

            return tempFile.toString();

        } catch (IOException e) {
            throw new RuntimeException("Failed to extract CLI binary", e);
        }
    }

    /**
     * Verify binary integrity using SHA-256 checksum
     * CRITICAL SECURITY: Prevents tampered or malicious binaries from executing
     * @param binaryPath Path to the binary file
     * @param binaryName Name of the binary for checksum lookup
     * @throws SecurityException if checksum verification fails
     */
    private void verifyBinaryChecksum(Path binaryPath, String binaryName) {
        // Lookup is by file name, so the map keys must match the names built in
        // extractAndGetCliPath exactly.
        String expectedChecksum = BINARY_CHECKSUMS.get(binaryName);

        // Skip verification only in development mode (when placeholder is used)
        if (expectedChecksum == null || expectedChecksum.isEmpty() ||
            expectedChecksum.equals("DEVELOPMENT_MODE_NO_CHECKSUM")) {
            return;
        }

        String actualChecksum = computeSha256(binaryPath);

        // The computed hex is lowercase; comparing ignoring case lets the expected value be
        // written in upper case.
        if (!expectedChecksum.equalsIgnoreCase(actualChecksum)) {
            // Delete tampered binary immediately
            try {
                Files.deleteIfExists(binaryPath);
            } catch (IOException e) {
                // Best effort cleanup
            }
            throw new SecurityException(
                "AccessFlowSDK: Binary integrity check failed for " + binaryName + ". " +
                "Expected checksum: " + expectedChecksum + ", " +
                "Actual checksum: " + actualChecksum + ". " +
                "This may indicate a corrupted or tampered package. " +
                "Please reinstall the SDK from a trusted source."
            );
        }
    }

    /**
     * Compute SHA-256 checksum of a file
     * @param filePath Path to the file
     * @return Hex-encoded SHA-256 checksum
     */
    private String computeSha256(Path filePath) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream fis = Files.newInputStream(filePath)) {
                // Reads in 8 KiB chunks, so the whole binary is never held in memory.
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    digest.update(buffer, 0, bytesRead);
                }
            }
            byte[] hashBytes = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking with 0xff stops sign extension: byte -1 gives "ff", not "ffffffff".
                // Single digits are padded, so 0x0a gives "0a" and the result is always 64
                // characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 algorithm not available", e);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read binary for checksum verification", e);
        }
    }

    /**
     * Load resource file as string
     * @param resourcePath Resource path
     * @return File content as string
     */
    private String loadResourceAsString(String resourcePath) {
        try (InputStream stream = getClass().getResourceAsStream(resourcePath)) {
                if (stream == null) {
                    // Optional asset: auditor.css may not be present in the package; treat as empty CSS
                    if (resourcePath.contains("auditor.css")) {
                        return "";
                    }
                    throw new RuntimeException("Resource not found: " + resourcePath);
                }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load resource: " + resourcePath, e);
        }
    }

    /**
     * Enforce HTTPS for all API calls
     * @param urlString The URL to validate
     * @throws SecurityException if the URL is not HTTPS
     */
    private void enforceHttps(String urlString) {
        try {
            // Only the protocol is checked. A malformed URL is reported as a SecurityException,
            // not as an IOException.
            URL url = new URL(urlString);
            if (!"https".equalsIgnoreCase(url.getProtocol())) {
                throw new SecurityException(
                    "AccessFlowSDK: Security error - API calls must use HTTPS. " +
                    "Received URL with protocol: " + url.getProtocol() + ". " +
                    "This prevents API key transmission over insecure connections."
                );
            }
        } catch (MalformedURLException e) {
            throw new SecurityException("AccessFlowSDK: Invalid URL format: " + urlString, e);
        }
    }

    /**
     * Verify the API key against the AccessFlow endpoint
     * Called on first audit to ensure key is valid
     * @throws RuntimeException if API key verification fails
     */
    private void verifyApiKey() {
        if (apiKeyVerified) {
            return;
        }

        // This runs before the base URL check, so a missing key throws even when verification is
        // skipped.
        if (apiKey == null || apiKey.isEmpty()) {
            throw new RuntimeException(
                "AccessFlowSDK: API key is missing. Please set ACCESSFLOW_SDK_API_KEY in your environment or pass apiKey to the constructor."
            );
        }

        // Use compiled configuration from SdkConfig
        String baseUrl = SdkConfig.BASE_URL;
        // Basic auth is added only in non-production builds.
        String authString = SdkConfig.IS_PRODUCTION ? null : SdkConfig.DEV_AUTH;
        
        String authHeader = null;
        if (authString != null && !authString.isEmpty()) {
            authHeader = "Basic " + Base64.getEncoder().encodeToString(authString.getBytes(StandardCharsets.UTF_8));
        }

        // An empty base URL skips verification; apiKeyVerified stays false, so this path is taken
        // on every audit.
        if (baseUrl == null || baseUrl.isEmpty()) {
            return;
        }

        String verifyUrl = baseUrl + "/api/v6/sdk/verify-sdk-api-key";
        // Checked before any connection is opened, so the key header is never sent over a
        // non-HTTPS URL.
        enforceHttps(verifyUrl);

        try {
            URL url = new URL(verifyUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; AccessFlowSDK/1.0)");
            conn.setRequestProperty("x-api-key", this.apiKey);

            if (authHeader != null) {
                conn.setRequestProperty("Authorization", authHeader);
            }

            // 10 seconds each for connect and read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(false);

            // This call sends the request; everything before it only configures the connection.
            int responseCode = conn.getResponseCode();

            // Any status other than 200, including other 2xx codes, is treated as an invalid key.
            if (responseCode != 200) {
                StringBuilder errorText = new StringBuilder();
                // The error stream is null when the response has no body
                InputStream errorStream = conn.getErrorStream();
                if (errorStream != null) {
                    try (BufferedReader errorReader = new BufferedReader(
                            new InputStreamReader(errorStream, StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = errorReader.readLine()) != null) {
                            errorText.append(line);
                        }
                    }
                }
                // The message carries only the status code.
                throw new RuntimeException("AccessFlowSDK: invalid API key. HTTP " + responseCode);
            }

            this.apiKeyVerified = true;
            conn.disconnect();

        } catch (IOException e) {
            throw new RuntimeException("AccessFlowSDK: API key verification failed. " + e.getMessage(), e);
        }
    }

    /**
     * Run an accessibility audit on the given Playwright page
     * @return Audit results as a Map
     */
    public Map<String, Object> audit() {
        // Verify API key before proceeding
        verifyApiKey();

        // Inject CSS if available
        if (!auditorCss.isEmpty()) {
            try {
                // Failures are ignored, so an audit still runs without the styles.
                page.addStyleTag(new Page.AddStyleTagOptions().setContent(auditorCss));
            } catch (Exception e) {
                // It might fail if already injected or page is not ready, ignore silently
            }
        }

        // Inject JS unless the auditor is already present on the page
        page.evaluate("(code) => {"
            + "if (!window.accessFlow) {"
            + "const s = document.createElement('script');"
            + "s.textContent = code;"
            + "document.documentElement.appendChild(s);"
            + "}"
            + "}", auditorJs);

        // Collect the load-time audit results
        Object result = page.evaluate("() => window.accessFlow?.getLoadAudits()");

        Map<String, Object> auditResults;
        if (result == null) {
            auditResults = new HashMap<>();
        } else {
            // The JSON round trip turns the Playwright result into a plain Map; Gson turns JSON
            // numbers into Double.
            auditResults = new Gson().fromJson(new Gson().toJson(result), Map.class);
            if (auditResults == null) {
                auditResults = new HashMap<>();
            }
        }
        
        // Record the audit for teardown finalization
        AccessFlowTeardown.recordAudit(page.url(), auditResults);
        
        return auditResults;
    }

    /**
     * Generate a report from audit results
     * @param audits The audit results map
     * @return Generated report
     */
    public Map<String, Object> generateReport(Map<String, Object> audits) {
        // Defaults the export type to "json".
        return generateReport(audits, "json");
    }

    /**
     * Generate a report from audit results with specified output type
     * @param audits The audit results map
     * @param exportType The requested report type (currently not passed to the CLI)
     * @return Generated report
     */
    public Map<String, Object> generateReport(Map<String, Object> audits, String exportType) {
        Path tempFile = null;
        try {
            // Create a temporary file for audit results
            tempFile = Files.createTempFile("audit", ".json");
            // The CLI reads the audits from this file, not from stdin.
            Files.writeString(tempFile, new Gson().toJson(audits));

            // Run the CLI
            ProcessBuilder pb = new ProcessBuilder(
                cliPath,
                "process",
                "--file", tempFile.toString(),
                "--url", page.url()
            );

            Process process = pb.start();
            // Stderr is drained on its own thread, so a CLI that writes much to it cannot stall
            // while stdout is read to the end.
            CompletableFuture<String> errorOutput = CompletableFuture.supplyAsync(() -> {
                try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    return errorReader.lines().reduce("", (acc, line) -> acc + line);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            String output;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Lines are joined with no separator; stdout is read to the end before waitFor.
                output = reader.lines().reduce("", (acc, line) -> acc + line);
            }

            int exitCode = process.waitFor();
            if (exitCode != 0) {
                // Stderr is used only when the exit code is non-zero.
                String error = errorOutput.join();
                throw new RuntimeException("Failed to generate report: " + error);
            }

            // Gson returns null for empty output, so callers can receive null.
            return new Gson().fromJson(output, Map.class);
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("Error generating report", e);
        } finally {
            // Clean up temp file
            if (tempFile != null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (IOException ignored) {}
            }
        }
    }
}
