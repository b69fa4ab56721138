package imageviewer.loader;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.ImageSeries;
import renlador.presentation.PresentationState;
import renlador.report.KeyObjectDocument;
import renlador.report.StructuredReport;
import renlador.rtstruct.RtStructureSet;

import imageviewer.ImageViewer;
import imageviewer.measure.GraphicLoader;
import imageviewer.util.AppInfo;
import imageviewer.display.PreviewPanel;

import java.util.Vector;

import javax.swing.SwingUtilities;

public class FilesetLoader implements renlador.listener.Cancellable, renlador.listener.ObjectListener, Runnable
{
    private long lastProgressTime = 0;
    ImageViewer viewer = null;
    private int receivedCount = 0;
    private int loadedImageCount = 0;
    private int totalFrames = 0;
    private int lastErrorCount = 0;
    private Vector imageGroups = null;
    private Vector highPriorityFiles = new Vector();
    private Vector mediumPriorityFiles = new Vector();
    private Vector lowPriorityFiles = new Vector();
    private boolean enabled = false;
    private int loadMode = 1;
    private renlador.presentation.ObjectList pixelBuffer = new renlador.presentation.ObjectList();
    private renlador.report.KeyObjectCollection sink = new renlador.report.KeyObjectCollection();
    private renlador.rtstruct.StructureSetList fragmentSink = new renlador.rtstruct.StructureSetList();
    imageviewer.util.SrTableModel progress = null;
    imageviewer.hangingprotocol.HangingProtocol listener = null;
    private DicomDownloader[] workers = null;
    private Thread[] workerThreads = null;
    private boolean stopped = false;
    private boolean hadException = false;
    String errorLog = "";
    private final Object errorLock = new Object();
    private int errorCount = 0;
    //Constructor
    public FilesetLoader(ImageViewer viewer, Vector imageGroups, int loadMode)
    {
        //Init
        this.viewer = viewer;
        this.imageGroups = imageGroups;
        this.loadMode = loadMode;
    }
    
    /**
     * Returns the object list that receives the loaded presentation states
     */
    public renlador.presentation.ObjectList getPixelBuffer()
    {
        return pixelBuffer;
    }

    /**
     * Sets the enabled flag
     */
    public void setEnabled(boolean b)
    {
        enabled = b;
    }
    
    /**
     * Sets the hanging protocol used while loading
     */
    public void setListener(final imageviewer.hangingprotocol.HangingProtocol listener)
    {
        this.listener = listener;    
    }
    
    private int countFrames()
    {
        int numFrames = 0;
        // Counts datasets across all groups. This count is the frame total behind the progress
        // scale.
        for (int i=0; i<imageGroups.size(); i++)
            numFrames += ((renlador.images.ImageSet)imageGroups.elementAt(i)).getSize();
        return numFrames;        
    }
    
