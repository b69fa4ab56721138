/*
 * Copies startup configuration from the viewer's localEye property source into the viewer's
 * settings and appConfig objects. loadSettings reads each key once, in a fixed order. Most keys
 * keep the current field value when they are absent. Typed reads go through getBooleanSetting,
 * getIntSetting, getFloatSetting and getPercentSetting, which fall back to a default on missing or
 * unparsable text. Indexed key groups are read last by private loops that count from 0 and stop at
 * the first missing index: custom buttons, window/level presets, DICOMDIR URLs and filesets. Some
 * values also change shared static state outside the viewer, such as the default font and row
 * height in SwingUtils.
 */
package imageviewer.util;

import imageviewer.ImageViewer;
import imageviewer.display.TilingLayout;
import imageviewer.presets.Preset;
import imageviewer.printer.ViewerSettings;
import renlador.dictionary.DictionaryLookup;
import renlador.util.NamedVectorList;

import java.awt.Font;
import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is a utility class implementing the loadSettings method, which performs
 * loading of all customization (a.k.a. startup) settings and configuration
 * for Image Viewer. Loaded values are stored in the viewer's settings and
 * application configuration objects.
 */

public class StartupConfigLoader {

//object of viewer which needs settings
  private ImageViewer viewer = null;

/**
 * Creates a loader for the settings of the given viewer.
 */
  public StartupConfigLoader(ImageViewer viewer) {
    // Every later lookup goes through this viewer's localEye, settings and appConfig. With a null
    // viewer, loadSettings fails on its first read, catches that exception, and loads nothing.
    this.viewer = viewer;
  }

/**
 * Loads all settings by synchronous calls to their getters. Direct loading
 * is more efficient, than using some map with keys/values. Taking that into
 * consideration, the loadSettings method is somehow big. Errors are printed
 * and the method always returns true.
 */
  public boolean loadSettings() {
    // A single try block wraps every step, so an exception stops all remaining keys while values
    // assigned before it stay in place. The stack trace is printed and true is still returned, so
    // callers cannot detect a failure from the result.
    try {
      // String keys follow one pattern: the field is replaced only when the key exists, and the
      // value is stored as written, including an empty one. Trimming happens only where the code
      // calls trim().
      String scanFolderPath = viewer.localEye.getProperty("scanFolderPath");
      if (scanFolderPath != null) {
        viewer.appConfig.scanFolderPath = scanFolderPath;
      }
      // Boolean and int keys mostly pass the current field as their default, so a missing or
      // unparsable value leaves the field unchanged.
      viewer.appConfig.autoDeleteScanFolder = getBooleanSetting("autoDeleteScanFolder",
          viewer.appConfig.autoDeleteScanFolder);
      viewer.appConfig.autoDeleteInitialTreeFile = getBooleanSetting("autoDeleteInitialTreeFile",
          viewer.appConfig.autoDeleteInitialTreeFile);
      // The tree path is used only when the file exists, and it is stored in serverPath as a file
      // URL built by toURI().toURL(). A missing file leaves serverPath alone. initialTreeURL, read
      // further down, writes the same field and so wins when both keys are present.
      String initialTreePath = viewer.localEye.getProperty("initialTreePath");
      if (initialTreePath != null) {
        try {  // convert to file-URL
          File file = new File(initialTreePath);
          if (file.exists()) {
            viewer.appConfig.serverPath = file.toURI().toURL().toString();
          }
        }
        catch (Exception exc) {
          exc.printStackTrace();
        }
      }
      String nonDicomFolderPath = viewer.localEye.getProperty("nonDicomFolderPath");
      if (nonDicomFolderPath != null) {
        viewer.appConfig.nonDicomPath = nonDicomFolderPath;
      }
      viewer.settings.autoExitOnStartup = getBooleanSetting("autoExitOnStartup",
          viewer.settings.autoExitOnStartup);
      viewer.appConfig.clearExistingFilesetsOnNewAct =
        getBooleanSetting("clearExistingFilesetsOnNewAct",
          viewer.appConfig.clearExistingFilesetsOnNewAct);

      viewer.appConfig.clearExistingStudiesOnNewAct =
        getBooleanSetting("clearExistingStudiesOnNewAct",
          viewer.appConfig.clearExistingStudiesOnNewAct);
      viewer.settings.tileCacheWidth = getIntSetting("maxMemoryMegabytes",
          viewer.settings.tileCacheWidth);
      // allow '%' syntax (percentage of max memory), like 40%
      String tileCacheSizeValue = viewer.localEye.getProperty("tileCacheSizeMegabytes");
      // The percent branch is taken when '%' appears anywhere in the value. getPercentSetting
      // accepts it only after at least one character and within 0..100. Otherwise the cache size
      // becomes 30 percent of the heap, not the previous size.
      if ((tileCacheSizeValue!= null) && (tileCacheSizeValue.indexOf('%') >= 0)) {
        double percent = getPercentSetting("tileCacheSizeMegabytes", 30.0);
        long maxMem = Runtime.getRuntime().maxMemory();
        // Converts a share of the JVM maximum heap to megabytes, rounding to the nearest whole
        // number by adding 0.5 before the cast. With maxMemory 1073741824 bytes and 40%:
        // 1073741824*40/100/1048576 = 409.6, plus 0.5, truncates to 410.
        viewer.settings.tileCacheSizeMegabytes =
          (int)(maxMem*percent/100.0/(1024.*1024.) + 0.5);
      }
      else {    // no '%' found --> use simple int-option
        // A plain integer is parsed as is; text such as "256MB" fails to parse and keeps the
        // previous size.
        viewer.settings.tileCacheSizeMegabytes = getIntSetting("tileCacheSizeMegabytes",
            viewer.settings.tileCacheSizeMegabytes);
      }

      String jaiCopyFileSources = viewer.localEye.getProperty("jaiCopyFileSources");
      if (jaiCopyFileSources != null) {
        viewer.appConfig.jaiCopyFileSources = jaiCopyFileSources;
      }
      String jaiCopyFileDestinations = viewer.localEye.getProperty("jaiCopyFileDestinations");
      if (jaiCopyFileDestinations != null) {
        viewer.appConfig.jaiCopyFileDestinations = jaiCopyFileDestinations;
      }
      String jiioCopyFileSources = viewer.localEye.getProperty("jiioCopyFileSources");
      if (jiioCopyFileSources != null) {
        viewer.appConfig.jiioCopyFileSources = jiioCopyFileSources;
      }
      String jiioCopyFileDestinations = viewer.localEye.getProperty("jiioCopyFileDestinations");
      if (jiioCopyFileDestinations != null) {
        viewer.appConfig.jiioCopyFileDestinations = jiioCopyFileDestinations;
      }
      String integrationModel = viewer.localEye.getProperty("integrationModel");
      if (integrationModel != null) {
        // Any value other than query, including an empty one, selects push mode; surrounding
        // spaces and letter case are ignored.
        if (integrationModel.trim().equalsIgnoreCase("query")) {
          viewer.appConfig.connectionMode = "query";
        }
        else {
          viewer.appConfig.connectionMode = "push";
        }
      }
      String findQueryModel = viewer.localEye.getProperty("findQueryModel");
      if (findQueryModel != null) {
        // Only PatientRoot, trimmed and in any case, selects the patient model; anything else
        // falls back to StudyRoot.
        if (findQueryModel.trim().equalsIgnoreCase("PatientRoot")) {
          viewer.appConfig.findQueryModel = "PatientRoot";
        }
        else {
          viewer.appConfig.findQueryModel = "StudyRoot";
        }
      }
      String authenticationUrl = viewer.localEye.getProperty("authenticationURL");
      if (authenticationUrl != null) {
        viewer.appConfig.authenticationUrl = authenticationUrl;
      }
      String authenticationToken = viewer.localEye.getProperty("authenticationToken");
      if (authenticationToken != null) {
        viewer.appConfig.authToken = authenticationToken;
      }
      String queryPatientsUrl = viewer.localEye.getProperty("queryPatientsURL");
      if (queryPatientsUrl != null) {
        viewer.appConfig.queryPatientsUrl = queryPatientsUrl;
      }
      String queryStudiesUrl = viewer.localEye.getProperty("queryStudiesURL");
      if (queryStudiesUrl != null) {
        viewer.appConfig.queryStudiesUrl = queryStudiesUrl;
      }
      String querySeriesUrl = viewer.localEye.getProperty("querySeriesURL");
      if (querySeriesUrl != null) {
        viewer.appConfig.querySeriesUrl = querySeriesUrl;
      }
      String queryInstancesUrl = viewer.localEye.getProperty("queryInstancesURL");
      if (queryInstancesUrl != null) {
        viewer.appConfig.queryInstancesUrl = queryInstancesUrl;
      }
      String initialTreeUrl = viewer.localEye.getProperty("initialTreeURL");
      if (initialTreeUrl != null) {
        // This key is read after initialTreePath, so it overwrites any serverPath built from that
        // path.
        viewer.appConfig.serverPath = initialTreeUrl;
      }
      String queryCallingAeTitlesUrl = viewer.localEye.getProperty("queryCallingAETitlesURL");
      if (queryCallingAeTitlesUrl != null) {
        viewer.appConfig.callingAeTitlesUrl = queryCallingAeTitlesUrl;
      }
      String queryCalledAeTitlesUrl = viewer.localEye.getProperty("queryCalledAETitlesURL");
      if (queryCalledAeTitlesUrl != null) {
        viewer.appConfig.calledAeTitlesUrl = queryCalledAeTitlesUrl;
      }
      String retrieveInstanceUrl = viewer.localEye.getProperty("retrieveInstanceURL");
      if (retrieveInstanceUrl != null) {
        viewer.appConfig.retrieveInstanceUrl = retrieveInstanceUrl;
      }
      String retrieveInstArchiveUrl = viewer.localEye.getProperty("retrieveInstArchiveURL");
      if (retrieveInstArchiveUrl != null) {
        viewer.appConfig.serviceUrl = retrieveInstArchiveUrl;
      }
      String storeSopInstanceUrl = viewer.localEye.getProperty("storeSOPInstanceURL");
      if (storeSopInstanceUrl != null) {
        viewer.appConfig.uploadUrl = storeSopInstanceUrl;
      }
      String updateStudyInfoUrl = viewer.localEye.getProperty("updateStudyInfoURL");
      if (updateStudyInfoUrl != null) {
        viewer.appConfig.updateStudyInfoUrl = updateStudyInfoUrl;
      }
      String retrieveStudyInfoUrl = viewer.localEye.getProperty("retrieveStudyInfoURL");
      if (retrieveStudyInfoUrl != null) {
        viewer.appConfig.retrieveStudyInfoUrl = retrieveStudyInfoUrl;
      }
      String storeUserSettingsUrl = viewer.localEye.getProperty("storeUserSettingsURL");
      if (storeUserSettingsUrl != null) {
        viewer.appConfig.storeUserSettingsUrl = storeUserSettingsUrl;
      }
      String retrieveUserSettingsUrl =
        viewer.localEye.getProperty("retrieveUserSettingsURL");
      if (retrieveUserSettingsUrl != null) {
        viewer.appConfig.retrieveUserSettingsUrl = retrieveUserSettingsUrl;
      }
      String overlayTextColor =
        viewer.localEye.getProperty("overlayTextColor");
      if (overlayTextColor != null) {
        viewer.settings.overlayTextColor =
          ViewerSettings.parseColor(overlayTextColor);
      }
      String guiFontSize = viewer.localEye.getProperty("guiFontSize");
      if (guiFontSize != null) {
        // The size keyword also replaces the static SwingUtils font and row height, so the change
        // applies process-wide rather than to this viewer only. Large uses 15 and 26, medium 13
        // and 23. Any other value, even an unknown word, falls back to small at 11 and 20.
        if (guiFontSize.equalsIgnoreCase("large")) {
          viewer.settings.guiFontSize = "large";
          SwingUtils.defaultFont = new Font("Tahoma", Font.PLAIN, 15);
          SwingUtils.defaultRowHeight = 26;
        }
        else if (guiFontSize.equalsIgnoreCase("medium")) {
          viewer.settings.guiFontSize = "medium";
          SwingUtils.defaultFont = new Font("Tahoma", Font.PLAIN, 13);
          SwingUtils.defaultRowHeight = 23;
        }
        else {
          viewer.settings.guiFontSize = "small";
          SwingUtils.defaultFont = new Font("Tahoma", Font.PLAIN, 11);
          SwingUtils.defaultRowHeight = 20;
        }
      }
      // Unlike most keys, the default here is the constant 1 rather than the current iconScale, so
      // an absent or unparsable value resets the scale to 1.
      viewer.settings.iconScale =  getFloatSetting("iconsZoomFactor", 1);
      viewer.settings.enableClientAuthentication =
        getBooleanSetting("enableClientAuthentication",
          viewer.settings.enableClientAuthentication);
      viewer.settings.enableQueryByClick =
        getBooleanSetting("enableQueryByClick",
          viewer.settings.enableQueryByClick);
      viewer.settings.enableFind =
        getBooleanSetting("enableFind",
          viewer.settings.enableFind);
      viewer.settings.worklistEnabled =
        getBooleanSetting("enableRadiologistWorklist",
          viewer.settings.worklistEnabled);
      viewer.settings.enableWorklistStudiesPrefetch =
        getBooleanSetting("enableWorklistStudiesPrefetch",
          viewer.settings.enableWorklistStudiesPrefetch);
      viewer.settings.worklistAutoUpdatePeriod =
        getIntSetting("worklistAutoUpdatePeriod",
          viewer.settings.worklistAutoUpdatePeriod);
      viewer.appConfig.markAsReadOnWorklistLoadOnly =
        getBooleanSetting("markAsReadOnWorklistLoadOnly",
          viewer.appConfig.markAsReadOnWorklistLoadOnly);
      String findTreeViewType = viewer.localEye.getProperty("findTreeViewType");
      if (findTreeViewType != null) {
        // PatientRoot, matched ignoring case, selects the patient level; every other value maps to
        // StudyRoot.
        if (findTreeViewType.equalsIgnoreCase("PatientRoot")) {
          viewer.settings.queryRetrieveLevel = findTreeViewType;
        }
        else {
          viewer.settings.queryRetrieveLevel = "StudyRoot";
        }
      }
      viewer.settings.reinstallClientSide =
        getBooleanSetting("reinstallClientSide",
          viewer.settings.reinstallClientSide);
      viewer.settings.checkJreVersion =
        getBooleanSetting("checkJREVersion",
          viewer.settings.checkJreVersion);
      viewer.settings.checkMaxMemory =
        getBooleanSetting("checkMaxMemory",
          viewer.settings.checkMaxMemory);
      viewer.settings.showInNewFrame =
        getBooleanSetting("showInNewFrame",
          viewer.settings.showInNewFrame);
      viewer.appConfig.exitOnFinish =
        getBooleanSetting("startAsJavaWS",
          viewer.appConfig.exitOnFinish);
      viewer.settings.overlayEnabledOnStartup =
        getBooleanSetting("overlayEnabledOnStartup",
          viewer.settings.overlayEnabledOnStartup);
      viewer.settings.overlayAllowUserSelection =
        getBooleanSetting("overlayAllowUserSelection",
          viewer.settings.overlayAllowUserSelection);
      viewer.settings.showAnnotations =
        getBooleanSetting("annotationsEnabledOnStartup",
          viewer.settings.showAnnotations);
      viewer.settings.orientMarkersEnabled =
        getBooleanSetting("orientMarkersEnabled",
          viewer.settings.orientMarkersEnabled);
      viewer.settings.applyContrastToSeries =
        getBooleanSetting("applyToWholeSeriesContrEnabledOnStartup",
          viewer.settings.applyContrastToSeries);
      viewer.settings.applyToWholeSeriesContrOpsEnabled =
        getBooleanSetting("applyToWholeSeriesContrOpsEnabled",
          viewer.settings.applyToWholeSeriesContrOpsEnabled);
      viewer.settings.applyGeometryToSeries =
        getBooleanSetting("applyToWholeSeriesGeomEnabledOnStartup",
          viewer.settings.applyGeometryToSeries);
      viewer.settings.measApplyToSeries =
        getBooleanSetting("applyToWholeSeriesMeasEnabledOnStartup",
          viewer.settings.measApplyToSeries);
      viewer.settings.applyToWholeSeriesAnnotEnabledOnStartup =
        getBooleanSetting("applyToWholeSeriesAnnotEnabledOnStartup",
          viewer.settings.applyToWholeSeriesAnnotEnabledOnStartup);
      viewer.settings.applyEnhanceToSeries =
        getBooleanSetting("applyToWholeSeriesEnhanceEnabledOnStartup",
          viewer.settings.applyEnhanceToSeries);
      // The default is fixed at true, so only the word false (any case) turns this off, whatever
      // the field held before.
      viewer.settings.autoSetFps =
        getBooleanSetting("autoSetFpsOnSelectEnabledOnStartup", true);

      viewer.settings.showMetaInfo =
        getBooleanSetting("showMetaInfoTab",
          viewer.settings.showMetaInfo);
      viewer.settings.showPatientInfo =
        getBooleanSetting("showPatientInfoTab",
          viewer.settings.showPatientInfo);
      viewer.settings.showStudyInfo =
        getBooleanSetting("showStudyInfoTab",
          viewer.settings.showStudyInfo);
      viewer.settings.showSeriesInfo =
        getBooleanSetting("showSeriesInfoTab",
          viewer.settings.showSeriesInfo);
      viewer.settings.showEquipmentInfo =
        getBooleanSetting("showEquipmentInfoTab",
          viewer.settings.showEquipmentInfo);
      viewer.settings.showImageInfoTab =
        getBooleanSetting("showImageInfoTab",
          viewer.settings.showImageInfoTab);
      viewer.settings.showClinicalTrial =
        getBooleanSetting("showClinicalTrialInfoTab",
          viewer.settings.showClinicalTrial);
      viewer.settings.measToolsEnabled =
        getBooleanSetting("enableMeasTools",
          viewer.settings.measToolsEnabled);
      viewer.settings.annotToolsEnabled =
        getBooleanSetting("enableAnnotTools",
          viewer.settings.annotToolsEnabled);
      viewer.settings.enableGeomOps =
        getBooleanSetting("enableGeomOps",
          viewer.settings.enableGeomOps);
      viewer.settings.enableEnhancOps =
        getBooleanSetting("enableEnhancOps",
          viewer.settings.enableEnhancOps);
      viewer.settings.autoLoadFirstSetOnStartup =
        getBooleanSetting("autoLoadFirstSetOnStartup",
          viewer.settings.autoLoadFirstSetOnStartup);
      viewer.settings.autoAutoWin =
        getBooleanSetting("autoAutoWin",
          viewer.settings.autoAutoWin);
      viewer.settings.autoCloseFindFrame =
        getBooleanSetting("autoCloseFindFrame",
          viewer.settings.autoCloseFindFrame);
      viewer.settings.numOfDownloaderThreads =
        getIntSetting("numOfDownloaderThreads",
          viewer.settings.numOfDownloaderThreads);
      viewer.settings.showCallingAeFilter =
        getBooleanSetting("showCallingAESearchParam",
        viewer.settings.showCallingAeFilter);
      viewer.settings.showCalledAeFilter =
        getBooleanSetting("showCalledAESearchParam",
        viewer.settings.showCalledAeFilter);
      viewer.settings.showFindFrameOnStartup =
        getBooleanSetting("showFindFrameOnStartup",
        viewer.settings.showFindFrameOnStartup);
      viewer.settings.showStudyDateTimeInTree =
        getBooleanSetting("showStudyDateTimeInTree",
        viewer.settings.showStudyDateTimeInTree);
      viewer.settings.showThumbnailsPanelOnStartup =
        getBooleanSetting("showThumbnailsPanelOnStartup",
          viewer.settings.showThumbnailsPanelOnStartup);
      viewer.settings.showToolOptsToolbar =
        getBooleanSetting("showToolOptsToolbar",
          viewer.settings.showToolOptsToolbar);
      viewer.settings.showTooltipsOnImages =
        getBooleanSetting("showTooltipsOnImages",
          viewer.settings.showTooltipsOnImages);
      viewer.appConfig.scanZipFilesOnStartup =
        getBooleanSetting("scanZipFilesOnStartup",
          viewer.appConfig.scanZipFilesOnStartup);
      viewer.appConfig.performQueryOnStartup =
        getBooleanSetting("performQueryOnStartup",
          viewer.appConfig.performQueryOnStartup);
      viewer.appConfig.notifyLicManOnExit =
        getBooleanSetting("notifyLicManOnExit",
          viewer.appConfig.notifyLicManOnExit);
      viewer.settings.enableLogOnConsole =
        getBooleanSetting("enableLogOnConsole",
          viewer.settings.enableLogOnConsole);
      // initial tiling during loading and initial display mode/layout,
      // just after initial viewer frame creation
      TilingLayout tiling = null;
      // The layout object is created lazily and shared by the startup-mode, seriesTiling and
      // imageTiling steps below. Each later key is applied to the same object after the earlier
      // calls, and mainImagingPanelData points at that object whenever any step ran.
      String seriesModeOnStartup = viewer.localEye.getProperty("seriesModeOnStartup");
      if (seriesModeOnStartup != null) {
        // In multi mode, displayModeOnStartup goes to setTiling and rebuildPanels gets (1, 1). In
        // any other mode the roles swap: setTiling(1, 1), then rebuildPanels with the same string.
        // Without displayModeOnStartup neither branch builds a layout.
        if (seriesModeOnStartup.equalsIgnoreCase("multi")) {
          String multiDisplayMode =
            viewer.localEye.getProperty("displayModeOnStartup");
          if (multiDisplayMode != null) {
            if (tiling == null) {
              tiling = new TilingLayout(viewer);
            }
            tiling.setTiling(multiDisplayMode);
            tiling.rebuildPanels(1, 1);
            viewer.settings.mainImagingPanelData = tiling;
          }
        }
        else {
          String singleDisplayMode =
            viewer.localEye.getProperty("displayModeOnStartup");
          if (singleDisplayMode != null) {
            if (tiling == null) {
              tiling = new TilingLayout(viewer);
            }
            tiling.setTiling(1, 1);
            tiling.rebuildPanels(singleDisplayMode);
            viewer.settings.mainImagingPanelData = tiling;
          }
        }
      }
      // Runs after the startup-mode calls, so setTiling here acts on the layout they already
      // configured.
      String seriesTiling = viewer.localEye.getProperty("seriesTiling");
      if (seriesTiling != null) {
        if (tiling == null) {
          tiling = new TilingLayout(viewer);
        }
        tiling.setTiling(seriesTiling);
        viewer.settings.mainImagingPanelData = tiling;
      }
      // Runs last of the layout keys, so its rebuildPanels call follows any made by the startup
      // mode on the same object.
      String imageTiling = viewer.localEye.getProperty("imageTiling");
      if (imageTiling != null) {
        if (tiling == null) {
          tiling = new TilingLayout(viewer);
        }
        tiling.rebuildPanels(imageTiling);
        viewer.settings.mainImagingPanelData = tiling;
      }
      viewer.settings.autoSetDispModeOnStudyLoad =
        getBooleanSetting("autoSetDispModeOnStudyLoad",
          viewer.settings.autoSetDispModeOnStudyLoad);
      String loadingOrder = viewer.localEye.getProperty("loadingOrder");
      if (loadingOrder != null) {
        // firstSeriesFirst, in any case, maps to 1 and any other value to 0; an absent key keeps
        // the current order.
        if (loadingOrder.equalsIgnoreCase("firstSeriesFirst")) {
          viewer.settings.loadOrder = 1;
        }
        else {
          viewer.settings.loadOrder = 0;
        }
      }
      String autoLoadOnStartup = viewer.localEye.getProperty("autoLoadOnStartup");
      if (autoLoadOnStartup != null) {
        // Keywords are compared ignoring case, while the seriesUID_, studyUID_ and patientID_
        // prefixes are case-sensitive. For example, " allSeries " is stored trimmed as
        // "allSeries", and "seriesUID_1.2.3" is stored whole. Any other value clears the option to
        // the empty string, which disables auto loading.
        if (autoLoadOnStartup.trim().equalsIgnoreCase("firstSeries") ||
            autoLoadOnStartup.trim().equalsIgnoreCase("firstImage") ||
            autoLoadOnStartup.trim().equalsIgnoreCase("firstSet") ||
            autoLoadOnStartup.trim().equalsIgnoreCase("firstStudy") ||
            autoLoadOnStartup.trim().equalsIgnoreCase("firstPatient") ||
            autoLoadOnStartup.trim().equalsIgnoreCase("allSeries") ||
            autoLoadOnStartup.trim().startsWith("seriesUID_") ||
            autoLoadOnStartup.trim().startsWith("studyUID_") ||
            autoLoadOnStartup.trim().startsWith("patientID_")) {
          viewer.settings.autoLoadOnStartup = autoLoadOnStartup.trim();
        }
        else { // unknown option, no auto loading
          viewer.settings.autoLoadOnStartup = "";
        }
      }
      String skinUrl = viewer.localEye.getProperty("skinURL");
      if (skinUrl != null) {
        // These three values are trimmed before storing, unlike most URL keys read above.
        viewer.appConfig.modality = skinUrl.trim();
      }
      String onlineHelpUrl = viewer.localEye.getProperty("onlineHelpURL");
      if (onlineHelpUrl != null) {
        viewer.appConfig.onlineHelpUrl = onlineHelpUrl.trim();
      }
      String defaultLoadUrl = viewer.localEye.getProperty("defaultLoadURL");
      if (defaultLoadUrl != null) {
        viewer.settings.defaultLoadUrl = defaultLoadUrl.trim();
      }
      String localDicomFolderPath = viewer.localEye.getProperty("localDicomFolderPath");
      if (localDicomFolderPath != null) {
        viewer.settings.localDicomFolderPath = localDicomFolderPath;
      }
      String downloadCacheFolderPath = viewer.localEye.getProperty("downloadCacheFolderPath");
      if (downloadCacheFolderPath != null) {
        viewer.settings.tempFolder = downloadCacheFolderPath;
      }
      String prefetchedStudiesFolderPath = viewer.localEye.getProperty("prefetchedStudiesFolderPath");
      if (prefetchedStudiesFolderPath != null) {
        viewer.settings.prefetchedStudiesFolderPath = prefetchedStudiesFolderPath;
      }
      String singleInstanceBehavior = viewer.localEye.getProperty("singleInstanceBehavior");
      if (singleInstanceBehavior != null) {
        // Three outcomes: reuseExisting, openNew, or disabled for any other value; the comparison
        // is trimmed and case-insensitive.
        if (singleInstanceBehavior.trim().equalsIgnoreCase("reuseExisting")) {
          viewer.settings.singleInstanceBehavior = "reuseExisting";
        }
        else if (singleInstanceBehavior.trim().equalsIgnoreCase("openNew")) {
          viewer.settings.singleInstanceBehavior = "openNew";
        }
        else {
          viewer.settings.singleInstanceBehavior = "disabled";
        }
      }
      String clientBurnInstUrl = viewer.localEye.getProperty("clientBurnInstURL");
      if (clientBurnInstUrl != null) {
        viewer.appConfig.clientBurnInstUrl = clientBurnInstUrl;
      }
      String getServerBurnersUrl = viewer.localEye.getProperty("getServerBurnersURL");
      if (getServerBurnersUrl != null) {
        viewer.appConfig.getServerBurnersUrl = getServerBurnersUrl;
      }
      String submitServerBurnJobUrl = viewer.localEye.getProperty("submitServerBurnJobURL");
      if (submitServerBurnJobUrl != null) {
        viewer.appConfig.submitServerBurnJobUrl = submitServerBurnJobUrl;
      }
      String checkServerBurnJobStatusUrl = viewer.localEye.getProperty("checkServerBurnJobStatusURL");
      if (checkServerBurnJobStatusUrl != null) {
        viewer.appConfig.checkServerBurnJobStatusUrl = checkServerBurnJobStatusUrl;
      }
      viewer.settings.includeNonDcmRepsOnMedia =
        getBooleanSetting("includeNonDcmRepsOnMedia",
          viewer.settings.includeNonDcmRepsOnMedia);
      String notifyClientActionUrl = viewer.localEye.getProperty("notifyClientActionURL");
      if (notifyClientActionUrl != null) {
        viewer.appConfig.notifyClientActionUrl = notifyClientActionUrl;
      }
      String notifyClientWillLoadInstancesUrl =
        viewer.localEye.getProperty("notifyClientWillLoadInstancesURL");
      if (notifyClientWillLoadInstancesUrl != null) {
        viewer.appConfig.notifyClientWillLoadInstancesUrl = notifyClientWillLoadInstancesUrl;
      }
      String autoPrependUrlPrefix = viewer.localEye.getProperty("autoPrependURLPrefix");
      if (autoPrependUrlPrefix != null) {
        // Prefix and suffix are stored trimmed, and an empty value is kept as the empty string.
        viewer.settings.autoPrependUrlPrefix = autoPrependUrlPrefix.trim();
      }
      String autoAppendUrlSuffix = viewer.localEye.getProperty("autoAppendURLSuffix");
      if (autoAppendUrlSuffix != null) {
        viewer.settings.autoAppendUrlSuffix = autoAppendUrlSuffix.trim();
      }
      String zoomInterpModeOnStartup =
        viewer.localEye.getProperty("zoomInterpModeOnStartup");
      if (zoomInterpModeOnStartup != null) {
        // Parsing runs only when the key exists, so the current interpolation mode stays
        // otherwise.
        viewer.settings.interpolationMode =
          ViewerSettings.parseZoomInterpolation(zoomInterpModeOnStartup);
      }
      // Monitor-related keys are read only when AppInfo reports feature 32; otherwise the whole
      // group is skipped and the current values stay.
      if (AppInfo.hasFeature(32)) {
        String mainWinDevIndexes = viewer.localEye.getProperty("mainWinDevIndexes");
        if (mainWinDevIndexes != null) {
          viewer.settings.mainWinDevIndexes = ViewerSettings.parseIntArray(mainWinDevIndexes);
          // A value that parses to null or to an empty array is replaced by the single index 0.
          // Whenever this key is present, later code therefore sees at least one device index.
          if ((viewer.settings.mainWinDevIndexes == null) ||
              (viewer.settings.mainWinDevIndexes.length == 0)) {
            viewer.settings.mainWinDevIndexes = new int[1];
            viewer.settings.mainWinDevIndexes[0] = 0;
          }
        }
        String monitorsConfiguration = viewer.localEye.getProperty("monitorsConfiguration");
        if (monitorsConfiguration != null) {
          if (monitorsConfiguration.trim().equalsIgnoreCase("dual")) {
            viewer.settings.displayMode = "dual";
          }
          else {
            viewer.settings.displayMode = "mono";
          }
        }
        // These two use the fixed default 0, so a missing key resets them to 0 instead of keeping
        // an earlier value.
        viewer.settings.findWinScreen =
          getIntSetting("findWinDevIndex", 0 /*default*/);
        viewer.settings.repWinScreen =
          getIntSetting("repWinsDevIndex", 0 /*default*/);
       }
       String defaultLocalLoadPath =
         viewer.localEye.getProperty("defaultLocalLoadPath");
      if (defaultLocalLoadPath != null) {
        viewer.settings.defaultLocalLoadPath = defaultLocalLoadPath;
      }
      String licenseManagerUrl = viewer.localEye.getProperty("licenseManagerURL");
      if (licenseManagerUrl != null) {
        viewer.appConfig.licenseManagerUrl = licenseManagerUrl;
      }
      viewer.appConfig.licenseManagerPort =
        getIntSetting("licenseManagerPort",
          viewer.appConfig.licenseManagerPort);
      viewer.settings.allowFileSetLoad =
        getBooleanSetting("enableRemoteFilesetsLoad",
          viewer.settings.allowFileSetLoad);
      viewer.settings.allowLocalLoad =
        getBooleanSetting("enableLocalFileLoad",
          viewer.settings.allowLocalLoad);
      viewer.settings.allowUrlLoad =
        getBooleanSetting("enableLoadByURL",
          viewer.settings.allowUrlLoad);
      viewer.settings.thumbnailsSize =
        getIntSetting("thumbnailsSize",
          viewer.settings.thumbnailsSize);
      // Clamps the size to 50..250: 30 becomes 50, 300 becomes 250, and 120 is kept.
      if (viewer.settings.thumbnailsSize < 50) {
        viewer.settings.thumbnailsSize = 50;
      }
      else if (viewer.settings.thumbnailsSize > 250) {
        viewer.settings.thumbnailsSize = 250;
      }
      viewer.settings.thumbnailsType =
        getIntSetting("thumbnailsType",
          viewer.settings.thumbnailsType);
      // Only types 0 and 1 are accepted; for example, 2 or -1 becomes 0.
      if ((viewer.settings.thumbnailsType != 0) &&
          (viewer.settings.thumbnailsType != 1)) {
        viewer.settings.thumbnailsType = 0;
      }
      viewer.settings.syncThumbSelWithImgSel =
        getBooleanSetting("syncThumbSelWithImgSel",
          viewer.settings.syncThumbSelWithImgSel);
      viewer.settings.enableExportDcmToLocal =
        getBooleanSetting("enableExportDCMToLocal",
          viewer.settings.enableExportDcmToLocal);
      viewer.settings.enableExportJpg =
        getBooleanSetting("enableExportJPG",
          viewer.settings.enableExportJpg);
      viewer.settings.enableExportPng =
        getBooleanSetting("enableExportPNG",
          viewer.settings.enableExportPng);
      viewer.settings.enableExportJ2k =
        getBooleanSetting("enableExportJ2K",
          viewer.settings.enableExportJ2k);
      viewer.settings.enableCopyToClipboard =
        getBooleanSetting("enableCopyToClipboard",
          viewer.settings.enableCopyToClipboard);
      viewer.settings.enableClientBurning =
        getBooleanSetting("enableClientBurning",
          viewer.settings.enableClientBurning);
      viewer.settings.enableReporting =
        getBooleanSetting("enableReporting",
          viewer.settings.enableReporting);
      viewer.settings.enableDictate =
        getBooleanSetting("enableDictate",
          viewer.settings.enableDictate);
      viewer.settings.enableTranscribe =
        getBooleanSetting("enableTranscribe",
          viewer.settings.enableTranscribe);
      viewer.settings.enableMarkAsVerified =
        getBooleanSetting("enableMarkAsVerified",
          viewer.settings.enableMarkAsVerified);
      viewer.settings.enableViewReport =
        getBooleanSetting("enableViewReport",
          viewer.settings.enableViewReport);
      viewer.settings.enableListenToReport =
        getBooleanSetting("enableListenToReport",
          viewer.settings.enableListenToReport);
      viewer.settings.enablePrint =
        getBooleanSetting("enablePrint",
          viewer.settings.enablePrint);
      viewer.settings.enableDicomPrint =
        getBooleanSetting("enableDicomPrint",
          viewer.settings.enableDicomPrint);
      viewer.appConfig.deflateOnUploadSupported =
        getBooleanSetting("deflateOnUploadSupported",
          viewer.appConfig.deflateOnUploadSupported);
       String storeDisplayConfUrl =
         viewer.localEye.getProperty("storeDisplayConfURL");
      if (storeDisplayConfUrl != null) {
        viewer.appConfig.storeDisplayConfUrl = storeDisplayConfUrl;
      }
      String retrieveDisplayConfUrl =
        viewer.localEye.getProperty("retrieveDisplayConfURL");
      if (retrieveDisplayConfUrl != null) {
        viewer.appConfig.retrieveDisplayConfUrl = retrieveDisplayConfUrl;
      }
      // Both use fixed defaults, 2000 for the check period and false for the confirmation, rather
      // than the current field values.
      viewer.appConfig.retrieveDisplayConfCheckPeriod =
        getIntSetting("retrieveDisplayConfCheckPeriod", 2000);

      viewer.appConfig.askConfirmOnNewDisplayConf =
        getBooleanSetting("askConfirmOnNewDisplayConf", false);
      String reportingType = viewer.localEye.getProperty("reportingType");
      // reportFormat is always assigned. plainText, in any case, selects plain text, and an absent
      // or different value sets dicom, overriding any earlier value.
      if ((reportingType != null) &&
          reportingType.equalsIgnoreCase("plainText")) {
        viewer.appConfig.reportFormat = "plainText";
      }
      else { // DICOM is the default
        viewer.appConfig.reportFormat = "dicom";
      }
      // Indexed key groups are loaded after all scalar keys. Generic presets, with no name
      // fragment, are added before the per-entry presets.
      loadCustomButtons();
      loadWindowLevelPresets("");
      // load key-specific window/level presets, one pass for each listed entry
      Vector<String> dictionaryNames = DictionaryLookup.listEntries();
      // Each name from listEntries becomes the middle part of windowLevelPreset_<name>_<n> keys,
      // and the presets read for it are tagged with that name.
      for (int i=0; i<dictionaryNames.size(); i++) {
        loadWindowLevelPresets((String)dictionaryNames.elementAt(i));
      }
      loadDicomDirUrls();
      loadFilesets();
    }
    catch (Exception exc) {
      exc.printStackTrace();
    }
    return true;
  }

