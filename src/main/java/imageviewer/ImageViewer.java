/*
 * Starts, lays out and shuts down a DICOM image viewer, and holds the shared state that its
 * toolbars, dialogs, loader and player threads reach through public fields. startViewer runs the
 * startup in a fixed order: temp folders and codec settings, the startup configuration, local file
 * sources, look and feel, the JRE and memory check, user settings, screens, the main frame and
 * layout, and then the background loader and decoder threads. Decoded frames come back through
 * placeImage, which groups them into series held in appConfig. Progress and cancel calls are
 * passed on to the image grid panel, and cine playback runs on its own CinePlayer thread. shutdown
 * clears caches and temp folders, disposes the frame and may exit the JVM.
 */
package imageviewer;

import com.sun.media.jai.util.SunTileCache;

import renlador.AppPaths;
import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.ImageSeries;
import renlador.io.FileUtils;
import renlador.labels.LabelRegistry;
import renlador.listener.Cancellable;
import renlador.listener.ProgressListener;
import renlador.presentation.ObjectList;
import renlador.util.NamedVectorList;

import imageviewer.dialogs.CineOptionsDialog;
import imageviewer.dialogs.FindDialog;
import imageviewer.dialogs.ImageInfoDialog;
import imageviewer.dialogs.PrintDialog;
import imageviewer.dialogs.SRViewerDialog;
import imageviewer.display.ImageGridPanel;
import imageviewer.display.PreviewPanel;
import imageviewer.input.KeyDispatcher;
import imageviewer.input.WindowHandler;
import imageviewer.loader.DicomDirLoader;
import imageviewer.loader.ImageDecodeQueue;
import imageviewer.printer.ViewerSettings;
import imageviewer.toolbar.MainToolbar;
import imageviewer.toolbar.NavigationToolBar;
import imageviewer.toolbar.ThumbnailBar;
import imageviewer.toolbar.ViewerPopupMenus;
import imageviewer.toolbar.ViewerToolBar;
import imageviewer.toolbar.ToolOptionsToolBar;
import imageviewer.ui.CinePlayer;
import imageviewer.util.AppInfo;
import imageviewer.util.FileIndex;
import imageviewer.util.PropertiesLoader;
import imageviewer.util.StartupConfigLoader;
import imageviewer.util.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.TileCache;
import javax.swing.AbstractButton;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Serves as both the progress listener and the cancel handle for loading, and owns the Swing
 * window tree, the split pane and the cine player thread.
 */
public class ImageViewer implements Cancellable, ProgressListener {
    
    /**
     * Used as the content host whenever frame is null; every method that picks a host checks frame
     * first and falls back to this applet.
     */
    public JApplet applet = null;
    public boolean appletMode = false;
    public LocalEye localEye = null;
    public ViewerActions playbackControl = null;
    /**
     * Created by createMainFrame; while it is non-null, dialogs are owned by it and layout and
     * repaint calls go to it instead of the applet.
     */
    public JFrame frame = null;
    public WindowHandler windowHandler = null;
    public Container contentPane = null;
    /**
     * Docking layout installed on the content pane by buildLayout; toolbars are placed in it with
     * DockConstraints made from the edge, row and index values in settings.
     */
    public com.example.toolbar.dock.ToolBarAreaLayout layout = null;
    /**
     * Built once with the object and reused by every buildLayout call; the image grid goes on top
     * and the thumbnail bar below.
     */
    private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    public ImageGridPanel imagePanel = null;
    public ThumbnailBar thumbnailPanel = null;
    public FindDialog findFrame = null;
    public FindDialog openStudiesFrame = null;
    public PrintDialog settingsDialog = null;
    /**
     * Created on the first addViewListener call, so it stays null until something registers and
     * the fire methods do nothing until then.
     */
    private Vector listeners = null;
    public CineOptionsDialog resultsDialog = null;
    public ImageInfoDialog controlPanel = null;
    public MainToolbar leftPanel = null;
    public ViewerToolBar sidePanel = null;
    public NavigationToolBar rightPanel = null;
    public ToolOptionsToolBar toolPanel = null;
    public ViewerPopupMenus overlayPanel = null;
    // Playback support.
    private CinePlayer player = null;    
    
    /**
     * Stays null unless at least one late-decode flag was set when startViewer ran.
     */
    public ImageDecodeQueue decoder = null;
    /**
     * Not assigned in this class and must be set before startViewer, whose first steps read
     * tempFilePath and messages from it.
     */
    public ViewerState appConfig = null;
    public FileIndex settingsStore = null;
    /**
     * Created in startViewer, filled by the startup loader and by Settings.xml, and set to null by
     * shutdown.
     */
    public ViewerSettings settings = null;

    /**
     * Only stores the owning object; all other setup waits for startViewer.
     */
    public ImageViewer(LocalEye appMainObject) {
        super();
        this.localEye = appMainObject;
    }

