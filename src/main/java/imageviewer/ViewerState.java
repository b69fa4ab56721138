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
    private ImageViewer viewer = null;
    
      public File outputFile = null;
   private Vector images = new Vector();   // the image series collection
   private DicomTree layout = null;
   private DicomTree secondaryLayout = null;
   public Hashtable attributes = new Hashtable();
   public Properties properties = new Properties();
   public PropertiesLoader stringTable;
   public boolean autoPlay = false;
   public boolean debugMode = false;

   public int frameIndex = 0;
   public String tempFilePath = System.getProperty("java.io.tmpdir") + "/LocalEye.tmp";
   public int initialZoom = 1;
   public int maxCount = Integer.MAX_VALUE;

   // Current tools
   private Tool leftTool = null;
   private Tool rightTool = null;
   private Tool wheelTool = null;
   private Tool currentTool = null;


   // Query Settings
   public String transferMode = "push";

   public String queryRoot = "StudyRoot";
   public String host = "";
   public String username = "";
   public String password = "";
   public String aeTitle = "";
   public String calledAeTitle = "";
   public String authenticateScript = "PHP/authenticate.php";
   public String queryPatientsScript = "PHP/queryPatients.php";
   public String queryStudiesScript = "PHP/queryStudies.php";
   public String querySeriesScript = "PHP/querySeries.php";
   public String queryInstancesScript = "PHP/queryInstances.php";
   public String serverPath = "";


   public String proxyHost = "";
   public String proxyUser = "";
   public String retrieveInstanceScript = "PHP/retrieveInstance.php";
   public String proxyPassword = "";

   public String subjectId = "";
   public String accession = "";
   public String studyUid = "";
   public String seriesUid = "";
   public String instanceUid = "";
   public String patientName = "";
   public int port = 7400;
   public String helpPage = "HelpEng/index.htm";
   public String installPage = "Installers/ClientBurn/install.htm";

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
   public Vector patients = new Vector();
   public Vector studies = new Vector();
   public Vector series = new Vector();
   public Vector instances = new Vector();
   public Vector results = new Vector();
   public Vector selection = new Vector();

   // Display flags
   public boolean showAnnotations = false;
   public boolean showOverlay = false;
   public boolean showToolbar = false;
   public boolean showStatus = false;
   public boolean showMenu = false;
   public boolean showCursor = false;
   public boolean showLabels = false;
   public boolean showScale = false;
   public boolean showGrid = false;
   public boolean showHistogram = false;
   
   public int pollInterval = 2000;
   public int timeout = 30000;
   public String userMessage = "";
   public boolean loading = false;
   public boolean closing = false;
   public String lastError = "";

   private static long nextId = 0;

   public ViewerState(ImageViewer viewer)
   {
        this.viewer = viewer;
      layout = new DicomTree();
      secondaryLayout = new DicomTree();
   }

   /**Return the Vector of frames for the specified instance*/
   public Vector getFrames(int n)
   {
        // Returns null for an out-of-range index, never throwing.
        if (images != null && images.size() > 0 && n >= 0 && n < images.size())
            return ((ImageSeries)images.elementAt(n)).getInstances();
        else
            return null;
   }


   public int getImageCount()
   {
        if (images != null)
            return images.size();
        else
            return 0;
   }

   public ImageSeries getImage(int n)
   {
        if (n >= 0 && images != null && n  < images.size())
            return ((ImageSeries)images.elementAt(n));
        else
            return null;
   }

   public Vector getImages()
   {
        return this.images;
   }

   public void clearImages()
   {
      images.removeAllElements();
   }

   /**
    * Every insertion renumbers all series, so each series' instance count always equals its index.
    * Sorting requires ImageSeries to be Comparable.
    */
   public void addImage(ImageSeries image, boolean sort)
   {
        images.addElement(image);
        if (sort)
            Collections.sort(images);

        // Renumber every image by its position in the collection
        for (int i = 0; i < images.size(); i++)
        {
            ((ImageSeries)images.elementAt(i)).setInstanceCount(i);
        }
   }

   public DicomTree getLayout()
   {
      return layout;
   }

   public DicomTree getSecondaryLayout()
   {
      return secondaryLayout;
   }

   public Tool getLeftTool()
   {
       return leftTool;
   }

   public Tool getRightTool()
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
     * The tool is dereferenced before the null check, so a null tool throws here.
     */
    public void setLeftTool(Tool tool)
    {
        leftTool = tool;
        leftTool.updateViews();
        
        if(viewer.sidePanel != null && tool != null)
            viewer.sidePanel.setLeftToolIcon(tool.getIcon());
    }
    
    public void setRightTool(Tool tool)
    {
        rightTool = tool;
        rightTool.updateViews();
        
        if(viewer.sidePanel != null && tool != null)
            viewer.sidePanel.setRightToolIcon(tool.getIcon());
    }
    
    public void setWheelTool(Tool tool)
    {
        wheelTool = tool;
        
        if(viewer.sidePanel != null && tool != null)
            viewer.sidePanel.setWheelToolIcon(tool.getIconFor("WheelButton"));
    }
    
    public void setCurrentTool(Tool tool)
    {
        // A tool is reset only when it differs from the current one; choosing the same tool again
        // keeps its state.
        if(tool != null && !tool.equals(currentTool))
            tool.reset();
        
        currentTool = tool;
        
        if(currentTool != null)
            currentTool.updatePanel();
    }

}