    //Loads all files
    public void run()
    {
        //Init
        stopped = false;
        hadException = false;
        errorLog = ""; errorCount = 0;
        progress = new imageviewer.util.SrTableModel(viewer);
        
        //*************
        //Init UI
        
        //Redraw status panel
        viewer.playbackControl.beginLoad();
        
        //Attach this loader to the image panel, remembering the previous one
        renlador.listener.Cancellable savedCancel = viewer.imagePanel.getStopListener();
        // The previous cancellable is kept so that it can be put back on the image panel once
        // loading ends.
        viewer.imagePanel.setListener(this);
        
        //Register dataset load operation
        viewer.appConfig.activeLoaders++;
        
        imageviewer.util.ConsoleLog.log(viewer, "Fileset loader thread started...");
        
        //Clear existing data
        if (viewer.appConfig.getSeriesCount() > 0 && loadMode == 1)
        {
            viewer.clearCaches();
            if (viewer.decoder != null) viewer.decoder.cancel();
        }
        
        //Graphics actions
        notifyStarted();
        
        //Clear pixel buffer
        pixelBuffer.clear();
        
        //Reset images progress
        totalFrames = countFrames();
        // Progress total in the same 100-units-per-frame scale that reportProgress uses. For
        // example, 2 groups of 10 datasets give 2000.
        viewer.onStep(100*totalFrames, viewer.appConfig.messages.getString("mainStatusAndProgrPanel.status.downloading"));
        
        //Categorize all files by type
        //according to the load order setting
        categorize();
        
        //Load them
        if (true)
        {
            //Stage 1
            if (!isCancelled())
            {
                startDecoderThreads(highPriorityFiles);
                waitForThreads();
            }
            
            //Stage 2
            if (!isCancelled())
            {
                startDecoderThreads(mediumPriorityFiles);
                waitForThreads();
            }
            
            //Stage 3
            if (!isCancelled())
            {
                startDecoderThreads(lowPriorityFiles);
                waitForThreads();
            }
            
            //Process collected data
            feedSink();
            applyOverlays();
            showProgressMessage();
        }
        
        //onLoadCompleted graphics actions
        notifyLoadComplete();
        viewer.onStatus(viewer.appConfig.messages.getString("mainStatusAndProgrPanel.status.downloading"));        
        // Restores the cancellable that was attached before this load.
        viewer.imagePanel.setListener(savedCancel);
        viewer.playbackControl.endLoad();
        
        //Terminate
        imageviewer.util.ConsoleLog.log(viewer, "Exiting from loader thread");
    
        //Notify error occurrence
        if (errorLog.length() > 0)
            showErrors();
        
        //Register completion
        AppInfo.incrementDemoCount();
        // Pairs with the increment at the start of run. Every run path reaches this line, since
        // exceptions are not caught here.
        viewer.appConfig.activeLoaders--;
    }
    
    /**
     * This method is invoked when every next dataset becomes decoded
     */
    public synchronized void onDatasetLoaded(final DicomObject dataset)
    {
        receivedCount++;
        // The received counter grows for every dataset, but only datasets with status 7 or higher
        // are parsed. Lower ones are counted and then dropped.
        if (dataset.getStatus() < 7) return;
        
        //Presentation state
        if (dataset.isPresentationState())
        {
            PresentationState ps = new PresentationState(dataset);
            ps.parse();
            pixelBuffer.add(ps);
        }
        //SR report
        else if (dataset.isStructuredReport())
        {
            StructuredReport sr = new StructuredReport(dataset);
            sr.parse();
            progress.addRecord(sr);
        }
        //RT struct fragment
        else if (dataset.isRtStructureSet())
        {
            RtStructureSet f2 = new RtStructureSet(dataset);
            f2.parse();
            fragmentSink.add(f2);
        }
        //RT plan or dose
        else if (dataset.isRtPlan() || dataset.isRtDose())
        {
            //Not processed
        }
        //Key object fragment
        else if (dataset.isKeyObjectSelection())
        {
            KeyObjectDocument fragment = new KeyObjectDocument(dataset);
            fragment.parse();
            sink.add(fragment);
        }
        //Encapsulated document: decode it into the DICOM image (frames with Pixel Data come from the read)
        else if (dataset.isEncapsulatedPdf())
        {
            Object softDif = null, diff = null;
            renlador.images.ImageDecoder decoder;
            // Several decoder threads can deliver frames of the same dataset. Locking on the
            // dataset's own decoder lock ensures the decoder is created and prepared only once,
            // and that the others reuse it.
            synchronized (dataset.getDataLock())
            {
                decoder = dataset.getImageData();
                if (decoder == null)
                {
                    //Create the decoder for the current dataset (done once)
                    decoder = renlador.images.ImageDecoder.createDecoder(dataset);
                    decoder.setHeader(dataset);
                    dataset.setImageData(decoder);
                }
            }
            
            DicomFrame displayable = null;
            try
            {
                displayable = new DicomFrame(dataset);
                displayable.setFrameNumber(0);
                // The images share the same list that presentation states are added to. Stage 1
                // loads all presentation states before any image, so the list is complete by the
                // time images are decoded.
                displayable.setImageSource(pixelBuffer);
                
                //Decode the document into the frame image
                decoder.prepare(displayable);
                displayable.setRenderedImage(decoder.decode(displayable));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                String msgText = "";
                if (ex.getMessage() != null && !ex.getMessage().equals(""))
                    msgText = dataset.getFile() + ": " + ex.getMessage() + ".";
                else
                    msgText = dataset.getFile() + ": " + viewer.appConfig.messages.getString("err.dlg.decodingExc.msg");
            
                appendError(msgText);
                // On a decoding failure the error is recorded and the image is neither stored nor
                // passed on. The rest of the dataset handling still runs.
                displayable = null;
            }
            
            //Store the image
            if (displayable != null)
                dataset.addFrame(displayable);
            
            dataset.removeTag("0042,0011");
            
            //Handle loaded image
            if (displayable != null)
                onImageLoaded(displayable);
        }
        //Image without pixel data
        else if (dataset.isImageSopClass())
        {
            // This branch only logs. An image SOP with pixel data got its frames while it was
            // read.
            if (dataset.getElement("7FE0,0010") == null)
            {
                imageviewer.util.ConsoleLog.log(viewer, "File " + dataset.getFile() + " is an image but has no Pixel Data. Skipping...");
            }
        }
        
        renlador.model.StudyNode study = (renlador.model.StudyNode) ((renlador.model.SeriesNode) dataset.getDataset().getParent()).getParent();
        
        // Pixel Data is dropped from the dataset after processing, so decoded pixels live only in
        // the DicomFrame.
        dataset.removeTag("7FE0,0010");
    }
    