    /**
     * Start the application.
     */
    public void startViewer(PropertiesLoader loader) {

        // The temp folder must exist before ImageIO is pointed at it, because setCacheDirectory
        // rejects a folder that does not exist.
        AppInfo.resetDemoCount();

        // Keep ImageIO temporary files under the application's temp
        // directory.
        File tf = new File(appConfig.tempFilePath + "/ImageIOTemp");
        // mkdirs also creates any missing parent folders of the temp path.
        if (!tf.exists()) {
            tf.mkdirs();
        }
        ImageIO.setCacheDirectory(tf);
        // With caching off, ImageIO keeps stream caches in memory, so the folder registered just
        // above stays ready but is not written while this flag is false.
        ImageIO.setUseCache(false);

        settingsStore = new FileIndex();

        // Labels are registered before any dialog or toolbar is built, so text looked up later
        // through LabelRegistry comes from this message bundle.
        LabelRegistry.setLabels(appConfig.messages);

        // The playback controller and the settings object are both created before the startup
        // loader runs, because the loader is handed this object and may read or fill them.
        playbackControl = new ViewerActions(this);

        // Create the user-settable settings object.
        settings = new ViewerSettings(this);

        // Registers the application name, UID root and implementation identifiers with the codec
        // library; the UID strings are passed as given.
        AppPaths.setApplicationName("LOCALEYE");
        AppPaths.setUidRoot("1.3.6.1.4.1.18047.1.10");
        AppPaths.setImplementationVersionName("LOCALEYE");
        AppPaths.setImplementationClassUid("1.3.6.1.4.1.18047.1.10.1");

        // Load the startup configuration; stop if that fails.
        if (!new StartupConfigLoader(this).loadSettings()) {
            // A failed configuration load ends startup here, so no frame, dialogs or threads are
            // created.
            return;
        }

        // Add loose files from the local file system, if needed.
        if (appConfig.scanFolderPath.length() > 0)
            addLocalFiles();

        // Search for a DICOMDIR when no other source was given.
        if (appConfig.serverPath.length() == 0
                && appConfig.fileSets.size() == 0 && appConfig.studies.size() == 0) {
            // Runs only when there is no server path, no file set and no study, so a scan folder
            // that added a file set above suppresses the DICOMDIR search.
            searchForDicomdir();
        }

        // Set the application's look and feel.
        initLookAndFeel();

        // If the environment isn't set up properly, warn the user and
        // return.
        if (verifyJreAndMemory() == false) {
            // verifyJreAndMemory returns false only when the user answers No to the JRE warning; a
            // memory rewrite alone does not stop startup.
            return;
        }

        // Get the JAI instance default tile cache manager, so we can
        // set tile cache parameters for the application.
        TileCache cache = JAI.getDefaultInstance().getTileCache();

        // Pass the temp directory and the decoding options to the codec
        // library.
        AppPaths.setTempDirectory(appConfig.tempFilePath);
        // Each late-decode flag is copied into the codec library here, and the same flags decide
        // further down whether the decode queue thread is started.
        AppPaths.setLateDecodeNative(settings.lateDecodeNative);
        AppPaths.setLateDecodeRle(settings.lateDecodeRle);
        AppPaths.setLateDecodeJpeg2000(settings.lateDecodeJpeg2000);
        AppPaths.setLateDecodeJpegLs(settings.lateDecodeJpegLs);
        AppPaths.setLateDecodeJpegLossless(settings.lateDecodeJpegLossless);
        AppPaths.setLateDecodeJpegLossy(settings.lateDecodeJpegLossy);
        // The raw-file options are copied for the same six transfer syntax families as the
        // late-decode flags.
        AppPaths.setUseRawFilesWithNative(settings.useRawFilesWithNative);
        AppPaths.setUseRawFilesWithRle(settings.useRawFilesWithRle);
        AppPaths.setUseRawFilesWithJpeg2000(settings.useRawFilesWithJpeg2000);
        AppPaths.setUseRawFilesWithJpegLs(settings.useRawFilesWithJpegLs);
        AppPaths.setUseRawFilesWithJpegLossless(settings.useRawFilesWithJpegLossless);
        AppPaths.setUseRawFilesWithJpegLossy(settings.useRawFilesWithJpegLossy);

        // Add a shutdown hook, run on a named thread, that releases
        // memory on shutdown.
        Thread hook = new GcThread(this, "Finalization Hook");
        // The runtime starts this thread only when the JVM shuts down; until then it is just
        // registered.
        Runtime.getRuntime().addShutdownHook(hook);

        // Add the key dispatcher for handling keyboard events
        // regardless of focus.
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // A KeyEventDispatcher sees key events before the focused component does, so the viewer's
        // shortcuts work whichever window or field has focus.
        kfm.addKeyEventDispatcher(new KeyDispatcher(this));

        // Apply user-modifiable app settings.
        loadUserSettings();

        // Validate the monitor configuration settings.  It's possible
        // the user unplugged one of their monitors.
        validateScreenSelection();

        // Create the frame after the settings have been loaded.
        createMainFrame();

        // Set the tile cache sizes.
        cache.setMemoryCapacity(1024 * 1024 * settings.tileCacheSizeMegabytes);
        // Capacity is given in bytes, so a setting of 256 megabytes becomes 256 * 1024 * 1024 =
        // 268,435,456.
        System.out.println("JAI tile cache size: " + cache.getMemoryCapacity());
        // The cast expects the default JAI tile cache to be the Sun implementation, which is the
        // only one that reports memory used.
        System.out.println("JAI tile cache memory used: " + ((SunTileCache)cache).getCacheMemoryUsed());

        // Screens for the main window and the find window.
        GraphicsConfiguration fc = SwingUtils.getScreenConfiguration(settings.mainWinDevIndexes[0]);
        // Screens are looked up after validateScreenSelection, so both indexes point at screens
        // that exist; the open-studies dialog shares the main window's screen.
        GraphicsConfiguration ffc = SwingUtils.getScreenConfiguration(settings.findWinScreen);

        // Create the dialogs passing in the correct screen configuration.
        if (frame != null) {
            // With a frame present, both dialogs are owned by it; the last argument is the only
            // difference between the find dialog and the open-studies dialog.
            findFrame = new FindDialog(this, frame, ffc, appConfig.messages.getString("findFrame.frameTitle"), false);
            openStudiesFrame = new FindDialog(this, frame, fc, appConfig.messages.getString("openStudiesFrame.frameTitle"), true);
        } else {
            // Without a frame, the dialogs are built with no owner, on the screen configuration
            // alone.
            findFrame = new FindDialog(this, ffc, appConfig.messages.getString("findFrame.frameTitle"), false);
            openStudiesFrame = new FindDialog(this, fc, appConfig.messages.getString("openStudiesFrame.frameTitle"), true);
        }

        // buildLayout needs findFrame to exist, because it may show it when showFindFrameOnStartup
        // is set.
        buildLayout();

        // Set after the layout is built and before any loader thread starts.
        appConfig.autoPlay = true;

        // Start the loader thread when there is something to load:
        // pushed studies or patients, a query, a cache directory or a
        // server path.
        if ((appConfig.connectionMode.equalsIgnoreCase("push")
                && (appConfig.studies.size() > 0 || appConfig.fileSets.size() > 0))
                || (appConfig.connectionMode.equalsIgnoreCase("query") && appConfig.performQueryOnStartup)
                || settings.tempFolder.length() > 0
                || appConfig.serverPath.length() > 0) {
            // The loader starts when connectionMode is push with studies or file sets, query with
            // performQueryOnStartup, or when a temp folder or server path is set; any of these is
            // enough.
            try {
                DicomDirLoader deq = new DicomDirLoader(this);
                Thread deqt = new Thread(deq);
                deqt.setPriority(Thread.NORM_PRIORITY);
                deqt.start();
            } catch (Exception e) {
                e.printStackTrace();
                // A failure to create or start the loader is printed and debugMode is turned on,
                // the same as when there is nothing to load.
                appConfig.debugMode = true;
            }
        } else {
            // Nothing to load: no loader thread is started and debugMode is turned on.
            appConfig.debugMode = true;
        }
    
        // Start the decoder thread if any late-decoding is enabled.
        if (settings.lateDecodeNative || settings.lateDecodeRle
                || settings.lateDecodeJpeg2000 || settings.lateDecodeJpegLs
                || settings.lateDecodeJpegLossless
                || settings.lateDecodeJpegLossy) {
            // The decoder thread is started only when some format is set for late decoding;
            // otherwise decoder stays null and callers must check for that.
            decoder = new ImageDecodeQueue(this);
            decoder.startDecoderThread();
        }

        // Set up and kick off the periodic updating.
        scheduleUiUpdate();
    }

    /**
     * Add local files.
     */
    private void addLocalFiles() {

        // Repeats the caller's check, so a direct call with an empty scan path does nothing.
        if (appConfig.scanFolderPath.length() == 0) {
            return;
        }

        try {
            File topDir = new File(appConfig.scanFolderPath);
            File[] flist = FileUtils.listFiles(topDir, true);
            if (flist.length > 0) {
                // One named list is built per scan, named after the folder; each file goes in as
                // its file URL string with a null value.
                NamedVectorList pv = new NamedVectorList("Files from " + appConfig.scanFolderPath);
                for (int i = 0; i < flist.length; i++) {
                    pv.add(flist[i].toURI().toURL().toString(), null);
                }
                // The list is appended only when the scan found at least one file, so an empty
                // folder adds no file set.
                appConfig.fileSets.addElement(pv);
            }
        } catch (Exception e) {
            // Any exception, such as a folder that cannot be read or a URL conversion error, is
            // printed, and no file set is added.
            e.printStackTrace();
        }
    }

