/*
 * Holds the configuration and runtime state of one viewer and is shared by reference; LocalEye
 * creates it and fills messages. Series are kept in a private ordered collection, and each series'
 * position in it doubles as its own index. addImage therefore renumbers after every insertion, and
 * getSeries and getSeriesImages look a series up by that number, as ViewerActions.refreshViews
 * does for the current frame. The tool setters store the choice and update the side panel's mouse
 * icons when that panel exists. activateTool decides whether the chosen tool starts fresh.
 */
package imageviewer;

import renlador.images.ImageSeries;
import renlador.model.DicomTree;

import imageviewer.tool.Tool;
import imageviewer.util.PropertiesLoader;

import java.io.File;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**The state class contains configuration and state values affecting the
   overall operation of the viewer.*/

public class ViewerState
{
    /**
     * Back-reference used only to reach the side panel when tools change.
     */
    private ImageViewer viewer = null;
    
      public File outputFile = null;
   /**
    * addImage keeps position i paired with series index i by renumbering after each add.
    */
   private Vector images = new Vector();   // the image series collection
   /**
    * Created in the constructor and returned by getLocalTree; it is never reassigned, so every
    * caller shares the same tree.
    */
   private DicomTree layout = null;
   /**
    * Returned by getWorklistSortOptions; like layout, it is created once and shared.
    */
   private DicomTree secondaryLayout = null;
   public Hashtable attributes = new Hashtable();
   public Properties urlCache = new Properties();
   public PropertiesLoader messages;
   public boolean autoPlay = false;
   public boolean debugMode = false;

   public int frameIndex = 0;
   /**
    * Built from the JVM temporary directory with a forward slash; for example, /tmp gives
    * /tmp/LocalEye.tmp.
    */
   public String tempFilePath = System.getProperty("java.io.tmpdir") + "/LocalEye.tmp";
   public int initialZoom = 1;
   public int dialogStyle = Integer.MAX_VALUE;

   // Current tools
   private Tool leftTool = null;
   private Tool rightTool = null;
   private Tool wheelTool = null;
   private Tool currentTool = null;


   // Query Settings
   public String connectionMode = "push";

   public String findQueryModel = "StudyRoot";
   public String host = "";
   public String username = "";
   public String password = "";
   public String aeTitle = "";
   public String calledAeTitle = "";
   public String authenticationUrl = "PHP/authenticate.php";
   public String queryPatientsUrl = "PHP/queryPatients.php";
   public String queryStudiesUrl = "PHP/queryStudies.php";
   public String querySeriesUrl = "PHP/querySeries.php";
   public String queryInstancesUrl = "PHP/queryInstances.php";
   public String serverPath = "";


   public String proxyHost = "";
   public String proxyUser = "";
   public String retrieveInstanceUrl = "PHP/retrieveInstance.php";
   public String proxyPassword = "";

   public String subjectId = "";
   public String accession = "";
   public String studyUid = "";
   public String seriesUid = "";
   public String instanceUid = "";
   public String patientName = "";
   public int port = 7400;
   public String onlineHelpUrl = "HelpEng/index.htm";
   public String clientBurnInstUrl = "Installers/ClientBurn/install.htm";

   public String hostName = "";
   public String language = "";

   public String title = "";
   public String version = "";
   public String vendor = "";
   public String modality = "";
   public String studyDate = "";
   public String studyTime = "";

   public String fileExtension = "dicom";

   // Query results
   public Vector fileSets = new Vector();
   public Vector studies = new Vector();
   public Vector series = new Vector();
   public Vector instances = new Vector();
   public Vector results = new Vector();
   public Vector selection = new Vector();

   // Display flags
   public boolean exitOnFinish = false;
   public boolean showOverlay = false;
   public boolean performQueryOnStartup = false;
   public boolean showStatus = false;
   public boolean showMenu = false;
   public boolean showCursor = false;
   public boolean showLabels = false;
   public boolean showScale = false;
   public boolean showGrid = false;
   public boolean showHistogram = false;
   
   public int retrieveDisplayConfCheckPeriod = 2000;
   public int readTimeout = 30000;
   public String scanFolderPath = "";
   public boolean autoDeleteScanFolder = false;
   public boolean closing = false;
   public String lastError = "";

