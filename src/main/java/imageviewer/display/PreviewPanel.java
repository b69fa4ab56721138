package imageviewer.display;

import renlador.images.DicomFrame;
import renlador.images.ImageSeries;

import imageviewer.ImageViewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * One cell of the ImageGridPanel: shows one series in a grid of ImagePanel tiles, tile i holding
 * the frame i places after the first tile's frame.
 */
public class PreviewPanel extends JPanel {

  private ImageViewer viewer = null;
  private int index = 0;
  private int columns = 0;
  private int rows = 0;
  private Vector tiles = new Vector ();

  public PreviewPanel (ImageViewer viewerRef, int cellIndex) {
    viewer = viewerRef;
    index = cellIndex;

    setBackground (Color.BLACK);
    // columns and rows start at 0, so this first call always builds a tile.
    setGrid (1, 1);
  }

  /**
   * The cell's place in the grid.
   */
  public int getIndex () {
    return index;
  }

  public int getColumns () {
    return columns;
  }

  public int getRows () {
    return rows;
  }

  public Vector getTiles () {
    return tiles;
  }

  public ImagePanel getTile (int tileIndex) {
    if (tileIndex >= 0 && tileIndex < tiles.size ())
      return (ImagePanel)tiles.elementAt (tileIndex);
    else
      return null;
  }

  public ImagePanel getFirstLoadedTile () {
    for (int i = 0; i < tiles.size (); i++)
      if (getTile (i).getImageData () != null)
        return getTile (i);

    return null;
  }

  public ImageSeries getCurrentSeries () {
    ImagePanel tile = getFirstLoadedTile ();
    if (tile == null)
      return null;

    return tile.getImageData ().getSeries ();
  }

  /**
   * Lays the tiles out anew; the frames shown go on from the first tile's frame. An unchanged
   * size keeps the tiles as they are.
   */
  public void setGrid (int newColumns, int newRows) {
    // With the same size nothing is rebuilt, so clearTiles on a 1 x 1 grid leaves its one tile
    // empty.
    if (newColumns == columns && newRows == rows)
      return;

    // Read before releaseTiles empties the tiles.
    ImagePanel first = getFirstLoadedTile ();
    ImageSeries series = (first == null ? null : first.getImageData ().getSeries ());
    // firstPosition is negative when the first tile is empty: tile 3 showing frame 1 gives -2,
    // raised to 0.
    int start = (first == null ? 0 : Math.max (0, firstPosition (first)));
    boolean wasSelected = holdsSelection ();

    // The old tiles drop their frames before they are removed.
    releaseTiles ();
    columns = newColumns;
    rows = newRows;
    tiles.removeAllElements ();
    removeAll ();
    setLayout (new GridLayout (rows, columns, 2, 2));

    for (int i = 0; i < columns * rows; i++) {
      ImagePanel tile = new ImagePanel (viewer, this, i);
      tiles.addElement (tile);
      add (tile.getScrollPane ());
    }

    validate ();

    if (series != null)
      showFrame (series.getInstance (start), 0, 1, true, false, true);

    // The selected tile was removed, so the selection moves to the new first tile.
    if (wasSelected)
      viewer.imagePanel.selectView (getTile (0));

    repaint ();
  }

  public void showSeries (ImageSeries series, boolean keepPosition, boolean removeSelection) {
    DicomFrame first = series.getInstance (0);
    ImagePanel tile = getFirstLoadedTile ();

    // Only the same series keeps the position; another series starts at its first frame.
    if (keepPosition && tile != null && series.equals (tile.getImageData ().getSeries ()))
      first = series.getInstance (Math.max (0, firstPosition (tile)));

    if (removeSelection && holdsSelection ())
      viewer.imagePanel.selectView (null);

    releaseTiles ();
    if (first != null)
      showFrame (first, 0, 1, true, false, true);
  }

  /**
   * Shows the frame in one tile, fitted or at the zoom given; select makes that tile the grid's
   * selection, propagate fills the other tiles with the frames around it.
   */
  public void showFrame (DicomFrame frame, int tileIndex, float zoom, boolean fit, boolean select, boolean propagate) {
    ImagePanel tile = getTile (tileIndex);
    if (tile == null)
      return;

    // Fit and zoom are set before setImage, which renders with them.
    tile.setFitToWindow (fit);
    tile.setZoom (zoom);
    tile.setImage (frame, null);

    if (propagate)
      propagateFrames (tileIndex, zoom, fit, false);

    if (select)
      viewer.imagePanel.selectView (tile);
  }

  /**
   * Fills every other tile with the frame as far from the given tile's frame as the tile is from
   * it; with wrap, frames run on from the other end of the series.
   */
  public void propagateFrames (int tileIndex, float zoom, boolean fit, boolean wrap) {
    ImagePanel source = getTile (tileIndex);
    if (source == null || source.getImageData () == null)
      return;

    Vector frames = source.getImageData ().getSeries ().getInstances ();
    int position = frames.indexOf (source.getImageData ());

    for (int i = 0; i < tiles.size (); i++) {
      if (i == tileIndex)
        continue;

      // Source tile 2 at frame 10 puts frame 13 in tile 5.
      int framePosition = position + i - tileIndex;
      // Java's % keeps the sign, hence the second modulo: -1 in 20 frames gives 19.
      if (wrap)
        framePosition = (framePosition % frames.size () + frames.size ()) % frames.size ();

      ImagePanel tile = getTile (i);
      tile.setFitToWindow (fit);
      tile.setZoom (zoom);
      // Outside the series, which only happens without wrap, the tile is emptied.
      if (framePosition >= 0 && framePosition < frames.size ())
        tile.setImage ((DicomFrame)frames.elementAt (framePosition), null);
      else
        tile.setImage (null, null);
    }
  }