    /**
     * Attempt to locate a DICOMDIR file by starting in the baseDir
     * path and searching as far up the directory tree as possible.
     * Optionally add these files to the studies vector.
     */
    private void searchForDicomdir() {

        // Same condition as the caller uses, so this method also does nothing once any source is
        // known.
        if (appConfig.serverPath.length() == 0
                && appConfig.fileSets.size() == 0 && appConfig.studies.size() == 0) {
            File f = new File(localEye.getBaseDirectory());
            // The loop ends either when a DICOMDIR has been found and outputFile stays set, or
            // when the search climbs past the root and f becomes null.
            while (f != null && appConfig.outputFile == null) {
                // Probes a file named DICOMDIR directly inside the current folder f.
                appConfig.outputFile = new File(f.getAbsolutePath() + "/DICOMDIR");
                System.out.println("Searching for DICOMDIR in "
                        + appConfig.outputFile.getAbsolutePath() + "...");
                // On a hit, the file's URL string is added to the studies; for example, starting
                // from a base folder with no DICOMDIR whose parent has one adds that parent's
                // DICOMDIR.
                if (appConfig.outputFile != null && appConfig.outputFile.exists()) {

                    System.out.println("DICOMDIR found in "
                            + appConfig.outputFile.getAbsolutePath() + ".");
                    
                    URL url = null;
                    try {
                        url = appConfig.outputFile.toURI().toURL();
                    } catch (Exception e) {
                        url = null;
                        appConfig.outputFile = null;
                    }
                    if (url != null) {
                        // Adds one study entry holding the DICOMDIR URL, which the loader later
                        // reads like any other study source.
                        appConfig.studies.addElement(url.toString());
                    }
                } else if (appConfig.outputFile != null) {
                    // The parent of the probed file is f, so its parent is the folder one level
                    // up; clearing outputFile keeps the loop going.
                    f = appConfig.outputFile.getParentFile().getParentFile();
                    appConfig.outputFile = null;
                } else {
                    f = f.getParentFile();
                }
            }
        }
    }

    /**
     * Validate the screen selection settings.
     */
    public void validateScreenSelection() {

        // In case the user unplugged a monitor...
        if (settings.mainWinDevIndexes == null
                || settings.mainWinDevIndexes.length == 0) {
            // An empty or missing index list falls back to the first screen.
            settings.mainWinDevIndexes = new int[] { 0 };
        } else {
            for (int i = 0; i < settings.mainWinDevIndexes.length; i++) {
                GraphicsConfiguration c = SwingUtils.getScreenConfiguration(settings.mainWinDevIndexes[i]);
                if (c == null) {
                    // One index that no longer matches a screen resets the whole list to the first
                    // screen, so the main window never spans a mix of valid and invalid screens.
                    settings.mainWinDevIndexes = new int[] { 0 };
                    break;
                }
            }
        }
        if (SwingUtils.getScreenConfiguration(settings.findWinScreen) == null) {
            // A find window on a screen that no longer exists moves to screen 0.
            settings.findWinScreen = 0;
        }

        // Compute the split point for the dual-monitor configuration.
        if (settings.displayMode.equalsIgnoreCase("dual")
                && settings.mainWinDevIndexes.length == 1) {
            // Dual mode on one screen: the split point is the screen's horizontal middle.
            GraphicsConfiguration fc = SwingUtils.getScreenConfiguration(settings.mainWinDevIndexes[0]);
            Rectangle frameBounds = fc.getBounds();
            // The split point is stored as an x pixel coordinate in dialogStyle; a screen at x 0
            // and 1920 wide gives 960.
            appConfig.dialogStyle = frameBounds.x + frameBounds.width / 2;
        } else if (settings.displayMode.equalsIgnoreCase("dual")
                && settings.mainWinDevIndexes.length == 2) {
            GraphicsConfiguration fc = SwingUtils.getScreenConfiguration(settings.mainWinDevIndexes[0]);
            Rectangle frameBounds = fc.getBounds();
            // Dual mode on two screens: the split point is the right edge of the first screen, so
            // 0 + 1920 gives 1920.
            appConfig.dialogStyle = frameBounds.x + frameBounds.width;
        }
    }

    public void createMainFrame() {
        
        // The frame is created on the first selected screen, so validateScreenSelection must run
        // first to make index 0 valid.
        frame = new JFrame(AppInfo.productName,
                SwingUtils.getScreenConfiguration(settings.mainWinDevIndexes[0]));
        frame.setSize(800, 600);
        // Closing the window does nothing by itself; any close behaviour comes from the
        // WindowHandler attached below.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // Removes any WindowHandler already attached, so at most one handler gets window and
        // component events from this frame.
        WindowListener[] wlisteners = frame.getWindowListeners();
        for (int i = 0; i < wlisteners.length; i++) {
            if (wlisteners[i] instanceof WindowHandler) {
                frame.removeWindowListener(wlisteners[i]);
            }
        }
        ComponentListener[] clisteners = frame.getComponentListeners();
        for (int i = 0; i < clisteners.length; i++) {
            if (clisteners[i] instanceof WindowHandler) {
                frame.removeComponentListener(clisteners[i]);
            }
        }

        // The same handler object takes both window and component events for the frame.
        windowHandler = new WindowHandler(this, frame);
        frame.addWindowListener(windowHandler);
        frame.addComponentListener(windowHandler);
    }

    /**
     * Load application settings from disk.
     */
    private void loadUserSettings() {

        // The base directory string is joined directly with the file name, so it has to end with a
        // path separator for Settings.xml to be found.
        String path = localEye.getBaseDirectory() + "Settings.xml";
        File f = new File(path);
        if (f.exists()) {
            // A failed load shows an error but does not stop startup; the values already in
            // settings stay in use.
            if (settings.load(f) == false) {
                SwingUtils.showMessageDialog(null,
                    appConfig.messages.getString("err.dlg.unableToRetrieveUserSettings.msg")
                        + " [" + path + "]",
                    appConfig.messages.getString("err.dlg.generic.title"),
                    javax.swing.JOptionPane.ERROR_MESSAGE, appConfig.dialogStyle);
            }
 
            // Set to true whenever the settings file exists, whatever value was loaded.
            settings.showInNewFrame = true;

            // Now set the font and row height.
            if (settings.guiFontSize.equalsIgnoreCase("large")) {
                // Each size maps to a fixed font and table row height: large is 15 point with 26
                // pixel rows, medium 13 with 23, and anything else 11 with 20.
                SwingUtils.defaultFont = new Font("Tahoma",
                        Font.PLAIN, 15);
                SwingUtils.defaultRowHeight = 26;
            } else if (settings.guiFontSize.equalsIgnoreCase("medium")) {
                SwingUtils.defaultFont = new Font("Tahoma",
                        Font.PLAIN, 13);
                SwingUtils.defaultRowHeight = 23;
            } else {
                SwingUtils.defaultFont = new Font("Tahoma",
                        Font.PLAIN, 11);
                SwingUtils.defaultRowHeight = 20;
            }
            // Font keys in UIManager are overwritten here, after initLookAndFeel already set them,
            // so components built after this point use the chosen size.
            applyFontToUi(SwingUtils.defaultFont);
        }
    }
    
