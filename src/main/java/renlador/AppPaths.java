/*
 * Holds process-wide settings as static fields with static getters and setters, so every caller in
 * the JVM reads the same values and a setter changes what all later reads return. The settings
 * cover the identifiers of this implementation, the temporary folder, parsing and encoding flags,
 * and per-codec choices for late decode and raw file caching. No instance is needed, and each
 * setter stores its argument without any check.
 */
package renlador;

public class AppPaths 
{
      
    private static String applicationContextUid = "1.2.840.10008.3.1.1.1";
    /**
     * Root of generated UIDs, read only through uidPrefix.
     */
    private static String implementationUid     = "1.3.6.1.4.1.18047.1.9999";
    /**
     * Read by getImplementationVersionName and replaced by setImplementationVersionName; both
     * version and name start with the same default string.
     */
    private static String implementationVersion = "NLDICOMLIB";
    private static String implementationName    = "NLDICOMLIB";
    /**
     * Kept apart from the root: changing the root with setUidRoot leaves this class UID as it was.
     */
    private static String implementationClassUid = "1.3.6.1.4.1.18047.1.9999.1";

    /**
     * Starts empty and is returned as is; setExtraInfo stores any string, null included.
     */
    private static String extraInfo = "";
    /** Folder for the files made while running: raw image cache, PDF and MPEG files, SR thumbnails. */
    private static String tempDirectory = System.getProperty("java.io.tmpdir");


 
    /**
     * Parsing checks, all on by default; each has a matching is... getter and set... setter.
     */
    private static boolean validateTags = true;
    private static boolean strictParsing = true;
    private static boolean checkLengths = true;
 
    /**
     * Value handling flags: nulls allowed, padding trimmed and case ignored until a setter turns
     * them off.
     */
    private static boolean allowNulls = true;
    private static boolean trimPadding = true;
    private static boolean ignoreCase = true;
    /**
     * Encoding flags, both off by default, so isCompressed and isExplicitVr return false until
     * set.
     */
    private static boolean compressed = false;
    private static boolean explicitVr = false;
    private static boolean logging = true;
    private static boolean verbose = false;
    private static boolean debugMode = false;
    private static boolean strictMode = false;
    private static boolean enableCache = true;
    private static boolean enableChecksum = true;

    /**
     * Per codec: keep only the offsets of the pixel data and read it when a frame is decoded
     * (late decode), and keep decoded frames in raw files. JpegLs is the Jpeg2000Part2 group of
     * TransferSyntax, JpegLossless group B, JpegLossy group A.
     */
    private static boolean lateDecodeNative = false;
    /**
     * Setters keep the field names, such as setLateDecodeRle, while getters use codec names, such
     * as deferRle, so pairs are matched by field: setLateDecodeJpegLossless(true) makes
     * deferJpegGroupB() return true.
     */
    private static boolean lateDecodeRle = false;
    private static boolean lateDecodeJpeg2000 = false;
    private static boolean lateDecodeJpegLs = false;
    private static boolean lateDecodeJpegLossless = false;
    private static boolean lateDecodeJpegLossy = false;
    /**
     * These flags are read through the is...CacheEnabled getters: setUseRawFilesWithJpegLs(true)
     * makes isJpeg2000Part2CacheEnabled() true. All twelve per-codec flags start false, so every
     * defer... and cache getter returns false until set.
     */
    private static boolean useRawFilesWithNative = false;
    private static boolean useRawFilesWithRle = false;
    private static boolean useRawFilesWithJpeg2000 = false;
    private static boolean useRawFilesWithJpegLs = false;
    private static boolean useRawFilesWithJpegLossless = false;
    private static boolean useRawFilesWithJpegLossy = false;
 