    /**
     * This method is invoked when every next image becomes decoded
     */
    public synchronized void onImageLoaded(final DicomFrame dcmImage)
    {
        //Init
        loadedImageCount++;
        
        //Apply presentation states (shutters, graphics)
        try
        {
            // Order matters: shutters and the first graphics pass come before the presentation
            // states are applied to the image, and the second graphics pass (flag true) comes
            // after.
            GraphicLoader.loadShutters(viewer, pixelBuffer, dcmImage);
            GraphicLoader.loadGraphics(viewer, pixelBuffer, dcmImage, false);
            dcmImage.applyPresentationStates(pixelBuffer);
            GraphicLoader.loadGraphics(viewer, pixelBuffer, dcmImage, true);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // A failure here still lets the image be placed and shown. Only the error is recorded.
            hadException = true;
            appendError(dcmImage.getDicomObject().getFile() + ": " + viewer.appConfig.messages.getString("err.dlg.psApplicationExc.msg"));
        }
        
        //Consider auto-windowing if requested
        if (viewer.settings.autoAutoWin)
        {
            imageviewer.util.ConsoleLog.log(viewer, "Applying auto-windowing to extracted DICOM image " + dcmImage.getDicomObject().getFile() +
            ", frame # " + dcmImage.getFrameNumber());
            renlador.images.filter.LutImageSet autoWl = new renlador.images.filter.LutImageSet(dcmImage);
            autoWl.computeWindow();
        }
        
        //Store extracted image
        viewer.placeImage(dcmImage);
        
        //Notify the UI when the number of loaded series has grown
        int errors = viewer.appConfig.getSeriesCount();
        // This holds the series count last seen, not an error count. The UI is told only when the
        // count has grown, once per growth.
        if (errors > lastErrorCount)
        {
            // The growth notice is sent only with auto layout on and no hanging protocol set. The
            // last-seen count is updated either way.
            if (viewer.settings.autoSetDispModeOnStudyLoad && listener == null)
            {
                setProgressTotal(errors);
            }
                        
            lastErrorCount = errors;
        }
        
        //Schedule repainting (when several slices are already loaded)
        scheduleRepaint(dcmImage);
        
        //Refresh entire UI
        viewer.imagePanel.refreshView(true, true);
        
        //Update thumbnail panel
        viewer.thumbnailPanel.addImage(dcmImage);
        
        //Notify loaded
        if (viewer.decoder != null)
            viewer.decoder.onImageLoaded(dcmImage);
    }
    
    /**
     * Adds next error description for display at loading complete
     */
    public void appendError(String error)
    {
        synchronized (errorLock)
        {
            // Called from several decoder threads, so both the append and the increment of the
            // running error number are done under the lock. Numbering starts at 0.
            errorLog += "<b>" + "Error " + errorCount++ + "</b>" + ": " + error + "<br><br>";
        }
    }
    