  /**
   * Reads windowLevelPreset_<n>, or windowLevelPreset_<modality>_<n> when modality is non-empty,
   * for n = 0, 1, and so on. Each well-formed entry adds one preset to
   * settings.windowLevelPresets.
   */
  private void loadWindowLevelPresets(String modality) {
    Vector<Object> dicomDirUrls = new Vector<Object>();
    boolean protecting = true;
    int counter = 0;
    while (protecting) {
      String url = "";
      String destFilePath = "";
      String propVal = null;
      if (modality.length() > 0) {
        propVal = viewer.localEye.getProperty("windowLevelPreset_" + modality + "_" + counter);
      }
      else {
        propVal = viewer.localEye.getProperty("windowLevelPreset_" + counter);
      }
      // The first missing index ends the scan. With entries 0 and 2 but no 1, entry 2 and
      // everything after it are never read.
      if (propVal == null) {
        protecting = false;
      }
      else {  // try to parse tokens, separated by ','
        StringTokenizer tokenizer = new StringTokenizer(propVal, ",");
        // Only values with exactly two comma-separated parts are used; "400, 40" gives width 400
        // and level 40 after trimming. One part, three parts or non-numeric parts are skipped, but
        // the counter still advances, so later entries load.
        if (tokenizer.countTokens() == 2) {  // exactly 2 items expected
          try {
            int width = Integer.parseInt(tokenizer.nextToken().trim());
            int level = Integer.parseInt(tokenizer.nextToken().trim());
            String descr = "";
            if (modality.length() > 0) {
              descr = viewer.localEye.getProperty("windowLevelPreset_" + modality + "_" +
                counter + "_descr");
            }
            else {
              descr = viewer.localEye.getProperty("windowLevelPreset_" + counter + "_descr");
            }
            // Without a _descr key the label is numbered from 1, so index 0 gets "Preset 1".
            if (descr == null) {
              descr = "Preset " + (counter+1);
            }
            Preset preset = new Preset(descr, width, level);
            // The generic list passes the empty string here, so those presets carry an empty
            // modality.
            preset.setModality(modality);
            viewer.settings.windowLevelPresets.addPreset(preset);
          }
          catch (NumberFormatException exc) {
          }
        }
      }
      counter++;
    }
  }

