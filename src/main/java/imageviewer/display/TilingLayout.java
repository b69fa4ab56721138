package imageviewer.display;

import renlador.presentation.ObjectList;
import renlador.util.XmlUtils;

import imageviewer.ImageViewer;

import org.w3c.dom.Element;

/**
 * The layout the image area starts with: the series tiling (cells in the grid) and the image
 * tiling (tiles in each cell), each given as columns and rows or as a "CxR" text such as "2x1".
 * It comes from the start-up keys (seriesTiling, imageTiling, *ModeOnStartup) or from the
 * MainImagingPanelData element of Settings.xml.
 */
public class TilingLayout {

  private ImageViewer viewer = null;
  private int seriesColumns = 1;
  private int seriesRows = 1;
  private int imageColumns = 1;
  private int imageRows = 1;

  public TilingLayout (ImageViewer viewerRef) {
    viewer = viewerRef;
  }

  /**
   * No range check here, unlike the text form.
   */
  public void setTiling (int columns, int rows) {
    seriesColumns = columns;
    seriesRows = rows;
  }

  /**
   * An unreadable text keeps the current series tiling.
   */
  public void setTiling (String tiling) {
    int[] size = parse (tiling);
    if (size != null)
      setTiling (size[0], size[1]);
  }

  public void rebuildPanels (int columns, int rows) {
    imageColumns = columns;
    imageRows = rows;
  }

  public void rebuildPanels (String tiling) {
    int[] size = parse (tiling);
    if (size != null)
      rebuildPanels (size[0], size[1]);
  }

  /**
   * Reads the SeriesTiling and ImageTiling children ("CxR") of MainImagingPanelData.
   */
  public void loadFromXml (Element element) {
    // The current values are the defaults, so a missing child keeps them.
    setTiling (XmlUtils.getString (element, "SeriesTiling", seriesColumns + "x" + seriesRows));
    rebuildPanels (XmlUtils.getString (element, "ImageTiling", imageColumns + "x" + imageRows));
  }

  /**
   * Lays the viewer's image area out as this layout says, for the presentation states in list
   * (none while the viewer starts).
   */
  public void setObjectList (ObjectList list) {
    viewer.imagePanel.setSeriesTiling (seriesColumns, seriesRows);
    viewer.imagePanel.setCellShift (imageColumns, imageRows);
  }

  // "CxR" (x, X or *) as {columns, rows}; null when it is not such a text of two numbers from 1
  // to 10.
  private static int[] parse (String tiling) {
    // For example, " 3x2 " gives {3, 2}. "3x2x1" parses both numbers but fails the length check.
    // Text without a separator throws at parts[1]; the failure is printed and null is returned.
    String[] parts = tiling.trim ().split ("[xX*]");
    try {
      int columns = Integer.parseInt (parts[0].trim ());
      int rows = Integer.parseInt (parts[1].trim ());
      if (parts.length == 2 && columns >= 1 && columns <= 10 && rows >= 1 && rows <= 10)
        return new int[] { columns, rows };
    } catch (RuntimeException e) {
      System.out.println ("Bad tiling: " + tiling);
    }

    return null;
  }
}
