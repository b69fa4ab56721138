package renlador;

/**
 * Process-wide settings held in static fields; a setter changes the value for every later reader,
 * with no synchronization.
 */
public class AppPaths 
{
      
    private static String applicationContextUid = "1.2.840.10008.3.1.1.1";
    private static String implementationUid     = "1.3.6.1.4.1.18047.1.9999";
    private static String implementationVersion = "NLDICOMLIB";
    private static String implementationName    = "NLDICOMLIB";
    private static String implementationClassUid = "1.3.6.1.4.1.18047.1.9999.1";

    private static String extraInfo = "";


 
    /**
     * Parsing checks default to on; compression, explicit VR, verbose, debug and strict mode
     * default to off.
     */
    private static boolean validateTags = true;
    private static boolean strictParsing = true;
    private static boolean checkLengths = true;
 
    private static boolean allowNulls = true;
    private static boolean trimPadding = true;
    private static boolean ignoreCase = true;
    private static boolean compressed = false;
    /**
     * Not linked to DicomElement, which keeps its own explicit VR flag that starts as true.
     */
    private static boolean explicitVr = false;
    private static boolean logging = true;
    private static boolean verbose = false;
    private static boolean debugMode = false;
    private static boolean strictMode = false;
    private static boolean enableCache = true;
    private static boolean enableChecksum = true;
 
    // Getters & Setters
    public static String getImplementationUid() { return implementationUid; }
    public static String getImplementationVersion() { return implementationVersion; }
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
     * Setters store any value, null included, without validation.
     */
    public static void setImplementationUid(String value) { implementationUid = value; }
    public static void setImplementationVersion(String value) { implementationVersion = value; }
    public static void setImplementationName(String value) { implementationName = value; }
    public static void setImplementationClassUid(String value) { implementationClassUid = value; }
    public static void setExtraInfo(String value) { extraInfo = value; }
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
    
}
