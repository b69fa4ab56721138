package imageviewer.loader;

import renlador.util.NamedVectorList;

import imageviewer.ImageViewer;
import imageviewer.util.ConsoleLog;
import imageviewer.util.FileSetScanner;

import java.io.File;
import java.net.URL;
import java.util.Vector;

/**
 * Start-up loader, run by the viewer in its own thread: indexes the download cache folder, scans
 * the initial tree, the DICOMDIRs and the file sets given at start, and runs the query on start.
 */
public class DicomDirLoader implements Runnable
{
    private ImageViewer viewer = null;

    //Constructor
    public DicomDirLoader(ImageViewer viewer)
    {
        this.viewer = viewer;
    }

    public void run()
    {
        //Index the download cache folder, so that instances stored there are found by UID
        if (viewer.settings.tempFolder.length() > 0)
        {
            ConsoleLog.log(viewer, "Indexing download cache folder " + viewer.settings.tempFolder + "...");
            // The viewer is the cancel flag, so the status bar's stop button ends the indexing.
            viewer.onStep(1, viewer.appConfig.messages.getString("mainStatusAndProgrPanel.status.scanning"));
            // The index is built before any scan, so instances already in the cache can be found
            // during loading.
            viewer.settingsStore.indexDirectory(viewer.settings.tempFolder, viewer);
            // Reached whether indexing finished or was stopped.
            viewer.onStatus(viewer.appConfig.messages.getString("mainStatusAndProgrPanel.status.scanning"));
        }

        //Initial tree in any mode; DICOMDIRs and file sets in push mode
        Vector fileSets = new Vector();
        NamedVectorList dicomDirs = new NamedVectorList("DICOMDIR");
        if (viewer.appConfig.serverPath.length() > 0)
            dicomDirs.add(viewer.appConfig.serverPath, null);
        if (viewer.appConfig.connectionMode.equalsIgnoreCase("push"))
        {
            for (int i=0; i<viewer.appConfig.studies.size(); i++)
                dicomDirs.add((String)viewer.appConfig.studies.elementAt(i), null);
            fileSets.addAll(viewer.appConfig.fileSets);
        }
        if (dicomDirs.size() > 0)
            fileSets.insertElementAt(dicomDirs, 0);

        //Scan in this thread; the scanner then loads what it found or lists it
        if (fileSets.size() > 0)
        {
            FileSetScanner scanner = new FileSetScanner(viewer, fileSets, true, "LoadOnStartup");
            scanner.setDownloadZips(viewer.appConfig.scanZipFilesOnStartup);
            // run() is called directly, not in a new thread, so the steps below wait until
            // scanning ends.
            scanner.run();
        }

        //Delete the initial tree file once read, if requested
        if (viewer.appConfig.autoDeleteInitialTreeFile && viewer.appConfig.serverPath.startsWith("file:"))
        {
            try
            {
                // Only file: URLs get here. A failure is printed and start-up goes on, and the
                // result of delete is not checked.
                new File(new URL(viewer.appConfig.serverPath).toURI()).delete();
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }

        //Query on start
        if (viewer.appConfig.connectionMode.equalsIgnoreCase("query") && viewer.appConfig.performQueryOnStartup)
        {
            // The find frame is shown before the query runs.
            viewer.showFindFrame();
            viewer.findFrame.runQuery();
        }

        //Start-up loading done
        viewer.appConfig.debugMode = true;
    }
}