    /**
     * Places all loaded files into stage queues for the following parallel loads
     */
    private void categorize()
    {
        //Presentation states (high priority)
        highPriorityFiles.removeAllElements();
        mediumPriorityFiles.removeAllElements();
        lowPriorityFiles.removeAllElements();
        for (int j=0; j<imageGroups.size(); j++)
        {
            renlador.images.ImageSet group = (renlador.images.ImageSet)imageGroups.elementAt(j);
            for (int i=0; i<group.getSize(); i++)
            {
                DicomObject file = group.getEntry(i);
                if (file.isPresentationState())
                    highPriorityFiles.addElement(file);
            }
        }
        
        //Images (medium priority)
        //Interleaved: first images of each group, then the second ones, etc.
        if (viewer.settings.loadOrder == 0)
        {
            // Each pass takes the file at index pick from every group still long enough. The loop
            // ends on the first pass where no group had that index, so groups of unequal length
            // are fully drained.
            for (int pick=0, iterate = 1; iterate != 0; pick++)
            {
                // Reset per pass. It is set to 1 as soon as any group still has a file at this
                // index, even when that file is not queued here.
                iterate = 0;
                for (int j=0; j<imageGroups.size(); j++)
                {
                    renlador.images.ImageSet group = (renlador.images.ImageSet)imageGroups.elementAt(j);
                    if (pick < group.getSize())
                    {
                        DicomObject file = group.getEntry(pick);
                        if (file.isImageSopClass() || file.isEncapsulatedPdf() || file.isRtDose())
                            mediumPriorityFiles.addElement(file);
                        iterate = 1;
                    }
                }
            }
        }
        //Images in original order
        else if (viewer.settings.loadOrder == 1)
        {
            for (int j=0; j<imageGroups.size(); j++)
            {
                renlador.images.ImageSet group = (renlador.images.ImageSet)imageGroups.elementAt(j);
                for (int i=0; i<group.getSize(); i++)
                {
                    DicomObject file = group.getEntry(i);
                    if (file.isImageSopClass() || file.isEncapsulatedPdf() || file.isRtDose())
                        mediumPriorityFiles.addElement(file);
                }
            }
        }
        
        //Other objects (low priority)
        //Interleaved
        if (viewer.settings.loadOrder == 0)
        {
            // Same interleaving as the image pass, applied to the files left over for the
            // low-priority stage.
            for (int pick=0, iterate = 1; iterate != 0; pick++)
            {
                iterate = 0;
                for (int j=0; j<imageGroups.size(); j++)
                {
                    renlador.images.ImageSet group = (renlador.images.ImageSet)imageGroups.elementAt(j);
                    if (pick < group.getSize())
                    {
                        DicomObject file = group.getEntry(pick);
                        // Low priority takes everything that neither of the earlier stages took,
                        // so each file lands in exactly one stage queue.
                        if (!file.isPresentationState() &&
                                !file.isImageSopClass() && !file.isEncapsulatedPdf() && !file.isRtDose())
                            lowPriorityFiles.addElement(file);
                        iterate = 1;
                    }
                }
            }
        }
        //Original order
        if (viewer.settings.loadOrder == 1)
        {
            for (int j=0; j<imageGroups.size(); j++)
            {
                renlador.images.ImageSet group = (renlador.images.ImageSet)imageGroups.elementAt(j);
                for (int i=0; i<group.getSize(); i++)
                {
                    DicomObject file = group.getEntry(i);
                    if (!file.isPresentationState() &&
                            !file.isImageSopClass() && !file.isEncapsulatedPdf() && !file.isRtDose())
                        lowPriorityFiles.addElement(file);
                }
            }
        }     
    }
    