    // Getters & Setters
    /**
     * Prefix of generated UIDs: the UID root and a dot.
     */
    public static String uidPrefix() { return implementationUid + "."; }
    public static String getImplementationVersionName() { return implementationVersion; }
    public static String getImplementationClassUid() { return implementationClassUid; }
    public static String getExtraInfo() { return extraInfo; }
    public static boolean isCompressed() { return compressed; }
    public static boolean isExplicitVr() { return explicitVr; }
    public static boolean isLogging() { return logging; }
    public static boolean isVerbose() { return verbose; }
    public static boolean isDebugMode() { return debugMode; }
    public static boolean isStrictMode() { return strictMode; }
    public static boolean isValidateTags() { return validateTags; }
    public static boolean isStrictParsing() { return strictParsing; }
    public static boolean isCheckLengths() { return checkLengths; }
    public static boolean isAllowNulls() { return allowNulls; }
    public static boolean isTrimPadding() { return trimPadding; }
    public static boolean isIgnoreCase() { return ignoreCase; }
    /**
     * Defaults to the java.io.tmpdir property as read once at class load; later changes to that
     * property are not seen unless setTempDirectory is called.
     */
    public static String getTempDirectory() { return tempDirectory; }
    public static boolean deferUncompressed() { return lateDecodeNative; }
    public static boolean deferRle() { return lateDecodeRle; }
    public static boolean deferJpeg2000() { return lateDecodeJpeg2000; }
    public static boolean deferJpeg2000Part2() { return lateDecodeJpegLs; }
    public static boolean deferJpegGroupB() { return lateDecodeJpegLossless; }
    public static boolean deferJpegGroupA() { return lateDecodeJpegLossy; }
    public static boolean isUncompressedCacheEnabled() { return useRawFilesWithNative; }
    public static boolean isRleCacheEnabled() { return useRawFilesWithRle; }
    public static boolean isJpeg2000CacheEnabled() { return useRawFilesWithJpeg2000; }
    public static boolean isJpeg2000Part2CacheEnabled() { return useRawFilesWithJpegLs; }
    public static boolean isJpegGroupBCacheEnabled() { return useRawFilesWithJpegLossless; }
    public static boolean isJpegGroupACacheEnabled() { return useRawFilesWithJpegLossy; }

    /**
     * Affects later uidPrefix calls: after setUidRoot("1.2.3"), uidPrefix() returns "1.2.3."; a
     * UID already built from the old prefix keeps it.
     */
    public static void setUidRoot(String value) { implementationUid = value; }
    /**
     * String setters store their argument as given, so the getters return exactly what was last
     * set.
     */
    public static void setImplementationVersionName(String value) { implementationVersion = value; }
    public static void setApplicationName(String value) { implementationName = value; }
    public static void setImplementationClassUid(String value) { implementationClassUid = value; }
    public static void setExtraInfo(String value) { extraInfo = value; }
    /**
     * Each boolean setter writes a static field, so the change holds for every later reader in the
     * JVM.
     */
    public static void setValidateTags(boolean value) { validateTags = value; }
    public static void setStrictParsing(boolean value) { strictParsing = value; }
    public static void setCheckLengths(boolean value) { checkLengths = value; }
    public static void setAllowNulls(boolean value) { allowNulls = value; }
    public static void setTrimPadding(boolean value) { trimPadding = value; }
    public static void setIgnoreCase(boolean value) { ignoreCase = value; }
    public static void setCompressed(boolean value) { compressed = value; }
    public static void setExplicitVr(boolean value) { explicitVr = value; }
    public static void setLogging(boolean value) { logging = value; }
    public static void setVerbose(boolean value) { verbose = value; }
    public static void setDebugMode(boolean value) { debugMode = value; }
    public static void setStrictMode(boolean value) { strictMode = value; }
    public static void setTempDirectory(String value) { tempDirectory = value; }
    public static void setLateDecodeNative(boolean value) { lateDecodeNative = value; }
    public static void setLateDecodeRle(boolean value) { lateDecodeRle = value; }
    public static void setLateDecodeJpeg2000(boolean value) { lateDecodeJpeg2000 = value; }
    public static void setLateDecodeJpegLs(boolean value) { lateDecodeJpegLs = value; }
    public static void setLateDecodeJpegLossless(boolean value) { lateDecodeJpegLossless = value; }
    public static void setLateDecodeJpegLossy(boolean value) { lateDecodeJpegLossy = value; }
    public static void setUseRawFilesWithNative(boolean value) { useRawFilesWithNative = value; }
    public static void setUseRawFilesWithRle(boolean value) { useRawFilesWithRle = value; }
    public static void setUseRawFilesWithJpeg2000(boolean value) { useRawFilesWithJpeg2000 = value; }
    public static void setUseRawFilesWithJpegLs(boolean value) { useRawFilesWithJpegLs = value; }
    public static void setUseRawFilesWithJpegLossless(boolean value) { useRawFilesWithJpegLossless = value; }
    public static void setUseRawFilesWithJpegLossy(boolean value) { useRawFilesWithJpegLossy = value; }
    
}
