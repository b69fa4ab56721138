/*
 * Holds the viewer's settings as public fields with built-in defaults, and fills them from two
 * sources: a burn-tool properties file read during construction, and an XML document read on
 * demand by load. load parses the file and hands the DOM to loadFromDocument, which walks optional
 * sections under a single UserSettings element, passing each field's current value as the fallback
 * and rebuilding the preset, printer, hanging-protocol and custom-button lists from their child
 * elements. saveDisplaySettings writes six display fields back under the same element names that
 * load reads. Pairs of static parse and format helpers convert between the integer codes kept in
 * fields and the words stored in XML. loadFromDocument formats a field before parsing it, so the
 * field's current code serves as the fallback. The three table models are created in the
 * constructor before anything is loaded, and loadFromDocument calls clear on them without a null
 * check.
 */
package imageviewer.printer;

import renlador.util.XmlUtils;
import imageviewer.ImageViewer;
import imageviewer.display.TilingLayout;
import imageviewer.hangingprotocol.HangingProtocol;
import imageviewer.hangingprotocol.HangingProtocolRule;
import imageviewer.hangingprotocol.HangingProtocolTableModel;
import imageviewer.presets.Preset;
import imageviewer.presets.PresetTableModel;
import imageviewer.util.AppInfo;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class holds all the settings relating to the viewer user interface and
 * behavior of the REClient application.
 */
public class ViewerSettings {

	// Reference to user interface and main application
	private ImageViewer imageViewer = null;

	/***************************************************************************
	 * Client environment settings
	 **************************************************************************/

	public boolean tileCacheEnabled     = false;
	public boolean tileCacheAutoSize    = false;
	public boolean checkJreVersion         = true;
	public boolean checkMaxMemory     = false;
	public boolean cacheCompressed      = false;
	public boolean cacheDiskBacked      = false;
	public int     tileCacheWidth       = 192;
	/**
	 * During load, a value containing a percent sign is converted to megabytes from the JVM's
	 * maximum heap instead of being read as a plain number.
	 */
	public int     tileCacheSizeMegabytes = 64;                 // Default tile cache size in Megabytes
	public String  tempFolder       = ""; 
	public String  defaultSuffix        = "";

	public String defaultPath = "";
	
	/**
	 * Free-text mode word; nothing in this class parses or loads it.
	 */
	public String lockMode = "disabled";
	public boolean enableLogOnConsole = false;
	public String singleInstanceBehavior = "disabled";
	public boolean autoExitOnStartup = false;
	public boolean enableClientAuthentication = false;
	public boolean reinstallClientSide = false;

	/***************************************************************************
	 * Load settings
	 **************************************************************************/

	// Hanging protocols settings
	public String protocolSelection = "askIfMany";
	/**
	 * Created by the constructor. It is cleared and refilled by loadFromDocument only when a
	 * HangingProtocols section is present and feature 16 is available.
	 */
	public HangingProtocolTableModel protocols = null;

	// Image loading
	public int     loadOrder        = 0;                     // 0 = all series first, 1 = first series first
	/**
	 * Kept as the raw word from the XML; it is not mapped to a code the way loadOrder is.
	 */
	public String  autoLoadOnStartup   = "allSeries";
	public String  defaultLoadUrl      = "http://";             // Default (initial) load URL
	public String  defaultLocalLoadPath = "";                   // Default (initial) local folder for load
	public String  autoPrependUrlPrefix = "";				    // URL prefix to be prepended automatically
	public String  autoAppendUrlSuffix = "";                    // URL suffix to be appended automatically
	public boolean firstLoadFlag       = false;
	public boolean secondLoadFlag      = false;
	public boolean thirdLoadFlag       = false;
	public boolean fourthLoadFlag      = false;
	public int     loadBehavior        = 1;                     // 1 = delete existing, 0 = add to existing
	public int     numOfDownloaderThreads    = 1;
	public boolean allowFileSetLoad    = true;
	public boolean allowLocalLoad      = true;
	public boolean allowUrlLoad        = true;
	public boolean autoLoadFirstSetOnStartup = false;
	public String  localDicomFolderPath = "";
	public String  prefetchedStudiesFolderPath = "";

	/***************************************************************************
	 * Advanced settings
	 **************************************************************************/

	// Decoding settings
	public boolean lateDecodeNative             = true;
	public boolean lateDecodeRle                = true;
	public boolean lateDecodeJpeg2000           = true;
	public boolean lateDecodeJpegLs             = true;
	public boolean lateDecodeJpegLossy          = true;
	public boolean lateDecodeJpegLossless       = true;

	public boolean useRawFilesWithNative        = false;
	public boolean useRawFilesWithRle           = false;
	public boolean useRawFilesWithJpeg2000      = true;
	public boolean useRawFilesWithJpegLs        = false;
	public boolean useRawFilesWithJpegLossy     = false;
	public boolean useRawFilesWithJpegLossless  = false;

	public boolean backgroundDecodeNative       = false;
	public boolean backgroundDecodeRle          = false;
	public boolean backgroundDecodeJpeg2000     = true;
	public boolean backgroundDecodeJpegLs       = false;
	public boolean backgroundDecodeJpegLossy    = false;
	public boolean backgroundDecodeJpegLossless = false;


	/***************************************************************************
	 * Export settings
	 **************************************************************************/

	// Export options: enable/disable each export type (DCM, JPG, PNG, J2K, AVI)
	public boolean enableExportDcmToLocal = true;
	public boolean enableExportJpg        = true;
	public boolean enableExportPng        = true;
	public boolean enableExportJ2k        = true;
	/**
	 * Loaded from the EnableExportAVI element.
	 */
	public boolean allowExportAvi        = true;
	public boolean enableCopyToClipboard  = true;

	// Export settings (DCM)
	public String  dcmExportSelection     = "SelStudy";
	public boolean dcmSavePsEnabled       = false;      // Save presentation states with images when exporting to disk
	public boolean dcmSaveKiEnabled       = false;      // Save key images when exporting to disk
	public boolean dcmStreamCompEnabled   = false;      // Use stream compression when exporting to disk
	public String  dcmExportPathname      = "";         // Export pathname for DCM files

	// Export settings (JPG)
	public String  exportSelection     = "SelImage";
	public int     jpgExportDpi           = 300;
	public int     exportQuality       = 80;
	public boolean jpgExportCropToVisible = false; 
	/**
	 * This field sits in the JPG group, but load fills it from J2KExportPathname.
	 */
	public String  j2kExportPathname      = "";

	// Export settings (J2K)
	public String  exportScope     = "SelImage";
	public String  exportCompression      = "Lossless";
	public int     j2kExportDpi           = 300;
	public int     exportCompressionLevel   = 5;
	public boolean j2kExportCropToVisible = false;    
	/**
	 * This field sits in the J2K group, but load fills it from JpgExportPathname.
	 */
	public String  jpgExportPathname      = "";

	// Export settings (PNG)
	public String  pngExportScope     = "SelImage";
	public int     pngExportDpi           = 300;
	public int     pngCompression   = 5;
	public String  pngExportPathname      = "";
	public boolean pngExportCropToVisible = false; 
	/**
	 * This field sits in the PNG group, but load fills it from AviExportPathname.
	 */
	public String  aviExportPathname      = "";

	// Export settings (AVI)
	public String  exportSeries     = "SelSeries";
	public int     aviQuality       = 80;
	public boolean aviExportCropToVisible = false;
	public boolean allowShareExport        = false;

	
	/***************************************************************************
	 * PC-based Burn settings
	 **************************************************************************/

	// Client burn settings
	public double  clientBurnCompVersion   = 0.00;        // Client burn required compatibility
	public String  cdViewerFolderPath      = "";          // Path of CD viewer and associated files
	public String  getBurnersAppPathname   = "";          // Where to find GetBurners application on local PC
	public String  burnFolderAppPathname   = "";          // Where to find BurnFolder application on local PC
	public String  burnAuxPathname         = "";
	public boolean firstBurnFlag           = true;
	public boolean secondBurnFlag          = true;
	public boolean thirdBurnFlag           = false;
	public boolean fourthBurnFlag          = false;
	public boolean fifthBurnFlag           = true;
	public String  burnOptionText          = "";
	public boolean enableClientBurning     = false;
	public boolean includeNonDcmRepsOnMedia = false;


	/***************************************************************************
	 * Display settings
	 **************************************************************************/

	// Configuration of toolbars: edge, row, index
	public int imageToolbarEdge   = 1;
	public int imageToolbarRow    = 1;
	public int imageToolbarIndex  = 0;
	public int navigToolbarEdge   = 1;
	public int navigToolbarRow    = 2;
	public int navigToolbarIndex  = 0;
	public int toolOptsToolbarEdge = 5;
	public int toolOptsToolbarRow  = 0;
	public int toolOptsToolbarIndex = 0;
	
	public boolean showToolOptsToolbar     = true;
	public boolean enableShowToolOpts      = true;
	public boolean showNavigationToolbar   = true;
	public boolean showImageInfo           = true;
	
	/**
	 * In XML these codes appear as the words nearest, bilinear and bicubic; any other word loads
	 * as 1.
	 */
	public int   interpolationMode         = 1;    // 0 = nearest, 1 = bilinear, 2 = bicubic
	public int   magnifierSize        = 150;  // Used for magnifier mode to 
	public float magnifierZoom       = 3.0f; // specify the default settings
	public String shutterShape             = "RECTANGULAR";
	/**
	 * Read from MonitorsConfiguration, but only when feature 32 is available; saveDisplaySettings
	 * writes it without that check.
	 */
	public String displayMode    = "mono";
	
	// Settings for multiple monitors
	public int mainWinDevIndexes[]         = { 0 }; // Main viewer windows
	public int findWinScreen             = 0;     // Find/Worklist window
	public int repWinScreen             = 0;

	/**
	 * This field and iconScale are among the six that saveDisplaySettings writes back.
	 */
	public String guiFontSize              = "small";
	public float iconScale           = 1.0f;

	/**
	 * Stored in XML by name, and only yellow, green, red, white and black have names. Any other
	 * color formats as "yellow" and therefore comes back as yellow.
	 */
	public Color overlayTextColor          = Color.YELLOW; // Specific value for text overlays
	public boolean overlayEnabledOnStartup = true;
	public boolean overlayAllowUserSelection = true;
	public boolean overlayShowImgPos       = false;
	public boolean overlayShowSliceLoc     = true;
	public boolean overlayShowSliceThick   = true;
	
	public boolean enableDisplayOpts          = true;
	/**
	 * Loaded from AnnotationsEnabledOnStartup.
	 */
	public boolean showAnnotations = true;  // Text graphic annotations
	public boolean orientMarkersEnabled        = true;  // Orientation markers
	public boolean showRulers               = false; // Rulers
	
