package com.example.toolbar.dock;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;

import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;

/**
 * The layout of a frame's or applet's content pane: tool bars added with DockConstraints go to the
 * ToolBarMultiRowLayout of their side, any other component (BorderLayout.CENTER) fills the rest.
 * North and south span the whole width, east and west the height between them.
 */
public class ToolBarAreaLayout implements LayoutManager2{

  private final RootPaneContainer host;

  /**
   * Orientation 0 lays bars out horizontally and 1 vertically; each side number here matches the
   * one getArea maps back to this area.
   */
  private final ToolBarMultiRowLayout north=new ToolBarMultiRowLayout(0, 1);

  private final ToolBarMultiRowLayout south=new ToolBarMultiRowLayout(0, 5);

  private final ToolBarMultiRowLayout east=new ToolBarMultiRowLayout(1, 3);

  private final ToolBarMultiRowLayout west=new ToolBarMultiRowLayout(1, 7);

  private Component center=null;

  /**
   * The dock manager of each floatable bar, kept while the bar floats outside the container.
   */
  private final HashMap managers=new HashMap();

  /**
   * @param host The frame or applet whose content pane uses this layout
   * @param gap The space between bars and between rows
   */
  public ToolBarAreaLayout(RootPaneContainer host, int gap){
    this.host=host;
    north.gap=gap;
    south.gap=gap;
    east.gap=gap;
    west.gap=gap;
  }

  public Container getContainer(){
    return host.getContentPane();
  }

  public ToolBarMultiRowLayout getNorthArea(){
    return north;
  }

  public ToolBarMultiRowLayout getSouthArea(){
    return south;
  }

  public ToolBarMultiRowLayout getEastArea(){
    return east;
  }

  public ToolBarMultiRowLayout getWestArea(){
    return west;
  }

  /**
   * Any side other than 5, 3 or 7 falls back to north.
   */
  private ToolBarMultiRowLayout getArea(int side){
    switch(side){
      case 5: return south;
      case 3: return east;
      case 7: return west;
      default: return north;
    }
  }

  public void addLayoutComponent(String name, Component comp){
    addLayoutComponent(comp, name);
  }

  /**
   * A tool bar with DockConstraints (side, row, index) is docked there and turned to the side's
   * orientation; a floatable one gets a dock manager, so it can be dragged.
   */
  public void addLayoutComponent(Component comp, Object constraints){
    if(!(constraints instanceof DockConstraints)){
      center=comp;
      return;
    }
    DockConstraints dock=(DockConstraints)constraints;
    // A component added with DockConstraints must be a JToolBar, or this cast throws
    // ClassCastException.
    JToolBar bar=(JToolBar)comp;
    ToolBarMultiRowLayout area=getArea(dock.getSide());
    // The constraints' minimum is used as the row and their maximum as the index within it, here
    // and in the manager below.
    area.insertBar(bar, dock.getMinimum(), dock.getMaximum());
    bar.setOrientation(area.getOrientation());
    // A bar added again after floating keeps its first manager, so its drag listeners are not
    // installed a second time.
    ToolBarDockManager manager=(ToolBarDockManager)managers.get(bar);
    if(manager==null && bar.isFloatable()){
      manager=new ToolBarDockManager(this, bar);
      managers.put(bar, manager);
    }
    if(manager!=null){
      // Remembered, so closing the bar's floating window docks it back here.
      manager.setSide(dock.getSide());
      manager.setRowIndex(dock.getMinimum());
      manager.setBarIndex(dock.getMaximum());
      // The add has already taken the bar out of the floating window, so the now empty window is
      // hidden.
      if(manager.floatWindow!=null){
        manager.floatWindow.setVisible(false);
      }
    }
  }

  public void removeLayoutComponent(Component comp){
    if(comp==center){
      center=null;
    }else if(comp instanceof JToolBar){
      north.removeBarFromRow((JToolBar)comp);
      south.removeBarFromRow((JToolBar)comp);
      east.removeBarFromRow((JToolBar)comp);
      west.removeBarFromRow((JToolBar)comp);
    }
  }

  public void layoutContainer(Container parent){
    // The order matters: north and south take the full width first, east and west then fit between
    // them, and the center gets what is left.
    Insets insets=parent.getInsets();
    int top=insets.top;
    int bottom=parent.getHeight()-insets.bottom;
    int left=insets.left;
    int right=parent.getWidth()-insets.right;
    // South and east start at their edge and their rows grow inward from it.
    north.setBounds(left, top, right-left, 0);
    north.layoutRows();
    top+=north.getExtent();
    south.setBounds(left, bottom, right-left, 0);
    south.layoutRows();
    bottom-=south.getExtent();
    east.setBounds(right, top, 0, bottom-top);
    east.layoutRows();
    right-=east.getExtent();
    west.setBounds(left, top, 0, bottom-top);
    west.layoutRows();
    left+=west.getExtent();
    if(center!=null){
      center.setBounds(left, top, right-left, bottom-top);
    }
  }

  public Dimension preferredLayoutSize(Container parent){
    return addAreas(parent, (center==null)?new Dimension():center.getPreferredSize());
  }

  public Dimension minimumLayoutSize(Container parent){
    return addAreas(parent, (center==null)?new Dimension():center.getMinimumSize());
  }

  /**
   * The center size plus the insets and the extents of the four sides.
   */
  private Dimension addAreas(Container parent, Dimension size){
    // Rows are laid out first, so each getExtent reflects the bars now present and not the last
    // layoutContainer.
    north.layoutRows();
    south.layoutRows();
    east.layoutRows();
    west.layoutRows();
    Insets insets=parent.getInsets();
    size.width+=insets.left+insets.right+east.getExtent()+west.getExtent();
    size.height+=insets.top+insets.bottom+north.getExtent()+south.getExtent();
    return size;
  }

  public Dimension maximumLayoutSize(Container parent){
    // No upper limit, so the content pane may grow as large as its parent allows.
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public float getLayoutAlignmentX(Container parent){
    return 0.5f;
  }

  public float getLayoutAlignmentY(Container parent){
    return 0.5f;
  }

  /**
   * Nothing is cached; every size is worked out again through layoutRows, so there is nothing to
   * clear.
   */
  public void invalidateLayout(Container parent){
  }
}