  /**
   * Reads customButtonLabel_<n>, customButtonURL_<n> and customButtonIconURL_<n> for n from 0
   * until a label or a URL is missing.
   */
  private void loadCustomButtons() {
    boolean protecting = true;
    int counter = 0;
    while (protecting) {
      String label = viewer.localEye.getProperty("customButtonLabel_" + counter);
      String url = viewer.localEye.getProperty("customButtonURL_" + counter);
      String iconUrl = viewer.localEye.getProperty("customButtonIconURL_" + counter);
      // Both label and URL are required; the icon is optional. One element is appended to each of
      // the three vectors per button, with "" when no icon is given, so the same index refers to
      // the same button in all three.
      if ((label != null) && (url != null)) {
        viewer.appConfig.customButtonLabels.addElement(label);
        viewer.appConfig.customButtonActionUrls.addElement(url);
        if ((iconUrl != null) && (iconUrl.length() > 0)) {
          viewer.appConfig.customButtonIconUrls.addElement(iconUrl);
        }
        else {
          viewer.appConfig.customButtonIconUrls.addElement("");
        }
      }
      else {
        protecting = false;
      }
      counter++;
    }
  }

  /**
   * Reads dicomDirURL_0, dicomDirURL_1 and so on until the first missing index.
   */
  private void loadDicomDirUrls() {
    boolean protecting = true;
    int counter = 0;
    while (protecting) {
      String propVal = viewer.localEye.getProperty("dicomDirURL_" + counter);
      if (propVal == null) {
        protecting = false;
      }
      else {  // still some to check
        // Inserting at the counter places the configured URLs, in key order, ahead of whatever
        // studies already holds. The index is always valid: each pass adds exactly one element, so
        // counter never exceeds the vector size.
        viewer.appConfig.studies.insertElementAt(propVal, counter);
      }
      counter++;
    }
  }