    public void buildLayout() {

        // The docking layout is bound to whichever host is present, the frame or else the applet.
        layout = null;
        if (frame != null) {
            contentPane = frame.getContentPane();
            layout = new com.example.toolbar.dock.ToolBarAreaLayout(frame, 0);
        } else {
            contentPane = applet.getContentPane();
            layout = new com.example.toolbar.dock.ToolBarAreaLayout(applet, 0);
        }
        contentPane.setLayout(layout);

        // The image grid is rebuilt on every call, and the saved panel data loses its object list
        // so it keeps no link to the old grid's objects.
        imagePanel = new ImageGridPanel(this);
        if (settings.mainImagingPanelData != null) {
            settings.mainImagingPanelData.setObjectList((ObjectList) null);
        }

        // Clears every component left from an earlier build before the toolbars and split pane are
        // added again.
        contentPane.removeAll();

        thumbnailPanel = new ThumbnailBar(this);
        splitPane.setTopComponent(imagePanel);
        splitPane.setBottomComponent(thumbnailPanel);
        splitPane.setOneTouchExpandable(true);
        // A resize weight of 1.0 gives all extra height to the image grid, so the thumbnail bar
        // keeps its size when the window grows.
        splitPane.setResizeWeight(1.0);

        // All four toolbars are created, but the navigation and tool-options bars are added only
        // when their show flags are set.
        leftPanel = new MainToolbar(this);
        toolPanel = new ToolOptionsToolBar(this);
        sidePanel = new ViewerToolBar(this);
        rightPanel = new NavigationToolBar(this);

        // The main toolbar always gets the same fixed dock constraints, while the other bars take
        // their edge, row and index from settings.
        contentPane.add(leftPanel, new com.example.toolbar.dock.DockConstraints(1, 0, 0));
        contentPane.add(sidePanel,
                new com.example.toolbar.dock.DockConstraints(settings.imageToolbarEdge,
                        settings.imageToolbarRow, settings.imageToolbarIndex));
        if (settings.showNavigationToolbar) {
            contentPane.add(rightPanel,
                    new com.example.toolbar.dock.DockConstraints(settings.navigToolbarEdge,
                            settings.navigToolbarRow, settings.navigToolbarIndex));
        }
        
        // The split pane fills the center of the layout around the docked toolbars.
        contentPane.add(splitPane, BorderLayout.CENTER);
        
        if (settings.showToolOptsToolbar) {
            contentPane.add(toolPanel,
                    new com.example.toolbar.dock.DockConstraints(settings.toolOptsToolbarEdge,
                            settings.toolOptsToolbarRow, settings.toolOptsToolbarIndex));
        }

        // The popup menus are created after the panels they act on.
        overlayPanel = new ViewerPopupMenus(this);

        if (frame != null) {
            // Each dialog is owned by the frame when one exists and is built without an owner
            // otherwise.
            settingsDialog = new PrintDialog(this, frame, true);
        } else {
            settingsDialog = new PrintDialog(this, true);
        }

        if (frame != null) {
            controlPanel = new ImageInfoDialog(this, frame);
        } else {
            controlPanel = new ImageInfoDialog(this);
        }

        if (frame != null) {
            // Modeless.
            resultsDialog = new CineOptionsDialog(this, frame, false);
        } else {
            // Modeless.
            resultsDialog = new CineOptionsDialog(this, false);
        }

        // Branch depending upon whether the app is being viewed as an
        // application or an applet.
        if (frame != null) {
            // Maximize on a single screen, or span the frame across the
            // selected screens.
            if (settings.mainWinDevIndexes.length == 1)
                frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
            else {
                // With more than one screen selected, the frame is sized across all of them
                // instead of being maximized on one.
                SwingUtils.spanFrameAcrossScreens(frame,
                        settings.mainWinDevIndexes);
            }
            // The frame is shown only after all components and dialogs exist, and it then asks for
            // focus.
            frame.setVisible(true);
            frame.requestFocus();
        }

        // Show the find frame on startup if requested.
        if (settings.showFindFrameOnStartup) {
            // findFrame is created in startViewer before buildLayout, so it is non-null here on
            // that path.
            findFrame.setVisible(true);
        }

        if (settings.showThumbnailsPanelOnStartup == false) {
            // Collapses the thumbnail area when thumbnails should not show at startup; the
            // one-touch button can expand it again.
            collapseSplitter();
        }
    }
    
    /**
     * Progress callbacks.
     */
    public synchronized void onStep(int step, String msg) {
        // Progress may arrive from loader threads before buildLayout has created the image panel,
        // so calls made before then are dropped.
        if (imagePanel != null) {
            imagePanel.onStep(step, msg);
        }
    }

    /**
     * Passed to the image panel when it exists; the method is synchronized on this object like the
     * other progress calls.
     */
    public synchronized void onWarning(int type, String msg) {
        if (imagePanel != null) {
            imagePanel.onWarning(type, msg);
        }
    }

    /**
     * Status text goes only to the image panel; nothing happens before that panel exists.
     */
    public synchronized void onStatus(String msg) {
        if (imagePanel != null) {
            imagePanel.onStatus(msg);
        }
    }

    /**
     * Cancel any current loading operation.
     */
    public void cancel() {
        // Cancelling only sets a stop request on the image panel; loaders see it through
        // isCancelled.
        if (imagePanel != null) {
            imagePanel.requestStop();
        }
    }

    public boolean isCancelled() {
        if (imagePanel != null) {
            // Reports the panel's stop flag, and false before the panel exists, so no loader is
            // cancelled during startup.
            return imagePanel.isStopRequested();
        }
        return false;
    }

    /**
     * Clear a pending stop request.
     */
    public void hideProgress() {
        if (imagePanel != null) {
            // Clears the stop request so a later load is not cancelled at once.
            imagePanel.clearStopRequest();
        }
    }

    /**
     * Collapse the splitter.
     */
    public void collapseSplitter() {
        // Collapse the split pane.
        int loc = splitPane.getDividerLocation();
        // Moving the divider to 1.0 gives the whole height to the top component and hides the
        // thumbnails.
        splitPane.setDividerLocation(1.0);
        // Storing the old position lets the one-touch expand button restore it.
        splitPane.setLastDividerLocation(loc);
    }

    /**
     * Refresh the layout.
     */
    public void refreshLayout() {
        // Runs the full layout pass in layoutPanels.
        layoutPanels();
    }

    /**
     * Add a view update listener.
     */
    public void addViewListener(SRViewerDialog l) {
        // The list is created lazily on the first registration.
        if (listeners == null) {
            listeners = new Vector();
        }
        // The same dialog can be added twice and would then be told to update twice.
        listeners.addElement(l);
    }

    /**
     * Remove a view update listener.
     */
    public void removeViewListener(SRViewerDialog l) {
        if (listeners != null) {
            // removeElement removes only the first matching entry.
            listeners.removeElement(l);
        }
    }

    /**
     * Notify view update listeners to update.
     */
    public void fireViewUpdate() {
        if (listeners != null) {
            // Listeners are called in the order they registered, by index, on the caller's thread.
            for (int i = 0; i < listeners.size(); i++) {
                SRViewerDialog l = (SRViewerDialog) listeners.elementAt(i);
                // Each listener is asked to refresh its view.
                l.updateView();
            }
        }
    }