	public boolean enableRefLinesOpts          = true;  // Enable/disable UI for reference lines
	public boolean showCurRefLine  = true;
	public boolean showFirstLastRefLines = false;
	public boolean showAllRefLines = false;
	
	public boolean showInNewFrame              = false;
	public boolean autoAutoWin                 = false; // Automatic window/level

	/**
	 * Loaded from ZoomApplyToAllPanelsEnabledOnStartup, while the next field comes from
	 * EnableZoomApplyToAllPanels.
	 */
	public boolean applyZoomToAllPanels = true;
	public boolean enableZoomApplyToAllPanels = false;
	public boolean autoSetDispModeOnStudyLoad = false;
	public boolean showTooltipsOnImages           = false;
	public boolean showMultiFramesAsSeparateViewSeries = true; // If True, show multi-frame images as separate view series
	public boolean showDiffTetraAsSeparateViewSeries = false;
	public boolean showOverlayGraphics = true;
	public boolean syncThumbSelWithImgSel = true;
	public boolean refreshImageOnUpdate = true;
	public boolean refreshOverlayOnUpdate = true;
	public boolean refreshAnnotationsOnUpdate = true;
	public boolean syncAnnotations = false;
	public boolean syncPrimaryGraphics = false;
	public boolean syncSecondaryGraphics = false;
	public boolean syncPan = false;
	public boolean threeDCursorEnabled = false;

	// Layout for main imaging panels
	public TilingLayout mainImagingPanelData = null;

	// Thumbnails settings
	public boolean thumbnailsFlag          = false;
	public int thumbnailsSize              = 80;
	public int thumbnailsType              = 0;
	public int maxPreviewImages     = 50; // Maximum number of thumbnail images per series
	public boolean showThumbnailsPanelOnStartup = true;
	public boolean showMetaInfo           = true;
	public boolean showPatientInfo        = true;
	public boolean showStudyInfo          = true;
	public boolean showSeriesInfo         = true;
	public boolean showEquipmentInfo          = true;
	public boolean showImageInfoTab          = true;
	public boolean showClinicalTrial  = false;
	
	public boolean useVolatileImages       = false;
	/**
	 * Loaded from the EnableTilingOnZoom element.
	 */
	public boolean zoomQuality      = true;
	public boolean enableExit              = true;
	/**
	 * Loaded from EnableCDReports, and showNonDicomButton from EnableNonDICOMFiles.
	 */
	public boolean showReportsButton         = true;
	public boolean showNonDicomButton     = false;
	public boolean enableHelp              = true;

	// Tool keyboard and mouse shortcut configuration
	public boolean enableLeftToolSel       = true;
	public boolean enableRightToolSel      = false;
	public boolean enableWheelToolSel      = false;
	/**
	 * Tools are named by plain strings. These three defaults match the fallbacks each hanging
	 * protocol uses for its own tool names.
	 */
	public String  leftMouseTool                = "SelectStack";
	public String  rightMouseTool               = "WindowLevel";
	public String  wheelMouseTool               = "SelectStack";

	// Tool display options
	public boolean extraToolsFlag          = false;
	public boolean measToolsEnabled         = true;
	public boolean annotToolsEnabled        = false;
	public boolean keyImagesEnabled     = true;
	public boolean resetEnabled             = true;
	public boolean enableSeries            = false;
	public boolean enableImage             = false;


	/***************************************************************************
	 * Contrast settings
	 **************************************************************************/

	public boolean applyContrastToSeries = true;
	public boolean applyToWholeSeriesContrOpsEnabled       = true;
	public boolean enablePseudoColoring               = false;
	public boolean enableInvert                       = true;
	public int     windowLevelSensitivity                = 0;
	/**
	 * Created by the constructor and rebuilt whenever a ContrastSettings section is loaded, even
	 * if that section lists no presets.
	 */
	public PresetTableModel windowLevelPresets        = null;
	public boolean enableResetContrast                = false;
	public boolean enableApplyToWholeSeriesContrOps   = false;

	/***************************************************************************
	 * Geometry settings
	 **************************************************************************/

	public boolean enableGeomOps                  = true;
	public boolean applyGeometryToSeries = true;
	public boolean enableResetGeom                = false;
	public boolean enableApplyToWholeSeriesGeom   = false;

	/***************************************************************************
	 * Enhancement settings
	 **************************************************************************/

	public boolean enableEnhancOps                  = false;
	public boolean applyEnhanceToSeries = true;
	public boolean enableResetEnhance               = false;
	public boolean enableApplyToWholeSeriesEnhance  = false;

	/***************************************************************************
	 * Measurement settings
	 **************************************************************************/

	public boolean measApplyToSeries = false;
	public boolean measCreateAnnot       = true;
	public boolean showMeasureValues  = true;
	/**
	 * Kept as the raw unit word from MeasUnitOnStartup.
	 */
	public String  measurementUnit                 = "cm";


	/***************************************************************************
	 * Annotation settings
	 **************************************************************************/

	public boolean applyToWholeSeriesAnnotEnabledOnStartup = false;
	public boolean ellipseFilled = false;
	public boolean rectangleFilled = false;
	public boolean polylineFilled = false;
	public boolean polylineClosed = false;
	public boolean interpolatedFilled = false;
	public boolean interpolatedClosed = false;
	public boolean freeHandFilled = false;
	public boolean freeHandClosed = false;
	public boolean textAnchorShown = false;


	/***************************************************************************
	 * Multi-frame settings
	 **************************************************************************/

	public boolean firstMultiFrameFlag   = false;
	public boolean secondMultiFrameFlag  = false;
	public boolean thirdMultiFrameFlag   = false;
	public boolean fourthMultiFrameFlag  = false;
	public boolean fifthMultiFrameFlag   = false;
	public boolean sixthMultiFrameFlag   = false;
	public boolean seventhMultiFrameFlag = false;
	public boolean eighthMultiFrameFlag  = false;
	public boolean autoSetFpsEnabled     = true;
	/**
	 * Loaded from AutoSetFpsOnSelect; autoSetFpsEnabled is not touched by load.
	 */
	public boolean autoSetFps    = true;  	
	public int     cineLoopMode          = 1;     // 0 = no loop, 1 = looping, 2 = sweeping
	public int     cineZoomMode          = 0;     // 0 = to fit, 1 = full size
	public int     cineSeriesMode        = 10;    // 10 = selected series, 11 = all series
	public int     cineBuffering         = 5;     // frames rendered ahead during cine playback


	/***************************************************************************
	 * Find settings
	 **************************************************************************/

	public boolean showFindFrameOnStartup          = false;
	public boolean showAccessionFilter       = true; // Search: Display Find search parameter "Accession Number"
	public boolean showRefPhysFilter      = true; // Search: Display Find search parameter "Referring Physician"
	public boolean showCallingAeFilter    = false;
	public boolean showCalledAeFilter     = false;
	public boolean showStudyDateTimeInTree     = true; // Display study date and time in patients and studies tree
	public boolean autoCloseFindFrame          = true;
	public boolean enableFind                  = true; // Enable Find frame
	public boolean extraFindFlag               = false;
	public boolean enableQueryByClick          = true;
	public boolean worklistEnabled           = false;
	public boolean enableWorklistStudiesPrefetch = false;
	public int     worklistAutoUpdatePeriod    = 0;    // Automatic worklist update period
	/**
	 * Loaded from the FindTreeViewType element as a plain word.
	 */
	public String  queryRetrieveLevel            = "StudyRoot";
	
	// Reporting settings
	public boolean enableReporting            = false;
	public boolean enableDictate              = false;
	public boolean enableTranscribe           = false;
	public boolean enableMarkAsVerified       = false;
	public boolean enableViewReport           = false;
	public boolean enableListenToReport       = false;

	public boolean enablePrint                = true;
	public boolean enableDicomPrint           = false;


	/***************************************************************************
	 * Print settings
	 **************************************************************************/

	public boolean printOptionFlag           = false;
	/**
	 * Stored by color name through parseColor and formatColor, so it has the same five-color limit
	 * as overlayTextColor.
	 */
	public Color   headerBackground      = Color.WHITE;
	public boolean headerEnabled          = false;
	public String  headerImagePath         = "";
	public int     headerImageHeight           = 10;
	public boolean headerTextEnabled         = true;
	public String  headerText                = "";
	public String  headerFontFamily          = "Dialog"; // Font.DIALOG
	public int     headerFontSize            = 12;
	public boolean headerFontBold            = false;
	public boolean headerFontItalic          = false;
	/**
	 * Unlike the named colors above, the header and footer text colors are read as separate Red,
	 * Green and Blue components.
	 */
	public Color   headerTextColor           = Color.BLACK;
	public boolean footerEnabled          = false;
	public String  footerImagePath         = "";
	public int     footerImageHeight           = 10;
	public boolean footerTextEnabled         = true;
	public String  footerText                = "";
	public String  footerFontFamily          = "Dialog";
	public int     footerFontSize            = 12;
	public boolean footerFontBold            = false;
	public boolean footerFontItalic          = false;
	public Color   footerTextColor           = Color.BLACK;
	
	public boolean printAuxImgEnabled        = false;
	public String  printAuxImgPathname       = "";
	public boolean printExtraImgEnabled      = false;
	public String  printExtraImgPathname     = "";
	public String  printerName                 = "";

	public float   printAreaX               = 0;
	public float   printAreaY               = 0;
	public float   printAreaWidth            = 1000;
	public float   printAreaHeight           = 1000;
	public int     printAreaUnits                  = 1000;
	public int     printCopies               = 3;
	public int     printOrientation            = 1;
	public int     printQuality              = 5;
	public String  printJobName              = "RemotEye Print Job";
	public int     printChromaticity           = 1;
	public int     printSides             = 0;
	
	public int     printMediaSize      = -1;
	public int     printMediaTray         = -1;
	
	/**
	 * Created by the constructor and rebuilt from DICOMPrinter elements whenever a PrintSettings
	 * section is loaded.
	 */
	public PrinterTableModel dicomPrinters = null;


	/***************************************************************************
	 * Navigation settings
	 **************************************************************************/

	public boolean enableFrameNavig               = false;
	public boolean enableImageSync                = true;
	public boolean enableSceneNavig               = false;
	public boolean enableSeriesNavig              = false;
	public boolean enableStudyNavig               = true;
	public boolean enablePatientNavig             = false;
	public boolean enableCineMode                 = true;