  private void loadFilesets() {
    boolean protecting = true;
    int counter = 0;  // counter for filesets
    while (protecting) {
      String fileUrl;
      String sopInstUid;
      String descr = viewer.localEye.getProperty("filesetDescr_" + counter);
      // As with the DICOMDIR URLs, each finished set is inserted at its own index in fileSets,
      // ahead of existing entries. The first missing description ends the scan.
      if (descr == null) {
        protecting = false;
      }
      else {  // still some to check
        // traverse internal cycle
        boolean protecting2 = true;
        int counter2 = 0;  // counter for files in this set
        // The description becomes the list name; a set with no fileURL keys is still inserted,
        // empty.
        NamedVectorList imgUrls = new NamedVectorList(descr);
        while (protecting2) {
          fileUrl = viewer.localEye.getProperty("fileURL_" + counter + "_" + counter2);
          sopInstUid = viewer.localEye.getProperty("sopInstUID_" + counter + "_" + counter2);
          // Only the file URL controls the inner loop; a missing UID for a file does not end it.
          if (fileUrl == null) {   // no more files
            protecting2 = false;
          }
          else {  // record this file
            Vector<String> singleVect = null;
            // A UID value may hold several UIDs split by ',' or ';'; "1.2.3;1.2.4" gives two
            // entries, and tokens are not trimmed. A missing or empty value leaves the list null
            // for that file.
            if (sopInstUid != null) {  // if UID was supplied
              if (sopInstUid.length() > 0) {  // not just an empty tag
                singleVect = new Vector<String>();
                StringTokenizer uidTknzr = new StringTokenizer(sopInstUid, ",;");
                while (uidTknzr.hasMoreElements()) {
                  singleVect.addElement(uidTknzr.nextToken());
                }
              }
            }
            imgUrls.add(fileUrl, singleVect);
            counter2++;
          }
        }
        // totally read the set
        viewer.appConfig.fileSets.insertElementAt(imgUrls, counter);
      }
      counter++;
    }
  }

