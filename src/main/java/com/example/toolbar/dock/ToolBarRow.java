package com.example.toolbar.dock;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JToolBar;

/**
 * A rectangular area that contains a row of tool bars.
 */
class ToolBarRow extends Rectangle{

  /**
   * A row of bars laid out along its layout's orientation; its own Rectangle bounds are the row
   * area.
   */
  final ToolBarMultiRowLayout layout;

  /**
   * Bars in display order; the position in this list is the bar index.
   */
  private ArrayList bars=new ArrayList();

  /**
   * Create a row for the layout
   */
  public ToolBarRow(ToolBarMultiRowLayout layout){
    super();
    this.layout=layout;
  }

  /**
   * Add the tool bar at the specified index in the row.  If the index is < 0
   * or >= the row's bar count, the bar is added to the beginning or end
   * of the row respectively.
   */
  public void addBar(JToolBar bar, int index){
    // Out-of-range indexes clamp, so Integer.MAX_VALUE from a hit test appends.
    if(index < 0){
      bars.add(0, bar);
    }else if(index >= bars.size()){
      bars.add(bar);
    }else{
      bars.add(index, bar);
    }
  }

  /**
   * Remove a bar from the row
   */
  public void removeBar(JToolBar bar){
    bars.remove(bar);
  }

  /**
   * Return the number of bars in the row
   */
  public int getBarCount(){
    return bars.size();
  }

  /**
   * Return true if the specified bar is contained in the row
   */
  public boolean containsBar(JToolBar bar){
    return (bars.contains(bar));
  }

  /**
   * Place the tool row at the specified point.  The <code>size</code> paramter
   * defines the extent of the paint area.  If the ToolBarMultiRowLayout
   * orientation is horizontal, the size will define the width.
   * Otherwise, the size will define the height.
   */
  public void place(int locationX, int locationY, int size){
    setLocation(locationX, locationY);
    // Orientation 0 is treated as horizontal: size sets the width, and layoutBars sets the height.
    if(layout.getOrientation() == 0){
      width = size;
    }else{
      height = size;
    }
    layoutBars();
  }

  /**
   * Layout the tool bars in the row.
   */
  public void layoutBars(){
    // Bars are packed from the row start, with no space for any offset.
    int size = 0, position = 0;
    int orientation = layout.getOrientation();
    int gap = layout.getGap();
    int rowExtent = 0;
    if(orientation == 0){
      position = x;
      rowExtent = x + width;
      // The cross extent is the largest bar extent, and 0 for an empty row.
      height = getMaxExtent();
    }else{
      position = y;
      rowExtent = y + height;
      width = getMaxExtent();
    }

    for(int i = 0; i < bars.size(); i++){
      JToolBar bar = (JToolBar)bars.get(i);
      // Get the tool bar size, clipped to the end of the row
      int barSize = layout.getBarSize(bar);
      // Clipping can make barSize zero or negative once position passes the row end, for example
      // position 110, extent 100, bar 30 gives -10.
      if(position + barSize > rowExtent){
        barSize = rowExtent - position;
      }
      // Place the bar along the row's orientation
      if(orientation == 0){
        bar.setBounds(position, y, barSize, height);
      }else{
        bar.setBounds(x, position, width, barSize);
      }
      // Compute next tool bar position
      position += barSize + gap;
    }
  }

  /**
   * Return the maximum extent of any bar contained in the row
   */
  public int getMaxExtent(){
    int maxExtent = 0;
    // Iterate through the tool bars.
    // Determine the maximum size of a tool bar in the row
    for(int i = 0; i < bars.size(); i++){
      JToolBar bar = (JToolBar)bars.get(i);
      maxExtent = Math.max(maxExtent, layout.getBarExtent(bar));
    }
    return maxExtent;
  }

  /**
   * Get the extent of the row: the height for a horizontal layout,
   * otherwise the width.
   */
  public int getExtent(){
    if(layout.getOrientation() == 0){
      return height;
    }
    return width;
  }

  /**
   * Hit test against the bars' current bounds, so it is valid only after layoutBars.
   */
  public int barIndexAt(Point point){
    for(int i = 0; i < bars.size(); i++){
      JToolBar bar = (JToolBar)bars.get(i);
      if(bar.getBounds().contains(point)){
        return i;
      }
    }
    // Integer.MAX_VALUE for a miss means "append" when passed to addBar.
    return Integer.MAX_VALUE;
  }

  public int indexOfBar(JToolBar bar){
    return bars.indexOf(bar);
  }
}
