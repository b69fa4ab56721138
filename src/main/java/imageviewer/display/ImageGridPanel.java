/*
 * Arranges preview cells in a rows-by-columns Swing grid, tracks one selected image tile across
 * them, and runs layout, loading, zoom, slice synchronization and reference lines from that
 * selection; it also feeds a status and progress bar from ProgressListener callbacks.
 * setSeriesTiling keeps the cells vector at columns × rows in the grid's order, then loadImages,
 * loadHangingProtocol or showKeyImages fill the cells and selectView sets borders and reference
 * lines. The saved* fields hold a whole grid so toggleSelectView can switch to a one- or two-cell
 * view and back. Progress callbacks write shared fields under the panel's lock and post Swing
 * tasks through invokeLater.
 */
package imageviewer.display;

import renlador.DicomObject;
import renlador.listener.Cancellable;
import renlador.listener.ProgressListener;
import renlador.model.DicomRecord;
import renlador.model.PatientNode;
import renlador.model.SeriesNode;
import renlador.model.StudyNode;
import renlador.images.DicomFrame;
import renlador.images.ImageSeries;
import renlador.images.filter.ImageTransforms;
import renlador.util.NumberFormatter;

import imageviewer.ImageViewer;
import imageviewer.hangingprotocol.HangingProtocol;
import imageviewer.hangingprotocol.HangingProtocolRule;
import imageviewer.measure.ReferenceLine;
import imageviewer.util.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.media.jai.PlanarImage;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ImageGridPanel extends JPanel implements ProgressListener, ComponentListener {

  /**
   * Gives access to settings, appConfig, playback control and the find frame; it must be set
   * before buildStatusBar and setSeriesTiling run, because both call into it.
   */
  private ImageViewer viewer = null;
  private JPanel gridPanel = null;
  /**
   * One PreviewPanel per grid position, in the same row-major order as gridPanel's children, so
   * index i here is child i there; replaceCell relies on that match.
   */
  private Vector cells = null;
  /**
   * The active tile, or null; isSelected, getCurrentFrame and getPreviewPanel return false or null
   * while it is null, and the zoom methods warn through hasActiveImage.
   */
  private ImagePanel selected = null;
  /**
   * Columns and rows are zero only briefly inside resetGrid; otherwise they match the last
   * setSeriesTiling call, and their product is the number of cells.
   */
  private int columns = 0;
  private int rows = 0;
  /**
   * Maps a series UID to the parameters cacheImagePositions read from a tile; stepBack reads X, Y
   * and Z from these entries to work out how far the selected stack has moved.
   */
  private CommandRegistry transformCache = new CommandRegistry ();
  /**
   * A snapshot from saveLayout; a non-null savedGridPanel is what marks a snapshot as present for
   * restoreLayout and canRestoreLayout.
   */
  private JPanel savedGridPanel = null;
  private Vector savedCells = null;
  private ImagePanel savedSelected = null;
  private int savedColumns = 0;
  private int savedRows = 0;
  private PreviewPanel pendingCell = null;
  /**
   * Time of the last full refresh in refreshView, used to hold rescheduled refreshes to at most
   * one per 1000 ms.
   */
  private long lastRepaintTime = 0;

  /**
   * These package-visible status fields are written by the ProgressListener callbacks under the
   * panel's lock; the Swing tasks posted from there are handed this panel.
   */
  JPanel statusPanel = new JPanel ();
  JLabel statusLabel = new JLabel ();
  JLabel timeRemainingLabel = new JLabel ();
  JProgressBar progressBar = new JProgressBar ();
  private JButton stopButton = new JButton ();
  String statusText = "";
  String timeRemainingText = "";
  int progressValue = 0;
  int progressMax = 0;
  private int progressState = 0; // 0 - idle/closed, 1 - showing, 2 - closing
  private long progressStartTime = 0;
  private long progressLastUpdate = 0;
  /**
   * Set by requestStop, cleared by onStep at the start of each new progress run and by
   * clearStopRequest.
   */
  private boolean stopRequested = false;
  /**
   * Optional; requestStop calls cancel on it when one has been set with setListener.
   */
  private Cancellable stopListener = null;

  public ImageGridPanel (ImageViewer viewerRef) {
    // The viewer is stored first because initLayout builds the status bar and the first grid
    // through it.
    viewer = viewerRef;

    setFocusable (false);
    initLayout ();
  }

  public BufferedImage captureScreen () {
    // The snapshot has the panel's current size; a panel with zero width or height makes the
    // BufferedImage constructor throw IllegalArgumentException.
    BufferedImage snapshot = new BufferedImage (getWidth (), getHeight (), BufferedImage.TYPE_3BYTE_BGR);
    paint (snapshot.getGraphics ());

    return snapshot;
  }

  public int getTilingColumns () {
    return columns;
  }

  public int getTilingRows () {
    return rows;
  }

  /**
   * Returns the field itself, so later changes from setSeriesTiling show through, while resetGrid
   * and restoreLayout replace the field with a different vector.
   */
  public Vector getCells () {
    return cells;
  }

  /**
   * Concatenates every cell's tiles in cell order, then each cell's own tile order, so position
   * zero is the first tile of cell 0.
   */
  public Vector getAllImages () {
    Vector res = new Vector ();

    for (int cellRow = 0; cellRow < cells.size (); cellRow++)
      res.addAll (getCell (cellRow).getTiles ());

    return res;
  }

  /**
   * Scans cells in order and returns the first tile a cell reports as loaded, or null when no cell
   * has one.
   */
  public ImagePanel findFirstImage () {
    for (int cellIndex = 0; cellIndex < cells.size (); cellIndex++) {
      ImagePanel imagePanel = getCell (cellIndex).getFirstLoadedTile ();
      if (imagePanel != null)
        return imagePanel;
    }

    return null;
  }

  /**
   * An index outside the vector yields null instead of an exception, which lets selectFirstImage
   * and selectCell cope with an empty grid.
   */
  public PreviewPanel getCell (int index) {
    if (index >= 0 && index < cells.size ())
      return (PreviewPanel)cells.elementAt (index);
    else
      return null;
  }

  public ImagePanel getActivePanel () {
    return selected;
  }

  public PreviewPanel getPreviewPanel () {
    if (selected != null)
      return selected.getOwner ();
    else
      return null;
  }

  public DicomFrame getCurrentFrame () {
    if (selected == null)
      return null;

    return selected.getImageData ();
  }

  public boolean isSelected (ImagePanel imagePanel) {
    if (imagePanel == null || selected == null)
      return false;
    else
      return selected.equals (imagePanel);
  }

  /**
   * True when each cell's first loaded tile comes from series with consecutive indices, for
   * example 3, 4, 5; series 3 then 5, or a cell with no loaded tile, gives false, and an empty
   * cells vector gives true. setSeriesTiling uses this to decide whether new cells should continue
   * the run.
   */
  public boolean areImagesSequential () {
    int frameNum = -1;

    for (int cellIndex = 0; cellIndex < cells.size (); cellIndex++) {
      ImagePanel imagePanel = getCell (cellIndex).getFirstLoadedTile ();
      if (imagePanel == null)
        return false;

      ImageSeries imageSeries = imagePanel.getImageData ().getSeries ();
      if (frameNum == -1)
        frameNum = imageSeries.getSeriesIndex ();
      else if (imageSeries.getSeriesIndex () == frameNum + 1)
        frameNum = imageSeries.getSeriesIndex ();
      else
        return false;
    }

    return true;
  }

  public void selectView (ImagePanel imagePanel) {
    // Selection is set before the loop and before updateRefLines, because addRefLine passes
    // selected as the source of every reference line.
    selected = imagePanel;

    Vector images = getAllImages ();

    for (int imageIndex = 0; imageIndex < images.size (); imageIndex++) {
      ImagePanel img = (ImagePanel)images.elementAt (imageIndex);

      if (img == null || !img.equals (imagePanel) && img.isSelectedBorder ())
        img.clearBorder ();
    }

    // The border is only set when missing, so selecting the same tile twice does not repaint it.
    if (selected != null && !selected.isSelectedBorder ())
      selected.setSelectedBorder ();

    updateRefLines ();

    // The playback control is told last, after borders and reference lines already match the new
    // selection.
    viewer.playbackControl.refreshViews ();
  }

  /**
   * Picks tile 0 of cell 0 whether or not it holds an image; with no cell or no tile nothing
   * changes and the old selection stays.
   */
  public void selectFirstImage () {
    PreviewPanel firstCell = getCell (0);
    if (firstCell != null) {
      ImagePanel firstImage = firstCell.getTile (0);
      if (firstImage != null)
        selectView (firstImage);
    }
  }

  public void clearSavedLayout () {
    savedGridPanel = null;
    savedSelected = null;
    savedCells = null;
    savedColumns = 0;
    savedRows = 0;
  }

  /**
   * Keeps references, not copies; this works with the resetGrid call that follows in
   * toggleSelectView because resetGrid builds a new panel and vector instead of emptying the saved
   * ones.
   */
  public void saveLayout () {
    savedGridPanel = gridPanel;
    savedSelected = selected;
    savedCells = cells;
    savedColumns = columns;
    savedRows = rows;
  }

  /**
   * Does nothing without a snapshot. The current grid panel is dropped, the saved one goes back
   * into CENTER, validate lays it out before the selection is restored, and the snapshot is
   * cleared so a second restore is a no-op.
   */
  public void restoreLayout () {
    if (savedGridPanel != null) {
      if (gridPanel != null) {
        remove (gridPanel);
        gridPanel = null;
      }

      cells = savedCells;
      gridPanel = savedGridPanel;
      add (gridPanel, BorderLayout.CENTER);
      columns = savedColumns;
      rows = savedRows;
      validate ();
      viewer.playbackControl.onLayoutChanged ();
      selectView (savedSelected);
      clearSavedLayout ();
    }
  }

  public boolean canRestoreLayout (DicomFrame lastFrame) {
    // A restore needs a snapshot, a saved selection, and every frame in the saved cells still
    // listed in its series.
    return (savedGridPanel != null && savedSelected != null && allImagesLoaded ());
  }

  public boolean allImagesLoaded () {
    // Checks the saved cells, not the current ones; a tile without a frame is skipped, and a frame
    // whose series list is null or no longer holds it returns false.
    if (savedCells == null)
      return false;

    for (int cellIndex = 0; cellIndex < savedCells.size (); cellIndex++) {
      PreviewPanel previewPanel = (PreviewPanel)savedCells.elementAt (cellIndex);
      Vector images = previewPanel.getTiles ();

      for (int imageIndex = 0; imageIndex < images.size (); imageIndex++) {
        ImagePanel imagePanel = (ImagePanel)images.elementAt (imageIndex);
        DicomFrame frame = imagePanel.getImageData ();

        if (frame != null) {
          Vector seriesImages = viewer.appConfig.getSeriesImages (frame.getSeries ().getSeriesIndex ());
          if (seriesImages == null || !seriesImages.contains (frame))
            return false;
        }
      }
    }

    return true;
  }

  public void selectCell (int index) {
    // The index may be out of range, giving a null pending cell; the current selection also
    // overwrites savedSelected, which restoreLayout later selects.
    pendingCell = getCell (index);
    savedSelected = selected;
  }

  public void initLayout () {
    setLayout (new BorderLayout ());

    // The status bar is built before the grid, and resetGrid leaves a 1 × 1 grid as the starting
    // layout.
    buildStatusBar ();
    resetGrid ();
  }

  public void resetGrid () {
    // A brand new panel and cells vector replace the old ones, so a snapshot taken by saveLayout
    // keeps its own panel and vector intact.
    if (gridPanel != null) {
      remove (gridPanel);
      gridPanel = null;
    }

    gridPanel = new JPanel ();
    gridPanel.setBackground (new Color (122, 138, 153));
    add (gridPanel, BorderLayout.CENTER);
    // Listening on the grid panel lets componentResized pad the grid whenever its size changes.
    gridPanel.addComponentListener (this);
    validate ();

    // Columns and rows are zeroed so setSeriesTiling(1, 1) is not skipped by its same-size check.
    columns = 0;
    rows = 0;
    cells = new Vector ();

    setSeriesTiling (1, 1);
  }

  /**
   * Puts a fresh empty cell at the same index in both the vector and the grid panel, keeping the
   * two in step; an index at or past the end is ignored.
   */
  public void replaceCell (int index) {
    if (index >= cells.size ())
      return;

    PreviewPanel previewPanel = new PreviewPanel (viewer, index);
    cells.setElementAt (previewPanel, index);
    gridPanel.remove (index);
    gridPanel.add (previewPanel, index);
    gridPanel.validate ();
  }

  private void buildStatusBar () {
    // The labels row sits north, the progress bar in the centre and the stop button east; the
    // button gets a ProgressCancelListener built on this panel.
    BorderLayout centralLayout = new BorderLayout (5, 2);
    statusPanel.setLayout (centralLayout);
    JPanel labelsPanel = new JPanel (new BorderLayout (20, 0));

    viewer.configureLabel (statusLabel, "mainStatusAndProgrPanel.status.unknown", null, null, null, false);
    viewer.configureLabel (timeRemainingLabel, "mainStatusAndProgrPanel.timeRemainingLabel", null, null, null, false);

    labelsPanel.add (statusLabel, BorderLayout.WEST);
    labelsPanel.add (timeRemainingLabel, BorderLayout.EAST);

    progressBar.setStringPainted (true);
    progressBar.setFont (SwingUtils.defaultFont);
    progressBar.setPreferredSize (new Dimension (400, 20));

    Dimension stopButtonSize = new Dimension (100, 18);
    viewer.configureButton (stopButton, "frame.generic.stopCaption", null, stopButtonSize, null, true, true, new ProgressCancelListener (this));

    statusPanel.add (labelsPanel, BorderLayout.NORTH);
    statusPanel.add (progressBar, BorderLayout.CENTER);
    statusPanel.add (stopButton, BorderLayout.EAST);
  }

  public void setSeriesTiling (int newColumns, int newRows) {
    // An unchanged size returns early, which is why resetGrid zeroes both values before asking for
    // 1 × 1.
    if (columns == newColumns && rows == newRows)
      return;

    // Playback is stopped before any cell is removed or added.
    viewer.stopPlayback ();

    // Measured before resizing, since the check looks at the cells as they were.
    boolean sequentialBefore = areImagesSequential ();

    columns = newColumns;
    rows = newRows;

    boolean selectionRemoved = false;

    // Cutting
    while (cells.size () > (columns * rows)) {
      // Each pass removes the current last cell, so comparing only the last cell still checks
      // every removed cell against the selected tile's owner.
      PreviewPanel lastCell = getCell (cells.size () - 1);
      PreviewPanel currSelectedCell = getPreviewPanel ();
      if (currSelectedCell != null)
        if (currSelectedCell.equals (lastCell))
          selectionRemoved = true;

      cells.removeElementAt (cells.size () - 1);
    }

    // Adding
    boolean addedCells = false;

    while (cells.size () < (columns * rows)) {
      // A new cell gets its position as its index, matching its place in the vector.
      PreviewPanel newEl = new PreviewPanel (viewer, cells.size ());
      cells.addElement (newEl);
      addedCells = true;
    }

    // Updating grid layout
    gridPanel.removeAll ();
    // GridLayout takes rows before columns, with 5-pixel gaps; rows and columns both zero makes
    // its constructor throw IllegalArgumentException.
    GridLayout layout = new GridLayout (rows, columns, 5, 5);
    gridPanel.setLayout (layout);

    // Populating grid with cells
    for (int cellX = 0; cellX < cells.size (); cellX++) {
      PreviewPanel newEl = (PreviewPanel)cells.elementAt (cellX);
      gridPanel.add (newEl);
    }

    gridPanel.validate ();

    // Keeps a consecutive run going: cells showing series 4 and 5 in a 2 × 1 grid, grown to 2 × 2,
    // are reloaded from series 4 so the new cells show 6 and 7.
    if (sequentialBefore && addedCells) {
      ImagePanel firstTile = getCell (0).getFirstLoadedTile ();
      if (firstTile != null) {
        int imageIndex = firstTile.getImageData ().getSeries ().getSeriesIndex ();
        loadImages (imageIndex, false);
      }
    }

    // Mode 2 fits every tile to its new cell size.
    zoomToFit (2);

    // A fallback selection is picked only when nothing was selected or the selected tile's cell
    // was cut.
    if (selected == null || selectionRemoved)
      selectFirstImage ();

    viewer.playbackControl.onLayoutChanged ();
  }

  public void toggleSelectView (ImagePanel imagePanel) {
    // In mono mode, a 1 × 1 grid whose only cell shows one tile means the single view is already
    // up, so the click restores the saved grid if possible; otherwise the grid is saved and
    // replaced by one cell showing this frame.
    PreviewPanel previewPanel = imagePanel.getOwner ();
    DicomFrame frame = imagePanel.getImageData ();

    if (viewer.settings.displayMode.equalsIgnoreCase ("mono")) {
      if (getTilingColumns () == 1 && getTilingRows () == 1 && getCell (0).getColumns () == 1 && getCell (0).getRows () == 1) {
        if (canRestoreLayout (frame))
          restoreLayout ();
      } else {
        saveLayout ();
        resetGrid ();
        getCell (0).showFrame (frame, 0, 1, true, true, false);
      }
    } else {
      // Any other display mode uses a 2 × 1 grid; previewCell chooses the left or right cell from
      // which half of its row the clicked image sits in.
      int previewCell = 0;

      if (getTilingRows () == 1 && getTilingColumns () == 1) {
        // Inside a lone cell the tile's column decides: with 4 tile columns, tile index 6 is
        // column 2, which is not below 2, so the frame goes to the right cell.
        if (imagePanel.getIndex () % previewPanel.getColumns () < previewPanel.getColumns () / 2)
          previewCell = 0;
        else
          previewCell = 1;
      } else {
        if (previewPanel.getIndex () % getTilingColumns () < getTilingColumns () / 2)
          previewCell = 0;
        else
          previewCell = 1;
      }

      // If the grid is already 2 × 1 with a single-tile cell the click restores; otherwise
      // resetGrid gives 1 × 1, so setSeriesTiling(2, 1) is not skipped as unchanged.
      if (previewPanel.getColumns () == 1 && previewPanel.getRows () == 1 && getTilingColumns () == 2 && getTilingRows () == 1) {
        if (canRestoreLayout (frame))
          restoreLayout ();
      } else {
        saveLayout ();
        resetGrid ();
        setSeriesTiling (2, 1);
        getCell (previewCell).showFrame (frame, 0, 1, true, true, false);
      }
    }

    repaint ();
  }

  public void setLayoutForCount (int count, boolean reloadTiles) {
    int newColumns, newRows;

    // Dual mode always uses the size table; other modes use it only for more than one image and
    // otherwise get 1 × 1.
    if ((viewer.settings.displayMode.equalsIgnoreCase ("dual")) || (!viewer.settings.displayMode.equalsIgnoreCase ("dual") && count > 1))
    {
      // Sizes are columns then rows. Dual mode steps 2×1, 2×2, 2×3, 4×2, 4×3, 4×4, 6×6, 8×8, then
      // 10×10; other modes step 2×1, 2×2, 3×3, 4×4, 5×5, 6×6, 7×7, 8×8, 9×9, then 10×10. A count
      // of 7 gives 4 × 2 in dual mode and 3 × 3 otherwise; counts above 100 still get 10 × 10.
      if (count <= 2) {
        newColumns = 2;
        newRows = 1;
      } else if (count <= 4) {
        newColumns = 2;
        newRows = 2;
      } else if ((viewer.settings.displayMode.equalsIgnoreCase ("dual")) && (count <= 6)) {
        newColumns = 2;
        newRows = 3;
      } else if ((viewer.settings.displayMode.equalsIgnoreCase ("dual")) && (count <= 8)) {
        newColumns = 4;
        newRows = 2;
      } else if ((!viewer.settings.displayMode.equalsIgnoreCase ("dual")) && (count <= 9)) {
        newColumns = 3;
        newRows = 3;
      } else if ((viewer.settings.displayMode.equalsIgnoreCase ("dual")) && (count <= 12)) {
        newColumns = 4;
        newRows = 3;
      } else if (count <= 16) {
        newColumns = 4;
        newRows = 4;
      } else if ((!viewer.settings.displayMode.equalsIgnoreCase ("dual")) && (count <= 25)) {
        newColumns = 5;
        newRows = 5;
      } else if (count <= 36) {
        newColumns = 6;
        newRows = 6;
      } else if ((!viewer.settings.displayMode.equalsIgnoreCase ("dual")) && (count <= 49)) {
        newColumns = 7;
        newRows = 7;
      } else if (count <= 64) {
        newColumns = 8;
        newRows = 8;
      } else if ((!viewer.settings.displayMode.equalsIgnoreCase ("dual")) && (count <= 81)) {
        newColumns = 9;
        newRows = 9;
      } else {
        newColumns = 10;
        newRows = 10;
      }
    } else {
      newColumns = 1;
      newRows = 1;
    }

    setSeriesTiling (newColumns, newRows);

    // Cells are emptied after the resize, so newly added cells are included.
    if (reloadTiles)
      clearCells ();
  }

  public void setCellShift (int dx, int dy) {
    // Hands the same two values to setGrid on every cell; the sync and key-image paths pass (1,
    // 1).
    for (int cellIndex = 0; cellIndex < (columns * rows); cellIndex++)
      getCell (cellIndex).setGrid (dx, dy);
  }

  public void clearCells () {
    // Both loops tolerate a null cells vector and differ only in whether each cell gets
    // releaseTiles or clearTiles.
    if (cells != null)
      for (int iter = 0; iter < cells.size (); iter++)
        ((PreviewPanel)cells.elementAt (iter)).releaseTiles ();
  }

  public void resetCells () {
    if (cells != null)
      for (int iter = 0; iter < cells.size (); iter++)
        ((PreviewPanel)cells.elementAt (iter)).clearTiles ();
  }

  public void beginInteraction () {
    // Clears the ROI state of every tile, selected or not.
    Vector images = getAllImages ();

    for (int imageIndex = 0; imageIndex < images.size (); imageIndex++) {
      ImagePanel imagePanel = (ImagePanel)images.elementAt (imageIndex);
      imagePanel.clearRoiState ();
    }
  }

  public void loadImages (int currImageIndex, boolean removeSelection) {
    // An out-of-range start index empties every cell instead.
    if (currImageIndex >= 0 && currImageIndex < viewer.appConfig.getSeriesCount ()) {

      int previewSlot = 0;
      // One series per cell from the start index until either series or cells run out; with 5
      // series, start 3 and 4 cells, cells 0 and 1 show series 3 and 4.
      for (int seriesIndex = currImageIndex; seriesIndex < viewer.appConfig.getSeriesCount () && previewSlot < cells.size (); seriesIndex++, previewSlot++) {
        ImageSeries series = viewer.appConfig.getSeries (seriesIndex);
        getCell (previewSlot).showSeries (series, false, removeSelection);
      }

      // Leftover cells are released so they don't keep images from an earlier load.
      for (; previewSlot < cells.size (); previewSlot++)
        getCell (previewSlot).releaseTiles ();
    } else
      clearCells ();
  }

  public void loadHangingProtocol (HangingProtocol protocol, boolean removeSelection) {
    // A null or empty protocol falls back to loading series in order from the first.
    if (protocol != null && !protocol.isEmpty ()) {
      int cellCount = columns * rows;
      // Works on a shallow clone so matched series can be removed without touching the
      // configuration's list, which also keeps one series from filling two cells.
      Vector availableSeries = (Vector)viewer.appConfig.getSeriesList ().clone ();

      for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
        PreviewPanel cell = getCell (cellIndex);
        // rules are numbered from 1
        HangingProtocolRule rule = protocol.getRule (cellIndex + 1);

        if (rule != null) {
          // A rule that matches nothing, like a position with no rule, leaves its cell released.
          int seriesIndex = rule.findSeries (availableSeries);
          if (seriesIndex >= 0) {
            cell.showSeries ((ImageSeries)availableSeries.elementAt (seriesIndex), false, removeSelection);
            availableSeries.removeElementAt (seriesIndex);
          } else
            cell.releaseTiles ();
        } else
          cell.releaseTiles ();
      }
    } else
      loadImages (0, removeSelection);
  }

  public void applyProtocol (HangingProtocol protocol, boolean clearTiles) {
    // Cells are cleared when asked, even if the protocol turns out to be null.
    if (clearTiles)
      clearCells ();

    if (protocol == null)
      return;

    // The protocol's third and fourth match types are passed as columns and rows.
    setSeriesTiling (protocol.getThirdMatchType (), protocol.getFourthMatchType ());

    for (int cellIndex = 0; cellIndex < (rows * columns); cellIndex++) {
      HangingProtocolRule rule = protocol.getRule (cellIndex + 1);
      PreviewPanel cell = getCell (cellIndex);

      // Each cell's setGrid takes the matching rule's maximum and minimum image counts, or (1, 1)
      // when that position has no rule.
      if (rule != null)
        cell.setGrid (rule.getMaximumImages (), rule.getMinimumImages ());
      else
        cell.setGrid (1, 1);
    }
  }

  public void previousStudy (boolean isFromQuery) {
    // Walks from the current frame's record up through its series to its study; any missing link
    // ends the call silently.
    DicomFrame currImage = getCurrentFrame ();
    if (currImage == null)
      return;

    DicomRecord currUid = currImage.getUid ();
    if (currUid == null)
      return;

    SeriesNode currSeries = (SeriesNode)currUid.getParent ();
    if (currSeries == null)
      return;

    StudyNode currStudy = (StudyNode)currSeries.getParent ();
    if (currStudy == null)
      return;

    StudyNode prevStudy = null;
    Vector allStudies = null;

    if (isFromQuery)
      allStudies = viewer.appConfig.getLocalTree ().findRecords ("STUDY", true);
    else
      allStudies = viewer.appConfig.getLocalTree ().findRecords ("STUDY", true);

    // Finds the current study among the local tree's STUDY records and takes the one before it;
    // the first study has no predecessor.
    for (int studyIndex = 0; studyIndex < allStudies.size (); studyIndex++) {
      StudyNode currStudy2 = (StudyNode)allStudies.elementAt (studyIndex);
      if (currStudy2.equals (currStudy)) {
        if (studyIndex > 0)
          prevStudy = (StudyNode)allStudies.elementAt (studyIndex - 1);

        break;
      }
    }

    // The first image is selected whether or not a neighbouring study was found.
    selectFirstImage ();

    // A query-started call selects the study node in the find frame; otherwise query connection
    // mode activates it and any other mode opens it directly.
    if (prevStudy != null) {
      viewer.findFrame.resetView ();
      if (isFromQuery)
        viewer.findFrame.onNodeSelected (prevStudy, true, false, "LoadPrevStudy");
      else {
        if (viewer.appConfig.connectionMode.equalsIgnoreCase ("query"))
          viewer.findFrame.onNodeActivated (prevStudy, true, "LoadPrevStudy");
        else
          viewer.findFrame.openNode ((Object)prevStudy, false, isFromQuery, "LoadPrevStudy");
      }
    }
  }

  public void nextStudy (boolean isFromQuery) {
    // Mirrors previousStudy but takes the following study; the last study has no successor.
    DicomFrame currImage = getCurrentFrame ();
    if (currImage == null)
      return;

    DicomRecord currUid = currImage.getUid ();
    if (currUid == null)
      return;

    SeriesNode currSeries = (SeriesNode)currUid.getParent ();
    if (currSeries == null)
      return;

    StudyNode currStudy = (StudyNode)currSeries.getParent ();
    if (currStudy == null)
      return;

    StudyNode nextStudy = null;
    Vector allStudies = null;

    if (isFromQuery)
      allStudies = viewer.appConfig.getLocalTree ().findRecords ("STUDY", true);
    else
      allStudies = viewer.appConfig.getLocalTree ().findRecords ("STUDY", true);

    for (int studyIndex = 0; studyIndex < allStudies.size (); studyIndex++) {
      StudyNode currStudy2 = (StudyNode)allStudies.elementAt (studyIndex);
      if (currStudy2.equals (currStudy)) {
        if (studyIndex < allStudies.size () - 1)
          nextStudy = (StudyNode)allStudies.elementAt (studyIndex + 1);

        break;
      }
    }

    selectFirstImage ();

    if (nextStudy != null) {
      viewer.findFrame.resetView ();
      if (isFromQuery)
        viewer.findFrame.onNodeSelected (nextStudy, true, false, "LoadNextStudy");
      else {
        if (viewer.appConfig.connectionMode.equalsIgnoreCase ("query"))
          viewer.findFrame.onNodeActivated (nextStudy, true, "LoadNextStudy");
        else
          viewer.findFrame.openNode ((Object)nextStudy, false, isFromQuery, "LoadNextStudy");
      }
    }
  }

  public void previousPatient () {
    DicomFrame currImage = getCurrentFrame ();
    if (currImage == null)
      return;

    DicomRecord currUid = currImage.getUid ();
    if (currUid == null)
      return;

    SeriesNode currSeries = (SeriesNode)currUid.getParent ();
    if (currSeries == null)
      return;

    StudyNode currStudy = (StudyNode)currSeries.getParent ();
    if (currStudy == null)
      return;

    // Goes one level higher than the study walk to reach the patient.
    PatientNode currPatient = (PatientNode)currStudy.getParent ();
    if (currPatient == null)
      return;

    PatientNode prevPatient = null;

    // Neighbouring patients are looked up only at the PatientRoot query level; at other levels no
    // patient is found and only the first image gets selected.
    if (viewer.settings.queryRetrieveLevel.equalsIgnoreCase ("PatientRoot")) {
      Vector allPatients = viewer.appConfig.getLocalTree ().findRecords ("PATIENT", true);
      for (int patientIndex = 0; patientIndex < allPatients.size (); patientIndex++) {
        PatientNode currPatient2 = (PatientNode)allPatients.elementAt (patientIndex);
        if (currPatient2.equals (currPatient)) {
          if (patientIndex > 0)
            prevPatient = (PatientNode)allPatients.elementAt (patientIndex - 1);

          break;
        }
      }
    }

    selectFirstImage ();

    if (prevPatient != null) {
      if (viewer.appConfig.connectionMode.equalsIgnoreCase ("query"))
        viewer.findFrame.onNodeActivated (prevPatient, true, "LoadPrevPatient");
      else
        viewer.findFrame.openNode ((Object)prevPatient, false, false, "LoadPrevPatient");
    }
  }

  public void nextPatient () {
    // Mirrors previousPatient but takes the following patient; the last one has none.
    DicomFrame currImage = getCurrentFrame ();
    if (currImage == null)
      return;

    DicomRecord currUid = currImage.getUid ();
    if (currUid == null)
      return;

    SeriesNode currSeries = (SeriesNode)currUid.getParent ();
    if (currSeries == null)
      return;

    StudyNode currStudy = (StudyNode)currSeries.getParent ();
    if (currStudy == null)
      return;

    PatientNode currPatient = (PatientNode)currStudy.getParent ();
    if (currPatient == null)
      return;

    PatientNode nextPatient = null;

    if (viewer.settings.queryRetrieveLevel.equalsIgnoreCase ("PatientRoot")) {
      Vector allPatients = viewer.appConfig.getLocalTree ().findRecords ("PATIENT", true);

      for (int patientIndex = 0; patientIndex < allPatients.size (); patientIndex++) {
        PatientNode currPatient2 = (PatientNode)allPatients.elementAt (patientIndex);
        if (currPatient2.equals (currPatient)) {
          if (patientIndex < allPatients.size () - 1)
            nextPatient = (PatientNode)allPatients.elementAt (patientIndex + 1);

          break;
        }
      }
    }

    selectFirstImage ();

    if (nextPatient != null) {
      if (viewer.appConfig.connectionMode.equalsIgnoreCase ("query"))
        viewer.findFrame.onNodeActivated (nextPatient, true, "LoadNextPatient");
      else
        viewer.findFrame.openNode ((Object)nextPatient, false, false, "LoadNextPatient");
    }
  }

  public void refreshCache () {
    // Empties the series cache, then moves every other tile to the slice nearest the selected one.
    transformCache.clear ();
    syncPositions ();
  }

  public void clearCache () {
    transformCache.clear ();
  }

  public void cacheImagePositions () {
    // Re-records, per series UID, the parameters of every tile that holds a frame; stepBack later
    // measures stack movement against these entries.
    transformCache.clear ();
    setCellShift (1, 1);

    Vector allImages = getAllImages ();
    for (int imageIndex = 0; imageIndex < allImages.size (); imageIndex++) {
      ImagePanel currImage = (ImagePanel)allImages.elementAt (imageIndex);
      DicomFrame dicomFrame = currImage.getImageData ();

      if (dicomFrame != null) {
        DicomObject dicomObject = dicomFrame.getDicomObject ();
        Command param = currImage.getImageParameters ();
        transformCache.put (dicomObject.getSeriesUid (), param);
      }
    }
  }

  public void resetCache () {
    transformCache.clear ();
  }

  public void syncPositions () {
    // Returns, after any warning, unless a tile is selected and its image is loaded, which also
    // makes getActivePanel non-null below.
    if (!checkEditable (true))
      return;

    setCellShift (1, 1);

    DicomFrame currFrame = getActivePanel ().getImageData ();
    DicomObject currDicomObj = currFrame.getDicomObject ();
    if (currDicomObj == null)
      return;

    String frameOfRefUid = currDicomObj.getFrameOfReferenceUid ();

    // The six orientation values and the position describe the selected slice's plane; other tiles
    // jump to the slice closest to it in the same frame of reference.
    double img1x = currFrame.getOrientation1 ();
    double img1y = currFrame.getOrientation2 ();
    double img1z = currFrame.getOrientation3 ();
    double img2x = currFrame.getOrientation4 ();
    double img2y = currFrame.getOrientation5 ();
    double img2z = currFrame.getOrientation6 ();
    double currImagePosX = currFrame.getPositionX ();
    double currImagePosY = currFrame.getPositionY ();
    double currImagePosZ = currFrame.getPositionZ ();
    Vector allImages = getAllImages ();

    for (int imageIndex = 0; imageIndex < allImages.size (); imageIndex++) {
      ImagePanel currImage = (ImagePanel)allImages.elementAt (imageIndex);

      if (!isSelected (currImage))
        syncToNearest (currImage, frameOfRefUid, img1x, img1y, img1z, img2x, img2y, img2z, currImagePosX, currImagePosY, currImagePosZ);
    }
  }

  public void stepBack (ImagePanel imagePanel, int step, boolean synchronize) {
    if (!checkEditable (true))
      return;
    else
      setCellShift (1, 1);

    ImagePanel currImage = getActivePanel ();
    PreviewPanel currCell = getPreviewPanel ();
    DicomObject currDicomObj = null;
    DicomFrame currFrame = null;
    String frameOfRefUid = null;

    // The sign of step picks the direction, so a negative step moves back by its absolute value.
    if (step > 0)
      currCell.stepForward (currImage, step, synchronize);
    else
      currCell.stepBack (currImage, -step, synchronize);

    currFrame = currImage.getImageData ();
    if (currFrame != null)
      currDicomObj = currFrame.getDicomObject ();

    if (currDicomObj == null)
      return;

    frameOfRefUid = currDicomObj.getFrameOfReferenceUid ();

    double img1x = currFrame.getOrientation1 ();
    double img1y = currFrame.getOrientation2 ();
    double img1z = currFrame.getOrientation3 ();
    double img2x = currFrame.getOrientation4 ();
    double img2y = currFrame.getOrientation5 ();
    double img2z = currFrame.getOrientation6 ();
    double currImagePosX = currFrame.getPositionX ();
    double currImagePosY = currFrame.getPositionY ();
    double currImagePosZ = currFrame.getPositionZ ();

    // Double.MAX_VALUE marks a missing orientation or position, and then no other tile is moved.
    if (img1x == Double.MAX_VALUE || currImagePosX == Double.MAX_VALUE)
      return;

    // With stack sync on, other stacks move by the same offset the selected one moved from its
    // cached position, and frame-of-reference matching is dropped by passing null.
    if (viewer.rightPanel.isSyncStackEnabled ()) {
      // A selected series that was never cached stops here, after the selected tile has already
      // stepped.
      Command param = transformCache.get (currDicomObj.getSeriesUid ());
      if (param == null)
        return;

      // Example: cached at z 10 and now at z 25 gives offset 15, so a series cached at z -40 is
      // sent to the slice nearest z -25.
      double offsetX = currImagePosX - param.getX ();
      double offsetY = currImagePosY - param.getY ();
      double offsetZ = currImagePosZ - param.getZ ();

      Vector allImages = getAllImages ();

      for (int imageIndex = 0; imageIndex < allImages.size (); imageIndex++) {
        ImagePanel cacheImage = (ImagePanel)allImages.elementAt (imageIndex);
        if (!isSelected (cacheImage)) {
          DicomFrame frame = cacheImage.getImageData ();
          DicomObject dicomObject = null;

          if (frame != null)
            dicomObject = frame.getDicomObject ();

          if (dicomObject != null) {
            Command param2 = transformCache.get (dicomObject.getSeriesUid ());

            if (param2 != null) {
              double newPosX = param2.getX () + offsetX;
              double newPosY = param2.getY () + offsetY;
              double newPosZ = param2.getZ () + offsetZ;

              syncToNearest (cacheImage, null, img1x, img1y, img1z, img2x, img2y, img2z, newPosX, newPosY, newPosZ);
            }
          }
        }
      }
    } else {
      Vector allImages = getAllImages ();

      for (int imageIndex = 0; imageIndex < allImages.size (); imageIndex++) {
        ImagePanel fitImage = (ImagePanel)allImages.elementAt (imageIndex);
        if (!isSelected (fitImage))
          syncToNearest (fitImage, frameOfRefUid, img1x, img1y, img1z, img2x, img2y, img2z, currImagePosX, currImagePosY, currImagePosZ);
      }
    }
  }

  /**
   * Moves the given tile to the slice of its own series whose plane lies closest to the reference
   * plane, returning true when such a slice exists even if the tile is not redrawn.
   */
  private boolean syncToNearest (ImagePanel imagePanel, String pinnedFrameOfRefUid, double img1x, double img1y, double img1z, double img2x, double img2y, double img2z, double pinnedImagePosX, double pinnedImagePosY, double pinnedImagePosZ) {

    double pinnedNormalX, pinnedNormalY, pinnedNormalZ;

    if (imagePanel == null)
      return false;

    DicomFrame pinnedFrame = imagePanel.getImageData ();
    if (pinnedFrame == null)
      return false;

    // The cross product of the row and column direction cosines gives the reference plane's
    // normal.
    pinnedNormalX = img1y * img2z - img1z * img2y;
    pinnedNormalY = -(img1x * img2z - img1z * img2x);
    pinnedNormalZ = img1x * img2y - img1y * img2x;

    PreviewPanel cell = imagePanel.getOwner ();
    DicomFrame currImage = imagePanel.getImageData ();
    DicomObject currDicomObj = currImage.getDicomObject ();
    ImageSeries currImageSeries = currImage.getSeries ();

    if (currDicomObj == null)
      return false;

    if (currImageSeries == null)
      return false;

    Vector allSeriesImages = currImageSeries.getInstances ();

    if (allSeriesImages == null)
      return false;

    double nearestDistance = Double.MAX_VALUE;
    DicomFrame nearestImage = null;

    // Frames without a DICOM object or with the Double.MAX_VALUE sentinel are skipped.
    for (int imageIndex = 0; imageIndex < allSeriesImages.size (); imageIndex++) {
      DicomFrame dicomFrame = (DicomFrame)allSeriesImages.elementAt (imageIndex);
      DicomObject dicomObj = dicomFrame.getDicomObject ();

      if (dicomObj == null)
        continue;

      String currFrameOfRefUid = dicomObj.getFrameOfReferenceUid ();
      double fimg1x, fimg1y, fimg1z, fimg2x, fimg2y, fimg2z, currImagePosX, currImagePosY, currImagePosZ, fnimg3x, fnimg3y, fnimg3z, currImagePosDiff, gantryAngle;

      fimg1x = dicomFrame.getOrientation1 ();
      fimg1y = dicomFrame.getOrientation2 ();
      fimg1z = dicomFrame.getOrientation3 ();
      fimg2x = dicomFrame.getOrientation4 ();
      fimg2y = dicomFrame.getOrientation5 ();
      fimg2z = dicomFrame.getOrientation6 ();
      currImagePosX = dicomFrame.getPositionX ();
      currImagePosY = dicomFrame.getPositionY ();
      currImagePosZ = dicomFrame.getPositionZ ();

      if (fimg1x == Double.MAX_VALUE || currImagePosX == Double.MAX_VALUE)
        continue;

      // Each candidate's normal is built the same way; gantryAngle holds the dot product of the
      // two normals, not an angle.
      fnimg3x = fimg1y * fimg2z - fimg1z * fimg2y;
      fnimg3y = -(fimg1x * fimg2z - fimg1z * fimg2x);
      fnimg3z = fimg1x * fimg2y - fimg1y * fimg2x;
      gantryAngle = fnimg3x * pinnedNormalX + fnimg3y * pinnedNormalY + fnimg3z * pinnedNormalZ;

      // A non-null frame of reference must match, and frames whose normal gives an absolute dot
      // product below 0.966 are skipped, so only slices with normals close to the reference's, in
      // either sign, compete.
      if (pinnedFrameOfRefUid != null && !currFrameOfRefUid.equals (pinnedFrameOfRefUid))
        continue;
      else if (Math.abs (gantryAngle) < 0.966)
        continue;

      currImagePosX = 0;
      currImagePosY = 0;
      currImagePosZ = 0;

      // A pinned coordinate carrying the sentinel contributes zero on that axis instead of a
      // difference.
      if (pinnedImagePosX != Double.MAX_VALUE)
        currImagePosX = dicomFrame.getPositionX () - pinnedImagePosX;
      if (pinnedImagePosY != Double.MAX_VALUE)
        currImagePosY = dicomFrame.getPositionY () - pinnedImagePosY;
      if (pinnedImagePosZ != Double.MAX_VALUE)
        currImagePosZ = dicomFrame.getPositionZ () - pinnedImagePosZ;

      // Distance is the displacement projected onto the reference normal: with normal (0, 0, 1),
      // slices at z 0, 5 and 10 and a pinned z of 6 give 6, 1 and 4, so the slice at z 5 wins;
      // ties keep the earlier slice.
      currImagePosDiff = Math.abs (currImagePosX * pinnedNormalX + currImagePosY * pinnedNormalY + currImagePosZ * pinnedNormalZ);

      if (currImagePosDiff < nearestDistance) {
        nearestDistance = currImagePosDiff;
        nearestImage = dicomFrame;
      }
    }

    if (nearestImage != null) {
      // The tile is redrawn in its own slot at its current zoom only when its series index is not
      // -1.
      boolean moveToFrame = currImageSeries.getSeriesIndex () != -1;
      if (moveToFrame)
        cell.showFrame (nearestImage, imagePanel.getIndex (), imagePanel.getZoom (), false, false, false);

      return true;
    } else
      return false;
  }

  public void showKeyImages (boolean fitLayout) {
    // Gathers every key frame across all series, in series then frame order.
    Vector markedOverlays = new Vector ();

    for (int seriesIndex = 0; seriesIndex < viewer.appConfig.getSeriesCount (); seriesIndex++) {
      for (int frameNo = 0; frameNo < viewer.appConfig.getSeriesImages (seriesIndex).size (); frameNo++) {
        DicomFrame currFrame = (DicomFrame)viewer.appConfig.getSeriesImages (seriesIndex).elementAt (frameNo);
        if (currFrame.isKeyImage ())
          markedOverlays.addElement (currFrame);
      }
    }

    // With no key frames the grid is left as it is.
    if (markedOverlays.size () > 0) {
      clearCells ();

      // The grid is only resized to fit the marked frames when fitLayout is true.
      if (fitLayout)
        setLayoutForCount (markedOverlays.size (), false);

      setCellShift (1, 1);

      // One key frame per cell in order; frames beyond the cell count are not shown.
      for (int frameIndex = 0; frameIndex < markedOverlays.size () && frameIndex < cells.size (); frameIndex++) {
        DicomFrame markedOverlay = (DicomFrame)markedOverlays.elementAt (frameIndex);
        getCell (frameIndex).showFrame (markedOverlay, 0, 1, true, false, false);
      }

      viewer.imagePanel.refreshView (false, false);
    }
  }

  public void applySyncOptions () {
    // Every tile has its sync state reset and is refreshed, including the active one; only the
    // others receive the active tile's annotations and graphics as the settings allow.
    if (getActivePanel () != null) {
      Vector allImages = getAllImages ();

      for (int i = 0; i < allImages.size (); i++) {
        ImagePanel imagePanel = (ImagePanel)allImages.elementAt (i);
        imagePanel.resetSyncState ();

        if (!imagePanel.equals (getActivePanel ())) {
          if (viewer.settings.syncAnnotations)
            imagePanel.loadAnnotation (getActivePanel ());
          if (viewer.settings.syncPrimaryGraphics)
            imagePanel.addPrimaryGraphics (getActivePanel ());
          if (viewer.settings.syncSecondaryGraphics)
            imagePanel.addSecondaryGraphics (getActivePanel ());
        }

        imagePanel.refreshImage (false);
      }
    }
  }

  public void zoom (boolean inDirection, int propagateMode) {
    // Mode 2 zooms every tile holding a frame, mode 1 the tiles of the selected cell, and any
    // other value only the selected tile.
    if (propagateMode == 2) {
      Vector allImages = getAllImages ();

      for (int imageIndex = 0; imageIndex < allImages.size (); imageIndex++) {
        ImagePanel image = (ImagePanel)allImages.elementAt (imageIndex);
        if (image.getImageData () != null) {
          float prevZoom = image.getZoom ();
          float currZoom = 1;

          if (inDirection) {
            // Each step multiplies or divides by 1.25, clamped to 0.1 through 10: a zoom of 9
            // becomes 10 and 0.12 becomes 0.1.
            currZoom = prevZoom * 1.25f;
            if (currZoom > 10)
              currZoom = 10;
          } else {
            // out direction
            currZoom = prevZoom / 1.25f;
            if (currZoom < 0.1f)
              currZoom = (float)0.1;
          }

          PlanarImage scaledImage = ImageTransforms.scaleImage (image.getRenderedImage (), currZoom, viewer.settings.interpolationMode, viewer.settings.zoomQuality);
          image.setZoom (currZoom);
          image.setImage (image.getImageData (), scaledImage);
          image.setFitToWindow (false);
          image.getScrollPane ().revalidate ();
          int viewWidth, viewHeight, posXInOrigScale, posYInOrigScale, posXInScaledScale, posYInScaledScale;

          viewWidth = (int)image.getViewWidth ();
          viewHeight = (int)image.getViewHeight ();
          posXInOrigScale = (int)image.getViewPositionX ();
          posYInOrigScale = (int)image.getViewPositionY ();
          // Keeps the same image point at the view centre: at zoom 1 to 1.25, position 100 and
          // width 400, the centre is image pixel 300, which lands at 375, so the view scrolls to
          // 375 - 200 = 175.
          posXInScaledScale = (int)((int)(posXInOrigScale / prevZoom + ((float)viewWidth * 0.5) / prevZoom + 0.5) * currZoom - ((float)viewWidth * 0.5) + 0.5);
          posYInScaledScale = (int)((int)(posYInOrigScale / prevZoom + ((float)viewHeight * 0.5) / prevZoom + 0.5) * currZoom - ((float)viewHeight * 0.5) + 0.5);
          image.scrollTo (posXInScaledScale, posYInScaledScale);
        }
      }
    } else if (propagateMode == 1) {
      // Mode 1 needs only a selection; the single-tile branch also needs its image loaded.
      if (!hasActiveImage (true))
        return;

      PreviewPanel selectedCell = selected.getOwner ();

      if (selectedCell != null) {
        for (int imageIndex = 0; imageIndex < (selectedCell.getColumns () * selectedCell.getRows ()); imageIndex++) {
          ImagePanel currImage = selectedCell.getTile (imageIndex);

          if (currImage.getImageData () != null) {
            float prevZoom = currImage.getZoom ();
            float currZoom = 1;

            if (inDirection) {
              currZoom = prevZoom * 1.25f;
              if (currZoom > 10)
                currZoom = 10;
            } else {
              // out direction
              currZoom = prevZoom / 1.25f;
              if (currZoom < 0.1f)
                currZoom = (float)0.1;
            }

            PlanarImage scaledImage = ImageTransforms.scaleImage (currImage.getRenderedImage (), currZoom, viewer.settings.interpolationMode, viewer.settings.zoomQuality);
            currImage.setZoom (currZoom);
            currImage.setImage (currImage.getImageData (), scaledImage);
            currImage.setFitToWindow (false);
            currImage.getScrollPane ().revalidate ();
            int viewWidth, viewHeight, posXInOrigScale, posYInOrigScale, posXInScaledScale, posYInScaledScale;

            viewWidth = (int)currImage.getViewWidth ();
            viewHeight = (int)currImage.getViewHeight ();
            posXInOrigScale = (int)currImage.getViewPositionX ();
            posYInOrigScale = (int)currImage.getViewPositionY ();
            posXInScaledScale = (int)((int)(posXInOrigScale / prevZoom + ((float)viewWidth * 0.5) / prevZoom + 0.5) * currZoom - ((float)viewWidth * 0.5) + 0.5);
            posYInScaledScale = (int)((int)(posYInOrigScale / prevZoom + ((float)viewHeight * 0.5) / prevZoom + 0.5) * currZoom - ((float)viewHeight * 0.5) + 0.5);
            currImage.scrollTo (posXInScaledScale, posYInScaledScale);
          }
        }
      }
    } else {
      if (!checkEditable (true))
        return;

      float prevZoom = selected.getZoom ();
      float currZoom = 1;

      if (inDirection) {
        currZoom = prevZoom * 1.25f;
        if (currZoom > 10)
          currZoom = 10;
      } else {
        // out direction
        currZoom = prevZoom / 1.25f;
        if (currZoom < 0.1f)
          currZoom = (float)0.1;
      }

      PlanarImage scaledImage = ImageTransforms.scaleImage (selected.getRenderedImage (), currZoom, viewer.settings.interpolationMode, viewer.settings.zoomQuality);
      selected.setZoom (currZoom);
      selected.setImage (selected.getImageData (), scaledImage);
      selected.setFitToWindow (false);
      selected.getScrollPane ().revalidate ();
      int viewWidth, viewHeight, posXInOrigScale, posYInOrigScale, posXInScaledScale, posYInScaledScale;

      viewWidth = (int)selected.getViewWidth ();
      viewHeight = (int)selected.getViewHeight ();
      posXInOrigScale = (int)selected.getViewPositionX ();
      posYInOrigScale = (int)selected.getViewPositionY ();
      posXInScaledScale = (int)((int)(posXInOrigScale / prevZoom + ((float)viewWidth * 0.5) / prevZoom + 0.5) * currZoom - ((float)viewWidth * 0.5) + 0.5);
      posYInScaledScale = (int)((int)(posYInOrigScale / prevZoom + ((float)viewHeight * 0.5) / prevZoom + 0.5) * currZoom - ((float)viewHeight * 0.5) + 0.5);
      selected.scrollTo (posXInScaledScale, posYInScaledScale);
    }

    // A Zoom or SelectStack tool refreshes its panel so it shows the new zoom.
    if (selected != null)
      if (viewer.appConfig.getCurrentTool ().getName ().equals ("Zoom") || viewer.appConfig.getCurrentTool ().getName ().equals ("SelectStack"))
        viewer.appConfig.getCurrentTool ().refreshPanel ();
  }

  public void zoomToFit (int propagateMode) {
    // Uses the same three modes as zoom, fitting each tile to its cell instead of stepping.
    if (propagateMode == 2) {
      Vector allImages = getAllImages ();

      for (int imageIndex = 0; imageIndex < allImages.size (); imageIndex++)
        ((ImagePanel)allImages.elementAt (imageIndex)).zoomToFit ();
    } else if (propagateMode == 1) {
      if (!hasActiveImage (true))
        return;

      PreviewPanel selectedCell = selected.getOwner ();
      if (selectedCell != null)
        for (int imageIndex = 0; imageIndex < (selectedCell.getColumns () * selectedCell.getRows ()); imageIndex++)
          selectedCell.getTile (imageIndex).zoomToFit ();
    } else {
      if (!checkEditable (true))
        return;

      selected.zoomToFit ();
    }

    if (selected != null)
      if (viewer.appConfig.getCurrentTool () != null)
        if (viewer.appConfig.getCurrentTool ().getName ().equals ("Zoom") || viewer.appConfig.getCurrentTool ().getName ().equals ("SelectStack"))
          viewer.appConfig.getCurrentTool ().refreshPanel ();
  }

  /**
   * Re-fits only tiles still in fit-to-window mode, so manually zoomed tiles keep their scale
   * after a resize.
   */
  public void relayout () {
    Vector allImages = getAllImages ();

    for (int iter = 0; iter < allImages.size (); iter++) {
      ImagePanel imagePanel = (ImagePanel)allImages.elementAt (iter);
      if (imagePanel.isFitToWindow ())
        imagePanel.zoomToFit ();
    }

    if (selected != null)
      if (viewer.appConfig.getCurrentTool () != null)
        if (viewer.appConfig.getCurrentTool ().getName ().equals ("Zoom") || viewer.appConfig.getCurrentTool ().getName ().equals ("SelectStack"))
          viewer.appConfig.getCurrentTool ().refreshPanel ();
  }

  /**
   * Uses the same three modes as zoom, setting each tile to actual size.
   */
  public void resetZoom (int propagateMode) {
    if (propagateMode == 2) {
      Vector allImages = getAllImages ();

      for (int imageIndex = 0; imageIndex < allImages.size (); imageIndex++)
        ((ImagePanel)allImages.elementAt (imageIndex)).zoomToActual ();
    } else if (propagateMode == 1) {
      if (!hasActiveImage (true))
        return;

      PreviewPanel selectedCell = selected.getOwner ();
      if (selectedCell != null)
        for (int imageIndex = 0; imageIndex < (selectedCell.getColumns () * selectedCell.getRows ()); imageIndex++)
          selectedCell.getTile (imageIndex).zoomToActual ();
    } else {
      if (!checkEditable (true))
        return;

      selected.zoomToActual ();
    }

    if (selected != null)
      if (viewer.appConfig.getCurrentTool ().getName ().equals ("Zoom") || viewer.appConfig.getCurrentTool ().getName ().equals ("SelectStack"))
        viewer.appConfig.getCurrentTool ().refreshPanel ();
  }

  /**
   * Shows the warning dialog only when asked, and returns whether any tile is selected.
   */
  public boolean hasActiveImage (boolean showWarning) {
    if (selected == null) {
      if (showWarning) {
        SwingUtils.showMessageDialog (viewer.getParentComponent (), viewer.appConfig.messages.getString ("warn.dlg.noImagePanelSelectedWarn.msg"), viewer.appConfig.messages.getString ("warn.dlg.generic.title"), 2, viewer.appConfig.dialogStyle);
      }

      return false;
    } else
      return true;
  }

  public boolean checkEditable (boolean showWarning) {
    if (!hasActiveImage (showWarning))
      return false;

    // A selected tile with no loaded image also fails, letting it show its own warning.
    if (!selected.checkImageLoaded (showWarning))
      return false;

    return true;
  }

  /**
   * Refreshes every tile showing that frame, since one frame can appear in several tiles.
   */
  public void refreshFrame (DicomFrame frame, boolean highlightState) {
    Vector allImages = getAllImages ();

    for (int iter = 0; iter < allImages.size (); iter++) {
      ImagePanel currImage = (ImagePanel)allImages.elementAt (iter);
      if (currImage.getImageData () == null)
        continue;
      else if (currImage.getImageData ().equals (frame))
        currImage.refreshImage (highlightState);
    }
  }

  public void refreshSeries (ImageSeries currSeries, boolean syncToAll) {
    // Repaints the tiles of each cell currently showing the given series.
    for (int cellIndex = 0; cellIndex < cells.size (); cellIndex++) {
      PreviewPanel cell = getCell (cellIndex);
      ImageSeries cellSeries = cell.getCurrentSeries ();

      if (cellSeries != null)
        if (cellSeries.equals (currSeries))
          cell.repaintTiles (syncToAll);
    }
  }

  public void refresh (boolean paintGrip) {
    refreshView (false, paintGrip);
  }

  public void refreshView (boolean reschedule, boolean highlightIfOverlay) {
    boolean fulfillCondition = true;

    // With reschedule set, a call within 1000 ms of the last full refresh is dropped: after a
    // refresh at 0 ms, a call at 600 ms does nothing and one at 1200 ms runs. Without it the
    // refresh always runs.
    if (reschedule && System.currentTimeMillis () - lastRepaintTime < 1000)
      fulfillCondition = false;

    if (fulfillCondition) {
      for (int cellIndex = 0; cellIndex < cells.size (); cellIndex++) {
        PreviewPanel cell = getCell (cellIndex);
        Vector tiles = cell.getTiles ();

        for (int tileIndex = 0; tileIndex < tiles.size (); tileIndex++)
          cell.getTile (tileIndex).refreshImage (highlightIfOverlay);
      }

      lastRepaintTime = System.currentTimeMillis ();
    }
  }

  /**
   * Hands every other tile the lines where slices of the selected tile's series cut its image: the
   * selected slice (orange), first and last, or all slices (green), as the settings ask.
   */
  public void updateRefLines () {
    DicomFrame sourceFrame = getCurrentFrame ();
    Vector allImages = getAllImages ();

    for (int imageIndex = 0; imageIndex < allImages.size (); imageIndex++) {
      ImagePanel target = (ImagePanel)allImages.elementAt (imageIndex);
      // A fresh list is set on every tile, so the selected tile, empty tiles and every tile while
      // nothing is selected get an empty list, clearing old lines.
      Vector lines = new Vector ();

      if (sourceFrame != null && sourceFrame.getSeries () != null && target.getImageData () != null && !isSelected (target)) {
        Vector slices = sourceFrame.getSeries ().getInstances ();

        // All slices take precedence over first and last; for an empty series the last index is -1
        // and addRefLine skips it.
        if (viewer.settings.showAllRefLines)
          for (int slice = 0; slice < slices.size (); slice++)
            addRefLine (lines, target, slice, 1);
        else if (viewer.settings.showFirstLastRefLines) {
          addRefLine (lines, target, 0, 1);
          addRefLine (lines, target, slices.size () - 1, 1);
        }

        // A source frame missing from its series' instances gives index -1 and draws no current
        // line.
        if (viewer.settings.showCurRefLine)
          addRefLine (lines, target, slices.indexOf (sourceFrame), 0);
      }

      target.setRefLines (lines);
    }
  }

  private void addRefLine (Vector lines, ImagePanel target, int slice, int colorMode) {
    // intersectPlanes needs an existing slice of the source series.
    if (slice < 0)
      return;

    // The line comes from intersecting the target's plane with the given slice of the selected
    // tile's series; a null result adds nothing.
    ReferenceLine line = ReferenceLine.intersectPlanes (viewer, target, selected, slice);

    if (line != null) {
      line.setColorMode (colorMode);
      lines.addElement (line);
    }
  }

  // ProgressListener
  public synchronized void onStep (int max, String title) {
    // Resets the run's maximum, text, stop flag and timers, marks the bar as showing, and leaves
    // the actual Swing update to the event thread.
    progressMax = max;
    statusText = title;
    stopRequested = false;

    progressState = 1;
    progressValue = 0;
    progressStartTime = System.currentTimeMillis ();
    progressLastUpdate = progressStartTime;
    timeRemainingText = viewer.appConfig.messages.getString ("mainStatusAndProgrPanel.timeRemainingLabel") + " ?";
    SwingUtilities.invokeLater (new ProgressShowTask (this));
  }

  // ProgressListener
  public synchronized void onWarning (int value, String text) {
    // Negative values are ignored and nothing changes.
    if (value < 0)
      return;

    progressValue = value;
    statusText = text;

    // Calculating remaining time not too often
    long currTime = System.currentTimeMillis ();
    // The estimate is recomputed at most once per second as remaining steps times elapsed time per
    // step: max 200, value 50 after 20 s gives 150 × 0.4 s = 60 s, shown as 00:01:00.
    if (currTime - progressLastUpdate >= 1000) {
      long timeDiff = currTime - progressStartTime;
      long timeRemaining = 0l;

      if (timeDiff <= 0)
        timeRemainingText = viewer.appConfig.messages.getString ("mainStatusAndProgrPanel.timeRemainingLabel") + " ?";
      else {
        timeRemaining = (long)((progressMax - progressValue) * ((double)timeDiff / (double)progressValue));
        long hoursRemaining = timeRemaining / 3600 / 1000;
        timeRemaining -= hoursRemaining * 3600 * 1000;
        long minutesRemaining = timeRemaining / 60 / 1000;
        timeRemaining -= minutesRemaining * 60 * 1000;
        long secondsRemaining = timeRemaining / 1000;

        // A value past the maximum gives negative parts, which are shown as zero.
        if (hoursRemaining < 0 || minutesRemaining < 0 || secondsRemaining < 0) {
          hoursRemaining = 0;
          minutesRemaining = 0;
          secondsRemaining = 0;
        }

        // With a value of zero after time has passed, the rate is infinite and the long cast
        // saturates, so the text reads > 24 h.
        if (hoursRemaining >= 24)
          timeRemainingText = viewer.appConfig.messages.getString ("mainStatusAndProgrPanel.timeRemainingLabel") + " > 24 h";
        else
          timeRemainingText = viewer.appConfig.messages.getString ("mainStatusAndProgrPanel.timeRemainingLabel") + " " + NumberFormatter.toPaddedDecimal ((int)hoursRemaining, 2) + ":" + NumberFormatter.toPaddedDecimal ((int)minutesRemaining, 2) + ":" + NumberFormatter.toPaddedDecimal ((int)secondsRemaining, 2);
      }

      progressLastUpdate = currTime;
    }

    // An update task is posted only while the bar is showing, so progress arriving after onStatus
    // queues none.
    if (progressState == 1)
      SwingUtilities.invokeLater (new ProgressUpdateTask (this));
  }

  // ProgressListener
  public synchronized void onStatus (String status) {
    // Marks the bar as closing, sets the remaining time to zero and posts the close task.
    progressState = 2;
    statusText = status;
    timeRemainingText = viewer.appConfig.messages.getString ("mainStatusAndProgrPanel.timeRemainingLabel") + " 00:00:00";
    SwingUtilities.invokeLater (new ProgressCloseTask (this));
  }

  public void requestStop () {
    // The flag is set before the listener is cancelled, so code polling isStopRequested sees the
    // stop even when no listener exists.
    stopRequested = true;
    if (getStopListener () != null)
      getStopListener ().cancel ();
  }

  public boolean isStopRequested () {
    return stopRequested;
  }

  public void clearStopRequest () {
    stopRequested = false;
  }

  public Cancellable getStopListener () {
    return stopListener;
  }

  public void setListener (Cancellable stopListenerArg) {
    stopListener = stopListenerArg;
  }

  public void componentResized (ComponentEvent e) {
    // Splits the pixels left over after dividing by columns and rows into top and left insets:
    // width 1003 with 4 columns leaves 3, giving a left inset of 2.
    if (gridPanel.getSize ().width != 0 && gridPanel.getSize ().height != 0) {
      int paddingX = gridPanel.getSize ().width % columns;
      int paddingY = gridPanel.getSize ().height % rows;
      gridPanel.setBorder (BorderFactory.createEmptyBorder ((int)(paddingY / 2.0 + 0.5), (int)(paddingX / 2.0 + 0.5), 0, 0));
      viewer.revalidateFrame ();
    }

    // Fit-to-window tiles are re-fitted on every resize, even when the size check above skipped
    // the padding.
    relayout ();
  }

  /**
   * The other ComponentListener callbacks need no work; only resizing affects the grid.
   */
  public void componentHidden (ComponentEvent e) {
  }

  public void componentShown (ComponentEvent e) {
  }

  public void componentMoved (ComponentEvent e) {
  }
}