	/***************************************************************************
	 * Constructor
	 **************************************************************************/
	public ViewerSettings(ImageViewer imageViewer) {
		
		// The three table models must exist before any load, because loadFromDocument clears and
		// fills them directly. Only the properties file is read here; XML settings wait for an
		// explicit call to load.
		this.imageViewer = imageViewer;
		
		// Initialize lists of objects
		protocols = new HangingProtocolTableModel(this.imageViewer);
		dicomPrinters = new PrinterTableModel(this.imageViewer);
		windowLevelPresets = new PresetTableModel(this.imageViewer);
		
		// Runs last, so it fills the four burn fields over their declared defaults.
		loadPropertiesFile();
	}

	
	/***************************************************************************
	 * Loads viewer settings from a DOM document.
	 * @param srcDocument XML document to load from
	 * @return True if loading was successful.
	 */
	private boolean loadFromDocument(Document srcDocument) {

		// These scratch variables are reused by every section below. The custom-button, preset,
		// printer and protocol loops each reassign them before use.
		Node          current = null;
		NodeList      nodes   = null;
		String        name    = "";
		String        value   = "";
		
		// Exactly one UserSettings element is required. With none or with several, the method
		// returns false before any field changes.
		nodes   = srcDocument.getElementsByTagName("UserSettings");
		if(nodes.getLength() != 1) {
			return false;
		}
		Node userSettings = nodes.item(0); 

		// Load Client Environment settings
		Node clientEnvNode = XmlUtils.getChild(userSettings, "ClientEnvironmentSettings");
		// Each section is optional. A missing section leaves every field it covers, and any list
		// it would rebuild, as it was.
		if(clientEnvNode != null) {		
			// The current size is turned into text so that it can be passed as a fallback to a
			// string read, because the value may be either a number or a percentage.
			value = XmlUtils.getString(clientEnvNode, "TileCacheSizeMegabytes", ""+tileCacheSizeMegabytes);
			if((value != null) && (value.indexOf('%') >= 0)) {
				// An unusable percentage such as "abc%", "%30" or "150%" falls back to 30 percent.
				double percentage = parsePercent(value, 30);
				long maxMemory = Runtime.getRuntime().maxMemory();
				// The byte count is scaled by the percentage and converted to megabytes. For
				// example, a 512 MB heap at 30% gives 536870912 × 30 / 100 / 1048576 = 153.6.
				double finalValue = (double)maxMemory * percentage / 100.0 / 1048576.0;
				// The 0.5 rounds to the nearest megabyte, so 153.6 becomes 154. The result is
				// stored through imageViewer.settings rather than through this object's own field.
				imageViewer.settings.tileCacheSizeMegabytes = (int)(finalValue + 0.5);
			} else {
				// Without a percent sign the element is read again, this time as an integer.
				tileCacheSizeMegabytes = XmlUtils.getInt(clientEnvNode, "TileCacheSizeMegabytes", tileCacheSizeMegabytes);
			}
		}


		// Load LOAD settings
		Node loadNode = XmlUtils.getChild(userSettings, "LoadSettings");
		if(loadNode != null) {		
			// The current code is formatted to its word and then parsed back, so the fallback
			// keeps the present value. For example, 1 becomes "firstSeriesFirst" and then 1 again.
			loadOrder       = parseLoadingOrder(XmlUtils.getString(loadNode, "LoadingOrder", formatLoadingOrder(loadOrder)));
			autoLoadOnStartup  = XmlUtils.getString(loadNode, "AutoLoadOnStartup", autoLoadOnStartup);
			defaultLoadUrl     = XmlUtils.getString(loadNode, "DefaultLoadURL", defaultLoadUrl);
			defaultLocalLoadPath  = XmlUtils.getString(loadNode, "DefaultLocalLoadPath", defaultLocalLoadPath);
			autoPrependUrlPrefix = XmlUtils.getString(loadNode, "AutoPrependURLPrefix", autoPrependUrlPrefix);
			autoAppendUrlSuffix = XmlUtils.getString(loadNode, "AutoAppendURLSuffix", autoAppendUrlSuffix);
			// Unknown words parse as 1, so only "AddToExisting" yields 0.
			loadBehavior       = parseLoadBehavior(XmlUtils.getString(loadNode, "LoadBehavior", formatLoadBehavior(loadBehavior)));
			// Element names spell the encodings in upper case (RLE, JPEG2000, JPEGLS) while the
			// fields use camel case.
			lateDecodeNative            = XmlUtils.getBoolean(loadNode, "LateDecodeNative", lateDecodeNative);
			lateDecodeRle               = XmlUtils.getBoolean(loadNode, "LateDecodeRLE", lateDecodeRle);
			lateDecodeJpeg2000          = XmlUtils.getBoolean(loadNode, "LateDecodeJPEG2000", lateDecodeJpeg2000);
			lateDecodeJpegLs            = XmlUtils.getBoolean(loadNode, "LateDecodeJPEGLS", lateDecodeJpegLs);
			lateDecodeJpegLossy         = XmlUtils.getBoolean(loadNode, "LateDecodeJPEGLossy", lateDecodeJpegLossy);
			lateDecodeJpegLossless      = XmlUtils.getBoolean(loadNode, "LateDecodeJPEGLossless", lateDecodeJpegLossless);
			useRawFilesWithNative       = XmlUtils.getBoolean(loadNode, "UseRawFilesWithNative", useRawFilesWithNative);
			useRawFilesWithRle          = XmlUtils.getBoolean(loadNode, "UseRawFilesWithRLE", useRawFilesWithRle);
			useRawFilesWithJpeg2000     = XmlUtils.getBoolean(loadNode, "UseRawFilesWithJPEG2000", useRawFilesWithJpeg2000);
			useRawFilesWithJpegLs       = XmlUtils.getBoolean(loadNode, "UseRawFilesWithJPEGLS", useRawFilesWithJpegLs);
			useRawFilesWithJpegLossy    = XmlUtils.getBoolean(loadNode, "UseRawFilesWithJPEGLossy", useRawFilesWithJpegLossy);
			useRawFilesWithJpegLossless = XmlUtils.getBoolean(loadNode, "UseRawFilesWithJPEGLossless", useRawFilesWithJpegLossless);
			backgroundDecodeNative      = XmlUtils.getBoolean(loadNode, "BackgroundDecodeNative", backgroundDecodeNative);
			backgroundDecodeRle         = XmlUtils.getBoolean(loadNode, "BackgroundDecodeRLE", backgroundDecodeRle);
			backgroundDecodeJpeg2000    = XmlUtils.getBoolean(loadNode, "BackgroundDecodeJPEG2000", backgroundDecodeJpeg2000);
			backgroundDecodeJpegLs      = XmlUtils.getBoolean(loadNode, "BackgroundDecodeJPEGLS", backgroundDecodeJpegLs);
			backgroundDecodeJpegLossy   = XmlUtils.getBoolean(loadNode, "BackgroundDecodeJPEGLossy", backgroundDecodeJpegLossy);
			backgroundDecodeJpegLossless = XmlUtils.getBoolean(loadNode, "BackgroundDecodeJPEGLossless", backgroundDecodeJpegLossless);
		}


		// Load EXPORT settings
		Node exportNode = XmlUtils.getChild(userSettings, "ExportSettings");
		if(exportNode != null) {
			enableExportDcmToLocal  = XmlUtils.getBoolean(exportNode, "EnableExportDCMToLocal", enableExportDcmToLocal);
			enableExportJpg       = XmlUtils.getBoolean(exportNode, "EnableExportJPG", enableExportJpg);
			enableExportPng       = XmlUtils.getBoolean(exportNode, "EnableExportPNG", enableExportPng);
			enableExportJ2k       = XmlUtils.getBoolean(exportNode, "EnableExportJ2K", enableExportJ2k);
			// The AVI flag is the only one in this group whose field name starts with allow.
			allowExportAvi       = XmlUtils.getBoolean(exportNode, "EnableExportAVI", allowExportAvi);
			enableCopyToClipboard   = XmlUtils.getBoolean(exportNode, "EnableCopyToClipboard", enableCopyToClipboard);

			dcmExportSelection = XmlUtils.getString(exportNode, "DcmExportSelection", dcmExportSelection);
			dcmSavePsEnabled = XmlUtils.getBoolean(exportNode, "DcmSavePSEnabled", dcmSavePsEnabled);
			dcmSaveKiEnabled = XmlUtils.getBoolean(exportNode, "DcmSaveKIEnabled", dcmSaveKiEnabled);
			dcmStreamCompEnabled  = XmlUtils.getBoolean(exportNode, "DcmStreamCompEnabled", dcmStreamCompEnabled);
			dcmExportPathname = XmlUtils.getString(exportNode, "DcmExportPathname", dcmExportPathname);

			// From here on, each export format's fields are read from Jpg-, J2K-, Png- or
			// Avi-prefixed elements in the same ExportSettings section.
			exportSelection = XmlUtils.getString(exportNode, "JpgExportSelection", exportSelection);
			jpgExportDpi = XmlUtils.getInt(exportNode, "JpgExportDpi", jpgExportDpi);
			exportQuality = XmlUtils.getInt(exportNode, "JpgExportQuality", exportQuality);
			jpgExportPathname = XmlUtils.getString(exportNode, "JpgExportPathname", jpgExportPathname);
			jpgExportCropToVisible = XmlUtils.getBoolean(exportNode, "JpgExportCropToVisiblePortion", jpgExportCropToVisible);

			// exportCompression holds the compression type word, and exportCompressionLevel holds
			// the numeric level read from J2KExportCompression.
			exportScope = XmlUtils.getString(exportNode, "J2KExportSelection", exportScope);
			exportCompression   = XmlUtils.getString(exportNode, "J2KExportCompType", exportCompression);
			j2kExportDpi   = XmlUtils.getInt(exportNode, "J2KExportDpi", j2kExportDpi);
			exportCompressionLevel  = XmlUtils.getInt(exportNode, "J2KExportCompression", exportCompressionLevel);
			j2kExportPathname = XmlUtils.getString(exportNode, "J2KExportPathname", j2kExportPathname);
			j2kExportCropToVisible = XmlUtils.getBoolean(exportNode, "J2KExportCropToVisiblePortion", j2kExportCropToVisible);

			pngExportScope = XmlUtils.getString(exportNode, "PngExportSelection", pngExportScope);
			pngExportDpi = XmlUtils.getInt(exportNode, "PngExportDpi", pngExportDpi);
			pngCompression = XmlUtils.getInt(exportNode, "PngExportCompression", pngCompression);
			pngExportPathname = XmlUtils.getString(exportNode, "PngExportPathname", pngExportPathname);
			pngExportCropToVisible = XmlUtils.getBoolean(exportNode, "PngExportCropToVisiblePortion", pngExportCropToVisible);

			exportSeries = XmlUtils.getString(exportNode, "AviExportSelection", exportSeries);
			aviQuality = XmlUtils.getInt(exportNode, "AviExportQuality", aviQuality);
			aviExportPathname = XmlUtils.getString(exportNode, "AviExportPathname", aviExportPathname);
			aviExportCropToVisible = XmlUtils.getBoolean(exportNode, "AviExportCropToVisiblePortion", aviExportCropToVisible);
		}


		// Load DISPLAY settings
		Node displayNode = XmlUtils.getChild(userSettings, "DisplaySettings");
		if(displayNode != null) {		
			// Parse custom toolbar buttons (if any)
			imageViewer.appConfig.customButtonLabels.removeAllElements();
			// The three button vectors are emptied whenever DisplaySettings is present, even if it
			// has no CustomToolbarButtons child, so any earlier buttons are dropped.
			imageViewer.appConfig.customButtonActionUrls.removeAllElements();
			imageViewer.appConfig.customButtonIconUrls.removeAllElements();
			Node btnsNode = XmlUtils.getChild(displayNode, "CustomToolbarButtons");
			// The three vectors are parallel. Each Button element adds exactly one entry to each,
			// so index i describes the same button in all three.
			if(btnsNode != null) {
				nodes = btnsNode.getChildNodes();
				for(int i = 0; i < nodes.getLength(); i++) {
					current = nodes.item(i);
					name = current.getNodeName();
					// Text nodes and unrelated elements between the buttons are skipped.
					if(!name.equals("Button")) {
						continue;
					}
					// name and value are reused here to hold the button's label and action URL.
					name  = XmlUtils.getString(current, "Label", "");
					value = XmlUtils.getString(current, "ActionURL", "");
					String vb = XmlUtils.getString(current, "IconURL", "");
					imageViewer.appConfig.customButtonLabels.addElement(name);
					imageViewer.appConfig.customButtonActionUrls.addElement(value);
					// A missing or empty icon still adds an empty string, which keeps the icon
					// vector the same length as the other two.
					if((vb != null) && (vb.length() > 0)) {
						imageViewer.appConfig.customButtonIconUrls.addElement(vb);
					} else {
						imageViewer.appConfig.customButtonIconUrls.addElement("");
					}
				}
			}
			
			imageToolbarEdge      = XmlUtils.getInt(displayNode, "ImageToolbarEdge", imageToolbarEdge);
			imageToolbarRow       = XmlUtils.getInt(displayNode, "ImageToolbarRow", imageToolbarRow);
			imageToolbarIndex     = XmlUtils.getInt(displayNode, "ImageToolbarIndex", imageToolbarIndex);
			navigToolbarEdge      = XmlUtils.getInt(displayNode, "NavigToolbarEdge", navigToolbarEdge);
			navigToolbarRow       = XmlUtils.getInt(displayNode, "NavigToolbarRow", navigToolbarRow);
			navigToolbarIndex     = XmlUtils.getInt(displayNode, "NavigToolbarIndex", navigToolbarIndex);
			toolOptsToolbarEdge    = XmlUtils.getInt(displayNode, "ToolOptsToolbarEdge", toolOptsToolbarEdge);
			toolOptsToolbarRow     = XmlUtils.getInt(displayNode, "ToolOptsToolbarRow", toolOptsToolbarRow);
			toolOptsToolbarIndex   = XmlUtils.getInt(displayNode, "ToolOptsToolbarIndex", toolOptsToolbarIndex);
			showToolOptsToolbar     = XmlUtils.getBoolean(displayNode, "ShowToolOptsToolbar", showToolOptsToolbar);
			enableShowToolOpts      = XmlUtils.getBoolean(displayNode, "EnableShowToolOpts", enableShowToolOpts);
			showNavigationToolbar  = XmlUtils.getBoolean(displayNode, "ShowNavigationToolbar", showNavigationToolbar);
			showImageInfo          = XmlUtils.getBoolean(displayNode, "ShowImageInfo", showImageInfo);
			// Unknown words such as "cubic" load as bilinear, code 1.
			interpolationMode      = parseZoomInterpolation(XmlUtils.getString(displayNode, "ZoomInterpolation", formatZoomInterpolation(interpolationMode)));
			magnifierSize     = XmlUtils.getInt(displayNode, "MagnifierPixelSize", magnifierSize);
			magnifierZoom    = XmlUtils.getFloat(displayNode, "MagnifierZoomFactor", magnifierZoom);
			shutterShape           = XmlUtils.getString(displayNode, "ShutterShape", shutterShape);
			
			// The four multi-monitor values are read only when feature 32 is available; otherwise
			// they keep their current values.
			if(AppInfo.hasFeature(32)) {
				displayMode       = XmlUtils.getString(displayNode, "MonitorsConfiguration", displayMode);
				// A list with any bad entry, such as "0, 1" with a space or "0,x", parses to an
				// empty array rather than to the entries that did parse.
				mainWinDevIndexes       = parseIntArray(XmlUtils.getString(displayNode, "MainWinDevIndexes", formatIntArray(mainWinDevIndexes)));
				findWinScreen         = XmlUtils.getInt(displayNode, "FindWinDevIndex", findWinScreen);
				repWinScreen         = XmlUtils.getInt(displayNode, "RepWinsDevIndex", repWinScreen);
			}
			
			guiFontSize          = XmlUtils.getString(displayNode, "GuiFontSize", guiFontSize);
			iconScale      = XmlUtils.getFloat(displayNode, "IconsZoomFactor", iconScale);
			
			// A word that is not one of the five known color names loads as yellow.
			overlayTextColor      = parseColor(XmlUtils.getString(displayNode, "OverlayTextColor", formatColor(overlayTextColor)));
			overlayEnabledOnStartup        = XmlUtils.getBoolean(displayNode, "OverlayEnabledOnStartup", overlayEnabledOnStartup);
			overlayAllowUserSelection = XmlUtils.getBoolean(displayNode, "OverlayAllowUserSelection", overlayAllowUserSelection);
			overlayShowImgPos     = XmlUtils.getBoolean(displayNode, "OverlayShowImgPos", overlayShowImgPos);
			overlayShowSliceLoc   = XmlUtils.getBoolean(displayNode, "OverlayShowSliceLoc", overlayShowSliceLoc);
			overlayShowSliceThick = XmlUtils.getBoolean(displayNode, "OverlayShowSliceThick", overlayShowSliceThick);
			
			enableDisplayOpts        = XmlUtils.getBoolean(displayNode, "EnableDisplayOpts", enableDisplayOpts);
			showAnnotations = XmlUtils.getBoolean(displayNode, "AnnotationsEnabledOnStartup", showAnnotations);
			orientMarkersEnabled = XmlUtils.getBoolean(displayNode, "OrientMarkersEnabled", orientMarkersEnabled);
			showRulers      = XmlUtils.getBoolean(displayNode, "RulersEnabled", showRulers);
			
			// This element name starts with a lowercase letter, unlike the elements around it, so
			// a file must spell it exactly that way.
			enableRefLinesOpts   = XmlUtils.getBoolean(displayNode, "enableRefLinesOpts", enableRefLinesOpts);
			showCurRefLine        = XmlUtils.getBoolean(displayNode, "CurRefLineEnabledOnStartup", showCurRefLine);
			showFirstLastRefLines = XmlUtils.getBoolean(displayNode, "FirstLastRefLinesEnabledOnStartup", showFirstLastRefLines);
			showAllRefLines       = XmlUtils.getBoolean(displayNode, "AllRefLinesEnabledOnStartup", showAllRefLines);
			
			showInNewFrame = XmlUtils.getBoolean(displayNode, "ShowInNewFrame", showInNewFrame);
			autoAutoWin       = XmlUtils.getBoolean(displayNode, "AutoAutoWin", autoAutoWin);
			
			applyZoomToAllPanels = XmlUtils.getBoolean(displayNode, "ZoomApplyToAllPanelsEnabledOnStartup", applyZoomToAllPanels);
			enableZoomApplyToAllPanels = XmlUtils.getBoolean(displayNode, "EnableZoomApplyToAllPanels", enableZoomApplyToAllPanels);
			autoSetDispModeOnStudyLoad = XmlUtils.getBoolean(displayNode, "AutoSetDispModeOnStudyLoad", autoSetDispModeOnStudyLoad);
			
			showTooltipsOnImages             = XmlUtils.getBoolean(displayNode, "ShowTooltipsOnImages", showTooltipsOnImages);
			
			showMultiFramesAsSeparateViewSeries = XmlUtils.getBoolean(displayNode, "ShowMultiFramesAsSeparateViewSeries", showMultiFramesAsSeparateViewSeries);
			showDiffTetraAsSeparateViewSeries = XmlUtils.getBoolean(displayNode, "ShowDiffTETRAsSeparateViewSeries", showDiffTetraAsSeparateViewSeries);
			
			Node dispNode = XmlUtils.getChild(displayNode, "MainImagingPanelData");
			if(dispNode != null) {
				// A fresh layout object replaces any previous one each time this child is present;
				// when it is absent, the previous layout, or null, is kept.
				mainImagingPanelData = new TilingLayout(imageViewer);
				mainImagingPanelData.loadFromXml((Element)dispNode);
			}
			
			// ThumbnailsSize and ThumbnailsType are read as raw integers, without validation.
			thumbnailsSize      = XmlUtils.getInt(displayNode, "ThumbnailsSize", thumbnailsSize);
			thumbnailsType      = XmlUtils.getInt(displayNode, "ThumbnailsType", thumbnailsType);
			maxPreviewImages = XmlUtils.getInt(displayNode, "MaxThumbImagesPerSeries", maxPreviewImages);
			
			showThumbnailsPanelOnStartup = XmlUtils.getBoolean(displayNode, "ShowThumbnailsPanelOnStartup", showThumbnailsPanelOnStartup);
			
			showMetaInfo = XmlUtils.getBoolean(displayNode, "ShowMetaInfoPanel", showMetaInfo);
			showPatientInfo = XmlUtils.getBoolean(displayNode, "ShowPatientInfoPanel", showPatientInfo);
			showStudyInfo = XmlUtils.getBoolean(displayNode, "ShowStudyInfoPanel", showStudyInfo);
			showSeriesInfo = XmlUtils.getBoolean(displayNode, "ShowSeriesInfoPanel", showSeriesInfo);
			showEquipmentInfo = XmlUtils.getBoolean(displayNode, "ShowEquipInfoPanel", showEquipmentInfo);
			showImageInfoTab = XmlUtils.getBoolean(displayNode, "ShowImageInfoPanel", showImageInfoTab);
			showClinicalTrial = XmlUtils.getBoolean(displayNode, "ShowClinicalTrialInfoPanel", showClinicalTrial);
	
			useVolatileImages       = XmlUtils.getBoolean(displayNode, "UseVolatileImages", useVolatileImages);
			// The remaining display flags in this section map to element names that differ from
			// the field names: EnableTilingOnZoom, EnableCDReports and EnableNonDICOMFiles.
			zoomQuality       = XmlUtils.getBoolean(displayNode, "EnableTilingOnZoom", zoomQuality);
			enableExit       = XmlUtils.getBoolean(displayNode, "EnableExit", enableExit);
			showReportsButton       = XmlUtils.getBoolean(displayNode, "EnableCDReports", showReportsButton);
			showNonDicomButton       = XmlUtils.getBoolean(displayNode, "EnableNonDICOMFiles", showNonDicomButton);
			enableHelp  = XmlUtils.getBoolean(displayNode, "EnableHelp", enableHelp);
		}

		
		// Load TOOLS settings
		Node toolsNode = XmlUtils.getChild(userSettings, "ToolsSettings");
		// The three tool names are taken as given, without checking them against a list of known
		// tools.
		if(toolsNode != null) {		
			enableLeftToolSel        = XmlUtils.getBoolean(toolsNode, "EnableLeftToolSel", enableLeftToolSel);
			enableRightToolSel       = XmlUtils.getBoolean(toolsNode, "EnableRightToolSel", enableRightToolSel);
			enableWheelToolSel       = XmlUtils.getBoolean(toolsNode, "EnableWheelToolSel", enableWheelToolSel);
			leftMouseTool      = XmlUtils.getString(toolsNode, "LeftTool", leftMouseTool);
			rightMouseTool     = XmlUtils.getString(toolsNode, "RightTool", rightMouseTool);
			wheelMouseTool     = XmlUtils.getString(toolsNode, "WheelTool", wheelMouseTool);
			measToolsEnabled     = XmlUtils.getBoolean(toolsNode, "EnableMeasTools", measToolsEnabled);
			annotToolsEnabled   = XmlUtils.getBoolean(toolsNode, "EnableAnnotTools", annotToolsEnabled);
			keyImagesEnabled  = XmlUtils.getBoolean(toolsNode, "EnableViewKeyImages", keyImagesEnabled);
			resetEnabled         = XmlUtils.getBoolean(toolsNode, "EnableReset", resetEnabled);
			enableSeries        = XmlUtils.getBoolean(toolsNode, "EnableSeries", enableSeries);
			enableImage         = XmlUtils.getBoolean(toolsNode, "EnableImage", enableImage);
		}

		
		// Load CONTRAST settings
		Node contrastNode = XmlUtils.getChild(userSettings, "ContrastSettings");
		if(contrastNode != null) {		
			
			// The ApplyToWholeSeriesEnabledOnStartup element is read here as the contrast version;
			// the other sections read an element of the same name into their own fields.
			applyContrastToSeries = XmlUtils.getBoolean(contrastNode, "ApplyToWholeSeriesEnabledOnStartup", applyContrastToSeries);
			applyToWholeSeriesContrOpsEnabled = XmlUtils.getBoolean(contrastNode, "ApplyToWholeSeriesOpsEnabled", applyToWholeSeriesContrOpsEnabled);
			
			enablePseudoColoring         = XmlUtils.getBoolean(contrastNode, "EnablePseudoColoring", enablePseudoColoring);
			enableInvert         = XmlUtils.getBoolean(contrastNode, "EnableInvert", enableInvert);
			windowLevelSensitivity      = XmlUtils.getInt(contrastNode, "WinLevelSensitivity", windowLevelSensitivity);
			
			// The preset table is emptied as soon as the section exists, so a ContrastSettings
			// section without WindowLevelPresets leaves no presets.
			windowLevelPresets.clear();
			Node presetsNode = XmlUtils.getChild(contrastNode, "WindowLevelPresets");
			if(presetsNode != null) {
				nodes = presetsNode.getChildNodes();
				for(int i = 0; i < nodes.getLength(); i++) {
					current = nodes.item(i);
					name = current.getNodeName();
					if(!name.equals("WindowLevelPreset")) {
						continue;
					}
					// Modality comes from an XML attribute on the preset element, while the other
					// preset values come from child elements.
					String modal = XmlUtils.getAttribute(current, "Modality", "");
					String text = XmlUtils.getString(current, "Description", "");
					int ww = XmlUtils.getInt(current, "WindowWidth", -1);
					int wc = XmlUtils.getInt(current, "WindowCenter", -1);
					// A preset is kept only when both values are present and non-negative. For
					// example, WindowWidth 1500 with WindowCenter -600 is skipped, as is a preset
					// missing either element, because the fallback is -1.
					if((ww >= 0) && (wc >= 0)) {
						Preset pres = new Preset(text, ww, wc);
						pres.setModality(modal);
						windowLevelPresets.addPreset(pres);
					}
				}
			}

			enableResetContrast       = XmlUtils.getBoolean(contrastNode, "EnableResetContrast", enableResetContrast);
			enableApplyToWholeSeriesContrOps = XmlUtils.getBoolean(contrastNode, "EnableApplyToWholeSeriesContrOps", enableApplyToWholeSeriesContrOps);
		}

		
		// Load GEOMETRY settings
		Node geometryNode = XmlUtils.getChild(userSettings, "GeometrySettings");
		// Geometry, enhancement and measurement sections each hold their own flags, even though
		// the element names repeat across sections.
		if(geometryNode != null) {		
			
			enableGeomOps         		  = XmlUtils.getBoolean(geometryNode, "EnableGeomOps", enableGeomOps);
			applyGeometryToSeries = XmlUtils.getBoolean(geometryNode, "ApplyToWholeSeriesEnabledOnStartup", applyGeometryToSeries);
			
			enableResetGeom        = XmlUtils.getBoolean(geometryNode, "EnableResetGeom", enableResetGeom);
			enableApplyToWholeSeriesGeom = XmlUtils.getBoolean(geometryNode, "EnableApplyToWholeSeriesGeom", enableApplyToWholeSeriesGeom);
		}


		// Load ENHANCEMENT settings
		Node enhancementNode = XmlUtils.getChild(userSettings, "EnhancementSettings");
		if(enhancementNode != null) {		
			
			enableEnhancOps         		  = XmlUtils.getBoolean(enhancementNode, "EnableEnhancOps", enableEnhancOps);
			applyEnhanceToSeries = XmlUtils.getBoolean(enhancementNode, "ApplyToWholeSeriesEnabledOnStartup", applyEnhanceToSeries);
			
			enableResetEnhance        = XmlUtils.getBoolean(enhancementNode, "EnableResetEnhance", enableResetEnhance);
			enableApplyToWholeSeriesEnhance = XmlUtils.getBoolean(enhancementNode, "EnableApplyToWholeSeriesEnhance", enableApplyToWholeSeriesEnhance); 
		}


		// Load MEASUREMENT settings
		Node measurementNode = XmlUtils.getChild(userSettings, "MeasurementSettings");
		if(measurementNode != null) {		
			measApplyToSeries = XmlUtils.getBoolean(measurementNode, "ApplyToWholeSeriesEnabledOnStartup", measApplyToSeries);
			measCreateAnnot = XmlUtils.getBoolean(measurementNode, "CreateAnnotEnabledOnStartup", measCreateAnnot);
			showMeasureValues = XmlUtils.getBoolean(measurementNode, "ShowOnScreenMeasEnabledOnStartup", showMeasureValues);
			measurementUnit = XmlUtils.getString(measurementNode, "MeasUnitOnStartup", measurementUnit);
		}


		// Load ANNOTATION settings
		Node annotationsNode = XmlUtils.getChild(userSettings, "AnnotationSettings");
		// Only the whole-series flag is loaded here; the fill and closed flags for shapes keep
		// their declared defaults.
		if(annotationsNode != null) {		
			applyToWholeSeriesAnnotEnabledOnStartup = XmlUtils.getBoolean(annotationsNode, "ApplyToWholeSeriesEnabledOnStartup", applyToWholeSeriesAnnotEnabledOnStartup);
		}


		// Load MULTI-FRAME settings
		Node multiframeNode = XmlUtils.getChild(userSettings, "MultiFrameSettings");
		if(multiframeNode != null) {		
			autoSetFps   = XmlUtils.getBoolean(multiframeNode, "AutoSetFpsOnSelect", autoSetFps);	
			// Current codes are formatted first, so that each mode's fallback word matches its
			// present value; name and value are reused as scratch strings.
			name = formatLoopMode(cineLoopMode);
			value = formatZoomMode(cineZoomMode);
			String val = formatSeriesMode(cineSeriesMode);
			// Unknown loop words load as 1 (looping), unknown zoom words as 0 (ToFit) and unknown
			// series words as 10 (SelSeries).
			cineLoopMode = parseLoopMode(XmlUtils.getString(multiframeNode, "PlayLoopModeOnStartup", name));
			cineZoomMode = parseZoomMode(XmlUtils.getString(multiframeNode, "PlayZoomModeOnStartup", value));
			cineSeriesMode = parseSeriesMode(XmlUtils.getString(multiframeNode, "PlaySeriesModeOnStartup", val));
		}


		// Load FIND settings
		Node findNode = XmlUtils.getChild(userSettings, "FindWorklistSettings");
		// worklistEnabled and enableWorklistStudiesPrefetch are not read from this section.
		if(findNode != null) {
			showFindFrameOnStartup      = XmlUtils.getBoolean(findNode, "ShowFindFrameOnStartup", showFindFrameOnStartup);	
			showAccessionFilter   = XmlUtils.getBoolean(findNode, "ShowAccNumSearchParam", showAccessionFilter);
			showRefPhysFilter   = XmlUtils.getBoolean(findNode, "ShowRefPhysSearchParam", showRefPhysFilter);
			showCallingAeFilter = XmlUtils.getBoolean(findNode, "ShowCallingAESearchParam", showCallingAeFilter);
			showCalledAeFilter = XmlUtils.getBoolean(findNode, "ShowCalledAESearchParam", showCalledAeFilter);			
			showStudyDateTimeInTree          = XmlUtils.getBoolean(findNode, "ShowStudyDateTimeInTree", showStudyDateTimeInTree);
			autoCloseFindFrame            = XmlUtils.getBoolean(findNode, "AutoCloseFindFrame", autoCloseFindFrame);	
			enableFind              = XmlUtils.getBoolean(findNode, "EnableFind", enableFind);	
			enableQueryByClick      = XmlUtils.getBoolean(findNode, "EnableQueryByClick", enableQueryByClick);	
			worklistAutoUpdatePeriod = XmlUtils.getInt(findNode, "WorklistAutoUpdatePeriod", worklistAutoUpdatePeriod);
			// Kept as the raw FindTreeViewType word, without mapping it to a code.
			queryRetrieveLevel = XmlUtils.getString(findNode, "FindTreeViewType", queryRetrieveLevel);
		}
		

		// Load REPORTING settings
		Node reportingNode = XmlUtils.getChild(userSettings, "ReportingSettings");
		// Each reporting flag is read independently; enableReporting does not gate the others
		// here.
		if(reportingNode != null) {
			enableReporting            = XmlUtils.getBoolean(reportingNode, "EnableReporting", enableReporting);	
			enableDictate              = XmlUtils.getBoolean(reportingNode, "EnableDictate", enableDictate);	
			enableTranscribe           = XmlUtils.getBoolean(reportingNode, "EnableTranscribe", enableTranscribe);	
			enableMarkAsVerified       = XmlUtils.getBoolean(reportingNode, "EnableMarkAsVerified", enableMarkAsVerified);	
			enableViewReport           = XmlUtils.getBoolean(reportingNode, "EnableViewReport", enableViewReport);	
			enableListenToReport       = XmlUtils.getBoolean(reportingNode, "EnableListenToReport", enableListenToReport);	
		}

		
		// Load Imaging Navigation settings
		Node imgNavigNode = XmlUtils.getChild(userSettings, "ImageNavigSettings");
		// The image-navigation flags are read independently; none gates another during loading.
		if(imgNavigNode != null) {
			enableFrameNavig        = XmlUtils.getBoolean(imgNavigNode, "EnableFrameNavig", enableFrameNavig);	
			enableImageSync        	= XmlUtils.getBoolean(imgNavigNode, "EnableImageSync", enableImageSync);	
			enableSceneNavig        = XmlUtils.getBoolean(imgNavigNode, "EnableSceneNavig", enableSceneNavig);	
			enableSeriesNavig       = XmlUtils.getBoolean(imgNavigNode, "EnableSeriesNavig", enableSeriesNavig);	
			enableStudyNavig        = XmlUtils.getBoolean(imgNavigNode, "EnableStudyNavig", enableStudyNavig);	
			enablePatientNavig      = XmlUtils.getBoolean(imgNavigNode, "EnablePatientNavig", enablePatientNavig);	
			enableCineMode          = XmlUtils.getBoolean(imgNavigNode, "EnableCineMode", enableCineMode);	
		}
		
		// Load PRINT settings
		Node printNode = XmlUtils.getChild(userSettings, "PrintSettings");
		if(printNode != null) {
			enablePrint = XmlUtils.getBoolean(printNode, "EnablePrint", enablePrint);
			enableDicomPrint = XmlUtils.getBoolean(printNode, "EnableDICOMPrint", enableDicomPrint);
			// The background color uses the five-name mapping, so an unknown word loads as yellow.
			headerBackground      = parseColor(XmlUtils.getString(printNode, "BackgroundColor", formatColor(headerBackground)));

			headerEnabled        = XmlUtils.getBoolean(printNode, "HeaderImgEnabled", headerEnabled);
			headerImagePath       = XmlUtils.getString(printNode, "HeaderImgPathname", headerImagePath);
			headerImageHeight         = XmlUtils.getInt(printNode, "HeaderImgHeight", headerImageHeight);

			headerTextEnabled       = XmlUtils.getBoolean(printNode, "HeaderTextEnabled", headerTextEnabled);
			headerText              = XmlUtils.getString(printNode, "HeaderText", headerText);

			Node fontNode = XmlUtils.getChild(printNode, "HeaderTextFont");
			// Font settings are read only when the HeaderTextFont child exists; otherwise family,
			// size, style and color stay as they were.
			if(fontNode != null) {
				headerFontFamily    = XmlUtils.getString(fontNode, "Family", headerFontFamily);
				headerFontSize      = XmlUtils.getInt(fontNode, "Size", headerFontSize);
				headerFontBold      = XmlUtils.getBoolean(fontNode, "Bold", headerFontBold);
				headerFontItalic    = XmlUtils.getBoolean(fontNode, "Italic", headerFontItalic);
				Node colNode = XmlUtils.getChild(fontNode, "Color");
				if(colNode != null) {
					// Each component falls back to the current color's component. For example, a
					// Color element with only Red 255 over a black text color gives (255, 0, 0).
					// Components outside 0 to 255 make the Color constructor throw, which ends the
					// load.
					int r = XmlUtils.getInt(colNode, "Red", headerTextColor.getRed());
					int g = XmlUtils.getInt(colNode, "Green", headerTextColor.getGreen());
					int b = XmlUtils.getInt(colNode, "Blue", headerTextColor.getBlue());
					headerTextColor     = new Color(r, g, b);
				}
			}

			footerEnabled        = XmlUtils.getBoolean(printNode, "FooterImgEnabled", footerEnabled);
			footerImagePath       = XmlUtils.getString(printNode, "FooterImgPathname", footerImagePath);
			footerImageHeight         = XmlUtils.getInt(printNode, "FooterImgHeight", footerImageHeight);

			footerTextEnabled       = XmlUtils.getBoolean(printNode, "FooterTextEnabled", footerTextEnabled);
			footerText              = XmlUtils.getString(printNode, "FooterText", footerText);

			// fontNode is reused for the footer font. The same family, size, style and component
			// rules apply as for the header.
			fontNode = XmlUtils.getChild(printNode, "FooterTextFont");
			if(fontNode != null) {
				footerFontFamily    = XmlUtils.getString(fontNode, "Family", footerFontFamily);
				footerFontSize      = XmlUtils.getInt(fontNode, "Size", footerFontSize);
				footerFontBold      = XmlUtils.getBoolean(fontNode, "Bold", footerFontBold);
				footerFontItalic    = XmlUtils.getBoolean(fontNode, "Italic", footerFontItalic);
				Node colNode = XmlUtils.getChild(fontNode, "Color");
				if(colNode != null) {
					int r = XmlUtils.getInt(colNode, "Red", footerTextColor.getRed());
					int g = XmlUtils.getInt(colNode, "Green", footerTextColor.getGreen());
					int b = XmlUtils.getInt(colNode, "Blue", footerTextColor.getBlue());
					footerTextColor     = new Color(r, g, b);
				}
			}

			
			// Load the list of DICOM printers
			dicomPrinters.clearPrinters();
			// The printer table is emptied as soon as a PrintSettings section exists, so a section
			// without DICOMPrinters leaves no printers.
			Node printersNode = XmlUtils.getChild(printNode, "DICOMPrinters");
			if(printersNode != null) {
				nodes = printersNode.getChildNodes();
				for(int i = 0; i < nodes.getLength(); i++) {
					current = nodes.item(i);
					name = current.getNodeName();
					if(!name.equals("DICOMPrinter")) {
						continue;
					}				
					
					// Create a new printer configuration, populate it with values and add it to the table
					PrinterConfig printerCfg = new PrinterConfig();
					// Each DICOMPrinter element is parsed by PrinterConfig itself, and this method
					// does not inspect its contents.
					printerCfg.readConfig(current);
					dicomPrinters.addPrinter(printerCfg);
				}
			}
		}

		
		// Load Hanging Protocols settings
		if(AppInfo.hasFeature(16)) {
			// Hanging protocols load only when feature 16 is available. Without it, protocols and
			// protocolSelection keep their current contents.
			Node protocolsNode = XmlUtils.getChild(userSettings, "HangingProtocols");
			if(protocolsNode != null) {
				// Stored as the raw policy word from HangingProtocolPolicyOnLoad.
				protocolSelection = XmlUtils.getString(protocolsNode, "HangingProtocolPolicyOnLoad", protocolSelection);

				// Protocols are cleared only when the HangingProtocols element exists, so an
				// absent element keeps the previous list.
				protocols.clear();
				NodeList protNodes = protocolsNode.getChildNodes();
				// A separate index and NodeList are used here because the inner rule loop reuses
				// current and name.
				for(int x = 0; x < protNodes.getLength(); x++) {
					current = protNodes.item(x);
					name = current.getNodeName();
					if(!name.equals("HangingProtocol")) {
						continue;
					}				
					// An empty ProtName causes the whole protocol, including its rules, to be
					// skipped further down.
					String protName     = XmlUtils.getString(current, "ProtName", "");
					String studyDescr   = XmlUtils.getString(current, "StudyDescr", "");
					// Match types are plain integers that are passed through unchanged; 0 is the
					// fallback whenever the element is missing.
					int studyDescrMatchType = XmlUtils.getInt(current, "StudyDescrMatchType", 0);
					String modality     = XmlUtils.getString(current, "Modality", "");
					int modalityMatchType = XmlUtils.getInt(current, "ModalityMatchType", 0);

					// Grid sizes start at 1 by 1. The older DispModeX and DispModeY pair can
					// override them, and the newer SeriesCols and SeriesRows elements can override
					// them again.
					int seriesCols = 1;
					int seriesRows = 1;
					int imgCols = 1;
					int imgRows = 1;
					// MultiSeriesMode decides whether the DispMode pair describes the series grid
					// or the image grid inside a single series.
					boolean multiSeries = XmlUtils.getBoolean(current, "MultiSeriesMode", true);
					int dispModeX = XmlUtils.getInt(current, "DispModeX", -1);
					int dispModeY = XmlUtils.getInt(current, "DispModeY", -1);
					// Both DispModeX and DispModeY must be present; if only one is given, both are
					// ignored.
					if(dispModeX != -1 && dispModeY != -1) {
						// For example, MultiSeriesMode true with DispModeX 2 and DispModeY 3 gives
						// 2 series columns, 3 series rows and a 1 by 1 image grid.
						if(multiSeries) {
							seriesCols = dispModeX;
							seriesRows = dispModeY;
						} else {
							seriesCols = 1;
							seriesRows = 1;
							imgCols = dispModeX;
							imgRows = dispModeY;
						}
					}
					// Explicit SeriesCols and SeriesRows win over whatever the DispMode pair set,
					// because the current values are only passed as fallbacks.
					seriesCols = XmlUtils.getInt(current, "SeriesCols", seriesCols);
					seriesRows = XmlUtils.getInt(current, "SeriesRows", seriesRows);
					
					// Defaults here are fixed literals rather than current fields: priors off,
					// auto hanging on, mouse tools unchanged, and the same three tool names as the
					// viewer defaults.
					boolean loadfp = XmlUtils.getBoolean(current, "LoadFirstPrior", false);
					boolean lsp = XmlUtils.getBoolean(current, "LoadSecondPrior", false);
					boolean autohang = XmlUtils.getBoolean(current, "AutoHanging", true);
					boolean setTools = XmlUtils.getBoolean(current, "SetMouseTools", false);
					String leftTool     = XmlUtils.getString(current, "LeftTool", "SelectStack");
					String rightTool    = XmlUtils.getString(current, "RightTool", "WindowLevel");
					String wheelTool    = XmlUtils.getString(current, "WheelTool", "SelectStack");
					
					// A protocol without a name is dropped, together with all its rules.
					if(protName.length() > 0) {
						// Create a new protocol configuration, populate it with values and add it to the table
						HangingProtocol protocol = new HangingProtocol(imageViewer, protName);
						// The Modality value goes to setSeriesDescription and its match type to
						// setSeriesMatchType, while StudyDescr and its match type go to the study
						// setters.
						protocol.setSeriesDescription(modality);
						protocol.setSeriesMatchType(modalityMatchType);
						protocol.setStudyDescription(studyDescr);
						protocol.setStudyMatchType(studyDescrMatchType);
						
						// The series grid size is stored through the third and fourth match type
						// setters: columns first, then rows.
						protocol.setThirdMatchType(seriesCols);
						protocol.setFourthMatchType(seriesRows);
						// The four booleans are stored through generic setters: LoadFirstPrior
						// through setSelectable, LoadSecondPrior through setVisible, AutoHanging
						// through setEnabled and SetMouseTools through setSelected.
						protocol.setSelectable(loadfp);
						protocol.setVisible(lsp);
						protocol.setEnabled(autohang);
						protocol.setSelected(setTools);
						protocol.setLeftToolName(leftTool);
						protocol.setRightToolName(rightTool);
						protocol.setWheelToolName(wheelTool);
						// The protocol is added to the table before its rules, and rules are then
						// attached to that same object.
						protocols.addProtocol(protocol);


						// Process rules within protocol
						Node rulesNode = XmlUtils.getChild(current, "PanelHangingRules");
						// A protocol without a PanelHangingRules child is kept with no rules.
						if(rulesNode != null) {
							NodeList ruleNodes = rulesNode.getChildNodes();
							for(int y = 0; y < ruleNodes.getLength(); y++) {
								// current is overwritten here, but the outer loop reloads it from
								// protNodes on each pass and does not read it again after this
								// loop.
								current = ruleNodes.item(y);
								name = current.getNodeName();
								if(!name.equals("PanelHangingRule")) {
									continue;
								}
								// A rule with no PanelNumber is still created, with panel -1.
								int panelNum      = XmlUtils.getInt(current, "PanelNumber", -1);
								int whichStudy    = XmlUtils.getInt(current, "WhichStudy", 0);
								String bpex       = XmlUtils.getString(current, "BodyPartEx", "");
								int bpexMatchType = XmlUtils.getInt(current, "BodyPartExMatchType", 0);
								String laterality = XmlUtils.getString(current, "Laterality", "");
								int lateralityMatchType = XmlUtils.getInt(current, "LateralityMatchType", 0);
								String viewPos    = XmlUtils.getString(current, "ViewPosition", "");
								int viewPosMatchType = XmlUtils.getInt(current, "ViewPositionMatchType", 0);
								String seriesDescr   = XmlUtils.getString(current, "SeriesDescr", "");
								int seriesDescrMatchType = XmlUtils.getInt(current, "SeriesDescrMatchType", 0);
								String seriesNum  = XmlUtils.getString(current, "SeriesNumber", "");
								int seriesNumMatchType = XmlUtils.getInt(current, "SeriesNumberMatchType", 0);

								// Image columns and rows fall back to the protocol's image grid.
								// That grid is 1 by 1 unless the DispMode pair set it in
								// single-series mode.
								int minImg        = XmlUtils.getInt(current, "ImageCols", imgCols);
								int maxImg        = XmlUtils.getInt(current, "ImageRows", imgRows);
								
								HangingProtocolRule rule = new HangingProtocolRule(protocol, panelNum);
								rule.setComparisonLevel(whichStudy);
								rule.setFirstMatchValue(bpex);
								rule.setFirstMatchType(bpexMatchType);
								rule.setSecondMatchValue(laterality);
								rule.setSecondMatchType(lateralityMatchType);
								rule.setThirdMatchValue(viewPos);
								rule.setThirdMatchType(viewPosMatchType);
								rule.setFourthMatchValue(seriesDescr);
								rule.setFourthMatchType(seriesDescrMatchType);
								rule.setFifthMatchValue(seriesNum);
								rule.setFifthMatchType(seriesNumMatchType);
								// The ImageCols value goes to setMaximumImages and the ImageRows
								// value goes to setMinimumImages.
								rule.setMaximumImages(minImg);
								rule.setMinimumImages(maxImg);
								// Rules are kept in document order within their protocol.
								protocol.addRule(rule);
							}
						}
					}
				}
			}
		}

		// Reaching this point means true, even if every section was missing and nothing changed.
		return true;
	}
	
	
	/***************************************************************************
	 * Loads viewer settings from an external XML file.
	 * @param file File to load from
	 * @return True if loading was successful
	 **************************************************************************/
	public boolean load(File file) {
		
		// doc and inp are declared outside the try so that the catch block can close a stream that
		// was opened before a failure.
		Document     doc = null;
		FileInputStream inp = null;
		boolean      result = false;

		// Read XML file
		try {
			// A missing or unreadable file throws here, before any field is touched.
			inp = new FileInputStream(file);
			doc = XmlUtils.getDocumentBuilder().parse(inp);
			// loadFromDocument may still return false for a document without exactly one
			// UserSettings element; that result is passed straight through.
			result = loadFromDocument(doc);
			// This close runs only on the success path; the catch block handles failures.
			inp.close();
		} catch(Exception e) {			
			// Any exception, including one thrown partway through loadFromDocument, ends up here.
			// Fields that were assigned before the failure keep their new values.
			e.printStackTrace();
			if(inp != null) {
				// Errors from closing are ignored, so the original failure still results in false.
				try {inp.close();} catch (Exception error) {}
			}
			result = false;
		}
		
		// true only when the file parsed and the document had a single UserSettings element.
		return result;
	}
	
	
	/***************************************************************************
	 * Writes the display configuration (font size, icons size and screens)
	 * into an external XML file, under the elements load reads; the file's
	 * other content is kept, and the file is created if missing.
	 * @param file File to write to
	 * @return True if saving was successful
	 **************************************************************************/
	public boolean saveDisplaySettings(File file) {
		// Reading, editing and writing all share one try block, so a failure at any step returns
		// false.
		try {
			// An existing file that cannot be parsed is left untouched.
			Document doc = null;
			// An existing file is parsed, so sections other than DisplaySettings, and other
			// children of DisplaySettings, survive the rewrite.
			if(file.exists()) {
				doc = XmlUtils.getDocumentBuilder().parse(file);
			} else {
				doc = XmlUtils.getDocumentBuilder().newDocument();
				// A new document gets the UserSettings root that loadFromDocument requires.
				doc.appendChild(doc.createElement("UserSettings"));
			}
			// The first UserSettings element is used, and a DisplaySettings child is added under
			// it if there is none.
			Node displayNode = getOrAddChild(doc.getElementsByTagName("UserSettings").item(0), "DisplaySettings");
			getOrAddChild(displayNode, "GuiFontSize").setTextContent(guiFontSize);
			// Numbers are written with plain string concatenation. For example, an iconScale of
			// 1.5f becomes "1.5", which the float read on load accepts.
			getOrAddChild(displayNode, "IconsZoomFactor").setTextContent("" + iconScale);
			getOrAddChild(displayNode, "MonitorsConfiguration").setTextContent(displayMode);
			// Written in the comma-separated form that parseIntArray reads. For example, {0, 1}
			// becomes "0,1".
			getOrAddChild(displayNode, "MainWinDevIndexes").setTextContent(formatIntArray(mainWinDevIndexes));
			getOrAddChild(displayNode, "FindWinDevIndex").setTextContent("" + findWinScreen);
			getOrAddChild(displayNode, "RepWinsDevIndex").setTextContent("" + repWinScreen);
			// The whole document is serialized over the file with the default transformer
			// settings, replacing its previous contents.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			// On failure the exception is printed and the caller gets false. The file is left as
			// it was if the failure happened before the transform.
			return false;
		}
	}
	
	
	// The first child element of parent with this name, appended if there is none.
	private static Node getOrAddChild(Node parent, String name) {
		// Only the first matching child is reused, so later duplicates of the same element are
		// left in place.
		Node child = XmlUtils.getChild(parent, name);
		if(child == null) {
			// The new element is created in the parent's own document and placed after any
			// existing children.
			child = parent.appendChild(parent.getOwnerDocument().createElement(name));
		}
		return child;
	}
	
		
	/***************************************************************************
	 * Assumes that an array of integers is specified; parses
	 * an array of integers separated by either ; or ,
	 * @param  value String containing array of integers separated by ; or ,
	 * @return Array of integers, or an empty array if an error occurred
	 **************************************************************************/
	public static int[] parseIntArray(String value) {
		// Both ';' and ',' separate entries, and empty entries are skipped. For example, "0;1,,2"
		// gives three tokens.
		StringTokenizer tokens = new StringTokenizer(value, ";,");
		// The array is sized from the token count before parsing, so "0;1,,2" yields {0, 1, 2},
		// and an empty string yields an empty array.
		int ints[] = new int[tokens.countTokens()];
		int pos=0;
		while(tokens.hasMoreTokens()) {
			try {
				// parseInt does not trim, so " 1" with a leading space fails and the whole result
				// is discarded.
				ints[pos] = Integer.parseInt(tokens.nextToken());
				pos++;
			} catch(Exception e) {
				e.printStackTrace();
				// One bad entry discards the whole array, including the entries before it that
				// parsed successfully.
				ints = new int[0];
				break;
			}
		}
		return ints;
	}
	
	
	/***************************************************************************
	 * Assumes that percent string is of format
	 * number %, without any quotes. Specified value is returned without % sign
	 * Will return the default value if specified string was not a percentage,
	 * or if percentage was outside the [0 % - 100 %] range.
	 * @param  value Percentage in the format "30%" or "40 %"
	 * @param  defaultValue Value to use if string could not be parsed or was invalid
	 * @return Percentage value specified in string
	 **************************************************************************/
	public static double parsePercent(String value, double defaultValue) {
		
		// Any path that does not reach a valid number between 0 and 100 leaves the default in
		// place.
		double result = defaultValue;
		// indexOf runs before the null test below, so value must not be null.
		int pos = value.indexOf('%');
		
		// The percent sign must have at least one character before it. For example, "%30" and "30"
		// both return the default.
		if(value != null && pos>0) {
			// Get actual percentage value if present
			String rawPercent = value.substring(0, pos).trim();
			try {
				// Text before the sign is trimmed, so "40 %" parses as 40.0; text after the sign
				// is ignored.
				double extractedVal = Double.parseDouble(rawPercent);
				// The negated comparisons also reject NaN, since both comparisons are false for
				// it. For example, "NaN%" returns the default, and so does "150%".
				if(!(extractedVal >= 0.0) || !(extractedVal <= 100.0)) {
					result = defaultValue;
				} else {
					result = extractedVal;
				}
			} catch (Exception error) {
				result = defaultValue;
			}
		}
		
		return result;
	}
	
	
	/***************************************************************************
	 * Formats int array as a comma-separated string
	 * @param values Int array to be printed
	 * @return Comma-separated string of the values
	 **************************************************************************/
	public static String formatIntArray(int values[]) {
		// An empty array gives an empty string, which parseIntArray turns back into an empty
		// array.
		String result = "";
		for(int x=0; x<values.length; x++) {
			if(x>0) {
				result += ",";
			}
			// A comma is added only between values, so {2} gives "2" and {0, 1} gives "0,1".
			result += values[x];
		}
		return result;
	}

	
	/***************************************************************************
	 * Parses color string.
	 * @param colorStr String to be parsed
	 * @return Color
	 **************************************************************************/
	public static Color parseColor(String colorStr) {
		// Yellow is returned for any unrecognized word, so parsing never fails on unknown input; a
		// null string would throw.
		Color result = Color.yellow;

		// Matching ignores case, so "RED" and "red" both give red.
		if(colorStr.equalsIgnoreCase("yellow")) {
			result = Color.yellow;
		} else if(colorStr.equalsIgnoreCase("green")) {
			result = Color.green;
		} else if(colorStr.equalsIgnoreCase("red")) {
			result = Color.red;
		} else if(colorStr.equalsIgnoreCase("white")) {
			result = Color.white;
		} else if(colorStr.equalsIgnoreCase("black")) {
			result = Color.black;
		}

		return result;
	}

	
	/***************************************************************************
	 * Formats color string.
	 * @param color Color to be formatted
	 * @return String
	 **************************************************************************/
	public static String formatColor(Color color) {
		// Any color other than the five named ones formats as "yellow". A custom color therefore
		// does not survive a format-then-parse round trip.
		String result = "yellow";

		// Color.equals compares the RGBA value, so new Color(255, 255, 0) also formats as
		// "yellow".
		if(color.equals(Color.yellow)) {
			result = "yellow";
		} else if(color.equals(Color.green)) {
			result = "green";
		} else if(color.equals(Color.red)) {
			result = "red";
		} else if(color.equals(Color.white)) {
			result = "white";
		} else if(color.equals(Color.black)) {
			result = "black";
		}

		return result;
	}

	
	/***************************************************************************
	 * Parses loading order string.
	 * @param loadingOrderStr String to be parsed
	 * @return Integer 
	 **************************************************************************/
	public static int parseLoadingOrder(String loadingOrderStr) {
		// Only "firstSeriesFirst", in any case, gives 1; every other word gives 0.
		int result = 0;

		if(loadingOrderStr.equalsIgnoreCase("firstSeriesFirst")) {
			result = 1;
		} else { // "allSeriesFirst"
			result = 0;
		}

		return result;
	}

	
	/***************************************************************************
	 * Formats load order string.
	 * @param order Order ID
	 * @return String
	 **************************************************************************/
	public static String formatLoadingOrder(int order) {
		// Codes other than 0 and 1 format as "allSeriesFirst", which parses back as 0.
		String result = "allSeriesFirst";

		if(order == 1) {
			result = "firstSeriesFirst";
		} else if(order == 0) {
			result = "allSeriesFirst";
		}

		return result;
	}

	
	/***************************************************************************
	 * Parses load behavior string
	 * @param str String to be parsed
	 * @return Integer 
	 **************************************************************************/
	public static int parseLoadBehavior(String str) {
		// Only "AddToExisting" gives 0.
		int result = 0;

		if(str.equalsIgnoreCase("DeleteExisting")) {
			result = 1;
		} else if(str.equalsIgnoreCase("AddToExisting")) {
			result = 0;							
		} else {
			// Unknown words fall back to 1, the same code as DeleteExisting.
			result = 1;
		}

		return result;
	}

	
	/***************************************************************************
	 * Formats load behavior string
	 * @param beh Behavior ID
	 * @return Parsed string
	 **************************************************************************/
	public static String formatLoadBehavior(int beh) {
		// Any code other than 0 formats as "DeleteExisting", so for example 5 round-trips to 1.
		String result = "DeleteExisting";

		if(beh == 1) {
			result = "DeleteExisting";							
		} else if(beh == 0) {
			result = "AddToExisting";
		} else {
			result =  "DeleteExisting";
		}

		return result;
	}