    /*
     * Loads passed files in the configured number of parallel threads
     */
    private void startDecoderThreads(final Vector seriesList)
    {
        //Distribute files among downloader threads
        workers = null;
        workerThreads = null;
        int numThreads = viewer.settings.numOfDownloaderThreads;
        // Never start more threads than there are files. An empty stage gives zero threads and
        // returns with workers still null, which waitForThreads and cancel both accept.
        if (seriesList.size() < numThreads) //...clamp
            numThreads = seriesList.size();
        if (numThreads == 0) return;
        workers = new DicomDownloader[numThreads];
        workerThreads = new Thread[numThreads];
        for (int i=0; i<numThreads; i++)
        {
            Vector series = new Vector();
            // Round-robin split: with 3 threads and 7 files, thread 0 gets files 0, 3 and 6,
            // thread 1 gets 1 and 4, and thread 2 gets 2 and 5, so each thread's list keeps the
            // stage's priority order.
            for (int j=i; j<seriesList.size(); j+=numThreads)
                series.addElement(seriesList.elementAt(j));
                
            //Construct downloader
            workers[i] = new DicomDownloader(viewer, this, series, i);
            //Start the thread
            workerThreads[i] = new Thread(workers[i]);
            workerThreads[i].setPriority(Thread.NORM_PRIORITY);
            workerThreads[i].start();
        }           
        
    }
    
    /*
     * Waits till all downloader threads finish
     */
    private void waitForThreads()
    {
        imageviewer.util.ConsoleLog.log(viewer, "Waiting for exit of all down-decoder threads...");
        if (workerThreads == null || workerThreads.length == 0)
        {
            imageviewer.util.ConsoleLog.log(viewer, "All down-decoder threads exited");
            return;
        }
        
        for (int i=0; i<workerThreads.length; i++)
        {
            // Once cancelled, the loop stops waiting for the remaining threads.
            if (isCancelled()) break;
            // The one-second join timeout lets the wait notice a cancellation without depending on
            // the worker threads ending.
            while (!isCancelled() && workerThreads[i].isAlive())
            {
                try { workerThreads[i].join(1000); }
                catch (Exception ex) { }
            }
        }
        imageviewer.util.ConsoleLog.log(viewer, "All down-decoder threads exited");
    }
    
    /**
     * Runs the start-of-load UI update on the event thread and waits for it
     */
    private void notifyStarted()
    {
        try
        {
            // Blocks until the start-of-load UI work has run on the event thread, and ignores any
            // failure.
            SwingUtilities.invokeAndWait(new RefreshViewTask(this));
        }
        catch (Exception ex) { }
    }
    
    /**
     * Passes the given count to the UI on the event thread and waits for it
     */
    private void setProgressTotal(final int numSteps)
    {
        try
        {
            SwingUtilities.invokeAndWait(new SelectImageTask(this, numSteps));
        }
        catch (Exception ex) { }
    }
    
    /**
     * Schedules repainting
     */
    private void scheduleRepaint(final DicomFrame dcmImage)
    {
        ImageSeries dataset = dcmImage.getSeries();
        int numTiles = viewer.imagePanel.getTilingColumns() * viewer.imagePanel.getTilingRows();
        //Allow hanging protocol to apply image loading strategy
        if (listener != null &&
                !listener.isReady())
        {
            // While the hanging protocol is not ready, its task is queued for every loaded image
            // instead of a tile refresh.
            SwingUtilities.invokeLater(new ApplyQueryTask(this));
        }
        //Or refresh when the image falls within its tile's visible slices
        else if (dataset.getSeriesIndex() < numTiles)
        {
            // Only images of series whose index falls within the grid tiles are considered. A
            // repaint is queued only when the slice index falls within that tile's visible slice
            // count.
            final PreviewPanel panel = viewer.imagePanel.getCell(dataset.getSeriesIndex());
            int numVisibleSlices = panel.getColumns() * panel.getRows();
            if (dcmImage.getIndex() < numVisibleSlices)
                SwingUtilities.invokeLater(new ResetDisplayTask(this));
        }    
    }
    
    /**
     * Called on load completion
     */
    private void notifyLoadComplete()
    {
        // Queued rather than waited for, so run goes on to restore state while the layout update
        // is still pending.
        SwingUtilities.invokeLater(new UpdateLayoutTask(this));
    }
    
    /*
     * Marks the frames of all loaded series that the collected key object documents reference.
     * Call this method at the end of fileset load
     */
    private void feedSink()
    {
        // Run after every stage, so every loaded series node is included.
        for (int idx=0; idx<viewer.appConfig.getSeriesCount(); idx++)
        {
            ImageSeries dataset = viewer.appConfig.getSeries(idx);
            sink.applyLatestValues(dataset.getInstances());
        }
    }
    