  /**
   * Reads a percentage value written with a '%' sign (between 0 and 100).
   * Returns the default value if the setting is missing or out of range.
   */
  public double getPercentSetting(String key, double defaultValue) {
    // pos must be above 0, so at least one character has to precede '%'. "40%" gives 40.0, and "
    // 12.5 %" gives 12.5 after trimming. "%", "40" without a sign, "150%" or "abc%" all return the
    // default. Text after the '%' is ignored.
    String value = viewer.localEye.getProperty(key);
    double dblValue = defaultValue;
    int pos = (value != null) ? value.indexOf('%') : -1;
    if ((value != null) && (pos > 0)) {
      String numValue = value.substring(0, pos).trim();
      try {
        dblValue = Double.parseDouble(numValue);
        if ((dblValue >= 0) && (dblValue <= 100)) {
          return dblValue;
        }
        else {
          return defaultValue;
        }
      }
      catch (Exception exc) {
        return defaultValue;
      }
    }
    else {
      return defaultValue;
    }
  }

  /**
   * Reads a boolean setting; only the value opposite to the default one
   * changes the result.
   */
  public boolean getBooleanSetting(String key, boolean defaultValue) {
    // The value is compared, ignoring case, with the one word that flips the default. With default
    // true, only "false" returns false, so "no" or "0" still give true. With default false, only
    // "true" returns true. A missing key returns the default.
    String value = viewer.localEye.getProperty(key);
    if (value != null) {
      if (defaultValue) {
        if (value.equalsIgnoreCase("FALSE")) {
          return false;
        }
        else {
          return true;
        }
      }
      else {
        if (value.equalsIgnoreCase("TRUE")) {
          return true;
        }
        else {
          return false;
        }
      }
    }
    else {
      return defaultValue;
    }
  }

  /**
   * Reads an integer setting, or returns the default value if it is missing
   * or not a number.
   */
  public int getIntSetting(String key, int defaultValue) {
    // Integer.parseInt does not trim, so " 5" or "5 " fails and the default is returned, as for
    // "abc" or a number outside the int range.
    String value = viewer.localEye.getProperty(key);
    int intValue = defaultValue;
    if (value != null) {
      try {
        intValue = Integer.parseInt(value);
        return intValue;
      }
      catch (Exception exc) {
        return defaultValue;
      }
    }
    else {
      return defaultValue;
    }
  }

  /**
   * Reads a float setting, or returns the default value if it is missing
   * or not a number.
   */
  public float getFloatSetting(String key, float defaultValue) {
    // Follows the same fallback rule as getIntSetting: "1.5" gives 1.5f, while a missing value or
    // unparsable text such as "1,5" returns the default.
    String value = viewer.localEye.getProperty(key);
    float floatValue = defaultValue;
    if (value != null) {
      try {
        floatValue = Float.parseFloat(value);
        return floatValue;
      }
      catch (Exception exc) {
        return defaultValue;
      }
    }
    else {
      return defaultValue;
    }
  }

}