	/***************************************************************************
	 * Parses zoom interpolation string.
	 * @param str String to be parsed
	 * @return Integer
	 **************************************************************************/
	public static int parseZoomInterpolation(String str) {
		// Unknown words give 1, the same code as bilinear.
		int result = 1;

		if(str.equalsIgnoreCase("nearest")) {
			result = 0;
		} else if(str.equalsIgnoreCase("bilinear")) {
			result = 1;
		} else if(str.equalsIgnoreCase("bicubic")) {
			result = 2;
		} else {
			result = 1;
		}

		return result;
	}

	
	/***************************************************************************
	 * Formats zoom interpolation string.
	 * @param interpMode Interpolation mode
	 * @return Parsed string
	 **************************************************************************/
	public static String formatZoomInterpolation(int interpMode) {
		// Codes outside 0 to 2 format as "bilinear" and so round-trip to 1.
		String result = "bilinear";

		if(interpMode == 0) {
			result =  "nearest";							
		} else if(interpMode == 1) {
			result =  "bilinear";
		} else if(interpMode == 2) {
			result =  "bicubic";							
		} else {
			result =  "bilinear";							
		}

		return result;
	}


	/***************************************************************************
	 * Parses loop mode string.
	 * @param str String to be parsed
	 * @return Integer
	 **************************************************************************/
	public static int parseLoopMode(String str) {
		// "looping" is not tested explicitly; it reaches 1 through the final else, like any
		// unknown word.
		int result = 1;

		if(str.equalsIgnoreCase("noloop")) {
			result = 0;
		} else if(str.equalsIgnoreCase("sweeping")) {
			result = 2;
		} else {
			// Unknown words and "looping" both land here.
			result = 1;
		}

		return result;
	}

	
	/***************************************************************************
	 * Formats loop mode string.
	 * @param loopMode Loop mode
	 * @return Parsed string
	 **************************************************************************/
	public static String formatLoopMode(int loopMode) {
		// Codes outside 0 to 2 format as "looping" and round-trip to 1.
		String result = "looping";

		if(loopMode == 0) {
			result =  "noloop";
		} else if(loopMode == 1) {
			result =  "looping";
		} else if(loopMode == 2) {
			result =  "sweeping";							
		} else {
			result =  "looping";							
		}

		return result;
	}
	

