/*
 * Horizontal, scrollable strip of thumbnails. In mode 0 it keeps only the first frame of each
 * series and groups those frames into SeriesPanel entries keyed by study UID; in any other mode
 * each series gets a SeriesPreviewPanel holding all of its frames. setMode starts a thread that
 * runs run(). run() executes LoadStartedTask on the event thread, then clears and rebuilds the
 * panels under this object's lock, then executes LoadFinishedTask. Each panel list stays sorted
 * and matches the child order in thumbnailHolder, and updateIndices renumbers rows after each
 * insert. cancelLoad sets a flag that the loading loops check after each image.
 */
package imageviewer.toolbar;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.ImageSeries;

import imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Point;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class ThumbnailBar
	extends JPanel
	implements Runnable
{
	private ImageViewer viewer = null;
	/**
	 * The mode is loaded from settings.thumbnailsType. Any non-zero value selects the per-series,
	 * all-frames layout.
	 */
	private int mode = 0; // 0 shows only the first image of each series

    // UI components declared here...
	private JPanel thumbnailHolder = new JPanel();
	/**
	 * The scroll pane is created once in buildLayout. The progress-panel methods remove it and
	 * then add it back.
	 */
	private JScrollPane scrollPane = null;
	private ThumbnailLoadingPanel progressPanel = null;
	private PreviewModePanel toolBar = null;

    // Private data...
	private Vector seriesPanels = new Vector();
	private Vector imagePanels = new Vector();
	/**
	 * The flag is cleared at the start of run and read by loadPanels after every added image.
	 */
	private boolean cancelRequested = false;

    /**
     * Constructs the ThumbnailBar with default settings.
     *
     * @param viewer - owner
     */
    public ThumbnailBar(ImageViewer viewer)
    {
        // viewer must be assigned first, because loadDefaults and buildLayout both read from it.
        this.viewer = viewer;
        loadDefaults();
        buildLayout();
    }

    /*
        * Helper routines...
        */
    public int getMode()
    {
        return mode;
    }

    //------------------------------------------------------------------------
    // SeriesPreviewPanel findSeriesPanel(ImageSeries objToFind)
    //    Description:
    //		Searches for the series whose data is contained in the source ImageSeries.
    //------------------------------------------------------------------------
    public SeriesPreviewPanel findSeriesPanel(ImageSeries s)
    {
        // Linear search using equals on the series. Returns null when no panel matches.
        int i = 0;
        for (i = 0; i < seriesPanels.size(); i++)
        {
            SeriesPreviewPanel pan = (SeriesPreviewPanel) seriesPanels.elementAt(i);
            if ((pan.getSeries()).equals(s))
            {
                return pan;
            }
        }
        return null;
    }

    //------------------------------------------------------------------------
    // SeriesPanel findImagePanel(String uid)
    //    Description:
    //		Searches for the image panel whose title matches the given UID.
    //------------------------------------------------------------------------
    public SeriesPanel findImagePanel(String uid)
    {
        // Matches a panel's title against the given string; addImage passes the study UID here.
        int i = 0;
        for (i = 0; i < imagePanels.size(); i++)
        {
            SeriesPanel pan = (SeriesPanel) imagePanels.elementAt(i);
            if ( (pan.getTitle()).equals(uid) )
            {
                return pan;
            }
        }
        return null;
    }

    //------------------------------------------------------------------------
    // void updateIndices()
    //    Description:
    //		Called after new image or series is inserted to make sure the thumbnail
    //  	panel index is updated.
    //------------------------------------------------------------------------
    private void updateIndices()
    {
        // Each panel's row index becomes its current position in its list.
        int i = 0;
        for (i = 0; i < imagePanels.size(); i++)
        {
            ( (SeriesPanel) imagePanels.elementAt(i)).setRowIndex(i);
        }

        for (i = 0; i < seriesPanels.size(); i++)
        {
            ( (SeriesPreviewPanel) seriesPanels.elementAt(i)).setRowIndex(i);
        }
        return;
    }

    public void cancelLoad()
    {
        cancelRequested = true;
    }

    /*
        * Protected methods...
        */
    //------------------------------------------------------------------------
    // run()
    //    Description:
    //		Runs on a separate thread to add thumbnails to panel.
    //------------------------------------------------------------------------
    public void run()
    {
        // The flag is cleared so that a cancel from an earlier load does not abort this one.
        cancelRequested = false;

        try
        {
            // invokeAndWait blocks this worker until the task has run on the event thread. Any
            // failure is ignored, and loading continues.
            SwingUtilities.invokeAndWait(new LoadStartedTask(this));
        }
        catch (Exception exx)
        {
            ;
        }

        try
        {
            // The invokeAndWait calls sit outside this lock, so the worker holds no lock while it
            // waits for the event thread. Inside, the rebuild shares the monitor with addImage,
            // setMode and the other synchronized methods.
            synchronized (this)
            {
                clearPanels();
                loadPanels(true);
            }
        }
        catch (Exception ex)
        {
            // Load errors are printed, and the finishing task still runs below.
            ex.printStackTrace();
        }

        try
        {
            SwingUtilities.invokeAndWait(new LoadFinishedTask(this));
        }
        catch (Exception ex)
        {
            ;
        }
    }

    /*
        * Private methods...
        */
    //------------------------------------------------------------------------
    // loadDefaults()
    //    Description: Loads all the default property values.
    //------------------------------------------------------------------------
    private void loadDefaults()
    {
        mode = viewer.settings.thumbnailsType;
    }

    //------------------------------------------------------------------------
    // buildLayout()
    //    Description: Builds the user interface.
    //------------------------------------------------------------------------
    private void buildLayout()
    {
        this.setLayout(new BorderLayout());
        this.setBackground(Color.DARK_GRAY);
        thumbnailHolder.setBackground(Color.DARK_GRAY);
        // Thumbnails flow left-aligned with 2-pixel horizontal gaps and no vertical gap.
        FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
        fl.setHgap(2);
        fl.setVgap(0);
        thumbnailHolder.setLayout(fl);
        toolBar = new PreviewModePanel(viewer);
        this.add(toolBar, BorderLayout.WEST);
        if (scrollPane == null)
        {
            scrollPane = new JScrollPane(thumbnailHolder);
            // The horizontal scrollbar is always shown.
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

        }
        this.add(scrollPane, BorderLayout.CENTER);
        // The progress panel is created here but is only added by showProgressPanel.
        progressPanel = new ThumbnailLoadingPanel(viewer);
    }

    /**
     * Swaps the scroll pane and mode toolbar for the progress panel in the WEST slot.
     * hideProgressPanel reverses the swap, and both revalidate so that BorderLayout recomputes.
     */
    final synchronized void showProgressPanel()
    {
        if (scrollPane != null && scrollPane instanceof JScrollPane)
        {
            this.remove(scrollPane);
        }
        if (toolBar != null)
        {
            this.remove(toolBar);
        }
        this.add(progressPanel, BorderLayout.WEST);
        this.revalidate();
        this.repaint();
    }

    final synchronized void hideProgressPanel()
    {
        this.remove(progressPanel);
        this.add(toolBar, BorderLayout.WEST);
        this.add(scrollPane, BorderLayout.CENTER);
        this.revalidate();
        this.repaint();
    }

    //------------------------------------------------------------------------
    // addImage(DicomFrame objToAdd)
    //    Description:
    //		Adds a single image to the thumbnail bar.
    //------------------------------------------------------------------------
    public synchronized void addImage(DicomFrame objToAdd)
    {
        // In mode 0, frames with a non-zero index are ignored, so only the first frame of each
        // series is shown.
        if (mode == 0 && objToAdd.getIndex() != 0)
        {
            return;
        }
        SeriesPanel imgPanel = null;
        SeriesPreviewPanel pan = null;
        ImageSeries s = objToAdd.getSeries();
        DicomObject obj = objToAdd.getDicomObject();
        // Frames without a DICOM object or a series are skipped silently.
        if (obj == null || s == null)
        {
            return;
        }
        if (mode == 0)
        {
            //search the image
            imgPanel = findImagePanel(obj.getStudyUid());
            if (imgPanel == null)
            {
                imgPanel = SeriesPanel.create(viewer, objToAdd);
                imgPanel.addImage(objToAdd);
                insertImagePanel(imgPanel);
                // Renumbering is needed because a sorted insert can shift the positions of later
                // panels.
                updateIndices();
            }
            else
            {
                // Deleted entries are pruned from an existing panel before the new frame is added.
                imgPanel.removeDeleted();
                imgPanel.addImage(objToAdd);
            }
        }
        else
        {
            pan = findSeriesPanel(s);
            if (pan == null)
            {
                pan = SeriesPreviewPanel.create(viewer, objToAdd);
                pan.addImage(objToAdd);
                insertSeriesPanel(pan);
                updateIndices();
            }
            else
            {
                pan.addImage(objToAdd);
            }
        }
    }

    //------------------------------------------------------------------------
    // clearPanels()
    //    Description:
    //		Clears all the panels in thumbnail bar.
    //------------------------------------------------------------------------
    public synchronized void clearPanels()
    {
        // Clears both lists and every child of the holder, including any cancellation labels.
        imagePanels.removeAllElements();
        seriesPanels.removeAllElements();
        thumbnailHolder.removeAll();
        thumbnailHolder.repaint();
    }

    //------------------------------------------------------------------------
    // setMode(int newMode)
    //    Description:
    //		Changes the mode and reloads the thumbnails on a new thread.
    //------------------------------------------------------------------------
    public synchronized void setMode(int newMode)
    {
        // The mode is stored even when there are no series, in which case no reload starts and the
        // next load uses the new mode.
        mode = newMode;
        if (viewer.appConfig.getSeriesCount() == 0)
        {
            return;
        }
        // Each call starts a new thread running run(), which rebuilds from scratch.
        Thread t = new Thread(this);
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }

    //------------------------------------------------------------------------
    // loadPanels()
    //    Description:
    //		Loads panels according to the series collection and the mode of operation.
    //------------------------------------------------------------------------
    private synchronized void loadPanels(boolean resizePlaybackControl)
    {
        // An early return here skips the progress updates and the playback hooks.
        if (viewer.appConfig == null)
        {
            return;
        }

        if (viewer.imagePanel.getAllImages() == null ||
            viewer.imagePanel.getAllImages().size() <= 0)
        {
            return;
        }
        if (resizePlaybackControl == true)
        {
            // beforeThumbnailLoad and afterThumbnailLoad are both gated by the same flag; run
            // passes true.
            viewer.playbackControl.beforeThumbnailLoad();
        }

        int i = 0, j = 0;
        DicomFrame objToAdd = null;
        ImageSeries s = null;
        int totalToLoad = 0;
        // The total is one per series in mode 0, otherwise the sum of the series sizes. For
        // example, two series of 3 and 5 frames give 2 in mode 0 and 8 otherwise.
        if (mode == 0)
        {
            totalToLoad = viewer.appConfig.getSeriesCount();
        }
        else
        {
            for (i = 0; i < viewer.appConfig.getSeriesCount(); i++)
            {
                s = viewer.appConfig.getSeries(i);
                totalToLoad += s.size();
            }
        }
        if (progressPanel != null)
        {
            progressPanel.onStep(totalToLoad, "");
        }

        int loadedSoFar = 0;
        if (mode == 0)
        {
            for (i = 0; i < viewer.appConfig.getSeriesCount(); i++)
            {
                // Takes element 0 of each series' image list. An empty list would throw here, and
                // run() catches and prints that exception.
                objToAdd = (DicomFrame) (viewer.appConfig.getSeriesImages(i)).
                    elementAt(0);
                addImage(objToAdd);
                loadedSoFar++;
                if (progressPanel != null)
                {
                    progressPanel.onWarning(loadedSoFar, "");
                }

                // Cancellation is checked only after an add, so at least one image is added before
                // the loop stops.
                if (cancelRequested == true)
                {
                    break;
                }

            }
        }
        else
        {
            for (i = 0; i < viewer.appConfig.getSeriesCount(); i++)
            {
                s = viewer.appConfig.getSeries(i);
                for (j = 0; j < s.size(); j++)
                {
                    objToAdd = s.getInstance(j);
                    addImage(objToAdd);
                    loadedSoFar++;
                    if (progressPanel != null)
                    {
                        progressPanel.onWarning(loadedSoFar, "");
                    }

                    // This break leaves only the inner loop; the check below then leaves the
                    // series loop.
                    if (cancelRequested == true)
                    {
                        break;
                    }

                }
                if (cancelRequested == true)
                {
                    break;
                }

            } //end for loop for series
        }

        // On cancel, a message label between two spacer labels is appended after the thumbnails.
        // These labels are not tracked in either list.
        if (cancelRequested == true)
        {
            JLabel l1 = new JLabel("   ");
            JLabel l3 = new JLabel("   ");
            JLabel msgBox = new JLabel();
            viewer.configureLabel(msgBox, "previewPanel.thumbGenInterrCaption", null, null, null, true);
            msgBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            msgBox.setForeground(Color.WHITE);
            msgBox.setBackground(Color.RED);
            thumbnailHolder.add(l1);
            thumbnailHolder.add(msgBox);
            thumbnailHolder.add(l3);
        }

        if (progressPanel != null)
        {
            progressPanel.onStatus("");
        }
        // Revalidation lays out the children added during the load.
        thumbnailHolder.revalidate();
        if (resizePlaybackControl == true)
        {
            viewer.playbackControl.afterThumbnailLoad();
        }
        viewer.bringFindFrameToFront();
    }

    //------------------------------------------------------------------------
    // showFrame(DicomFrame objToScroll)
    //    Description:
    //		Based on the current thumbnail size ensures that the thumbnail
    //      representing the source image is visible.
    //------------------------------------------------------------------------
    public void showFrame(DicomFrame objToScroll, boolean selectObj)
    {
        // Scans both lists. When several panels match, the last match sets the scroll position.
        // Image panels match on the frame's series, and series panels match on the frame itself.
        int newPos = -1;
        int j = -1;
        int i = 0;
        for (i = 0; i < imagePanels.size(); i++)
        {
            SeriesPanel pan = (SeriesPanel) imagePanels.elementAt(i);
            j = pan.getEntryX(objToScroll.getSeries());
            if (j >= 0)
            {
                newPos = pan.getX() + j;
                if (selectObj == true)
                {
                    // Everything is deselected first so that only the target thumbnail ends up
                    // selected.
                    deselectAll();
                    pan.setImageSelected(objToScroll, selectObj);
                }
            }
        }

        for (i = 0; i < seriesPanels.size(); i++)
        {
            SeriesPreviewPanel pan = (SeriesPreviewPanel) seriesPanels.elementAt(i);
            j = pan.getThumbnailX(objToScroll);
            if (j >= 0)
            {
                newPos = pan.getX() + j;
                if (selectObj == true)
                {
                    deselectAll();
                    pan.selectImage(objToScroll, selectObj);
                }
            }
        }

        if (newPos == -1)
        {
            return;
        }

        JViewport vp = scrollPane.getViewport();
        // Centres the target in the viewport. Example: a panel at x=400 with an entry at 20 gives
        // 420; with a viewport width of 300 and a scroll pane at x=100, this becomes 420-150+50 =
        // 320. A negative result is clamped to 0.
        newPos = newPos - (vp.getWidth() / 2) + scrollPane.getX() / 2;
        if (newPos < 0)
        {
            newPos = 0;
        }

        vp.setViewPosition(new Point(newPos, 0));
    }

    //------------------------------------------------------------------------
    // getSelectedTiles
    //    Description:
    //		Collects the selected thumbnails of all the panels.
    //------------------------------------------------------------------------

    public Vector getSelectedTiles()
    {
        // Returns a new Vector filled by each panel, with image panels first and then series
        // panels.
        Vector thumbVect = new Vector();
        int i = 0;
        for (i = 0; i < imagePanels.size(); i++)
        {
            ( (SeriesPanel) imagePanels.elementAt(i)).collectSelected(thumbVect);
        }

        for (i = 0; i < seriesPanels.size(); i++)
        {
            ( (SeriesPreviewPanel) seriesPanels.elementAt(i)).collectSelected(thumbVect);
        }
        return thumbVect;
    }

    //------------------------------------------------------------------------
    // deselectAll()
    //    Description:
    //		Deselects all thumbnails in all the panels.
    //------------------------------------------------------------------------
    public void deselectAll()
    {
        int i = 0;
        for (i = 0; i < imagePanels.size(); i++)
        {
            ( (SeriesPanel) imagePanels.elementAt(i)).deselectAll();
        }

        for (i = 0; i < seriesPanels.size(); i++)
        {
            ( (SeriesPreviewPanel) seriesPanels.elementAt(i)).deselectAll();
        }
        return;
    }

    /*
        * Private methods....
        */
    //------------------------------------------------------------------------
    // void insertImagePanel(SeriesPanel panel)
    //    Description:
    //		Inserts a specified SeriesPanel in sorted order.
    //------------------------------------------------------------------------
    private void insertImagePanel(SeriesPanel panel)
    {
        // Inserts before the first panel that compareTo2 ranks after the new one, so a panel that
        // ties is placed after the existing ones. With no such panel, i equals the size and the
        // panel is appended. The holder receives the panel at the same index so it stays in step
        // with the list.
        int i = 0;
        int insertPos = -1;
        for (i = 0; i < imagePanels.size(); i++)
        {
            SeriesPanel p = (SeriesPanel) imagePanels.elementAt(i);
            if (panel.compareTo2(p) < 0)
            {
                insertPos = i;
                break;
            }
        }

        if (insertPos == -1)
        {
            insertPos = i;
        }

        imagePanels.insertElementAt(panel, insertPos);
        thumbnailHolder.add(panel, insertPos);
    }

    //------------------------------------------------------------------------
    // void insertSeriesPanel(SeriesPreviewPanel panel)
    //    Description:
    //		Inserts a specified SeriesPreviewPanel in sorted order.
    //------------------------------------------------------------------------
    private void insertSeriesPanel(SeriesPreviewPanel panel)
    {
        // Same sorted insertion for series panels, ordered by compareTo3.
        int i = 0;
        int insertPos = -1;
        for (i = 0; i < seriesPanels.size(); i++)
        {
            SeriesPreviewPanel p = (SeriesPreviewPanel) seriesPanels.elementAt(i);
            if (panel.compareTo3(p) < 0)
            {
                insertPos = i;
                break;
            }
        }

        if (insertPos == -1)
        {
            insertPos = i;
        }

        seriesPanels.insertElementAt(panel, insertPos);
        thumbnailHolder.add(panel, insertPos);
    }

} //the class ends here
