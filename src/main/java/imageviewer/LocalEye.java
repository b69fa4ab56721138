package imageviewer;

import imageviewer.util.PropertiesLoader;
import imageviewer.util.SwingUtils;

import java.net.URL;
import java.util.Hashtable;

import javax.swing.JOptionPane;

/**The LocalEye class is a wrapper for the ImageViewer
   class.  It handles command line arguments and starts
   the ImageViewer.*/
public class LocalEye
{
    private ImageViewer viewer = null;
    private PropertiesLoader stringTable = null;
    private Hashtable parameters = null;

    /**Parses command line parameters.  Parameters are
       given as key=value pairs that will later be used
       to set values during program startup.*/
    public void parseArguments(String [] args)
    {
        String key = "";
        String value = "";
        parameters = new Hashtable();
        
        for (int i = 0; i < args.length; i++) {
            int n = args[i].indexOf('=');
            if (n > 0) {
                key = args[i].substring(0, n).trim();
                value = "";
                // A trailing '=' would leave nothing after it, so the value stays empty.
                if (n < args[i].length() - 1)
                    value = args[i].substring(n + 1).trim();
                parameters.put(key, value);
            }
        }
    }

    /**Start the program by loading the string table and
       starting the Image Viewer.*/
    public void start()
    {
        // If the string table fails to load, the viewer is never created.
        try {
            String s = getBaseDirectory() + "GUILabels.properties";
            stringTable = new PropertiesLoader(this, s);
        }
        catch (Exception ex) {
            SwingUtils.showMessageDialog(null, "Unable to load the string table from the specified URL:\n" + ex.getMessage(),
                             "Invalid String Table URL", JOptionPane.ERROR_MESSAGE, Integer.MAX_VALUE);
            return;
        }

        viewer = new ImageViewer(this);
        // appConfig and its stringTable must be set before startViewer runs.
        viewer.appConfig = new ViewerState(viewer);
        viewer.appConfig.messages = stringTable;
        viewer.startViewer(stringTable);
    }

    /**Returns the name of the class file for the
       LocalEye application with a .class extension.*/
    private String classFileName()
    {
        String s;
        String fileName;

        s = getClass().getName();
        // Only the simple name is kept, because getResource resolves it relative to the class's
        // package.
        fileName = s.substring(s.lastIndexOf(".") + 1, s.length());
        fileName = fileName + ".class";

        return (fileName);
    }

    /**Used to find the base directory so we don't have
       to assume it is relative to the user.dir property.*/
    public String getBaseDirectory()
    {
        String classFileName;
        URL url;
        String urlPath;
        String baseDirectory;
        int n;

        // Get the URL of the LocalEye.class file
        classFileName = classFileName();
        url = getClass().getResource(classFileName);
        urlPath = url.getPath();

        // Only encoded spaces are decoded; any other percent escapes stay in the path.
        urlPath = url.getPath().replaceAll("%20"," ");

        // Outside the jar, the base is empty, so resource paths resolve relative to the working
        // directory.
        if(urlPath.lastIndexOf("LocalEye.jar") == -1)
            baseDirectory = "";
        else
        {
            n = urlPath.lastIndexOf("LocalEye.jar");
            baseDirectory = urlPath.substring(0, n);
        }

        // Strips the "file:" prefix left by a jar URL path.
        n = baseDirectory.indexOf("file:");
        if (n != -1)
            baseDirectory = baseDirectory.substring(n + 5);

        return (baseDirectory);
    }

    public String getProperty(String key)
    {
        // This returns null for unknown keys. It throws if parseArguments has not yet been called.
        return (String)parameters.get(key);
    }    

    public static void main(String [] args)
    {
        try {
            LocalEye viewer = new LocalEye();
            viewer.parseArguments(args);
            viewer.start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