    /**
     * Notify view update listeners to reset.
     */
    public void fireViewReset() {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                SRViewerDialog l = (SRViewerDialog) listeners.elementAt(i);
                // Each listener resets its view, which is a different call from updateView.
                l.resetView();
            }
        }
    }

    /**
     * Show the find frame.
     */
    public void showFindFrame() {
        if (findFrame != null) {
            findFrame.setVisible(true);
            // Shown and brought forward before it is centered on its chosen screen, using the
            // split point in dialogStyle.
            findFrame.toFront();
            SwingUtils.centerDialogOnScreen(findFrame,
                    SwingUtils.getScreenConfiguration(settings.findWinScreen), appConfig.dialogStyle);
        }
    }

    public void bringFindFrameToFront() {
        if (findFrame != null && findFrame.isVisible()) {
            // Does nothing while the find dialog is hidden, so it never makes it visible.
            findFrame.toFront();
        }
    }

    /**
     * Queue a UI update on the event dispatch thread.
     */
    public void scheduleUiUpdate() {
        // Posts FocusWindowTask to the Swing event thread, so the work runs after the events
        // already queued.
        SwingUtilities.invokeLater(new FocusWindowTask(this));
    }

    /**
     * Show a dialog box with a list of opened studies.
     */
    public void showOpenStudies() {
        if (openStudiesFrame != null) {
            // The dialog is shown later on the event thread by ShowWindowTask, not at once.
            SwingUtilities.invokeLater(new ShowWindowTask(this));
        }
    }

    public void hideFindFrame() {
        if (findFrame != null) {
            findFrame.setVisible(false);
        }
    }

    public void hideOpenStudies() {
        if (openStudiesFrame != null) {
            openStudiesFrame.setVisible(false);
        }
    }

    public void showSettingsDialog() {
        if (settingsDialog != null) {
            // Positioned from the split point in dialogStyle before it is shown.
            SwingUtils.positionDialogNear(settingsDialog, appConfig.dialogStyle);
            settingsDialog.setVisible(true);
        }
    }
    
    public Component getParentComponent() {
        // Returns the frame when one exists and the applet otherwise; both may be null before
        // startup.
        if (frame != null) {
            return frame;
        }
        return applet;
    }

    /**
     * Clear all cached images.
     */
    public void clearCaches() {

        // Drops the image data and URL cache first, then the grid and thumbnails; imagePanel and
        // thumbnailPanel are used without a null check, so this needs buildLayout to have run.
        appConfig.clearImages();
        appConfig.urlCache.clear();

        // Clear out any cells containing active data references.
        imagePanel.clearCells();

        // Get rid of any saved layout.
        imagePanel.clearSavedLayout();

        // Reset each cell to its default state.
        imagePanel.resetCells();

        // Get rid of the thumbnails.
        thumbnailPanel.clearPanels();

        // Get rid of the JAI tile cache.
        TileCache cache = JAI.getDefaultInstance().getTileCache();
        // Flushing the JAI tile cache drops decoded tiles still kept for images that were just
        // released.
        cache.flush();

        // Purge the garbage.
        Runtime.getRuntime().runFinalization();
        // Finalization runs before the collector request, so objects released above can be
        // reclaimed in this pass.
        System.gc();
    }

    /**
     * Insert a frame in to the collection, in the proper sequence.
     */
    public synchronized int placeImage(DicomFrame obj) {

        // Synchronized so that frames added by concurrent threads do not interleave the search
        // with series creation.
        int result = 0;
        DicomObject oldDic, newDic;
        ImageSeries cur = null;
        // The search stops at the first series that accepts the frame, because cur becomes
        // non-null.
        for (int i = 0; i < appConfig.getSeriesCount() && cur == null; i++) {
            ImageSeries ci = appConfig.getSeries(i);
            // A series matches when its protocol name equals the frame's series UID, comparing
            // these two values as they are.
            if (ci.getProtocolName().equals(obj.getDicomObject().getSeriesUid())) {
                // A matching series that already holds this study takes the frame, subject to the
                // MR check below.
                if (ci.hasStudy(obj.getDicomObject()) == true) {
                    if (obj.getDicomObject().getModality().equals("MR")
                            && settings.showDiffTetraAsSeparateViewSeries) {
                        // For MR with separate echo series turned on, the frame joins only if its
                        // echo and repetition times equal those of the series' first instance.
                        DicomFrame testobj = ci.getInstance(0);
                        DicomObject doj = testobj.getDicomObject();
                        oldDic = doj;
                        double oldImageEcho = oldDic.getEchoTime(testobj.getFrameNumber());
                        double oldImageRepetition = oldDic.getRepetitionTime(testobj.getFrameNumber());
                        newDic = obj.getDicomObject();
                        double newImageEcho = newDic.getEchoTime(obj.getFrameNumber());
                        double newImageRepetition = newDic.getRepetitionTime(obj.getFrameNumber());
                        // Exact double comparison: a series whose first frame has echo time 90 and
                        // repetition time 5000 takes a new frame with 90 and 5000, but a frame
                        // with echo time 120 moves on to the next series.
                        if (oldImageEcho == newImageEcho
                                && oldImageRepetition == newImageRepetition) {
                            cur = ci;
                            cur.addInstance(obj);
                        }
                    } else {
                        cur = ci;
                        cur.addInstance(obj);
                    }

                } else if (settings.showMultiFramesAsSeparateViewSeries
                        && (ci.isMultiFrame()
                            || obj.getDicomObject().getFrameCount() > 1)) {

                    // Don't group multi-frame images with
                    // multiple-series images.
                } else {
                    // For MR, group only when echo and repetition times
                    // match.
                    if (obj.getDicomObject().getModality().equals("MR")
                            && settings.showDiffTetraAsSeparateViewSeries) {
                        // The same echo and repetition test applies when the matching series does
                        // not yet hold this study; a multi-frame conflict above skips the series
                        // and the search goes on.
                        DicomFrame testobj = ci.getInstance(0);
                        DicomObject doj = testobj.getDicomObject();
                        oldDic = doj;
                        double oldImageEcho = oldDic.getEchoTime(testobj.getFrameNumber());
                        double oldImageRepetition = oldDic.getRepetitionTime(testobj.getFrameNumber());
                        newDic = obj.getDicomObject();
                        double newImageEcho = newDic.getEchoTime(obj.getFrameNumber());
                        double newImageRepetition = newDic.getRepetitionTime(obj.getFrameNumber());
                        if (oldImageEcho == newImageEcho
                                && oldImageRepetition == newImageRepetition) {
                            cur = ci;
                            cur.addInstance(obj);
                        }
                    } else {
                        cur = ci;
                        cur.addInstance(obj);
                    }
                }
            }
        }
        // No series accepted the frame, so the frame makes a new series entry and it is added to
        // appConfig.
        if (cur == null) {
            cur = obj.createSeriesEntry();
            appConfig.addImage(cur, true);
        }
        // Returns the index of whichever series now holds the frame, whether an existing one or
        // the new one.
        result = cur.getSeriesIndex();

        return result;
    }

    /**
     * Run the scanning loop.
     */
    public synchronized void startPlayback() {

        // A player that already exists is only resumed, after the layout is reset; no new thread
        // is made.
        if (player != null) {
            if (playbackControl != null) {
                // The layout is reset before playback resumes.
                playbackControl.resetLayout();
            }
            player.resume();
        } else {

            // Check that the selection can be played back.
            if (imagePanel.checkEditable(true) == false) {
                // Playback does not start when the image panel rejects the current selection.
                return;
            }

            // With no series loaded, nothing starts and player stays null.
            if (appConfig.getSeriesCount() > 0) {

                // Play inside the selected cell, or shift the whole grid.
                if (settings.cineSeriesMode == 10) {
                    // When cineSeriesMode is 10, the selected cell is set to a 1 by 1 grid; for
                    // any other value the whole grid's cell shift is set to 1 by 1.
                    PreviewPanel cell = imagePanel.getPreviewPanel();
                    if (cell != null) {
                        cell.setGrid(1, 1);
                    }
                } else {
                    imagePanel.setCellShift(1, 1);
                }
                if (playbackControl != null) {
                    playbackControl.resetLayout();
                }
                
                // The player thread runs on the panel that is active at start time; it is kept in
                // player until stopPlayback clears it.
                player = new CinePlayer(this, imagePanel.getActivePanel());
                Thread t = new Thread(player);
                t.start();
            }
        }
    }

    /**
     * Pause the scanning loop.
     */
    public synchronized void pausePlayback() {
        // Pausing keeps the player object so startPlayback can resume it.
        if (player != null) {
            player.pause();
        }

        // The screen is updated even when there is no player.
        if (playbackControl != null) {
            playbackControl.updateScreen();
        }
    }

    /**
     * Stop the scanning thread.
     */
    public synchronized void stopPlayback() {
        if (player != null) {
            // The player is stopped and dropped, so the next startPlayback builds a new player and
            // thread.
            player.stop();
            player = null;
        }

        if (playbackControl != null) {
            // Status is updated whether or not a player was running.
            playbackControl.updateStatus();
        }
    }

    /**
     * Add panels.
     */
    public void addPanels() {

        // Adds the toolbars back at the dock places saved in settings, as savePanelLayout leaves
        // them.
        contentPane.add(leftPanel,
                new com.example.toolbar.dock.DockConstraints(1, 0, 0));
        contentPane.add(sidePanel,
                new com.example.toolbar.dock.DockConstraints(settings.imageToolbarEdge,
                        settings.imageToolbarRow, settings.imageToolbarIndex));
        if (settings.showNavigationToolbar) {
            contentPane.add(rightPanel,
                    new com.example.toolbar.dock.DockConstraints(settings.navigToolbarEdge,
                            settings.navigToolbarRow, settings.navigToolbarIndex));
        }
        // Unlike buildLayout, the tool-options bar is added here whatever showToolOptsToolbar
        // says.
        contentPane.add(toolPanel,
                new com.example.toolbar.dock.DockConstraints(settings.toolOptsToolbarEdge,
                        settings.toolOptsToolbarRow, settings.toolOptsToolbarIndex));

        // Validation must follow the adds, or the layout does not place the new components.
        contentPane.validate();
        contentPane.repaint();
    }

    /**
     * Save the panel layout.
     */
    public void savePanelLayout() {

        // Saves where each movable toolbar is docked now, so addPanels can put them back in the
        // same place.
        settings.imageToolbarEdge = sidePanel.getDockEdge();
        settings.imageToolbarRow = sidePanel.getDockRow();
        settings.imageToolbarIndex = sidePanel.getDockIndex();
        settings.navigToolbarEdge = rightPanel.getDockEdge();
        settings.navigToolbarRow = rightPanel.getDockRow();
        settings.navigToolbarIndex = rightPanel.getDockIndex();
        settings.toolOptsToolbarEdge = toolPanel.getDockEdge();
        settings.toolOptsToolbarRow = toolPanel.getDockRow();
        settings.toolOptsToolbarIndex = toolPanel.getDockIndex();

        // All four toolbars are taken out after their places are recorded; the split pane stays.
        contentPane.remove(leftPanel);
        contentPane.remove(sidePanel);
        contentPane.remove(rightPanel);
        contentPane.remove(toolPanel);

        contentPane.validate();
        contentPane.repaint();
    }

    public void restoreToolPanel() {
        // Puts the tool-options bar back at the place saved by removeToolPanel or savePanelLayout.
        contentPane.add(toolPanel,
                new com.example.toolbar.dock.DockConstraints(settings.toolOptsToolbarEdge,
                settings.toolOptsToolbarRow, settings.toolOptsToolbarIndex));
        contentPane.validate();
        contentPane.repaint();
    }

    public void removeToolPanel() {

        // Records the bar's current dock place before removing it, so restoreToolPanel can return
        // it there.
        settings.toolOptsToolbarEdge = toolPanel.getDockEdge();
        settings.toolOptsToolbarRow = toolPanel.getDockRow();
        settings.toolOptsToolbarIndex = toolPanel.getDockIndex();

        // Only the tool-options bar is removed; the other toolbars stay.
        contentPane.remove(toolPanel);
        contentPane.validate();
        contentPane.repaint();
    }

    /**
     * Lay out the contents of the panels.
     */
    public void layoutPanels() {

        // The first validation gives the split pane its current size before that size is read.
        revalidateFrame();
        // Without a content pane nothing is laid out, for example after shutdown.
        if (contentPane == null) {
            return;
        }

        // The main viewing panel goes on top and the thumbnails at the
        // bottom; revalidate between the steps so the preferred sizes
        // are current.

        int panelWidth = splitPane.getWidth();
        // Size comes from the split pane, the area shared by the image grid and the thumbnails.
        int panelHeight = splitPane.getHeight();

        // Leave room for the thumbnails below the imaging panel.
        if (imagePanel != null) {
            // Leaves room for the thumbnails and a 25 pixel margin: a 1000 pixel pane with 120
            // pixel thumbnails gives the grid 855.
            imagePanel.setPreferredSize(new Dimension(panelWidth,
                    panelHeight - settings.thumbnailsSize - 25));
        }
        revalidateFrame();

        // The divider is placed at the top panel's preferred height, so the thumbnails get
        // whatever is below it.
        int loc = (int) splitPane.getTopComponent().getPreferredSize().getHeight();
        // Validation runs again after the divider moves so that the thumbnails get their new size.
        splitPane.setDividerLocation(loc);
        revalidateFrame();

        // Repaint everything.
        if (frame != null) {
            // The frame is repainted when there is one and the applet otherwise.
            frame.repaint();
        } else {
            applet.repaint();
        }
    }

    public static void openUrlInBrowser(URL url) {

        // The OS name picks one of three ways to open the URL.
        String osName = System.getProperty("os.name");
        try {
            // On Mac OS a platform class is loaded by reflection and its static openURL method is
            // called with the URL string.
            if (osName.startsWith("Mac OS")) {
                Class fileMgr = Class.forName("com.apple.eio.FileManager");
                Method openURL = fileMgr.getDeclaredMethod("openURL",
                        new Class[] {String.class});
                openURL.invoke(null, new Object[] {url.toString()});
            } else if (osName.startsWith("Windows")) {
                // On Windows the URL is handed to the system's URL protocol handler through
                // rundll32.
                Runtime.getRuntime().exec(
                        "rundll32 url.dll,FileProtocolHandler " + url.toString());
            } else {
                // Assume Unix or Linux.
                String[] browsers = {
                    "xdg-open", "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
                String browser = null;
                // Tries each browser name in turn with which; the first one found (exit code 0) is
                // used, so xdg-open wins when present.
                for (int count = 0; count < browsers.length && browser == null; count++) {
                    if (Runtime.getRuntime().exec(
                            new String[] {"which", browsers[count]}).waitFor() == 0) {
                        browser = browsers[count];
                    }
                }

                if (browser == null) {
                    // No browser found: the thrown exception is caught and printed below, so the
                    // caller sees no error.
                    throw new Exception("Could not find web browser");
                } else {
                    Runtime.getRuntime().exec(new String[] {browser, url.toString()});
                }
            }
        } catch (Exception e) {
            // Every failure, including reflection and process errors, is only printed.
            e.printStackTrace();
        }
    }

    public static void openFile(File f) {

        String osName = System.getProperty("os.name");

        try {
            // The file is opened by its file URL through the same path as a web link.
            openUrlInBrowser(f.toURI().toURL());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shutdown() {

        try {
            // Returns at once when startup never got as far as settings, or when a previous call
            // already cleared both fields.
            if (appConfig == null && settings == null) {
                return;
            }

            // Playback stops first, so the player thread stops before the caches it reads are
            // cleared.
            stopPlayback();

            // Hide and release the dialogs.
            if (contentPane != null) {
                // Dialogs are hidden and the content pane is emptied before the reference is
                // dropped.
                hideFindFrame();
                hideOpenStudies();
                contentPane.removeAll();
                contentPane.repaint();
                contentPane = null;
            }

            // Clear out the application caches.
            if (appConfig.exitOnFinish == false) {
                // Caches are cleared only when the JVM will keep running; with exitOnFinish the
                // process ends below instead.
                clearCaches();
            }

            // Delete the directory of loaded files when requested.
            if (appConfig.autoDeleteScanFolder) {
                File toDelete = new File(appConfig.scanFolderPath);
                // The scan folder is deleted, with everything in it, only when
                // autoDeleteScanFolder is set.
                FileUtils.deleteRecursively(toDelete);
            }

            // Clean up the general-purpose temp directory.
            File tempFileDirectory = new File(appConfig.tempFilePath);
            // The temp folder is always deleted, including the ImageIO folder made in startViewer.
            FileUtils.deleteRecursively(tempFileDirectory);
            
            // Dispose of the frame itself.
            if (frame != null) {
                // The frame is disposed and dropped before any exit.
                frame.dispose();
                frame = null;
            }

            if (appConfig.exitOnFinish) {
                // With exitOnFinish set, the JVM ends here and the fields below are never cleared.
                System.exit(0);
            }

            // Clearing both fields makes a later shutdown call return at the first check.
            appConfig = null;
            settings = null;

        } catch (Throwable t) {
            // Any Throwable during shutdown is printed and not passed on.
            t.printStackTrace();
        }
    }

    /**
     * Checks and attempts to modify the memory-related JVM arguments.
     */
    public boolean verifyJreAndMemory() {
        
        // Warn when the JRE version is not 1.5, 1.6 or 1.7.  The
        // javaplugin.version property is checked first, then
        // java.version.
        String jreVersion = System.getProperty("javaplugin.version");
        // The plugin version property is used when present, and java.version otherwise.
        if (jreVersion == null) {
            jreVersion = System.getProperty("java.version");
        }
        boolean modified = false;

        // Versions starting 1.5, 1.6 or 1.7 pass; any other version warns only when
        // checkJreVersion is set.
        if (settings.checkJreVersion && (jreVersion.startsWith("1.5") == false
                && jreVersion.startsWith("1.6") == false
                && jreVersion.startsWith("1.7") == false)) {

            // The user may go on with a different JRE; only a No answer stops startup.
            if (SwingUtils.showWarningChoice(getParentComponent(),
                    appConfig.messages.getString("warn.dlg.wrongJREVersionErr.msg"),
                    appConfig.messages.getString("warn.dlg.generic.title"),
                    javax.swing.JOptionPane.YES_NO_OPTION, appConfig.dialogStyle)
                    == javax.swing.JOptionPane.NO_OPTION) {
                // This is the only path that returns false.
                return false;
            }
        }
        
        // See if modification is needed.
        if (settings.checkMaxMemory) {
            // maxMemory is in bytes, so 1,073,741,824 bytes becomes 1024 megabytes.
            double maxMemMegs = (double) Runtime.getRuntime().maxMemory()
                    / ((double) 1024 * (double) 1024);
            // The target size is read from tileCacheWidth in megabytes and compared as an absolute
            // difference: 1024 against 1500 gives 476.
            double maxMemDiffMegs = maxMemMegs - (double)settings.tileCacheWidth;
            if (maxMemDiffMegs < (double) 0) {
                maxMemDiffMegs = -maxMemDiffMegs;    
            }

            // If the amount of memory currently allocated is different
            // from that needed within a 2% margin of error, change
            // deployment.properties.
            double specifiedMemMegs = maxMemMegs * (double) 0.02;

            System.out.println("Cur max VM memory (Megs) = " + maxMemMegs);
            System.out.println("Diff (Megs) = " + maxMemDiffMegs);
            System.out.println("Acceptable Diff (Megs) = " + specifiedMemMegs);

            // Modify deployment.properties when the allocated memory
            // differs from the configured size by more than 2%.
            if (maxMemDiffMegs > specifiedMemMegs) {

                // Try to determine the location of deployment.properties
                // and modify it with the proper amount of memory necessary
                // for the user to be up and running.
                String osName;
                String deployPropFilename = "";
                osName = System.getProperty("os.name").toLowerCase();

                int osIdentifier = -1;
                // The lowercased OS name picks where deployment.properties is looked for.
                if (osName.indexOf("win") != -1) {
                    osIdentifier = 0;	//Windows 
                } else if (osName.indexOf("mac os") != -1) {
                    osIdentifier = 1;	//Mac
                } else {
                    osIdentifier = 2;	//Other
                }

                String deployPropPath;
                if (osIdentifier == 0) {
                    // On Windows and Mac the file is looked for in the parent of the deployment
                    // log folder.
                    String userDirectory = System.getProperty("deployment.user.logdir", "");
                    File f = new File(userDirectory);
                    deployPropPath = f.getParent() + "/deployment.properties";
                } else if (osIdentifier == 1) {
                    String userDirectory = System.getProperty("deployment.user.logdir", "");
                    File f = new File(userDirectory);
                    deployPropPath = f.getParent() + "/deployment.properties";
                } else {
                    String userDirectory = System.getProperty("user.home", "");
                    // On other systems a fixed path under the user's home folder is used.
                    deployPropPath = userDirectory + "/.java/deployment/deployment.properties";
                }

                System.out.println("deployment.properties = " + deployPropPath);

                try {

                    // For a target of 1500 the argument is -Xmx1500m.
                    String memarg = "-Xmx" + settings.tileCacheWidth + "m";
                    // A missing or unreadable file throws here and reaches the catch below.
                    FileInputStream fis = new FileInputStream(deployPropPath);
                    Properties props = new Properties();
                    props.load(fis);
                    fis.close();

                    //Build the property string's names
                    String str1 = "deployment.javapi.jre." + jreVersion + ".args";
                    // Three properties are set: the plugin one for this JRE version, the general
                    // plugin parameters and the first Web Start JRE.
                    String str2 = "javaplugin.jre.params";
                    String str3 = "deployment.javaws.jre.0.args";

                    // Each key is written only when it is missing or differs, and any change marks
                    // the file for saving.
                    if (props.getProperty(str1) == null || props.getProperty(str1).equals(memarg) == false) {
                        props.setProperty(str1, memarg);
                        modified = true;
                    }
                    if (props.getProperty(str2) == null || props.getProperty(str2).equals(memarg) == false) {
                        props.setProperty(str2, memarg);
                        modified = true;
                    }
                    if (props.getProperty(str3) == null || props.getProperty(str3).equals(memarg) == false) {
                        props.setProperty(str3, memarg);
                        modified = true;
                    }
                    // The file is written only when at least one key changed.
                    if (modified) {
                        FileOutputStream fos = new FileOutputStream(deployPropPath);
                        props.store(fos, null);
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure here also counts as modified, so the user still sees the notice
                    // below.
                    modified = true;
                }
            }
        }

        // The notice is shown for every modified case; the method still returns true.
        if (modified) {
            SwingUtils.showMessageDialog(getParentComponent(),
                appConfig.messages.getString("msg.dlg.memSettingsModifiedMsg.msg"),
                appConfig.messages.getString("msg.dlg.generic.title"),
                javax.swing.JOptionPane.INFORMATION_MESSAGE, appConfig.dialogStyle);
        }

        // True lets startup go on.
        return true;
    }

    /**
     * Set the given font for all font keys of the UI defaults.
     */
    public static void applyFontToUi(Font font) {

        // Walks every key in the UI defaults table; only String keys are checked.
        Enumeration enume = UIManager.getDefaults().keys();
        while (enume.hasMoreElements()) {
            Object element = enume.nextElement();
            if (element instanceof String) {
                String key = (String) element;
                // Matches keys ending in .font in any case, such as Button.font.
                if (key.trim().toUpperCase().endsWith(".FONT")) {
                    UIManager.put(key, font);
                }
            }
        }
    }

    /**
     * This is called to get the frame to layout the components.
     */
    public void revalidateFrame() {

        // The frame is repainted and validated; with no frame only the applet is validated.
        if (frame != null) {
            frame.repaint();
            frame.validate();
        } else {
            applet.validate();
        }
    }

    public void setCursor(Cursor c) {
        if (frame != null) {
            frame.setCursor(c);
        } else {
            applet.setCursor(c);
        }
    }

    public Cursor getCursor() {

        if (frame != null) {
            return frame.getCursor();
        } else {
            return applet.getCursor();
        }
    }
    
    /**
     * Configure a button.
     */
    public void configureButton(AbstractButton b, String caption,
            String tip, Dimension size, String iconName, boolean zeroMargin,
            boolean opaque, ActionListener listener) {

        // Every button gets the shared default font chosen in loadUserSettings.
        b.setFont(SwingUtils.defaultFont);

        if (caption != null) {
            // Caption and tip are message keys looked up in the bundle, not the text to show; null
            // skips that part.
            b.setText(appConfig.messages.getString(caption));
        }
        
        if (tip != null) {
            b.setToolTipText(appConfig.messages.getString(tip));
        }

        if (size != null) {
            b.setPreferredSize(size);
            b.setSize(size);
        }

        if (zeroMargin) {
            b.setMargin(new Insets(0, 0, 0, 0));
        }
        b.setOpaque(opaque);

        if (iconName != null) {
            // Icons are loaded scaled by settings.iconScale, so settings must exist before buttons
            // are built.
            b.setIcon(SwingUtils.loadScaledIcon(iconName,
                    settings.iconScale));
        }

        if (listener != null) {
            b.addActionListener(listener);
        }
    }

    public void configureLabel(JLabel l, String caption, String tip,
            Dimension size, String iconName, boolean opaque) {

        // Labels follow the same rules as buttons: message keys, shared font and scaled icons.
        l.setFont(SwingUtils.defaultFont);

        if (caption != null) {
            l.setText(appConfig.messages.getString(caption));
        }
        
        if (tip != null) {
            l.setToolTipText(appConfig.messages.getString(tip));
        }
        l.setOpaque(opaque);

        if (iconName != null) {
            l.setIcon(SwingUtils.loadScaledIcon(iconName,
                    settings.iconScale));
        }

        if (size != null) {
            l.setPreferredSize(size);
            // A label with a fixed size is also aligned to its top left corner.
            l.setHorizontalAlignment(SwingConstants.LEFT);
            l.setVerticalAlignment(SwingConstants.TOP);
        }
    }

    public void configurePanel(JPanel p, String caption, Dimension size) {

        p.setFont(SwingUtils.defaultFont);

        if (caption != null) {
            // A caption key gives the panel a raised etched border with its translated title in
            // the default font.
            TitledBorder border = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,
                    Color.white, new Color(142, 142, 142)),
                    appConfig.messages.getString(caption),
                    TitledBorder.DEFAULT_JUSTIFICATION,
                    TitledBorder.DEFAULT_POSITION, SwingUtils.defaultFont);
            p.setBorder(border);
        }

        if (size != null) {
            p.setPreferredSize(size);
            p.setSize(size);
        }
    }

    /**
     * Set the application's look and feel to the custom skin.
     */
    public void initLookAndFeel() {

        try {
            // A non-empty modality value is taken as the URL of a theme pack; an empty one selects
            // Metal.
            if (appConfig.modality.length() > 0) {
                // Load the theme pack and apply the skin through
                // reflection.
                try {
                    // Passing null as the context turns the string into an absolute URL.
                    URL skinUrl = new URL(null, appConfig.modality);
                    Class skinClass = Class.forName("com.l2fprod.gui.plaf.skin.Skin");
                    Class lnfClass = Class.forName("com.l2fprod.gui.plaf.skin.SkinLookAndFeel");
                    // Reflection means the code compiles without the skin classes; if they are
                    // missing at runtime, the catch below falls back to Metal.
                    Object skin = lnfClass.getMethod("loadThemePack", skinUrl.getClass()).invoke(null, skinUrl);
                    lnfClass.getMethod("setSkin", skinClass).invoke(null, skin);
                    // The skin is set before the look and feel object is created and installed.
                    LookAndFeel lnf = (LookAndFeel) lnfClass.newInstance();
                    UIManager.setLookAndFeel(lnf);

                    // Explicitly turn on L&F decoration for the
                    // frame and dialog.
                    JDialog.setDefaultLookAndFeelDecorated(true);
                    // Frames and dialogs built after this point draw their title bars and borders
                    // with the skin.
                    JFrame.setDefaultLookAndFeelDecorated(true);

                } catch (Throwable t) {
                    t.printStackTrace();
                    // Any error while loading the skin falls back to Metal.
                    UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
                }
            } else {
                UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
            }

            // Font keys are overwritten after the look and feel is installed, because installing
            // it resets the UI defaults.
            applyFontToUi(SwingUtils.defaultFont);

            // Sets scroll bars to 12 pixels wide for components created after this call.
            UIManager.put("ScrollBar.width", new Integer(12));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Force the subcomponents of the main frame to update.
     */
    public void refreshUiTree() {

        // Dialogs are separate windows, not children of the frame, so each is updated on its own
        // after the main host.
        if (frame != null) {
            SwingUtilities.updateComponentTreeUI(frame);
        } else {
            SwingUtilities.updateComponentTreeUI(applet);
        }
        if (imagePanel != null) {
            // The image panel is updated again after the main host, even though it sits inside it.
            SwingUtilities.updateComponentTreeUI(imagePanel);
        }
        if (findFrame != null) {
            // Each dialog that exists is updated, and null ones are skipped.
            SwingUtilities.updateComponentTreeUI(findFrame);
        }
        if (openStudiesFrame != null) {
            SwingUtilities.updateComponentTreeUI(openStudiesFrame);
        }
        if (settingsDialog != null) {
            SwingUtilities.updateComponentTreeUI(settingsDialog);
        }
        if (resultsDialog != null) {
            SwingUtilities.updateComponentTreeUI(resultsDialog);
        }
        if (controlPanel != null) {
            SwingUtilities.updateComponentTreeUI(controlPanel);
        }
    }
}
