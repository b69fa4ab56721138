/*
 * Exports viewer images either as picture files (JPEG, JPEG 2000, PNG, or an AVI built from
 * frames) or as DICOM objects that are written to disk, uploaded over HTTP, or both. Callers set
 * the options through the setters and then call run, which needs a worker thread because it blocks
 * on the Swing event thread through invokeAndWait. run picks a branch from format and exportScope,
 * drives a progress dialog and records the outcome in success. Picture exports compose each frame
 * with its drawn layers in exportImage or writeAviFrame, then writeImage writes it with density
 * metadata. The DICOM export gathers instances, downloads remote ones, builds presentation-state
 * and key-image objects, and sends everything through the three export methods while cancel sets a
 * flag that the item loops poll.
 */
package imageviewer.loader;

import com.sun.media.imageio.plugins.jpeg2000.J2KImageWriteParam;

import renlador.DicomObject;
import renlador.errors.CodecException;
import renlador.images.DicomFrame;
import renlador.images.ImageSeries;
import renlador.images.filter.ImageTransforms;
import renlador.io.FileUtils;
import renlador.listener.Cancellable;
import renlador.model.DicomRecord;
import renlador.model.SeriesNode;
import renlador.model.StudyNode;
import renlador.presentation.PresentationState;
import renlador.presentation.ReferencedImage;
import renlador.report.KeyObjectDocument;
import renlador.util.NumberFormatter;
import renlador.util.TextUtils;
import renlador.value.UidValue;

import imageviewer.ImageViewer;
import imageviewer.dialogs.ProgressDialog;
import imageviewer.display.ImagePanel;
import imageviewer.display.PreviewPanel;
import imageviewer.input.StringCallback;
import imageviewer.net.UrlDownloader;
import imageviewer.net.UrlRequest;
import imageviewer.printing.ImagePrinter;
import imageviewer.util.AppInfo;
import imageviewer.util.FileIndex;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;
import javax.media.jai.JAI;
import javax.swing.SwingUtilities;

import lombok.SneakyThrows;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class performs export of one or multiple images in different formats.
 * 
 */
public class ImageExporter implements Cancellable, Runnable
{
    /**
     * Viewer whose configuration, panels, settings and playback control are read throughout. It is
     * package-private, so classes in this package can reach it directly.
     */
    ImageViewer viewer = null;
    /**
     * When non-null, both progress dialogs are owned by this dialog and the main one is made
     * modal. When null, the owner is viewer.frame, or failing that the window around
     * viewer.applet.
     */
    private Dialog parentDialog = null;
    /**
     * Created at the start of run and cleared at its end. Each branch calls onStep with the number
     * of items and then onWarning with the running count after each item. cancel checks it for
     * null because it can be called outside run.
     */
    private ProgressDialog progressDialog = null;
    private final Object lock = new Object();  //Also the mutex for accessing the download HTTP session
    /**
     * The one HTTP connection in use at a time. Each upload or download opens it, uses it, then
     * closes and clears it before the next one starts. The three export methods and downloadAll
     * all share this field.
     */
    private UrlRequest session = null;
    /**
     * Set by run to the thread that executes it, so cancel can interrupt that thread. It stays
     * null until run starts, and then cancel only sets the flag.
     */
    private Thread worker = null;
    /**
     * Reset to false when run starts and set to true by cancel. The loops of scopes 1 and 3 read
     * it through isCancelled, while scope 2 and the DICOM loops ask progressDialog.isCancelled
     * instead.
     */
    private boolean cancelled = false;

    /**
     * Returns the thread that last entered run, or null if run has not started yet.
     */
    public Thread getWorker()
    {
        return worker;
    }
    
    /**
     * Rebuilt on each run as "Exp_" plus a unique stamp. Every upload of one run sends this same
     * value in its ExportOpID field.
     */
    private String exportOpId = "";
    /**
     * Keys are the SOP instance UIDs of objects already written or uploaded in this run, each
     * mapped to ".". The instance loop in run skips any record whose getRefSecondary value is
     * already a key here.
     */
    private Hashtable uploadedFiles = new Hashtable();
    /**
     * DicomRecords collected from the selected series, in collection order. The list supplies both
     * the remote URLs for downloadAll and the items of the final export loop.
     */
    private Vector instances = new Vector();
    /**
     * Presentation states built in run when exportSettings is on. They are exported first, before
     * key images and instances.
     */
    private Vector settingsObjects = new Vector();
    /**
     * Key object documents built in run, one per key frame. They are exported after the settings
     * objects and before the instances.
     */
    private Vector keyImageObjects = new Vector();
    /**
     * Maps a resolved URL string to the temp file path where downloadAll stored it. The instance
     * loop reads remote instances from these local copies, because only file URLs can be opened
     * directly.
     */
    private Hashtable downloadedFiles = new Hashtable();
    
    /**
     * Number of DICOM objects exported so far in this run. It is also the running progress value
     * and, plus one, the numeric suffix of the next output file name.
     */
    private int exportedCount = 0;
    /**
     * The sum of the three object lists. The upload methods send IsLastOfOp true when
     * exportedCount equals totalCount - 1. For example, with 2 settings objects, 1 key-image
     * document and 2 instances, totalCount is 5 and the fifth object, counted as 4, is flagged
     * last.
     */
    private int totalCount = 0;

    /**
     * Told about the running export: acceptValue("EXPORTER_THREAD") when run starts, and
     * rejectValue with the same string at the end of run or on cancel.
     */
    private StringCallback listener = null;
    
    public void setListener(StringCallback listener)
    {
        this.listener = listener;
    }

    /**
     * Adds a series for DCM export. Its parent must be a StudyNode, because run casts it.
     * selectedObjects is never cleared here, so series added for an earlier run remain selected.
     */
    public void addSelectedObject(SeriesNode series)
    {
        selectedObjects.addElement(series);
    }

    /**
     * Chooses the upload encoding. When true, Content-Encoding is "deflate" and the file goes
     * under the "file.deflate.UploadedDICOMFile" key; otherwise Content-Encoding is empty and the
     * key is "file.UploadedDICOMFile".
     */
    public void setDeflate(boolean deflate)
    {
        this.deflate = deflate;
    }

    /**
     * Values 0 to 7 select a branch in the picture export; any other value writes nothing there.
     * The DCM branch ignores the scope.
     */
    public void setExportScope(int exportScope)
    {
        this.exportScope = exportScope;
    }

    /**
     * For scopes 0, 4, 6 and 7 this is the exact output path. Otherwise "_", a padded index and an
     * extension are appended, and a trailing extension that matches the format is kept in its own
     * letter case.
     */
    public void setBasePath(String basePath)
    {
        this.basePath = basePath;
    }

    /**
     * Compared ignoring case. "JPEG", "J2K", "PNG" and "AVI" enter the picture branch and "DCM"
     * enters the DICOM branch. For any other value run writes nothing and only does its final
     * cleanup.
     */
    public void setFormat(String format)
    {
        this.format = format;
    }
    
    /**
     * Read only by the J2K branch of writeImage. It selects the reversible w5x3 filter instead of
     * the w9x7 filter with a computed encoding rate.
     */
    public void setLossless2(boolean lossless)
    {
        this.lossless = lossless;
    }

    /**
     * run passes this value into the dpi parameter of exportImage and writeImage, where it becomes
     * the pixel density in the JPEG or PNG metadata. JPEG compression quality comes from
     * compressionRate instead.
     */
    public void setJpegQuality(int jpegQuality)
    {
        this.jpegQuality = jpegQuality;
    }

    /**
     * Used as the JPEG and PNG compression quality and as the factor of the J2K encoding rate, and
     * passed to the AVI writer object.
     */
    public void setCompressionRate(float compressionRate)
    {
        this.compressionRate = compressionRate;
    }

    /**
     * When true and a panel is active, run takes that panel's selection rectangle as the clip.
     * Only scopes 0 to 3 pass the clip on.
     */
    public void setUseSelection(boolean useSelection)
    {
        this.useSelection = useSelection;
    }
    
    /**
     * Passed to the AVI writer object for each AVI produced in scopes 1 and 3.
     */
    public void setAviFrameRate(int aviFrameRate)
    {
        this.aviFrameRate = aviFrameRate;
    }

    /**
     * Both flags act only in the DCM branch. The first builds a presentation state for each object
     * whose hasCompressedImage is true; the second builds key-image documents for objects whose
     * hasMultiframeImage is true.
     */
    public void setExportFlags(boolean exportSettings, boolean exportKeyImages)
    {
        this.exportSettings = exportSettings;
        this.exportKeyImages = exportKeyImages;
    }

    /**
     * The two targets are independent and may both be on. Each export method first writes its file
     * when writeFiles is set and then uploads when upload is set. With both off, it only returns
     * true.
     */
    public void setOutputFlags(boolean writeFiles, boolean upload)
    {
        this.writeFiles = writeFiles;
        this.upload = upload;
    }
    
    private String basePath = "";
    private String format = "JPEG";
    private boolean lossless = false;
    private boolean useSelection = false;
    private int exportScope = 0;
    /**
     * Index of the series to export, used by scopes 0 and 1. The default -1, or any index out of
     * range, leaves series null, so scope 0 fails and scope 1 writes nothing.
     */
    private int seriesIndex  = -1;
    /**
     * Index of the image within that series, used by scope 0. It is checked against the series
     * size before use.
     */
    private int imageIndex  = -1;
    private int jpegQuality = 75;
    private float compressionRate = 0.5f;
    private int aviFrameRate = 1;
    private boolean deflate = false;
    private boolean writeFiles = false;
    private boolean upload = false;
    private boolean exportSettings = false;
    private boolean exportKeyImages = false;
    private Vector selectedObjects = new Vector();
    /**
     * Starts true and is not reset when run starts. Each branch assigns it, so a branch that
     * writes nothing leaves the value from an earlier run.
     */
    private boolean success = true;
    
    /**
     * Stores the viewer, the optional owning dialog and the indexes of the source series and
     * image. All other options keep their defaults until the setters are called.
     */
    public ImageExporter(ImageViewer viewer, Dialog parentDialog, int seriesIndex, int imageIndex)
    {
        this.viewer = viewer;
        this.parentDialog = parentDialog;
        this.seriesIndex = seriesIndex;
        this.imageIndex = imageIndex;
    }
    
    /**
     * Meant to be read after run has returned. While run is working, it holds a value from an
     * earlier step or run.
     */
    public boolean isSuccess()
    {
        return success;
    }

