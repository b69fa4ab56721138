package com.example.toolbar.dock;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JToolBar;

/**
 * The tool bars docked on one side.  Its Rectangle starts at the side's edge and spans the side;
 * the bars lie along the orientation (0 is horizontal) and the rows grow away from the edge by the
 * extent.
 * @see ToolBarMultiRowLayout
 */
public abstract class ToolBarLayout extends Rectangle{

  /**
   * 0 is horizontal; any other value is treated as vertical by getBarSize and getBarExtent.
   */
  private int orientation;

  private int side;

  /**
   * Space between bars and between rows; set by the ToolBarAreaLayout.
   */
  int gap=0;

  /**
   * Zero until a subclass sets it in layoutRows.
   */
  private int extent=0;

  public ToolBarLayout(int orientation, int side){
    super();
    this.orientation=orientation;
    this.side=side;
  }

  public int getOrientation(){
    return orientation;
  }

  public int getSide(){
    return side;
  }

  public int getGap(){
    return gap;
  }

  /**
   * The preferred length of the bar along the orientation.
   */
  public int getBarSize(JToolBar bar){
    Dimension size=bar.getPreferredSize();
    return (orientation==0)?size.width:size.height;
  }

  /**
   * The preferred thickness of the bar across the orientation.
   */
  public int getBarExtent(JToolBar bar){
    Dimension size=bar.getPreferredSize();
    return (orientation==0)?size.height:size.width;
  }

  /**
   * The thickness of all rows, as of the last layoutRows.
   */
  public int getExtent(){
    return extent;
  }

  protected void setExtent(int extent){
    this.extent=extent;
  }

  /**
   * Mirror bounds laid out away from the origin to the other side of it, so on the south and east
   * sides the rows grow inward from the edge: with origin 500, a row at 500..520 goes to 480..500.
   */
  protected void adjustBounds(Rectangle bounds, int origin){
    if(orientation==0){
      // The mirror is its own inverse: applying it twice with the same origin restores the bounds.
      bounds.y=2*origin-bounds.y-bounds.height;
    }else{
      bounds.x=2*origin-bounds.x-bounds.width;
    }
  }

  public abstract int indexAt(Point point);

  public abstract int indexOf(JToolBar bar);

  public abstract int rowIndexAt(Point point);

  public abstract int rowIndexOf(JToolBar bar);

  public abstract void layoutRows();

  protected abstract void insertBar(JToolBar bar, int row, int index);

  protected abstract void removeBarFromRow(JToolBar bar);
}