  /**
   * Moves the frames of all tiles on by count; the given tile's frame is the reference. Without
   * wrap, the first tile stops at the first and the last frame of the series.
   */
  public void stepForward (ImagePanel view, int count, boolean wrap) {
    if (view == null || view.getImageData () == null)
      view = getFirstLoadedTile ();
    if (view == null)
      return;

    Vector frames = view.getImageData ().getSeries ().getInstances ();
    // The first tile's position, derived from the reference tile. Without wrap, 20 frames in a 3 x
    // 2 grid starting at 18 give 24 after a page forward, which is clamped to 19, leaving tiles 1
    // to 5 empty.
    int first = firstPosition (view) + count;

    if (wrap)
      first = (first % frames.size () + frames.size ()) % frames.size ();
    else
      first = Math.max (0, Math.min (first, frames.size () - 1));

    ImagePanel firstTile = getTile (0);
    firstTile.setImage ((DicomFrame)frames.elementAt (first), null);
    propagateFrames (0, firstTile.getZoom (), firstTile.isFitToWindow (), wrap);
  }

  public void stepBack (ImagePanel view, int count, boolean wrap) {
    stepForward (view, -count, wrap);
  }

  public void pageForward (ImagePanel view, boolean wrap) {
    stepForward (view, columns * rows, wrap);
  }

  public void pageBack (ImagePanel view, boolean wrap) {
    stepForward (view, -columns * rows, wrap);
  }

  /**
   * Shows the series after this cell's one in the viewer's list; with wrap the first follows the
   * last.
   */
  public void nextSeries (boolean wrap) {
    showSeriesAt (1, wrap);
  }

  public void previousSeries (boolean wrap) {
    showSeriesAt (-1, wrap);
  }

  // True when one of this cell's tiles is the grid's selected tile.
  private boolean holdsSelection () {
    return viewer.imagePanel != null && tiles.contains (viewer.imagePanel.getActivePanel ());
  }

  // The position in its series of the frame shown by the cell's first tile, from a tile that shows one.
  private static int firstPosition (ImagePanel tile) {
    return tile.getImageData ().getSeries ().getInstances ().indexOf (tile.getImageData ()) - tile.getIndex ();
  }

  private void showSeriesAt (int step, boolean wrap) {
    ImageSeries series = getCurrentSeries ();
    int count = viewer.appConfig.getSeriesCount ();
    if (series == null || count == 0)
      return;

    int seriesIndex = series.getSeriesIndex () + step;
    // Adding count once covers steps of -1 and +1: going back from the first series gives the
    // last.
    if (wrap)
      seriesIndex = (seriesIndex + count) % count;

    // Without wrap, stepping past either end does nothing.
    if (seriesIndex >= 0 && seriesIndex < count) {
      boolean selected = holdsSelection ();
      showSeries (viewer.appConfig.getSeries (seriesIndex), false, false);
      if (selected)
        viewer.imagePanel.selectView (getTile (0));
    }
  }

  /**
   * Drops the frames the tiles hold.
   */
  public void releaseTiles () {
    for (int i = 0; i < tiles.size (); i++)
      getTile (i).setImage (null, null);
  }

  /**
   * Back to one empty tile.
   */
  public void clearTiles () {
    releaseTiles ();
    setGrid (1, 1);
  }

  public void repaintTiles (boolean reload) {
    for (int i = 0; i < tiles.size (); i++)
      getTile (i).refreshImage (reload);
  }

  public void resetView () {
    for (int i = 0; i < tiles.size (); i++)
      getTile (i).resetView ();
  }

  /**
   * The tiles' frames at full resolution, side by side as the tiles are, each in a cell as large as
   * the largest of them.
   */
  public BufferedImage renderSeries (boolean cropToVisible) {
    BufferedImage[] images = new BufferedImage[tiles.size ()];
    // Starting at 1 keeps the result at least columns x rows pixels when no tile renders.
    int width = 1;
    int height = 1;

    for (int i = 0; i < tiles.size (); i++) {
      images[i] = getTile (i).renderImage (cropToVisible);
      if (images[i] != null) {
        width = Math.max (width, images[i].getWidth ());
        height = Math.max (height, images[i].getHeight ());
      }
    }

    BufferedImage result = new BufferedImage (width * columns, height * rows, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = result.createGraphics ();
    // Each image is centred in its cell; cells of tiles that yield no image stay black.
    for (int i = 0; i < images.length; i++)
      if (images[i] != null)
        g2.drawImage (images[i], (i % columns) * width + (width - images[i].getWidth ()) / 2, (i / columns) * height + (height - images[i].getHeight ()) / 2, null);
    g2.dispose ();

    return result;
  }

  /**
   * The cell as it is shown on screen.
   */
  public BufferedImage captureSeries () {
    // At least 1, since a BufferedImage cannot have a zero size.
    BufferedImage result = new BufferedImage (Math.max (1, getWidth ()), Math.max (1, getHeight ()), BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = result.createGraphics ();
    paint (g2);
    g2.dispose ();

    return result;
  }
}