	/***************************************************************************
	 * Parses zoom mode string.
	 * @param str String to be parsed
	 * @return Integer
	 **************************************************************************/
	public static int parseZoomMode(String str) {
		// Only "FullSize", in any case, gives 1; everything else gives 0.
		int result = 0;

		if(str.equalsIgnoreCase("ToFit")) {
			result = 0;
		} else if(str.equalsIgnoreCase("FullSize")) {
			result = 1;
		} else {
			result = 0;
		}

		return result;
	}

	
	/***************************************************************************
	 * Formats zoom mode string
	 * @param zoomMode Zoom mode
	 * @return Parsed string
	 **************************************************************************/
	public static String formatZoomMode(int zoomMode) {
		String result = "ToFit";

		// Every code except 1 formats as "ToFit".
		if(zoomMode == 1) {
			result =  "FullSize";
		} else {
			result =  "ToFit";
		}

		return result;
	}


	/***************************************************************************
	 * Parses series mode string.
	 * @param str String to be parsed
	 * @return Integer
	 **************************************************************************/
	public static int parseSeriesMode(String str) {
		// Only "AllSeries" gives 11; everything else, including unknown words, gives 10.
		int result = 10;

		if(str.equalsIgnoreCase("AllSeries")) {
			result = 11;
		} else if(str.equalsIgnoreCase("SelSeries")) {
			result = 10;
		} else {
			result = 10;
		}

		return result;
	}

	
	/***************************************************************************
	 * Formats series mode string.
	 * @param seriesMode Series mode
	 * @return Parsed string
	 **************************************************************************/
	public static String formatSeriesMode(int seriesMode) {
		String result = "SelSeries";

		// Every code except 11 formats as "SelSeries", which parses back to 10.
		if(seriesMode == 11) {
			result =  "AllSeries";
		} else {
			result =  "SelSeries";
		}

		return result;
	}

	
	/***************************************************************************
	 * Loads settings from external configuration file.
	 **************************************************************************/
	public void loadPropertiesFile() {

		// Four candidate paths are checked in order: a per-user hidden folder, a shared hidden
		// folder, the user's home folder, and a shared folder.
		String[] locations = new String[4];
		
		// Check where the properties file is present (if at all)
		String osName = System.getProperty("os.name").toLowerCase();
		// The first candidate is the same on every operating system.
		locations[0] = System.getProperty("user.home") + "/.RemotEye/REClientBurn.properties";
		// Slots 1 and 3 start empty and are filled only when os.name contains win, mac os or
		// linux.
		locations[1] = "";
		// Windows uses the AllUsersProfile environment variable as the shared location.
		if(osName.indexOf("win") != -1) {
			locations[1] = System.getenv("AllUsersProfile") + "/.RemotEye/REClientBurn.properties";
	    } else if(osName.indexOf("mac os") != -1) {
	    	locations[1] = System.getProperty("user.home") + "/../Shared/.RemotEye/REClientBurn.properties";
	    } else if(osName.indexOf("linux") != -1) {
	    	locations[1] = "/opt/.RemotEye/REClientBurn.properties";
	    }
		// The third candidate is the home folder itself, without the hidden subfolder.
		locations[2] = System.getProperty("user.home") + "/REClientBurn.properties";
		// The fourth candidate uses the same per-system shared location as slot 1, without the
		// hidden subfolder.
		locations[3] = "";
		if(osName.indexOf("win") != -1) {
			locations[3] = System.getenv("AllUsersProfile") + "/REClientBurn.properties";
	    } else if(osName.indexOf("mac os") != -1) {
	    	locations[3] = System.getProperty("user.home") + "/../Shared/REClientBurn.properties";
	    } else if(osName.indexOf("linux") != -1) {
	    	locations[3] = "/opt/REClientBurn.properties";
	    }
		
		// Find first existing location
		File pfile = null;
		// The earliest existing path wins, and later files are never read even if they also exist.
		for(int x=0; x<locations.length; x++) {
			pfile = new File(locations[x]);
			// exists is the only test, so a directory at one of these paths would also be
			// selected.
			if(pfile.exists()) break;
			// Reset so that pfile stays null when the loop finishes without a match.
			pfile = null;
		}
		// With no file found, the burn fields keep their declared defaults.
		if(pfile == null) return;
		
		// Read settings
		Properties p = new Properties();
		try {
			FileInputStream ips = new FileInputStream(pfile);
			// Standard properties format with key=value lines; keys match the field names.
			p.load(ips);
			ips.close();
			// A missing key gives an empty path, so a file that exists but lacks a key clears that
			// path.
			cdViewerFolderPath = p.getProperty("cdViewerFolderPath", "");
			getBurnersAppPathname = p.getProperty("getBurnersAppPathname", "");
			burnFolderAppPathname = p.getProperty("burnFolderAppPathname", "");
			// A version that is not a number throws here. The catch block then resets all four
			// fields, including the paths just read.
			clientBurnCompVersion = Double.parseDouble(
					p.getProperty("clientBurnCompVersion", "0.0"));
		} catch(Exception e) {
			// On any failure the four burn fields are reset together, so a partial read is never
			// kept.
			cdViewerFolderPath = "";
			getBurnersAppPathname = "";
			burnFolderAppPathname = "";
			clientBurnCompVersion = 0.0;
		}
	}
	
};