   // Start-up settings
   public String authToken = "";
   public String callingAeTitlesUrl = "";
   public String calledAeTitlesUrl = "";
   public String serviceUrl = "";
   public String uploadUrl = "";
   public String updateStudyInfoUrl = "";
   public String retrieveStudyInfoUrl = "";
   public String storeUserSettingsUrl = "";
   public String retrieveUserSettingsUrl = "";
   public String getServerBurnersUrl = "";
   public String submitServerBurnJobUrl = "";
   public String checkServerBurnJobStatusUrl = "";
   public String notifyClientActionUrl = "";
   public String notifyClientWillLoadInstancesUrl = "";
   public String licenseManagerUrl = "";
   public int licenseManagerPort = 0;
   public String storeDisplayConfUrl = "";
   public String retrieveDisplayConfUrl = "";
   public boolean askConfirmOnNewDisplayConf = false;
   public String jaiCopyFileSources = "";
   public String jaiCopyFileDestinations = "";
   public String jiioCopyFileSources = "";
   public String jiioCopyFileDestinations = "";
   public String nonDicomPath = "";
   public String reportFormat = "dicom";
   public String shareServer = "";
   public String exportTarget = "";
   public boolean autoDeleteInitialTreeFile = false;
   public boolean clearExistingFilesetsOnNewAct = false;
   public boolean clearExistingStudiesOnNewAct = false;
   public boolean markAsReadOnWorklistLoadOnly = false;
   public boolean scanZipFilesOnStartup = false;
   public boolean notifyLicManOnExit = false;
   public boolean deflateOnUploadSupported = false;
   public Vector customButtonLabels = new Vector();
   public Vector customButtonActionUrls = new Vector();
   public Vector customButtonIconUrls = new Vector();

   // Loading state
   public int cineFrameRate = 10;
   public int activeLoaders = 0;
   public Vector loadedTrees = new Vector();
   public boolean skipDecoding = false;
   public boolean queuedLoading = false;

   private static long nextId = 0;

   /**
    * Gives each instance its own empty trees, so getLocalTree and getWorklistSortOptions never
    * return null.
    */
   public ViewerState(ImageViewer viewer)
   {
        this.viewer = viewer;
      layout = new DicomTree();
      secondaryLayout = new DicomTree();
   }

   /**Return the Vector of frames for the specified instance*/
   public Vector getSeriesImages(int n)
   {
        // Returns null for an empty collection or any index outside 0..size-1. For example, with
        // two series, n=2 or n=-1 gives null, and n=1 gives the second series' instances.
        if (images != null && images.size() > 0 && n >= 0 && n < images.size())
            return ((ImageSeries)images.elementAt(n)).getInstances();
        else
            return null;
   }


   public int getSeriesCount()
   {
        if (images != null)
            return images.size();
        else
            return 0;
   }

   public ImageSeries getSeries(int n)
   {
        if (n >= 0 && images != null && n  < images.size())
            return ((ImageSeries)images.elementAt(n));
        else
            return null;
   }

   /**
    * Returns the live collection, not a copy, so changes made through it bypass addImage's
    * renumbering.
    */
   public Vector getSeriesList()
   {
        return this.images;
   }

   public void clearImages()
   {
      images.removeAllElements();
   }

   /**
    * Appends the series, optionally sorts by ImageSeries' own ordering, then renumbers every
    * entry. Example: with series at 0 and 1, adding a third without sorting gives it index 2. With
    * sorting it takes whatever position the ordering gives it, and the others are renumbered to
    * match.
    */
   public void addImage(ImageSeries image, boolean sort)
   {
        images.addElement(image);
        if (sort)
            Collections.sort(images);

        // Renumber every image by its position in the collection
        for (int i = 0; i < images.size(); i++)
        {
            ((ImageSeries)images.elementAt(i)).setSeriesIndex(i);
        }
   }

   public DicomTree getLocalTree()
   {
      return layout;
   }

   public DicomTree getWorklistSortOptions()
   {
      return secondaryLayout;
   }

   public Tool getLeftMouseSetting()
   {
       return leftTool;
   }

   public Tool getRightMouseSetting()
   {
       return rightTool;
   }

   public Tool getWheelTool()
   {
       return wheelTool;
   }

    public Tool getCurrentTool()
    {
        return currentTool;
    }
   
    /**
     * Stores the tool, lets it update its views, then shows its icon on the side panel when that
     * panel exists.
     */
    public void setLeftMouseTool(Tool tool)
    {
        leftTool = tool;
        leftTool.updateViews();
        
        if(viewer.sidePanel != null && tool != null)
            viewer.sidePanel.setLeftMouseIcon(tool.getIcon());
    }
    
    public void setRightMouseTool(Tool tool)
    {
        rightTool = tool;
        rightTool.updateViews();
        
        if(viewer.sidePanel != null && tool != null)
            viewer.sidePanel.setRightMouseIcon(tool.getIcon());
    }
    
    /**
     * Unlike the mouse-button setters, this makes no updateViews call, and it picks the icon
     * through getIconFor with the wheel key.
     */
    public void setWheelTool(Tool tool)
    {
        wheelTool = tool;
        
        if(viewer.sidePanel != null && tool != null)
            viewer.sidePanel.setWheelMouseIcon(tool.getIconFor("WheelButton"));
    }
    
    /**
     * A tool is reset only when it differs from the current one, so reselecting the active tool
     * keeps its state, while selecting any tool when none is active resets it. Passing null clears
     * the current tool and skips updatePanel.
     */
    public void activateTool(Tool tool)
    {
        if(tool != null && !tool.equals(currentTool))
            tool.reset();
        
        currentTool = tool;
        
        if(currentTool != null)
            currentTool.updatePanel();
    }

}
