/*
 * Keeps one frame and its ready-made thumbnail image, sizes itself from the viewer's thumbnail
 * setting and paints the image centred. A single flag holds the selection state, and the border
 * colour shows it. Ctrl and plain presses are handled here, while Shift selection is passed to the
 * row panel according to its type. A drag gesture first runs the plain-press selection, so the
 * dragged thumbnail is always part of the selection the drop will read.
 */
package imageviewer.display;

import renlador.images.DicomFrame;

import imageviewer.ImageViewer;
import imageviewer.toolbar.SeriesPanel;
import imageviewer.toolbar.SeriesPreviewPanel;
import imageviewer.util.SwingUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * One thumbnail in a row of the thumbnail bar (a SeriesPanel or a SeriesPreviewPanel). A click
 * selects it (Ctrl adds, Shift selects up to it); dragging takes the selected thumbnails to an
 * image tile, whose ViewerMouseListener shows them.
 */
public class ThumbnailPanel extends JPanel implements DragGestureListener {

  private ImageViewer viewer = null;
  private JPanel row = null;
  private int index = 0;
  // 0 for a series thumbnail, 1 for a frame thumbnail, which shows its number.
  private int position = 0;
  private DicomFrame frame = null;
  private BufferedImage thumbnail = null;
  private boolean selected = false;

  public ThumbnailPanel (ImageViewer viewerRef, JPanel rowPanel, int thumbnailIndex) {
    viewer = viewerRef;
    row = rowPanel;
    index = thumbnailIndex;

    setBackground (Color.BLACK);
    // Sets the dark grey border at once, so selected and unselected thumbnails both carry a
    // 2-pixel border and selecting never changes their size.
    setSelected (false);
    addMouseListener (new MouseAdapter () {
      public void mousePressed (MouseEvent e) {
        select (e.getModifiersEx ());
      }
    });
    DragSource.getDefaultDragSource ().createDefaultDragGestureRecognizer (this, DnDConstants.ACTION_COPY, this);
  }

  public DicomFrame getImage2 () {
    return frame;
  }

  public int getIndex () {
    return index;
  }

  public void setIndex (int thumbnailIndex) {
    index = thumbnailIndex;
    repaint ();
  }

  public void setPosition (int newPosition) {
    position = newPosition;
  }

  public void setImage (DicomFrame newFrame, BufferedImage image) {
    frame = newFrame;
    thumbnail = image;

    // Height is always the thumbnail setting, while width grows to the image width plus 6 when
    // that is larger: a setting of 100 and a 120-pixel image give 126 by 100.
    int size = viewer.settings.thumbnailsSize;
    if (image != null)
      size = Math.max (size, image.getWidth () + 6);
    setPreferredSize (new Dimension (size, viewer.settings.thumbnailsSize));
    revalidate ();
    repaint ();
  }

  public boolean isSelected () {
    return selected;
  }

  public void setSelected (boolean select) {
    selected = select;
    setBorder (BorderFactory.createLineBorder (select ? Color.YELLOW : Color.DARK_GRAY, 2));
    repaint ();
  }

  /**
   * A plain press on a thumbnail that is already selected changes nothing, so a multi-selection
   * survives the press that starts a drag.
   */
  private void select (int modifiers) {
    if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0)
      setSelected (!selected);
    else if ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0) {
      if (row instanceof SeriesPanel)
        ((SeriesPanel)row).selectUpTo (index);
      else if (row instanceof SeriesPreviewPanel)
        ((SeriesPreviewPanel)row).updateSelectionForIndex (index);
    } else if (!selected) {
      viewer.thumbnailPanel.deselectAll ();
      setSelected (true);
    }
  }

  public void dragGestureRecognized (DragGestureEvent e) {
    select (0);

    // The drop reads the thumbnail bar's selection; the text only carries the flavour.
    String text = frame != null && frame.getSeries () != null ? frame.getSeries ().getSeriesUid () : "";
    e.startDrag (DragSource.DefaultCopyDrop, new StringSelection (text));
  }

  protected void paintComponent (Graphics g) {
    super.paintComponent (g);

    // Centres the image, so a 120-pixel image in a 126-pixel panel starts at x = 3.
    if (thumbnail != null)
      g.drawImage (thumbnail, (getWidth () - thumbnail.getWidth ()) / 2, (getHeight () - thumbnail.getHeight ()) / 2, null);

    if (position == 1) {
      g.setFont (SwingUtils.defaultFont);
      g.setColor (Color.YELLOW);
      // Frame thumbnails are numbered from 1, so index 0 shows 1.
      g.drawString ("" + (index + 1), 4, getHeight () - 4);
    }
  }
}