    /**
     * Performs the whole export on the calling thread. It must not run on the Swing event thread,
     * because the prompts and captures it triggers use invokeAndWait.
     */
    public void run()
    {
        //Save the worker for cancellation reference
        worker = Thread.currentThread();
        // Clearing the flag here keeps a cancel from a previous run from stopping this one at its
        // first check.
        cancelled = false;

        //Pause playback
        viewer.playbackControl.pausePlayback();
        
        //Set the global exporter task
        if (listener != null)
            listener.acceptValue("EXPORTER_THREAD");
        
        //Create a progress dialog
        if (parentDialog != null)
        {
            // The exporter passes itself as the Cancellable to each of the three dialog variants,
            // which differ only in owner. Only the variant owned by parentDialog is made modal.
            progressDialog = new ProgressDialog(viewer.appConfig.messages,
                                                viewer.appConfig.dialogStyle,
                                                parentDialog,
                                                viewer.appConfig.messages.getString("filesExportProgrFrame.title"),
                                                viewer.appConfig.messages.getString("filesExportProgrFrame.instProgressLabel"),
                                                true,
                                                viewer.appConfig.messages.getString("frame.generic.stopCaption"),
                                                this);
            progressDialog.setModal(true);
        }
        else if (viewer.frame != null)
        {
            progressDialog = new ProgressDialog(viewer.appConfig.messages,
                                                viewer.appConfig.dialogStyle,
                                                viewer.frame,
                                                viewer.appConfig.messages.getString("filesExportProgrFrame.title"),
                                                viewer.appConfig.messages.getString("filesExportProgrFrame.instProgressLabel"),
                                                true,
                                                viewer.appConfig.messages.getString("frame.generic.stopCaption"),
                                                this);
        }
        else
        {
            // The window around the applet is cast to Frame. If that ancestor is some other kind
            // of window, the cast throws ClassCastException and run stops before exporting.
            progressDialog = new ProgressDialog(viewer.appConfig.messages,
                                                viewer.appConfig.dialogStyle,
                                                (Frame)SwingUtilities.getWindowAncestor(viewer.applet),
                                                viewer.appConfig.messages.getString("filesExportProgrFrame.title"),
                                                viewer.appConfig.messages.getString("filesExportProgrFrame.instProgressLabel"),
                                                true,
                                                viewer.appConfig.messages.getString("frame.generic.stopCaption"),
                                                this);
        }
        
        
        
        //Get the unique export operation ID stamp
        exportOpId = "Exp_" + TextUtils.nextUniqueStamp();
        
        //Initialize the set of already transferred files
        uploadedFiles.clear();

        // The DICOM collections are per run. Without these clears, objects built in a previous run
        // would be exported again and counted into totalCount.
        instances.clear();
        settingsObjects.clear();
        keyImageObjects.clear();
        downloadedFiles.clear();
        
        Vector series = null;
        DicomFrame sourceFrame = null;
        // Both indexes are range-checked before use, so series stays null for a bad series index
        // and sourceFrame stays null for a bad image index.
        if ((seriesIndex >= 0) && (seriesIndex < viewer.appConfig.getSeriesCount()))
        {
            series = viewer.appConfig.getSeriesImages(seriesIndex);
            if ((imageIndex >= 0) && (imageIndex < series.size()))
            {
                sourceFrame = (DicomFrame)series.elementAt(imageIndex);
            }
        }

        //Obtain the selection clip rectangle
        Rectangle clip = null;
        // A null clip makes exportImage and writeAviFrame use the whole rendered image instead of
        // a sub-image.
        if (useSelection && (viewer.imagePanel.getActivePanel() != null))
        {
            clip = viewer.imagePanel.getActivePanel().getSelectionRectangle();
        }

        if (format.equalsIgnoreCase("JPEG") ||
            format.equalsIgnoreCase("J2K") ||
            format.equalsIgnoreCase("PNG") ||
            format.equalsIgnoreCase("AVI"))
        {
            // Writes a single file at basePath exactly, with no suffix or extension added.
            if (exportScope == 0)  //CURRENT_IMAGE
            {
                if (sourceFrame != null)
                {
                    try
                    {
                        // The progress pattern used throughout: onStep sets the number of items,
                        // and onWarning reports how many are done.
                        progressDialog.onStep(1, "");
                        
                        exportImage(format, sourceFrame, basePath, jpegQuality, compressionRate, clip);
                        
                        success = true;

                        progressDialog.onWarning(1, null);
                    }
                    catch (Exception err)
                    {
                        // Any exception from composing or writing is printed and turned into
                        // success = false. It is not passed on to the caller.
                        err.printStackTrace();
                        success = false;
                    }
                }
                else
                {
                    success = false;
                }
            }
            else if (exportScope == 1)  //CURRENT_SERIES
            {
                if (series != null)
                {
                    try
                    {
                        // Builds one AVI for the whole series. Each image becomes one frame, added
                        // in series order.
                        if (format.equalsIgnoreCase("AVI"))
                        {
                            progressDialog.onStep(series.size(), "");
                            
                            DicomFrame first = null;
                            
                            // With basePath "scan.AVI" the lower-cased name ends with ".avi", so
                            // fileName becomes "scan" and ext keeps ".AVI", giving the file
                            // "scan.AVI". With basePath "scan" the file is "scan.avi".
                            String fileName = basePath;
                            String lowerCaseName = fileName.toLowerCase();
                            String ext = ".avi";
                            if (lowerCaseName.endsWith(ext))
                            {
                                fileName = basePath.substring(0, basePath.length() - 4);
                                ext = basePath.substring(basePath.length() - 4, basePath.length());
                            }

        File aviFile = new File(fileName+ext);
            
        // out is created on aviFile and then given the compression rate and the frame rate.
        // writeAviFrame receives it for every image, and the no-argument call after the loop comes
        // once all frames have been passed.
        ch.randelshofer.media.avi.c out = new ch.randelshofer.media.avi.c(aviFile, ch.randelshofer.media.avi.f.JPG, 24);
        out.a(this.compressionRate); // Compression rate between 0 .. 1
        out.a(1);
        out.b(aviFrameRate); //Set number of frames to show per second
                            
                            for (int imgIdx = 0; imgIdx < series.size(); imgIdx++)
                            {
                                DicomFrame img = (DicomFrame)series.elementAt(imgIdx);
                                
                                if (imgIdx == 0)
                                {
                                    first = img;
                                }
                                
                                writeAviFrame(img, out, clip);
                                
                                // Cancellation is checked after each frame. Breaking still reaches
                                // the call on out after the loop.
                                if (isCancelled())
                                {
                                    success = false;
                                    break;
                                }
                                
                                progressDialog.onWarning(imgIdx+1, null);
                            }
                            
                            out.a();
                        }
                        else
                        {
                            // Writes one file per image, named from basePath plus the 1-based
                            // image index.
                            progressDialog.onStep(series.size(), "");

                            for (int imgIdx = 0; imgIdx < series.size(); imgIdx++)
                            {
                                DicomFrame img = (DicomFrame)series.elementAt(imgIdx);
                        
                                String fileName = basePath;
                                String lowerCaseName = fileName.toLowerCase();
                                String ext = "";
                                if (format.equalsIgnoreCase("JPEG"))
                                {
                                    ext = ".jpg";
                                }
                                else if (format.equalsIgnoreCase("J2K"))
                                {
                                    ext = ".jp2";
                                }
                                else if (format.equalsIgnoreCase("PNG"))
                                {
                                    ext = ".png";
                                }
                                // The suffix check uses the extension for the format. For
                                // "scan.JPG" with format JPEG, fileName becomes "scan" and ext
                                // stays ".JPG", so the original case is kept. The cut of four
                                // characters matches the length of each of the three extensions.
                                if (lowerCaseName.endsWith(ext))
                                {
                                    fileName = basePath.substring(0, basePath.length() - 4);
                                    ext = basePath.substring(basePath.length() - 4, basePath.length());
                                }
                                // The index is imgIdx + 1 formatted by toPaddedDecimal with width
                                // 4, so the first image gets "_" plus the formatted 1 before the
                                // extension.
                                fileName += "_" + NumberFormatter.toPaddedDecimal(imgIdx + 1, 4) + ext;
                        
                                //Write file to disk
                                exportImage(format, img, fileName, jpegQuality, compressionRate, clip);
                                
                                if (isCancelled())
                                {
                                    success = false;
                                    break;
                                }
                                
                                progressDialog.onWarning(imgIdx+1, null);
                            }
                        }
                    }
                    catch (Exception err)
                    {
                        err.printStackTrace();
                        success = false;
                    }
                }
            }
            else if (exportScope == 2)
            {
                // Collects the key images of every series, in series order and then image order,
                // into one flat list. Output names are numbered by position in that list, not by
                // series.
                Vector allImages = new Vector();
                for (int serIdx = 0; serIdx < viewer.appConfig.getSeriesCount(); serIdx++)
                {
                    for (int imgIdx = 0; imgIdx < viewer.appConfig.getSeriesImages(serIdx).size(); imgIdx++)
                    {
                        DicomFrame img = (DicomFrame)viewer.appConfig.getSeriesImages(serIdx).elementAt(imgIdx);
                        if (img.isKeyImage())
                        {
                            allImages.addElement(img);
                        }
                    }
                }

                // If no image is marked as key, the step count is 0, the loop does nothing and
                // success is left unchanged.
                progressDialog.onStep(allImages.size(), "");

                try
                {
                    for (int imgIdx = 0; imgIdx < allImages.size(); imgIdx++)
                    {
                        DicomFrame img = (DicomFrame)allImages.elementAt(imgIdx);
                
                        String fileName = basePath;
                        String lowerCaseName = fileName.toLowerCase();
                        String ext = "";
                        if (format.equalsIgnoreCase("JPEG"))
                        {
                            ext = ".jpg";
                        }
                        else if (format.equalsIgnoreCase("J2K"))
                        {
                            ext = ".jp2";
                        }
                        else if (format.equalsIgnoreCase("PNG"))
                        {
                            ext = ".png";
                        }
                        if (lowerCaseName.endsWith(ext))
                        {
                            fileName = basePath.substring(0, basePath.length() - 4);
                            ext = basePath.substring(basePath.length() - 4, basePath.length());
                        }
                        fileName += "_" + NumberFormatter.toPaddedDecimal(imgIdx + 1, 4) + ext;
                
                        //Write file to disk
                        exportImage(format, img, fileName, jpegQuality, compressionRate, clip);
                        
                        // This loop polls the dialog's own cancel state, not the exporter's flag.
                        if (progressDialog.isCancelled())
                        {
                            success = false;
                            break;
                        }
                        
                        progressDialog.onWarning(imgIdx+1, null);
                    }
                }
                catch (Exception err)
                {
                    err.printStackTrace();
                    success = false;
                }
            }
            else if (exportScope == 3)  //CURRENT_EXAM
            {
                //Compute the total number of images in the examination
                int totalImagesCount = 0;
                // Counts all images of all series first so the dialog gets one step total. When
                // the count is 0, nothing is written and success is left unchanged.
                for (int serIdx = 0; serIdx < viewer.appConfig.getSeriesCount(); serIdx++)
                {
                    ImageSeries selectedSeries = viewer.appConfig.getSeries(serIdx);
                    totalImagesCount += selectedSeries.size();
                }

                if (totalImagesCount > 0)
                {
                    try
                    {
                        progressDialog.onStep(totalImagesCount, "");
                        
                        int counter = 0;
                        // The outer loop stops before the next series once cancelled. The inner
                        // break only leaves the current series.
                        for (int serIdx = 0; (serIdx < viewer.appConfig.getSeriesCount()) && !isCancelled(); serIdx++)
                        {
                            ImageSeries selectedSeries = viewer.appConfig.getSeries(serIdx);
                            
                            if (format.equalsIgnoreCase("AVI"))
                            {
                                DicomFrame first = null;
                                
                                String fileName = basePath;
                                String lowerCaseName = fileName.toLowerCase();
                                String ext = ".avi";
                                if (lowerCaseName.endsWith(ext))
                                {
                                    fileName = basePath.substring(0, basePath.length() - 4);
                                    ext = basePath.substring(basePath.length() - 4, basePath.length());
                                }
                                // Each series gets its own AVI, named with the 1-based series
                                // index. For example, basePath "exam.avi" and the second series
                                // give "exam_" plus the formatted 2, then ".avi".
                                fileName += "_" + NumberFormatter.toPaddedDecimal(serIdx + 1, 4) + ext;

    File aviFile = new File(fileName);
        
    ch.randelshofer.media.avi.c out = new ch.randelshofer.media.avi.c(aviFile, ch.randelshofer.media.avi.f.JPG, 24);
    out.a(this.compressionRate); // Compression rate between 0 .. 1
    out.a(1);
    out.b(aviFrameRate); //Set number of frames to show per second
                                
                                for (int imgIdx = 0; imgIdx < selectedSeries.size(); imgIdx++)
                                {
                                    DicomFrame img = selectedSeries.getInstance(imgIdx);
                                    
                                    if (imgIdx == 0)
                                    {
                                        first = img;
                                    }
                                    
                                    writeAviFrame(img, out, clip);
                                    // counter runs across all series, so the progress value
                                    // reported through onWarning climbs toward totalImagesCount
                                    // instead of restarting for each series.
                                    counter++;
                                    
                                    if (isCancelled())
                                    {
                                        success = false;
                                        break;
                                    }
                                    
                                    progressDialog.onWarning(counter, null);
                                }
                                
                                out.a();
                            }
                            else
                            {
                                for (int imgIdx = 0; imgIdx < selectedSeries.size(); imgIdx++)
                                {
                                    DicomFrame img = selectedSeries.getInstance(imgIdx);
                            
                                    String fileName = basePath;
                                    String lowerCaseName = fileName.toLowerCase();
                                    String ext = "";
                                    if (format.equalsIgnoreCase("JPEG"))
                                    {
                                        ext = ".jpg";
                                    }
                                    else if (format.equalsIgnoreCase("J2K"))
                                    {
                                        ext = ".jp2";
                                    }
                                    else if (format.equalsIgnoreCase("PNG"))
                                    {
                                        ext = ".png";
                                    }
                                    if (lowerCaseName.endsWith(ext))
                                    {
                                        fileName = basePath.substring(0, basePath.length() - 4);
                                        ext = basePath.substring(basePath.length() - 4, basePath.length());
                                    }
                                    // Both indexes are 1-based and padded. For image 3 of series 2
                                    // the name is basePath without its extension, then "_" and the
                                    // formatted 2, then "_" and the formatted 3, then the
                                    // extension.
                                    fileName += "_" + NumberFormatter.toPaddedDecimal(serIdx + 1, 4) + "_" + NumberFormatter.toPaddedDecimal(imgIdx + 1, 4) + ext;
                            
                                    //Write file to disk
                                    exportImage(format, img, fileName, jpegQuality, compressionRate, clip);
                                    counter++;
                                    
                                    if (isCancelled())
                                    {
                                        success = false;
                                        break;
                                    }
                                    
                                    progressDialog.onWarning(counter, null);
                                }
                            }
                        }
                    }
                    catch (Exception err)
                    {
                        err.printStackTrace();
                        success = false;
                    }
                }
            }
            else if (exportScope == 4)  //SC_CURRENT_IMAGE
            {
                // Renders the active panel as shown on screen through renderSeriesImage on the
                // event thread. It writes exactly to basePath through writeImage, skipping the
                // layer composition of exportImage.
                ImagePanel holder = viewer.imagePanel.getActivePanel();
                DicomFrame img = (holder != null) ? holder.getImageData() : null;
                BufferedImage image = null;
                
                if ((holder != null) &&
                    (img != null))
                {
                    image = renderSeriesImage(holder);
                    
                    if (image != null)
                    {
                        try
                        {
                            progressDialog.onStep(1, "");
                            
                            writeImage(format, image, basePath, jpegQuality, compressionRate);
                            
                            success = true;
                            
                            progressDialog.onWarning(1, null);
                        }
                        catch (Exception err)
                        {
                            err.printStackTrace();
                            success = false;
                        }
                    }
                    else
                    {
                        success = false;
                    }
                }
                else
                {
                    success = false;
                }
            }
            else if (exportScope == 5)  //SC_CURRENT_SERIES
            {
                // Renders every image panel from getAllImages into its own file. The clip and the
                // upscaling of exportImage do not apply here.
                Vector holderList = viewer.imagePanel.getAllImages();
                
                progressDialog.onStep(holderList.size(), "");
                
                for (int i = 0; i < holderList.size(); i++)
                {
                    ImagePanel holder1 = (ImagePanel)holderList.elementAt(i);
                    
                    if ((holder1 != null) &&
                        (holder1.getImageData() != null))
                    {
                        BufferedImage image = renderSeriesImage(holder1);
                        
                        if (image != null)
                        {
                            try
                            {
                                // The extension is ".jp2" for J2K, ".png" for PNG and ".jpg" for
                                // everything else, AVI included.
                                String ext = format.equalsIgnoreCase("J2K") ? ".jp2" : (format.equalsIgnoreCase("PNG") ? ".png" : ".jpg");
                                String fileName = basePath;
                                if (basePath.toLowerCase().endsWith(ext))
                                {
                                    fileName = basePath.substring(0, basePath.length() - 4);
                                    ext = basePath.substring(basePath.length() - 4, basePath.length());
                                }
                                writeImage(format, image, fileName + "_" + NumberFormatter.toPaddedDecimal(i + 1, 4) + ext, jpegQuality, compressionRate);
                                // success is assigned for each panel, so it ends up holding the
                                // outcome of the last panel that had image data. Progress still
                                // advances for panels without data.
                                success = true;
                            }
                            catch (Exception err)
                            {
                                err.printStackTrace();
                                success = false;
                            }
                        }
                        else
                        {
                            success = false;
                        }
                    }
                    //Increment the progress dialog
                    progressDialog.onWarning(i+1, null);
                }
            }
            else if (exportScope == 6)  //SC_MULTIVIEW
            {
                // If no panel is active or it holds no image, the first loaded tile of the preview
                // panel is used. It serves only as a check that there is something to render;
                // renderMultiImage then captures the whole preview panel.
                PreviewPanel panel1 = viewer.imagePanel.getPreviewPanel();
                ImagePanel holder1 = viewer.imagePanel.getActivePanel();
                DicomFrame img1 = null;
                if (((holder1 == null) || (holder1.getImageData() == null)) && (panel1 != null))
                {
                    holder1 = panel1.getFirstLoadedTile();
                }
                if (holder1 != null)
                {
                    img1 = holder1.getImageData();
                }
                BufferedImage image1 = null;
                
                if ((panel1 != null) &&
                    (holder1 != null) &&
                    (img1 != null))
                {
                    image1 = renderMultiImage(panel1);
                    
                    if (image1 != null)
                    {
                        try
                        {
                            progressDialog.onStep(1, "");
                            
                            writeImage(format, image1, basePath, jpegQuality, compressionRate);
                            
                            success = true;

                            progressDialog.onWarning(1, null);
                        }
                        catch (Exception err)
                        {
                            err.printStackTrace();
                            success = false;
                        }
                    }
                    else
                    {
                        success = false;
                    }
                }
                else
                {
                    success = false;
                }
            }
            else if (exportScope == 7)  //SC_CURRENT_SCENE
            {
                // Falls back to findFirstImage when the active panel is missing or empty. The
                // holder only gates the export, because renderCurrentImage captures the whole
                // scene rather than this panel.
                ImagePanel holder1 = viewer.imagePanel.getActivePanel();
                DicomFrame img1 = null;
                if ((holder1 == null) || (holder1.getImageData() == null))
                {
                    holder1 = viewer.imagePanel.findFirstImage();
                }
                if (holder1 != null)
                {
                    img1 = holder1.getImageData();
                }
                BufferedImage image1 = null;
                
                if ((holder1 != null) &&
                    (img1 != null))
                {
                    image1 = renderCurrentImage();
                    
                    if (image1 != null)
                    {
                        try
                        {
                            progressDialog.onStep(1, "");
                            
                            writeImage(format, image1, basePath, jpegQuality, compressionRate);
                            
                            success = true;

                            progressDialog.onWarning(1, null);
                        }
                        catch (Exception err)
                        {
                            err.printStackTrace();
                            success = false;
                        }
                    }
                    else
                    {
                        success = false;
                    }
                }
                else
                {
                    success = false;
                }
            }
        }
        else if (format.equalsIgnoreCase("DCM"))
        {
            //Obtain the collection of imported series
            Vector importedSeries = viewer.appConfig.getSeriesList();

            // Any exception in the DICOM branch, such as a malformed path or a failed read, ends
            // the branch with success = false. Objects already exported stay written or uploaded.
            try
            {
                //Fill up the instances to export in DICOM as DICOMFILE
                
                //  -First, build a set of the studies of the selected series
                Vector selectedStudies = new Vector();
                // Builds the distinct parent studies of the selected series. Duplicates are
                // removed by equals, so two selected series of one study yield a single entry.
                for (int i = 0; i < selectedObjects.size(); i++)
                {
                    SeriesNode series1 = (SeriesNode)selectedObjects.elementAt(i);
                    StudyNode study1 = (StudyNode)series1.getParent();
                    if (!selectedStudies.contains(study1))
                    {
                        selectedStudies.addElement(study1);
                    }
                }
                //  -Second, traverse all selected studies and create a list of their instances
                for (int k = 0; k < selectedStudies.size(); k++)
                {
                    boolean personalTree = false;
                    StudyNode selectedStudy = (StudyNode)selectedStudies.elementAt(k);
                    // The study UID is looked up first in the local tree and then in the worklist
                    // tree. The node found there, not the selected one, supplies the series to
                    // export.
                    StudyNode localStudy = viewer.appConfig.getLocalTree().findStudy(selectedStudy.getStudyUid());
                    if (localStudy == null)
                    {
                        localStudy = viewer.appConfig.getWorklistSortOptions().findStudy(selectedStudy.getStudyUid());
                        if (localStudy != null)
                        {
                            personalTree = true;
                        }
                    }

                    if (localStudy != null)
                    {
                        // For a study found in a tree, only the series of that node that are also
                        // in selectedObjects contribute. Every child record of such a series is
                        // added, with no placeholder filter.
                        Vector localSeries = localStudy.getChildrenOfType("SERIES", false);
                        for (int l = 0; l < localSeries.size(); l++)
                        {
                            SeriesNode ls = (SeriesNode)localSeries.elementAt(l);

                            //If the local series is selected for export, add all of its series instances to the instances
                            if (selectedObjects.contains(ls))
                            {
                                Vector localSeriesChildren = ls.getChildren(false);
                                for (int m = 0; m < localSeriesChildren.size(); m++)
                                {
                                    DicomRecord dr1 = (DicomRecord)localSeriesChildren.elementAt(m);
                                    instances.addElement(dr1);
                                }
                            }
                        }
                    }
                    else
                    {
                        // For a study found in neither tree, the selected series of that study are
                        // used directly. Their placeholder records are skipped.
                        for (int i = 0; i < selectedObjects.size(); i++)
                        {
                            SeriesNode series1 = (SeriesNode)selectedObjects.elementAt(i);
                            if (((StudyNode)series1.getParent()).equals(selectedStudy))
                            {
                                Vector children2 = series1.getChildren(false);
                                for (int j = 0; j < children2.size(); j++)
                                {
                                    DicomRecord dr2 = (DicomRecord)children2.elementAt(j);

                                    //Add only records that are not placeholders
                                    if (!dr2.isPlaceholder())
                                    {
                                        instances.addElement(dr2);
                                    }
                                }
                            }
                        }
                    }
                }    

                //Download all remote files to the temp folder
                
                Vector remoteUrls = new Vector();
                
                // Each instance path is parsed as a URL and resolved with its getRefSecondary
                // value. Only results that FileIndex does not report as file URLs are queued for
                // download.
                for (int i = 0; i < instances.size(); i++)
                {
                    DicomRecord instance = (DicomRecord)instances.elementAt(i);
                    URL url = new URL(null, instance.getFullPath());
                    URL resolvedUrl = viewer.settingsStore.resolveUrl(url, instance.getRefSecondary());
                    if (!FileIndex.isFileUrl(resolvedUrl))
                    {
                        remoteUrls.addElement(resolvedUrl);
                    }
                }

                // success is reset here and then ANDed with each step, so the first failure stays
                // recorded for the rest of the branch.
                success = true;
                
                success &= downloadAll(remoteUrls);
                
                // A failed download leaves continueBurn false. That skips object generation and
                // all three export loops, and only the cleanup after the branch runs.
                boolean continueBurn = success;
                
                //Generate GSPS objects from the selected locally stored images in every series
                for (int i = 0; (i < importedSeries.size()) && continueBurn; i++)
                {
                    ImageSeries importedSeries1 = (ImageSeries)importedSeries.elementAt(i);
                    
                    if (importedSeries1 != null)
                    {
                        //Prepare the settings objects data
                        String gspsSeriesInstanceUid = UidValue.generateUid();
                        // Series numbers are offset by the position of the imported series. For
                        // the third series (i = 2) the settings series gets 10000002 and the
                        // key-image series 20000002, and both series UIDs are fresh per imported
                        // series.
                        int gspsSeriesNumber = 10000000 + i;
                        int gspsInstanceNumber = 1;
                        
                        //Prepare the key images objects data
                        String kiSeriesInstanceUid = UidValue.generateUid();
                        int kiSeriesNumber = 20000000 + i;
                        int kiInstanceNumber = 1;
                        
                        //Obtain all images of the series
                        Vector objects = importedSeries1.getStudies();
                        
                        // Each object returned by getStudies is treated as a DicomObject. Null
                        // entries are skipped.
                        for (int k = 0; k < objects.size(); k++)
                        {
                            DicomObject p = (DicomObject)objects.elementAt(k);
                            
                            if (p != null)
                            {
                                String origSeriesDescription = "";
                                // The text for the series description comes from element
                                // "0020,0011" when present, and stays empty otherwise.
                                if (p.getElement("0020,0011") != null)
                                {
                                    origSeriesDescription = p.getElement("0020,0011").getValue();
                                }
                                
                                //Create presentation state object if rendered images are present
                                if (exportSettings && p.hasCompressedImage())
                                {
                                    // The presentation state is loaded from the source object. It
                                    // then gets the shared series UID and number of this imported
                                    // series and the next instance number, so the objects of one
                                    // series are numbered 1, 2, 3 in order.
                                    PresentationState gsps2 = null;
                                        
                                    gsps2 = new PresentationState();

                                    gsps2.loadFrom(p);
                                    
                                    //Modify the contents of the loaded identifiers
                                    gsps2.setSeriesInstanceUid(gspsSeriesInstanceUid);
                                    gsps2.setSeriesDescription("Settings for series " + origSeriesDescription);
                                    gsps2.setSeriesNumber(gspsSeriesNumber+"");
                                    gsps2.setInstanceNumber(gspsInstanceNumber++);
                                    
                                    //Set standard values
                                    gsps2.setContentLabel("PS SETTINGS");
                                    gsps2.setCreatorName("LocalEye^User");
                                    
                                    //Render all overlay frames onto the GSPS
                                    for (int m = 0; m < p.getOverlays().size(); m++)
                                    {
                                        DicomFrame result = (DicomFrame)p.getOverlays().elementAt(m);
                                        // Each overlay frame of the object renders itself into the
                                        // presentation state before it is stored. The state
                                        // therefore carries what those frames hold at export time.
                                        result.render(gsps2);
                                    }
                                    
                                    //Add the object to the set of generated objects
                                    settingsObjects.addElement(gsps2);
                                }
                        
                                //Create key images document if indicated
                                if (exportKeyImages && p.hasMultiframeImage())
                                {
                                    // One document is built per key frame, so an object with three
                                    // key frames yields three documents. Each has a fresh SOP UID
                                    // and the next instance number but shares the series UID and
                                    // number.
                                    for (int j = 0; j < p.getOverlays().size(); j++)
                                    {
                                        DicomFrame img = (DicomFrame)p.getOverlays().elementAt(j);
                                        if (img.isKeyImage())
                                        {
                                            //Create the KODOC
                                            KeyObjectDocument keyImages = new KeyObjectDocument();
                                    
                                            //Load all of the global identifiers including patient/study properties
                                            keyImages.loadIdentifiers(p);
                                    
                                            //Update the given objects
                                            keyImages.setSopInstanceUid(UidValue.generateUid());
                                            keyImages.setSeriesInstanceUid(kiSeriesInstanceUid);
                                            keyImages.setSeriesNumber(kiSeriesNumber);
                                            keyImages.setSeriesDescription("Key Images for series " + origSeriesDescription);
                                            keyImages.setInstanceNumber(kiInstanceNumber++);
                                            
                                            keyImages.setConceptCode(img.getKeyConceptCode());
                                            keyImages.setTitleModifier(img.getKeyTitleModifier());
                                            
                                            //Add image to the key images object
                                            keyImages.addImage(img);
                                    
                                            //Add the document object to the key images objects vector
                                            keyImageObjects.addElement(keyImages);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                //Export the generated objects and the instances
                exportedCount = 0;
                // Fixed before any object is exported and kept unchanged, even when instances are
                // later skipped because they are already in uploadedFiles.
                totalCount = instances.size() + settingsObjects.size() + keyImageObjects.size();

                progressDialog.onStep(totalCount, "");
                
                //Export the settings objects
                for (int i = 0; (i < settingsObjects.size()) && continueBurn; i++)
                {
                    PresentationState gsps2 = (PresentationState)settingsObjects.elementAt(i);
            
                    String fileName = "";
                    if (writeFiles)
                    {
                        String path = basePath;
                        String lowerCase = path.toLowerCase();
                        String base = path;
                        String ext = ".dcm";
                        // With basePath "out.dcm", the first settings object gets "out_" plus the
                        // formatted 1, then ".dcm". exportSettingsObject then replaces the last
                        // four characters with ".pre". When writeFiles is false the name stays
                        // empty and is never cut.
                        if (lowerCase.endsWith(ext))
                        {
                            base = path.substring(0, path.length() - 4);
                            ext = basePath.substring(path.length() - 4, path.length());
                        }
                        fileName = base + "_" + NumberFormatter.toPaddedDecimal(exportedCount + 1, 4) + ext;
                    }
                                
                    // A false result both sticks in success and clears continueBurn, so the
                    // key-image and instance loops do not start.
                    success &= exportSettingsObject(gsps2, fileName);
                    
                    if (!success)
                    {
                        continueBurn = false;
                    }
                    
                    // Cancellation is checked after the object has been exported but before it is
                    // counted. A cancelled run therefore leaves exportedCount one below the
                    // objects actually handled.
                    if (progressDialog.isCancelled())
                    {
                        continueBurn = false;
                        success = false;
                        break;
                    }
                    
                    // The same counter runs through all three loops, so file names are numbered
                    // continuously across settings objects, key images and instances.
                    exportedCount++;
                    
                    progressDialog.onWarning(exportedCount, null);
                }

                //Export the key images objects
                for (int i = 0; (i < keyImageObjects.size()) && continueBurn; i++)
                {
                    KeyObjectDocument keyImages = (KeyObjectDocument)keyImageObjects.elementAt(i);
            
                    String fileName = "";
                    if (writeFiles)
                    {
                        String path = basePath;
                        String lowerCase = path.toLowerCase();
                        String base = path;
                        String ext = ".dcm";
                        if (lowerCase.endsWith(ext))
                        {
                            base = path.substring(0, path.length() - 4);
                            ext = basePath.substring(path.length() - 4, path.length());
                        }
                        fileName = base + "_" + NumberFormatter.toPaddedDecimal(exportedCount + 1, 4) + ext;
                    }
                    
                    success &= exportKeyImageObject(keyImages, fileName);
                    
                    if (!success)
                    {
                        continueBurn = false;
                    }
                    
                    if (progressDialog.isCancelled())
                    {
                        continueBurn = false;
                        success = false;
                        break;
                    }
                    
                    exportedCount++;
                    
                    progressDialog.onWarning(exportedCount, null);
                }

                //Export the instances included in the tree selection
                
                for (int i = 0; (i < instances.size()) && continueBurn; i++)
                {
                    DicomRecord dr = (DicomRecord)instances.elementAt(i);
                    
                    // Records whose getRefSecondary value is already a key in uploadedFiles are
                    // skipped without advancing exportedCount or the progress.
                    if (uploadedFiles.get(dr.getRefSecondary()) == null)
                    {
                        URL url = new URL(null, dr.getFullPath());
                        
                        //Resolve the location of the Dicom Object
                        URL resolvedUrl = viewer.settingsStore.resolveUrl(url, dr.getRefSecondary());
                        
                        String fileName = "";
                        if (writeFiles)
                        {
                            String path = basePath;
                            String ext = ".dcm";
                            // The extension follows the model type of the record: ".pre" for a
                            // presentation state, ".ki" for a key object document, and ".dcm" for
                            // all others.
                            if (dr instanceof renlador.model.PresentationState)
                            {
                                ext = ".pre";
                            }
                            else if (dr instanceof renlador.model.KeyObjectDocument)
                            {
                                ext = ".ki";
                            }
                            // The last four characters of basePath are dropped whatever they are,
                            // so basePath must be at least four characters long when writeFiles is
                            // set. Otherwise substring throws and the outer catch ends the branch.
                            String lowerCase = path;
                            String base = lowerCase.substring(0, lowerCase.length() - 4);
                            fileName = base + "_" + NumberFormatter.toPaddedDecimal(exportedCount + 1, 4) + ext;
                        }
                        
                        // Only file URLs can be turned into a File. Remote instances are read
                        // from the temp files fetched by downloadAll.
                        String localPath = (String)downloadedFiles.get(resolvedUrl.toString());
                        // new File(URI) accepts only a file: URI and throws
                        // IllegalArgumentException for anything else. That ends the branch through
                        // the outer catch.
                        File f = (localPath != null) ? new File(localPath) : new File(resolvedUrl.toURI());
                        
                        // The dataset is opened, read and closed here. exportDicomFile then works
                        // from the object and its URL, not from an open stream.
                        DicomObject dicomDataset = new DicomObject(f.getAbsolutePath(), false);
                        dicomDataset.open();
                        dicomDataset.readFile(true, 1);
                        dicomDataset.close();
                        
                        success &= exportDicomFile(dicomDataset, fileName);

                        if (!success)
                        {
                            continueBurn = false;
                        }
                        
                        if (progressDialog.isCancelled())
                        {
                            continueBurn = false;
                            success = false;
                            break;
                        }
                        
                        exportedCount++;
                        
                        progressDialog.onWarning(exportedCount, null);
                    }
                }
            }
            catch (Exception err)
            {
                err.printStackTrace();
                success = false;
            }
        }

        // When cancelled, cancel has already reset the status, released "EXPORTER_THREAD" and
        // resumed playback. Skipping the same steps here keeps them from running twice.
        if (!isCancelled())
        {
            //Set the status on the progress dialog to idle
            progressDialog.onStatus("");

            //Reset the global exporter task
            if (listener != null)
                listener.rejectValue("EXPORTER_THREAD");
            
            //Resume paused playback
            viewer.playbackControl.resumePlayback();
        }

        //Run garbage collection
        System.gc();

        //Remove the progress dialog
        progressDialog = null;
    }


    /**
     * Composes one frame the same way exportImage does and passes the finished image to out. Its
     * IOException comes from that call and reaches run's catch.
     */
    public void writeAviFrame(DicomFrame frame, ch.randelshofer.media.avi.c out, Rectangle clip) throws IOException
    {
        BufferedImage compositeImage = null;
        RenderedImage pageImage = null;
        // An identity translation, so the source image is drawn at the top-left corner of the
        // destination.
        AffineTransform at = AffineTransform.getTranslateInstance(0, 0);

        // getSubImage takes the clip from the selection rectangle, so the frame shows only the
        // selected region.
        if (clip == null)
        {
            pageImage = frame.getRenderedImage();
        }
        else
        {
            pageImage = frame.getSubImage(clip);
        }
        
        //Upscale small images to at least 512 pixels
        double scaleFactor = 1;
        // The larger of the two ratios is used, so an image is scaled up whenever either side is
        // below 512. For 256 x 300 the ratios are 2.0 and about 1.71, and 2.0 is passed to
        // scaleImage. For 1024 x 400 the ratios are 0.5 and 1.28, so 1.28 is passed.
        if ((pageImage.getWidth() < 512) || (pageImage.getHeight() < 512))
        {
            scaleFactor = Math.max(512.0 / pageImage.getWidth(), 512.0 / pageImage.getHeight());
            pageImage = ImageTransforms.scaleImage(pageImage, scaleFactor, 1, false);
        }

        //Draw onto an opaque RGB image
        BufferedImage dstImage1 = new BufferedImage(pageImage.getWidth(), pageImage.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        // The destination is TYPE_3BYTE_BGR with no alpha channel. Its three bands give writeImage
        // 24 bits per pixel.
        Graphics2D g23 = dstImage1.createGraphics();
        g23.drawRenderedImage(pageImage, at);

        // The watermark is drawn only when AppInfo.getEdition() returns 1 or 2. It goes on right
        // after the image, so rulers, annotations, corner texts and overlays are drawn over it.
        if ((AppInfo.getEdition() == 1) ||
            (AppInfo.getEdition() == 2))
        {
            //Draw watermark
            ImagePrinter.drawWatermark(g23, 0, 0, dstImage1.getWidth(), dstImage1.getHeight());
        }

        //Draw rulers for the full image
        if (viewer.settings.showRulers)
        {
            // Each layer below depends on its own viewer setting. Every layer gets the full
            // destination size plus the clip, so marks line up with the cropped and scaled image.
            ImagePrinter.drawRulersForImage(viewer, g23, frame, 0, 0, dstImage1.getWidth(), dstImage1.getHeight(), clip, 1);
        }
        //Draw all annotations for the selected image
        if (viewer.settings.showAnnotations)
        {
            ImagePrinter.drawAnnotationsForImage(viewer, g23, frame, 0, 0, dstImage1.getWidth(), dstImage1.getHeight(), clip);
        }
        
        //Draw the corner texts
        if (viewer.settings.overlayEnabledOnStartup)
        {
            ImagePrinter.drawCornerTextsForImage(viewer, g23, frame, 0, 0, dstImage1.getWidth(), dstImage1.getHeight());
        }

        //Draw the overlay graphics
        if (viewer.settings.showOverlayGraphics)
        {
            ImagePrinter.drawOverlayGraphicsForImage(viewer, g23, frame, 0, 0, dstImage1.getWidth(), dstImage1.getHeight(), clip, 1);
        }
        
        // The frame goes to out while the graphics context is still open. It is disposed right
        // after.
        out.a(dstImage1);
        
        //Free graphics context resources
        g23.dispose();
    }

    /**
     * Composes the frame with the enabled layers on an opaque RGB image and writes it with
     * writeImage. The dpi value becomes the metadata density, and quality drives compression.
     */
    public void exportImage(String format, DicomFrame sourceFrame, String fileName, int dpi, float quality, Rectangle clip)
    {
        BufferedImage compositeImage = null;
        RenderedImage pageImage = null;
        AffineTransform at = AffineTransform.getTranslateInstance(0, 0);

        if (clip == null)
        {
            pageImage = sourceFrame.getRenderedImage();
        }
        else
        {
            pageImage = sourceFrame.getSubImage(clip);
        }
        
        //Upscale small images to at least 512 pixels
        double scaleFactor = 1;
        if ((pageImage.getWidth() < 512) || (pageImage.getHeight() < 512))
        {
            scaleFactor = Math.max(512.0 / pageImage.getWidth(), 512.0 / pageImage.getHeight());
            pageImage = ImageTransforms.scaleImage(pageImage, scaleFactor, 1, false);
        }

        //Draw onto an opaque RGB image
        BufferedImage dstImage1 = new BufferedImage(pageImage.getWidth(), pageImage.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g23 = dstImage1.createGraphics();
        g23.drawRenderedImage(pageImage, at);

        if ((AppInfo.getEdition() == 1) ||
            (AppInfo.getEdition() == 2))
        {
            //Draw watermark
            ImagePrinter.drawWatermark(g23, 0, 0, dstImage1.getWidth(), dstImage1.getHeight());
        }

        //Draw rulers for the full image
        if (viewer.settings.showRulers)
        {
            ImagePrinter.drawRulersForImage(viewer, g23, sourceFrame, 0, 0, dstImage1.getWidth(), dstImage1.getHeight(), clip, 1);
        }
        //Draw all annotations for the selected image
        if (viewer.settings.showAnnotations)
        {
            ImagePrinter.drawAnnotationsForImage(viewer, g23, sourceFrame, 0, 0, dstImage1.getWidth(), dstImage1.getHeight(), clip);
        }
        
        //Draw the corner texts
        if (viewer.settings.overlayEnabledOnStartup)
        {
            ImagePrinter.drawCornerTextsForImage(viewer, g23, sourceFrame, 0, 0, dstImage1.getWidth(), dstImage1.getHeight());
        }

        //Draw the overlay graphics
        if (viewer.settings.showOverlayGraphics)
        {
            ImagePrinter.drawOverlayGraphicsForImage(viewer, g23, sourceFrame, 0, 0, dstImage1.getWidth(), dstImage1.getHeight(), clip, 1);
        }
        
        // The image is complete at this point, because every layer has been drawn before the
        // write. Disposing the graphics afterwards does not affect the written file.
        writeImage(format, dstImage1, fileName, dpi, quality);
        
        //Free graphics context resources
        g23.dispose();
    }
    
    /**
     * Lombok's SneakyThrows lets checked exceptions, such as the IOException from createNewFile or
     * from opening the stream, reach the caller without being declared here.
     */
    @SneakyThrows
    public void writeImage(String format, BufferedImage image, String fileName, int dpi, float quality)
    {
        ImageWriter writer = null;
        ImageWriteParam iwparam = null;
        IIOMetadata metadata = null;
        File outFile = new File(fileName);
        // 8 bits per band. The TYPE_3BYTE_BGR images composed in this class have three bands, so
        // 24.
        int bitsPerPixel = 8 * image.getSampleModel().getNumBands();
        
        // An existing file is replaced only after the user agrees. On refusal the method returns
        // quietly, and callers treat this like a successful write.
        if (outFile.exists())
        {
            if (confirmOverwrite(fileName))
            {
                outFile.delete();
                outFile.createNewFile();
            }
            else
            {
                return;
            }
        }
        
        //Create a stream for writing to disk
        FileImageOutputStream outputStream = new FileImageOutputStream(outFile);

        // This branch sets no metadata, so metadata stays null and no density is stored.
        if (format.equalsIgnoreCase("JPEG-LOSSLESS"))
        {
            writer = (ImageWriter)ImageIO.getImageWritersByFormatName("JPEG-LOSSLESS").next();
            iwparam = writer.getDefaultWriteParam();
            iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            iwparam.setCompressionType("JPEG-LOSSLESS");
        }
        else if (format.equalsIgnoreCase("JPEG"))
        {
            // Prefers the writer whose toString names the JDK JPEG writer class. Otherwise the
            // first registered JPEG writer is used.
            Iterator iterator = ImageIO.getImageWritersByFormatName("JPEG");
            
            writer = null;
            while (iterator.hasNext())
            {
                ImageWriter iw = (ImageWriter)iterator.next();
                if (iw.toString().indexOf("com.sun.imageio.plugins.jpeg.JPEGImageWriter") != -1)
                {
                    writer = iw;
                    break;
                }
                // Resetting writer after every non-matching entry keeps it null unless the loop
                // broke on a match, so the fallback below decides.
                writer = null;
            }
            if (writer == null)
            {
                // If no JPEG writer is registered at all, next() throws NoSuchElementException,
                // and SneakyThrows lets it reach the caller.
                writer = (ImageWriter)ImageIO.getImageWritersByFormatName("JPEG").next();
            }
            
            iwparam = writer.getDefaultWriteParam();
            iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            iwparam.setCompressionType("JPEG");
            // ImageIO requires a quality between 0 and 1 and throws IllegalArgumentException
            // otherwise. The default compressionRate of 0.5 falls in that range.
            iwparam.setCompressionQuality(quality);
            
            // Builds the default JPEG metadata for this image and param, then sets its JFIF
            // density to dpi.
            metadata = createJpegMetadata(image, writer, iwparam, dpi);
        }
        else if (format.equalsIgnoreCase("J2K"))
        {
            Iterator iterator = ImageIO.getImageWritersByFormatName("JPEG2000");
            
            writer = null;
            while (iterator.hasNext())
            {
                ImageWriter iw = (ImageWriter)iterator.next();
                if (iw.toString().indexOf("com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageWriter") != -1)
                {
                    writer = iw;
                    break;
                }
                writer = null;
            }
            if (writer == null)
            {
                writer = (ImageWriter)ImageIO.getImageWritersByFormatName("JPEG2000").next();
            }

            iwparam = writer.getDefaultWriteParam();
            // The cast assumes the chosen writer hands out a J2KImageWriteParam. The fallback
            // writer must do the same, or a ClassCastException reaches the caller.
            if (lossless)
            {
                ((J2KImageWriteParam)iwparam).setLossless(true);
                ((J2KImageWriteParam)iwparam).setFilter("w5x3");
            }
            else
            {
                ((J2KImageWriteParam)iwparam).setLossless(false);
                ((J2KImageWriteParam)iwparam).setFilter("w9x7");

                // The rate is derived from bitsPerPixel. With 24 and quality 0.5 it is 24 * 0.01 +
                // 24 * 0.5 * 0.2 = 0.24 + 2.4 = 2.64. With quality exactly 1 it is the full 24.
                if (quality == 1)
                {
                    ((J2KImageWriteParam)iwparam).setEncodingRate(bitsPerPixel);
                }
                else
                {
                    ((J2KImageWriteParam)iwparam).setEncodingRate(bitsPerPixel * 0.01 + (double)bitsPerPixel * quality * 0.2);
                }
            }
        }
        else if (format.equalsIgnoreCase("PNG"))
        {
            Iterator iterator = ImageIO.getImageWritersByFormatName("PNG");
            
            writer = null;
            while (iterator.hasNext())
            {
                ImageWriter iw = (ImageWriter)iterator.next();
                if (iw.toString().indexOf("CLibPNGImageWriter") != -1)
                {
                    writer = iw;
                    break;
                }
                writer = null;
            }
            if (writer == null)
            {
                writer = (ImageWriter)ImageIO.getImageWritersByFormatName("PNG").next();
            }
            
            iwparam = writer.getDefaultWriteParam();
            // setCompressionMode throws UnsupportedOperationException for writers that cannot
            // compress. Catching it keeps the writer's default settings and goes on with the
            // export.
            try
            {
                iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                iwparam.setCompressionQuality(quality);
            }
            catch (Exception err)
            {
                System.out.println("PNG encoder does not support setting of compression level. Using default.");
            }
            
            // Adds or updates the pHYs density entry so the PNG stores the dpi as pixels per
            // meter.
            metadata = createPngMetadata(image, writer, iwparam, dpi);
        }

        //Perform writing with a metadata
        ParameterBlock pb = new ParameterBlock();
        // The ImageWrite operation takes its parameters by position. The stream comes first,
        // metadata sits in the ninth slot, and the param and writer take the last two slots, so
        // reordering or dropping an add would pass values to the wrong parameters.
        pb.addSource(image);
        pb.add(outputStream);
        pb.add(null);
        pb.add(false);
        pb.add(false);
        pb.add(false);
        pb.add(false);
        pb.add(null);
        pb.add(null);
        pb.add(metadata);
        pb.add(null);
        pb.add(null);
        pb.add(null);
        pb.add(iwparam);
        pb.add(writer);
        JAI.create("ImageWrite", pb);

        // The stream is closed before the writer is disposed. It is not closed if the write
        // throws.
        outputStream.close();
        
        pb.removeParameters();
        writer.dispose();
        writer = null;        
    }
    
    /**
     * Scans the attributes of node by exact name and returns the first match. It returns null for
     * a null node or when no attribute matches.
     */
    static Node findAttribute(Node node, String name)
    {
        if (node == null) {
            return null;
        }
        NamedNodeMap nnm = node.getAttributes();
        for (int i = 0; i < nnm.getLength(); i++) {
            Node attribute = nnm.item(i);
            if (attribute.getNodeName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }
    
    /**
     * Edits the native JPEG metadata tree so the JFIF segment records dpi as its density. The tree
     * must then be written back with setFromTree to take effect.
     */
    private IIOMetadata createJpegMetadata(RenderedImage image, ImageWriter writer, ImageWriteParam param, int dpi)
    {
        IIOMetadata metadata =
            writer.getDefaultImageMetadata(new javax.imageio.ImageTypeSpecifier(image.getColorModel(),
                                                                                image.getSampleModel()), 
                                                                                param);
        // Get the image metadata as a tree
        String metaVendor = "javax_imageio_jpeg_image_1.0";
        // getAsTree returns a copy of the metadata in the native JPEG format. Changes to it do
        // nothing until setFromTree.
        Node n = metadata.getAsTree(metaVendor);

        // find the JFIF section in the tree
        NodeList nl = n.getChildNodes();
        
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node node = nl.item(i);

            // Only the first JPEGvariety node is examined. Inside it, every app0JFIF child is
            // given the new density.
            if (node.getNodeName().equals("JPEGvariety"))
            {
                //This node stream contains the metadata in native format
                NodeList nl2 = node.getChildNodes();

                for (int j=0; j < nl2.getLength(); j++)
                {
                    if (nl2.item(j).getNodeName().equals("app0JFIF"))
                    {
                        NamedNodeMap nnm2 = nl2.item(j).getAttributes();
                        Node larg1 = findAttribute(nl2.item(j), "resUnits");
                        Node larg2 = findAttribute(nl2.item(j), "Xdensity");
                        Node larg3 = findAttribute(nl2.item(j), "Ydensity");
                        // In JFIF, a resUnits of 1 means the densities are dots per inch. For
                        // example, dpi 75 stores 75 for both X and Y.
                        larg1.setNodeValue("1");
                        larg2.setNodeValue(String.valueOf(dpi));
                        larg3.setNodeValue(String.valueOf(dpi));
                    }
                }
                break;
            }
        }
        
        try
        {
            // An invalid tree is only printed, and the metadata object is returned either way.
            metadata.setFromTree(metaVendor, n);
        }
        catch (IIOInvalidTreeException err)
        {
            err.printStackTrace();
        }
        return metadata;
    }    

    /**
     * Sets PNG pixel density from dpi, either by editing an existing pHYs node or by appending a
     * new one. The tree is then written back.
     */
    private IIOMetadata createPngMetadata(RenderedImage image, ImageWriter writer, ImageWriteParam param, int dpi)
    {
        ImageTypeSpecifier its1 = new javax.imageio.ImageTypeSpecifier(image.getColorModel(), image.getSampleModel());
        
        boolean inDataPHYS = false;
        IIOMetadata metadata = writer.getDefaultImageMetadata(its1, param);
        // Get the image metadata as a tree
        String metaVendor = "javax_imageio_png_1.0";
        Node n = metadata.getAsTree(metaVendor);


        // find the pHYs section in the tree
        NodeList nl = n.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) 
        {
            Node node = nl.item(i);
            if (node.getNodeName().equals("pHYs"))
            {
                // Add entry into existing node
                Node node1 = findAttribute(node, "unitSpecifier");
                Node node2 = findAttribute(node, "pixelsPerUnitXAxis");
                Node node3 = findAttribute(node, "pixelsPerUnitYAxis");
                
                // PNG stores density per meter, and 39.3700787 inches make one meter. Adding 0.5
                // before truncation rounds the result: dpi 75 gives 2952.76 + 0.5, so 2953, and
                // dpi 96 gives 3780.
                int dpm = (int)((dpi * 39.3700787f) + 0.5f);  //meters
                node1.setNodeValue("meter");
                node2.setNodeValue(String.valueOf(dpm));
                node3.setNodeValue(String.valueOf(dpm));
                inDataPHYS = true;
                break;
            }
        }
    
        // The default tree may lack a pHYs node. In that case one is created with the same unit
        // and rounded values.
        if (inDataPHYS == false) 
        {
            // Create a "pHYs" node and add it to the metadata
            IIOMetadataNode classPHYsvar = new IIOMetadataNode("pHYs");
    
            int dpm = (int)((dpi * 39.3700787f) + 0.5f);  //meters
            classPHYsvar.setAttribute("unitSpecifier", "meter");
            classPHYsvar.setAttribute("pixelsPerUnitXAxis", String.valueOf(dpm));
            classPHYsvar.setAttribute("pixelsPerUnitYAxis", String.valueOf(dpm));
            n.appendChild(classPHYsvar);
        }

        try
        {
            metadata.setFromTree(metaVendor, n);
        }
        catch (IIOInvalidTreeException err)
        {
            err.printStackTrace();
        }
        return metadata;
    }

    /**
     * Writes and/or uploads one presentation state and returns false only when the upload fails.
     * When a write is refused or upload is off, it still returns true.
     */
    private boolean exportSettingsObject(PresentationState gsps2, String fileName) throws CodecException
    {
        if (writeFiles)
        {
            DicomObject dicomDataset = gsps2.toDataset(1);
    
            // The last four characters of the numbered name are replaced, so "out_<n>.dcm" is
            // saved as "out_<n>.pre". fileName must be at least four characters long, which holds
            // whenever writeFiles is set in run.
            String outFileName = fileName.substring(0, fileName.length()-4) + ".pre";

            File outFile = new File(outFileName);

            // If the user refuses the overwrite, nothing is saved or recorded, and the method goes
            // straight on to the upload step.
            if (outFile.exists())
            {
                if (confirmOverwrite(outFileName))
                {
                    outFile.delete();
                    outFile = null;
        
                    //Save to file
                    dicomDataset.saveToFile(outFileName);
                    // After saving, the object's SOP UID is recorded as exported, and the dataset
                    // is inserted into the local tree with false as the second argument.
                    uploadedFiles.put(gsps2.getSopInstanceUid(), ".");            
                    dicomDataset.insertHierarchy(viewer.appConfig.getLocalTree(), false);
                }
            }
            else
            {
                //Save to file
                dicomDataset.saveToFile(outFileName);
                uploadedFiles.put(gsps2.getSopInstanceUid(), ".");            
                dicomDataset.insertHierarchy(viewer.appConfig.getLocalTree(), false);
            }
        }
    
        // The upload step builds a second dataset from the same object and saves it to a temp
        // file, which is then posted as a multipart form.
        if (upload)
        {
            try
            {
                DicomObject dicomDataset = gsps2.toDataset(1);
            
                //Build the temporary file name
                String directory = "";
                // An empty tempFolder setting falls back to the application's temp path.
                if (viewer.settings.tempFolder.length() == 0)
                {
                    directory = viewer.appConfig.tempFilePath;
                }
                else
                {
                    directory = viewer.settings.tempFolder;
                }
                // The unique stamp keeps temp names apart, giving a path such as the directory
                // plus "/DcmFile_" plus the stamp plus ".tmp".
                String fileName3 = "DcmFile_" + TextUtils.nextUniqueStamp();
                String absolutePath = directory + "/" + fileName3 + ".tmp";
                
                File f = new File(absolutePath);
                dicomDataset.saveToFile(absolutePath);
                
                //Update the import hierarchy to reflect the imported item
                dicomDataset.insertHierarchy(viewer.appConfig.getLocalTree(), false);

                //Create a list of referenced SOP Instance UIDs in the generated GSPS
                String sopInstances = "";
                // Joins the instance UIDs of every image referenced by the presentation state with
                // commas, for example "uidA,uidB", and sends them as ReferencedSOPInstances.
                Vector refSeries = gsps2.getReferencedSeriesItems();
                for (int j = 0; j < refSeries.size(); j++)
                {
                    renlador.presentation.ReferencedSeries ps = (renlador.presentation.ReferencedSeries)refSeries.elementAt(j);
                    Vector refImagesList = ps.getReferencedImages();
                    for (int k = 0; k < refImagesList.size(); k++)
                    {
                        ReferencedImage refImage = (ReferencedImage)refImagesList.elementAt(k);
                            
                        if (sopInstances.length() > 0)
                        {
                            sopInstances += ",";
                        }
                        sopInstances += refImage.getInstanceUid();
                    }
                }
                
                //Determine if the current instance is the last instance in the list being uploaded
                boolean isLastInstance = false;
                // True only for the object processed when exportedCount reaches totalCount - 1.
                if (exportedCount == totalCount - 1)
                {
                    isLastInstance = true;
                }
                
                //Prepare HTTP file upload object
                
                Properties fields = new Properties();
                // Every field is set with setProperty. Properties does not accept null values, so
                // a null from any getter throws NullPointerException and lands in the catch below.
                fields.setProperty("AuthenticationToken", viewer.appConfig.authToken);
            
                fields.setProperty("ExportOpID", exportOpId);  //Identifier for all objects in the current op
                fields.setProperty("IsLastOfOp", "" + isLastInstance);  //Whether the current object is the last of the operation
                fields.setProperty("PatientID", gsps2.getPatientId());
                fields.setProperty("PatientName", gsps2.getPatientName());
                fields.setProperty("PatientBirthdate", gsps2.getPatientBirthDate());
                fields.setProperty("PatientSex", gsps2.getPatientSex());
                fields.setProperty("StudyInstanceUID", gsps2.getStudyInstanceUid());
                fields.setProperty("StudyID", gsps2.getStudyId());
                fields.setProperty("StudyDate", gsps2.getStudyDate());
                fields.setProperty("StudyTime", gsps2.getStudyTime());
                fields.setProperty("StudyDescription", gsps2.getStudyDescription());
                fields.setProperty("AccessionNumber", gsps2.getAccessionNumber());
                fields.setProperty("ReferringPhysicianName", gsps2.getReferringPhysicianName());
                fields.setProperty("SeriesInstanceUID", gsps2.getSeriesInstanceUid());
                fields.setProperty("SeriesNumber", gsps2.getSeriesNumber());
                fields.setProperty("SeriesDescription", gsps2.getSeriesDescription());
                fields.setProperty("Modality", gsps2.getModality());
                fields.setProperty("SOPInstanceUID", gsps2.getSopInstanceUid());
                fields.setProperty("SOPClassUID", gsps2.getSopClassUid());
                fields.setProperty("InstanceNumber", gsps2.getInstanceNumber()+"");
                fields.setProperty("ReferencedSOPInstances", sopInstances);
            
                if (deflate)
                {
                    fields.setProperty("Content-Encoding", "deflate");
                    fields.setProperty("file.deflate.UploadedDICOMFile", f.getAbsolutePath());
                }
                else
                {
                    fields.setProperty("Content-Encoding", "");
                    fields.setProperty("file.UploadedDICOMFile", f.getAbsolutePath());
                }
        
                //Upload the file and get the response
                synchronized (lock)
                {
                    // Opening, sending and closing happen under lock. Writing the fields and
                    // reading the reply happen outside it.
                    session = UrlDownloader.openMultipart(viewer, viewer.appConfig.uploadUrl);
                }
                
                UrlDownloader.writeMultipartFields(session, fields);
                
                synchronized (lock)
                {
                    session.send(viewer.appConfig.readTimeout);
                }
        
                // The reply is trimmed and compared to "SUCCESS" ignoring case. Any other text
                // counts as a failed upload.
                String response = UrlDownloader.readText(session).trim();
                
                synchronized (lock)
                {
                    session.close();
                    session = null;
                }
                
                if (response.equalsIgnoreCase("SUCCESS"))
                {
                    // After a successful reply, the SOP UID is recorded and the dataset is
                    // inserted into the local tree again, this time with true as the second
                    // argument.
                    uploadedFiles.put(gsps2.getSopInstanceUid(), ".");
                    dicomDataset.insertHierarchy(viewer.appConfig.getLocalTree(), true);

                    return true;
                }
                else
                {
                    showUploadError();
                    return false;
                }
            }
            catch (Exception err)
            {
                // On any error the connection is closed if possible and cleared, the user is shown
                // the upload error, and false is returned.
                err.printStackTrace();

                try
                {
                    // session may still be null if openMultipart itself threw, so the close is
                    // wrapped and any Throwable is ignored.
                    session.close();
                }
                catch (Throwable t)
                {
                    //Ignore all errors here
                }
                session = null;
                showUploadError();
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Works like exportSettingsObject for a key-image document. It saves with a ".ki" extension
     * built through buildDataset and sends no ReferencedSOPInstances field.
     */
    private boolean exportKeyImageObject(KeyObjectDocument keyImages, String fileName) throws CodecException
    {
        if (writeFiles)
        {
            DicomObject dicomDataset = keyImages.buildDataset(1);

            // The same four-character replacement as for presentation states turns "out_<n>.dcm"
            // into "out_<n>.ki".
            String outFileName = fileName.substring(0, fileName.length()-4) + ".ki";

            File outFile = new File(outFileName);

            // A refused overwrite skips saving and recording, and the method continues to the
            // upload step.
            if (outFile.exists())
            {
                if (confirmOverwrite(outFileName))
                {
                    outFile.delete();
                    outFile = null;
        
                    //Save to file
                    dicomDataset.saveToFile(outFileName);
                    uploadedFiles.put(keyImages.getSopInstanceUid(), ".");            
                    dicomDataset.insertHierarchy(viewer.appConfig.getLocalTree(), false);
                }
            }
            else
            {
                //Save to file
                dicomDataset.saveToFile(outFileName);
                uploadedFiles.put(keyImages.getSopInstanceUid(), ".");            
                dicomDataset.insertHierarchy(viewer.appConfig.getLocalTree(), false);
            }
        }

        // Like the settings upload, this builds a fresh dataset, saves it to a unique temp file in
        // the temp folder and posts that file.
        if (upload)
        {
            try
            {
                //Build the dataset
                DicomObject dicomDataset = keyImages.buildDataset(1);
        
                //Build the temporary file name
                String directory1 = "";
                if (viewer.settings.tempFolder.length() == 0)
                {
                    directory1 = viewer.appConfig.tempFilePath;
                }
                else
                {
                    directory1 = viewer.settings.tempFolder;
                }
                String fileName1 = "DcmFile_" + TextUtils.nextUniqueStamp();
                String absolutePath1 = directory1 + "/" + fileName1 + ".tmp";
                
                File f1 = new File(absolutePath1);
                dicomDataset.saveToFile(absolutePath1);
                
                //Update the import hierarchy to reflect the imported item
                dicomDataset.insertHierarchy(viewer.appConfig.getLocalTree(), false);


                boolean isLastInstance1 = false;
                if (exportedCount == totalCount - 1)
                {
                    isLastInstance1 = true;
                }
                
                //Prepare HTTP file upload object
                
                Properties fields = new Properties();
                fields.setProperty("AuthenticationToken", viewer.appConfig.authToken);
            
                fields.setProperty("ExportOpID", exportOpId);  //Identifier for all objects in the current op
                fields.setProperty("IsLastOfOp", "" + isLastInstance1);  //Whether the current object is the last of the operation
                fields.setProperty("PatientID", keyImages.getPatientId());
                fields.setProperty("PatientName", keyImages.getPatientName());
                fields.setProperty("PatientBirthdate", keyImages.getPatientBirthDate());
                fields.setProperty("PatientSex", keyImages.getPatientSex());
                fields.setProperty("StudyInstanceUID", keyImages.getStudyInstanceUid());
                fields.setProperty("StudyID", keyImages.getStudyId());
                fields.setProperty("StudyDate", keyImages.getStudyDate());
                fields.setProperty("StudyTime", keyImages.getStudyTime());
                fields.setProperty("StudyDescription", keyImages.getStudyDescription());
                fields.setProperty("AccessionNumber", keyImages.getAccessionNumber());
                fields.setProperty("ReferringPhysicianName", keyImages.getReferringPhysician());
                fields.setProperty("SeriesInstanceUID", keyImages.getSeriesInstanceUid());
                // The series number here is an int, so it is turned into text before setProperty.
                fields.setProperty("SeriesNumber", keyImages.getSeriesNumber()+"");
                fields.setProperty("SeriesDescription", keyImages.getSeriesDescription());
                fields.setProperty("Modality", keyImages.getModality());
                fields.setProperty("SOPInstanceUID", keyImages.getSopInstanceUid());
                fields.setProperty("SOPClassUID", keyImages.getSopClassUid());
                fields.setProperty("InstanceNumber", keyImages.getInstanceNumber()+"");
            
                if (deflate)
                {
                    fields.setProperty("Content-Encoding", "deflate");
                    fields.setProperty("file.deflate.UploadedDICOMFile", f1.getAbsolutePath());
                }
                else
                {
                    fields.setProperty("Content-Encoding", "");
                    fields.setProperty("file.UploadedDICOMFile", f1.getAbsolutePath());
                }
        
                //Upload the file and get the response
                synchronized (lock)
                {
                    session = UrlDownloader.openMultipart(viewer, viewer.appConfig.uploadUrl);
                }
                
                UrlDownloader.writeMultipartFields(session, fields);
                
                synchronized (lock)
                {
                    session.send(viewer.appConfig.readTimeout);
                }
        
                String response = UrlDownloader.readText(session).trim();
                
                synchronized (lock)
                {
                    session.close();
                    session = null;
                }
                
                // Only a trimmed "SUCCESS", in any letter case, counts as accepted. Then the UID
                // is recorded and the dataset is inserted into the local tree with true.
                if (response.equalsIgnoreCase("SUCCESS"))
                {
                    uploadedFiles.put(keyImages.getSopInstanceUid(), ".");
                    dicomDataset.insertHierarchy(viewer.appConfig.getLocalTree(), true);

                    return true;
                }
                else
                {
                    showUploadError();
                    return false;
                }
            }
            catch (Exception err)
            {
                err.printStackTrace();

                try
                {
                    // session can be null here when opening failed. The close is wrapped so that
                    // case is harmless.
                    session.close();
                }
                catch (Throwable t)
                {
                    //Do nothing here
                }
                session = null;
                showUploadError();
                return false;
            }
        }
        else
        {
            return true;
        }   
    }
    
    /**
     * Exports an instance that already exists as a file. Writing copies its bytes from the dataset
     * URL to fileName, and uploading posts the file behind that URL.
     */
    private boolean exportDicomFile(DicomObject dicomDataset, String fileName) throws MalformedURLException
    {
        if (writeFiles)
        {
            // A refused overwrite or a failed copy makes downloadFile return false, so this
            // returns false before any upload is tried.
            if (!downloadFile(new URL(dicomDataset.getUrl()), fileName))
            {
                return false;
            }
            uploadedFiles.put(dicomDataset.getSopInstanceUid(), ".");            
        }

        if (upload)
        {
            try
            {
                URL dicomUrl = new URL(dicomDataset.getUrl());
                // Turning the dataset URL into a File requires a file: URL. Any other scheme
                // throws, which is reported as an upload error.
                File f2 = new File(dicomUrl.toURI());

                // Computed the same way as in the other upload methods. Skipped instances never
                // advance exportedCount, so their place is not counted.
                boolean isLastInstance2 = false;
                if (exportedCount == totalCount - 1)
                {
                    isLastInstance2 = true;
                }
                
                //Prepare HTTP file upload object
                
                Properties fields2 = new Properties();
                fields2.setProperty("AuthenticationToken", viewer.appConfig.authToken);
            
                fields2.setProperty("ExportOpID", exportOpId);  //Identifier for all objects in the current op
                fields2.setProperty("IsLastOfOp", "" + isLastInstance2);  //Whether the current object is the last of the operation
                fields2.setProperty("PatientID", dicomDataset.getPatientId());
                fields2.setProperty("PatientName", dicomDataset.getPatientName());
                fields2.setProperty("PatientBirthdate", dicomDataset.getPatientBirthDate());
                fields2.setProperty("PatientSex", dicomDataset.getPatientSex());
                fields2.setProperty("StudyInstanceUID", dicomDataset.getStudyUid());
                fields2.setProperty("StudyID", dicomDataset.getStudyId());
                fields2.setProperty("StudyDate", dicomDataset.getStudyDate());
                fields2.setProperty("StudyTime", dicomDataset.getStudyTime());
                fields2.setProperty("StudyDescription", dicomDataset.getStudyDescription());
                fields2.setProperty("AccessionNumber", dicomDataset.getAccessionNumber());
                fields2.setProperty("ReferringPhysicianName", dicomDataset.getReferringPhysician());
                fields2.setProperty("SeriesInstanceUID", dicomDataset.getSeriesUid());
                fields2.setProperty("SeriesNumber", dicomDataset.getSeriesNumber());
                fields2.setProperty("SeriesDescription", dicomDataset.getSeriesDescription());
                fields2.setProperty("Modality", dicomDataset.getModality());
                fields2.setProperty("SOPInstanceUID", dicomDataset.getSopInstanceUid());
                fields2.setProperty("SOPClassUID", dicomDataset.getSopClassUid());
                fields2.setProperty("InstanceNumber", dicomDataset.getInstanceNumber()+"");
            
                if (deflate)
                {
                    fields2.setProperty("Content-Encoding", "deflate");
                    fields2.setProperty("file.deflate.UploadedDICOMFile", f2.getAbsolutePath());
                }
                else
                {
                    fields2.setProperty("Content-Encoding", "");
                    fields2.setProperty("file.UploadedDICOMFile", f2.getAbsolutePath());
                }
        
                //Upload the file and get the response
                synchronized (lock)
                {
                    session = UrlDownloader.openMultipart(viewer, viewer.appConfig.uploadUrl);
                }
                
                UrlDownloader.writeMultipartFields(session, fields2);
                
                synchronized (lock)
                {
                    session.send(viewer.appConfig.readTimeout);
                }
        
                // The reply is trimmed only for the comparison below.
                String response2 = UrlDownloader.readText(session);
                
                synchronized (lock)
                {
                    session.close();
                    session = null;
                }
                
                if (response2.trim().equalsIgnoreCase("SUCCESS"))
                {
                    uploadedFiles.put(dicomDataset.getSopInstanceUid(), ".");

                    return true;
                }
                else
                {
                    showUploadError();
                    return false;
                }
            }
            catch (Exception err)
            {
                err.printStackTrace();

                try
                {
                    session.close();
                }
                catch (Throwable t)
                {
                    //Ignore this error
                }
                session = null;
                showUploadError();
                return false;
            }
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Copies the content of url into fileName and returns whether the copy succeeded. Unlike
     * writeImage, a refused overwrite returns false here.
     */
    public boolean downloadFile(URL url, String fileName)
    {
        boolean success1 = true;
        try
        {
            File outFile = new File(fileName);
        
            if (outFile.exists())
            {
                if (confirmOverwrite(fileName))
                {
                    outFile.delete();
                    
                    outFile.createNewFile();
                }
                else
                {
                    return false;
                }
            }
            
            URLConnection connection = url.openConnection();
            
            InputStream inputStream = connection.getInputStream();
            // A deflate or gzip Content-Encoding header wraps the stream so the file receives
            // decoded bytes. Any other encoding is copied unchanged.
            if (connection.getContentEncoding() != null)
            {
                String encodingScheme = connection.getContentEncoding();
                if (encodingScheme.equalsIgnoreCase("deflate"))
                {
                    inputStream = new InflaterInputStream(inputStream);
                }
                else if (encodingScheme.equalsIgnoreCase("gzip"))
                {
                    inputStream = new GZIPInputStream(inputStream);
                }
            }
            BufferedInputStream bin = new BufferedInputStream(inputStream);
            
            // The result of copyToFile becomes the return value. The stream is closed afterwards
            // only on the normal path.
            success1 = FileUtils.copyToFile(bin, outFile);
            
            bin.close();
        }
        catch (Exception err)
        {
            err.printStackTrace();
            try
            {
                // The error prompt runs on the event thread and blocks this thread until that task
                // has run. Failures to show it are ignored.
                SwingUtilities.invokeAndWait(new ShowFileCopyErrorTask(this, url));
            }
            catch (Exception err2)
            {
                //Do nothing here
            }
            success1 = false;
        }
        
        return success1;
    }
    
    /**
     * Downloads each URL to a unique temp file and records the pairing in downloadedFiles. It
     * shows its own progress dialog, with the exporter as Cancellable.
     */
    private boolean downloadAll(Vector urlFiles) 
    {
        boolean success1 = true;
        
        ProgressDialog progressDialog3 = null;
        
        if (parentDialog != null)
        {
            progressDialog3 = new ProgressDialog(viewer.appConfig.messages,
                                                 viewer.appConfig.dialogStyle,
                                                 parentDialog,
                                                 viewer.appConfig.messages.getString("filesExportProgrFrame.title"),
                                                 viewer.appConfig.messages.getString("burnMediaProgrFrame.downloadProgressLabel"),
                                                 true,
                                                 viewer.appConfig.messages.getString("frame.generic.stopCaption"),
                                                 this);
        }
        else if (viewer.frame != null)
        {
            progressDialog3 = new ProgressDialog(viewer.appConfig.messages,
                                                 viewer.appConfig.dialogStyle,
                                                 viewer.frame,
                                                 viewer.appConfig.messages.getString("filesExportProgrFrame.title"),
                                                 viewer.appConfig.messages.getString("burnMediaProgrFrame.downloadProgressLabel"),
                                                 true,
                                                 viewer.appConfig.messages.getString("frame.generic.stopCaption"),
                                                 this);
        }
        else
        {
            progressDialog3 = new ProgressDialog(viewer.appConfig.messages,
                                                 viewer.appConfig.dialogStyle,
                                                 (Frame)SwingUtilities.getWindowAncestor(viewer.applet),
                                                 viewer.appConfig.messages.getString("filesExportProgrFrame.title"),
                                                 viewer.appConfig.messages.getString("burnMediaProgrFrame.downloadProgressLabel"),
                                                 true,
                                                 viewer.appConfig.messages.getString("frame.generic.stopCaption"),
                                                 this);
        }
        
        
        // Each file gets ten progress units. With three files the dialog counts to 30, and the
        // second file reports within 10 to 20.
        progressDialog3.onStep(urlFiles.size() * 10, viewer.appConfig.messages.getString("burnMediaProgrFrame.downloadProgressLabel"));

        try
        {
            //Download all the files
            for (int i = 0; i < urlFiles.size(); i++)
            {
                //Build the temporary file name
                URL currentUrl = (URL)urlFiles.elementAt(i);
                String directory = "";
                if (viewer.settings.tempFolder.length() == 0)
                {
                    directory = viewer.appConfig.tempFilePath;
                }
                else
                {
                    directory = viewer.settings.tempFolder;
                }
                String fileName = "DcmFile_" + TextUtils.nextUniqueStamp();
                // Temp files use the same folder rule and naming as the upload temp files.
                String absolutePath = directory + "/" + fileName + ".tmp";
                
                synchronized (lock)
                {
                    session = UrlDownloader.openConnection(viewer, currentUrl.toString());
                }
                
                // The URL-to-path mapping is stored even when downloadToFile reports failure.
                // success1 still turns false, so run stops before reading those files.
                success1 &= UrlDownloader.downloadToFile(session, absolutePath, progressDialog3, i * 10, (i+1) * 10, viewer.appConfig.messages.getString("burnMediaProgrFrame.downloadProgressLabel"), progressDialog3);
                downloadedFiles.put(currentUrl.toString(), absolutePath);
                
                synchronized (lock)
                {
                    session.close();
                    session = null;
                }
            }
        }
        catch (Exception err)
        {
            // An exception ends the loop, so later URLs are not downloaded. The connection is
            // closed if possible and the download error is shown.
            err.printStackTrace();
            try
            {
                session.close();
            }
            catch (Throwable t)
            {
                //Ignore this error
            }
            session = null;
            showDownloadError();
            success1 = false;
        }
        
        // Sets the status of this dialog to the download label once all files are done, whether
        // they succeeded or not.
        progressDialog3.onStatus(viewer.appConfig.messages.getString("burnMediaProgrFrame.downloadProgressLabel"));
        
        return success1;
    }

    /**
     * Shows the upload error through a task on the event thread and waits until it has run.
     * Interruption or errors from the task are ignored.
     */
    public void showUploadError()
    {
        //Show an error prompt about an upload error    
        try
        {
            SwingUtilities.invokeAndWait(new ShowSaveErrorTask(this));
        }
        catch (Exception err)
        {
            //Do nothing here
        }
    }
    
    /**
     * Same pattern as showUploadError, with the download error task.
     */
    public void showDownloadError()
    {
        //Show an error prompt about a download error
        try
        {
            SwingUtilities.invokeAndWait(new ShowDownloadErrorTask(this));
        }
        catch (Exception err)
        {
            //Do nothing here
        }
    }
    
    //Return true if file should be overwritten
    public boolean confirmOverwrite(final String path)
    {
        // A one-element array serves as the out-parameter that the prompt task fills on the event
        // thread. The worker reads it after invokeAndWait returns.
        final int[] resultCode = new int[1];
        
        try
        {
            //Ask the user on the event thread
            SwingUtilities.invokeAndWait(new ShowOverwritePromptTask(this, resultCode, path));
        }
        catch (Exception err)
        {
            //A failed or interrupted prompt counts as a refusal
            return false;
        }
        
        // resultCode starts at 0, and 0 is read as "overwrite". If the prompt fails or is
        // interrupted, false is returned above and the existing file is kept.
        if (resultCode[0] == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Renders the panel's image on the event thread into a one-element array and returns it. It
     * returns null if the task fails, is interrupted or leaves the slot empty, and run treats null
     * as a failed export.
     */
    private BufferedImage renderSeriesImage(final ImagePanel holder2)
    {
        final BufferedImage[] compositeImage = new BufferedImage[1];
        
        try
        {
            //Render on the event thread
            SwingUtilities.invokeAndWait(new GetDecodedImageTask(this, compositeImage, holder2));
        }
        catch (Exception err)
        {
            //Do nothing here
        }
        
        return compositeImage[0];
    }

    /**
     * Captures the whole preview panel through the same one-element array pattern. It returns null
     * on any failure.
     */
    private BufferedImage renderMultiImage(final PreviewPanel panel1)
    {
        final BufferedImage[] compositeImage = new BufferedImage[1];

        try
        {
            //Render on the event thread
            SwingUtilities.invokeAndWait(new GetHolderImageTask(this, compositeImage, panel1));
        }
        catch (Exception err)
        {
            //Do nothing here
        }

        return compositeImage[0];
    }

    /**
     * Captures the current scene on the event thread. A failure or interruption leaves the result
     * null, and run then sets success to false.
     */
    private BufferedImage renderCurrentImage()
    {
        final BufferedImage[] compositeImage = new BufferedImage[1];

        try
        {
            //Render on the event thread
            SwingUtilities.invokeAndWait(new CaptureImageTask(this, compositeImage));
        }
        catch (Exception err)
        {
            //Do nothing here
        }

        return compositeImage[0];
    }
    
    /**
     * Can be called from any thread, including the progress dialogs. It sets the flag, interrupts
     * the worker and does the cleanup that run then skips.
     */
    public void cancel()
    {
        cancelled = true;
        
        try
        {
            Thread t = getWorker();
            if ((t != null) && t.isAlive())
            {
                // Interrupting makes a pending invokeAndWait throw InterruptedException. An
                // overwrite prompt then counts as a refusal, and a capture returns null.
                t.interrupt();  //Interrupt the worker when cancelling
            }
        }
        catch (Throwable err)
        {
            //Ignore all errors here
        }
        
        // progressDialog is null before run creates it and after run ends, so the status is reset
        // only while an export is open.
        if (progressDialog != null)
        {
            progressDialog.onStatus("");
        }

        //Reset the global exporter task
        if (listener != null)
            listener.rejectValue("EXPORTER_THREAD");
        
        //Resume paused playback
        viewer.playbackControl.resumePlayback();
    }
    
    /**
     * Reports only the exporter's own flag, set by cancel and cleared when run starts. It does not
     * reflect the dialog's own cancel state.
     */
    public boolean isCancelled()
    {
        return cancelled;
    }
    
}
