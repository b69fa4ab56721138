package imageviewer.loader;

import renlador.DicomObject;
import renlador.io.CachingInputStream;
import renlador.listener.Cancellable;
import renlador.listener.ProgressListener;
import renlador.util.TextUtils;

import imageviewer.ImageViewer;
import imageviewer.net.UrlDownloader;
import imageviewer.net.UrlRequest;
import imageviewer.util.ConsoleLog;
import imageviewer.util.FileIndex;

import java.io.File;
import java.util.Vector;

/**
 * One download thread of the fileset loader: reads its share of the files in order and hands
 * each complete object to the loader.
 */
public class DicomDownloader implements Cancellable, ProgressListener, Runnable
{
    private ImageViewer viewer = null;
    private FilesetLoader loader = null;
    private Vector files = null;
    private int index = 0;
    private Thread thread = null;
    private boolean cancelled = false;
    //File being read and its length, for the progress within the file
    private DicomObject current = null;
    private int currentLength = 0;

    //Constructor
    public DicomDownloader(ImageViewer viewer, FilesetLoader loader, Vector files, int index)
    {
        this.viewer = viewer;
        this.loader = loader;
        this.files = files;
        this.index = index;
    }

    public Thread getThread()
    {
        return thread;
    }

    public void run()
    {
        thread = Thread.currentThread();
        ConsoleLog.log(viewer, "Down-decoder thread #" + index + " started (" + files.size() + " files)...");
        // Both this downloader's flag and the loader's are checked before each file; a file in
        // progress is finished or interrupted.
        for (int i=0; i<files.size() && !isCancelled() && !loader.isCancelled(); i++)
        {
            DicomObject file = (DicomObject) files.elementAt(i);
            UrlRequest request = null;
            try
            {
                request = UrlDownloader.openConnection(viewer, file.getUrl());
                CachingInputStream cis = new CachingInputStream(request.getInputStream());
                // current and its length are set before the listener is attached, so the first
                // progress callback sees them.
                current = file;
                // A length of 0 or less, as when it is not known, makes onWarning report nothing.
                currentLength = request.getContentLength();
                cis.setListener(this);
                file.setInput(cis);
                
                //A file found in the local index is read from there; a remote one is recorded
                //to a local copy, which late decoding reads the pixel data from
                String localPath = null;
                if (FileIndex.isFileUrl(request.getUrl()))
                    file.setUrl(request.getUrl().toString());
                else
                {
                    // The download cache folder is used when set; otherwise the application's temp
                    // path.
                    if (viewer.settings.tempFolder.length() != 0)
                        localPath = viewer.settings.tempFolder + "/DcmFile_" + TextUtils.nextUniqueStamp() + ".dcm";
                    else
                        localPath = viewer.appConfig.tempFilePath + "/DcmFile_" + TextUtils.nextUniqueStamp() + ".dcm";
                    file.saveLocalPath(localPath);
                }
                
                //Read the whole object: each image frame goes to the loader's onImageLoaded as it
                //is read, with the presentation states list as its source, then the object to
                //onDatasetLoaded
                file.readFileWithOptions(true, 4, "", loader.getPixelBuffer(), loader, false);
                
                //Later requests for this URL are served from the local copy
                if (localPath != null)
                    viewer.settingsStore.addRedirect(request.getUrl(), new File(localPath).toURI().toURL());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // Errors from a cancelled downloader are not reported.
                if (!isCancelled())
                {
                    if (ex.getMessage() != null && !ex.getMessage().equals(""))
                        loader.appendError(file.getUrl() + ": " + ex.getMessage() + ".");
                    else
                        loader.appendError(file.getUrl() + ": " + viewer.appConfig.messages.getString("err.dlg.decodingExc.msg"));
                }
                //A failed file counts in full for the progress
                file.setLoadLevel(2);
            }
            
            //Close streams
            file.close();
            try
            {
                if (request != null) request.close();
            }
            catch (Exception ex) { }
            // Cleared so that later progress calls no longer touch the finished file.
            current = null;
            // One report per file, failed files included.
            loader.reportProgress();
        }
        ConsoleLog.log(viewer, "Down-decoder thread #" + index + " exited");
    }

    /**
     * Progress within the current file, called by its input stream with the bytes read so far
     */
    public void onWarning(int bytesRead, String data)
    {
        // Read once, so the null check and the use see the same object.
        DicomObject file = current;
        if (file != null && currentLength > 0)
        {
            // The 100L keeps the product from overflowing an int: 50,000,000 bytes times 100 is
            // 5,000,000,000, beyond the int range.
            file.setProgress((int)(100L*bytesRead/currentLength));
            loader.reportProgress();
        }
    }

    public void onStep(int step, String data) { }

    public void onStatus(String msg) { }

    /**
     * Stops after the current file; interrupting the thread ends a read in progress
     */
    public void cancel()
    {
        cancelled = true;
        // Before run has started there is no thread, and only the flag stops it.
        if (thread != null && thread.isAlive())
            thread.interrupt();
    }

    public boolean isCancelled()
    {
        return cancelled;
    }
}