    /*
     * Attaches the ROIs built from the loaded RT structure sets to every loaded image
     */
    private void applyOverlays()
    {
        for (int j=0; j<viewer.appConfig.getSeriesCount(); j++)
        {
            for (int i=0; i<viewer.appConfig.getSeriesImages(j).size(); i++)
            {
                DicomFrame di = (DicomFrame) viewer.appConfig.getSeriesImages(j).elementAt(i);
                // Every loaded image is checked against all collected structure sets. ROIs are set
                // only when at least one is built.
                Vector vectors = imageviewer.measure.PlanarRoi.createRois(viewer, fragmentSink, di);
                if (vectors != null && vectors.size() > 0)
                    di.setRois(vectors);
            }    
        }        
    }
    
    /**
     * Opens a window for the loaded structured reports: one kind for
     * a single report, another for several reports
     */
    private void showProgressMessage()
    {
        // One report opens one kind of window, several open the other, and none opens nothing.
        if (progress.getRecordCount() == 1)
            SwingUtilities.invokeLater(new OpenSeriesWindowTask(this));
        else if (progress.getRecordCount() > 1)
            SwingUtilities.invokeLater(new OpenViewerWindowTask(this));
    }
    
    /**
     * Displays errors report 
     */
    private void showErrors()
    {
        // Wraps the collected fragments once, at the end of the load. errorLog is reset at the
        // start of run, so the wrapping does not pile up across runs.
        errorLog = "<html>" + errorLog + "</html>";
        try
        {
            SwingUtilities.invokeAndWait(new OpenInfoWindowTask(this));
        }
        catch (Exception ex) { }
    }
    
    /**
     * Fires progress bar updates
     */
    public void reportProgress()
    {
        //Fire notification at most once per second
        boolean allowed = true;
        // Throttles notifications: calls less than 1000 ms after the last fired update do nothing.
        // lastProgressTime starts at 0, so the first call always fires.
        long timeDelta = System.currentTimeMillis() - lastProgressTime; 
        if (timeDelta < 1000) allowed = false;
        
        if (allowed)
        {
            // Each frame counts for 100 units, matching the total given to onStep in run. A file
            // in status 2, 4 or 7 or higher counts in full, and other files add their partial
            // progress.
            int progr = 0, total = 100*totalFrames;
            //Find loaded files amount in all three priority queues
            for (int i=0; i<highPriorityFiles.size(); i++)
            {
                DicomObject file = (DicomObject) highPriorityFiles.elementAt(i);
                if (file.getStatus() == 2 ||
                    file.getStatus() == 4 || file.getStatus() >= 7)
                    progr += 100;
                else
                    progr += file.getProgress();
            }
            for (int i=0; i<mediumPriorityFiles.size(); i++)
            {
                DicomObject file = (DicomObject) mediumPriorityFiles.elementAt(i);
                if (file.getStatus() == 2 ||
                    file.getStatus() == 4 || file.getStatus() >= 7)
                    progr += 100;
                else
                    progr += file.getProgress();
            }
            for (int i=0; i<lowPriorityFiles.size(); i++)
            {
                DicomObject file = (DicomObject) lowPriorityFiles.elementAt(i);
                if (file.getStatus() == 2 ||
                    file.getStatus() == 4 || file.getStatus() >= 7)
                    progr += 100;
                else
                    progr += file.getProgress();
            }
            
            //Fire the progress notification request
            viewer.onWarning(progr, viewer.appConfig.messages.getString("mainStatusAndProgrPanel.status.downloading"));
            lastProgressTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Cancels the loading and all decoder threads
     */
    public void cancel()
    {
        // Set first so that the loader's stage checks and wait loops stop even if cancelling the
        // workers fails.
        stopped = true;
        try
        {
            if (workers != null)
            {
                for (int i=0; i<workers.length; i++)
                {
                    try
                    {
                        // Workers whose thread is null are skipped. Any failure while cancelling
                        // one worker does not stop the cancellation of the rest.
                        if (workers[i].getThread() != null)
                            workers[i].cancel();
                    }
                    catch (Throwable ex) { }
                }
            }
        }
        catch (Throwable ex) { }
    }
    
    public boolean isCancelled()
    {
        return stopped;
    }
    
}
