package com.example.toolbar.dock;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JToolBar;

/**
 * The ToolBarLayout that manages tool bars as rows, a set of rows forms a 
 * row layout.
 */
public class ToolBarMultiRowLayout extends ToolBarLayout{

  /**
   * Rows in stacking order; the position in this list is the row index.
   */
  private ArrayList rows=new ArrayList();

  /**
   * Create a ToolBarLayout for the specified orientation and the specified
   * painting side.
   * @param side The side in which to paint
   * @param orientation The tool bar orientation
   */
  public ToolBarMultiRowLayout(int orientation, int side){
    super(orientation, side);
  }

  /**
   * Return the tool bar index under the specified point
   */
  @Override
  public int indexAt(Point point){
    // The first row containing the point wins; a point in a row but between bars yields
    // Integer.MAX_VALUE.
    for(int i = 0; i < rows.size(); i++){
      ToolBarRow row = (ToolBarRow)rows.get(i);
      if(row.contains(point)){
        return row.barIndexAt(point);
      }
    }
    return Integer.MAX_VALUE;
  }

  /**
   * Get the tool bar index inside its row
   */
  @Override
  public int indexOf(JToolBar bar){
    ToolBarRow row = findRow(bar);
    if(row == null){
      // -1 when the bar is in no row.
      return -1;
    }
    return row.indexOfBar(bar);
  }

  /**
   * Return the row index under the specified point
   */
  @Override
  public int rowIndexAt(Point point){
    for(int i = 0; i < rows.size(); i++){
      if(((ToolBarRow)rows.get(i)).contains(point)){
        return i;
      }
    }
    // A miss gives Integer.MAX_VALUE, which rowAt turns into a new row at the end.
    return Integer.MAX_VALUE;
  }

  /**
   * Return the row index of the specified tool bar
   */
  @Override
  public int rowIndexOf(JToolBar bar){
    for(int i = 0; i < rows.size(); i++){
      ToolBarRow row = (ToolBarRow)rows.get(i);
      if(row.containsBar(bar)){
        return i;
      }
    }
    return -1;
  }

  /**
   * Laout all the rows in the row layout.  If the layout is horizontal, the rows
   * will be stacked vertically, starting at the x offset and the y offset.
   */
  @Override
  public void layoutRows(){
    // Rows stack across the orientation: for horizontal, each row spans the full width and they go
    // down in y.
    int gap = getGap();
    int orientation = getOrientation();
    int side = getSide();
    int layoutSize = 0, position = 0;
    // layoutSize is the extent of the layout along the rows
    if(orientation == 0){
      layoutSize = width;
    }else{
      layoutSize = height;
    }
    // Start position
    position = 0;
    // Iterate through the rows and layout each row
    for(int i = 0; i < rows.size(); i++){
      ToolBarRow row = (ToolBarRow)rows.get(i);
      // Add the gap
      if(position != 0){
        position = position + gap;
      }
      if(orientation == 0){
        // Position each row in its own row.
        row.place(x, y + position, layoutSize);
      }else{
        row.place(x + position, y, layoutSize);
      }
      // For these sides the row bounds are adjusted and the row laid out again.
      if((side == 3) || (side == 5)){
        Rectangle rowBounds = row.getBounds();
        if(orientation == 0){
          adjustBounds(rowBounds, y);
        }else{
          adjustBounds(rowBounds, x);
        }
        row.setBounds(rowBounds);
        row.layoutBars();
      }

      // Add the rows extent to the current size
      position += row.getExtent();
    }
    // Set the total extent of all the rows
    setExtent(position);
  }

  /**
   * Insert a tool bar into the layout.  The index represents the row index
   * and the barIndex indicates the index inside the row.
   */
  @Override
  protected void insertBar(JToolBar bar, int index, int barIndex){
    // A row index outside the list creates a new row, so a drop past the last row opens a new one.
    rowAt(index).addBar(bar, barIndex);
  }

  /**
   * Remove a tool bar from the layout
   */
  @Override
  protected void removeBarFromRow(JToolBar bar){
    ToolBarRow row = findRow(bar);
    if(row == null){
      return;
    }
    row.removeBar(bar);
    // Empty rows are dropped, so later rows move down one index.
    if(row.getBarCount() == 0){
      rows.remove(row);
    }
  }

  /**
   * Return the row at the specified index.  If the index is >= the row count, 
   * the row is added to the end of the list and returned.  If the index is < 0
   * a row is add to the beginning of the list and returned
   */
  private ToolBarRow rowAt(int index){
    // Each call with an out-of-range index adds a new empty row; it stays until a bar is removed
    // from it.
    if(index < 0){
      ToolBarRow row = new ToolBarRow(this);
      rows.add(0, row);
      return row;
    }else if(index >= rows.size()){
      ToolBarRow row = new ToolBarRow(this);
      rows.add(row);
      return row;
    }
    return (ToolBarRow)rows.get(index);
  }

  /**
   * Return the row containing the specified tool bar
   */
  private ToolBarRow findRow(JToolBar bar){
    // Returns the first row holding the bar; a bar is expected to be in at most one row.
    for(int i = 0; i < rows.size(); i++){
      ToolBarRow row = (ToolBarRow)rows.get(i);
      if(row.containsBar(bar)){
        return row;
      }
    }
    return null;
  }

}
