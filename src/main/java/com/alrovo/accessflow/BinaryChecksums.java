package com.alrovo.accessflow;

/**
 * Binary checksums for integrity verification.
 * The placeholder value means no checksum is available and verification is skipped.
 */
public class BinaryChecksums {
    /**
     * All values equal the placeholder that verifyBinaryChecksum treats as "skip verification".
     */
    public static final String MACOS_ARM64 = "DEVELOPMENT_MODE_NO_CHECKSUM";
    public static final String MACOS_X64 = "DEVELOPMENT_MODE_NO_CHECKSUM";
    public static final String LINUX_X64 = "DEVELOPMENT_MODE_NO_CHECKSUM";
    public static final String WIN_X64 = "DEVELOPMENT_MODE_NO_CHECKSUM";
}
