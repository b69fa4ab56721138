package com.example.toolbar.dock;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;

/**
 * Drags one tool bar of a ToolBarAreaLayout: dropped over a side it is docked there, dropped
 * elsewhere in the container it floats in its own window.
 */
class ToolBarDockManager{

  /**
   * How far past its rows a side still takes a dropped bar, so an empty side can be docked to.
   */
  private static final int DOCK_MARGIN=10;

  final ToolBarAreaLayout host;

  final JToolBar toolBar;

  FloatingWindow dragWindow=null;

  boolean dragging=false;

  /**
   * The window the bar floats in; made on the first float.
   */
  JDialog floatWindow=null;

  /**
   * Default dock position: side 1, which getArea treats as north, row 0, and an index of
   * Integer.MAX_VALUE, past any real index.
   */
  private int side=1;

  private int rowIndex=0;

  private int barIndex=Integer.MAX_VALUE;

  ToolBarDockManager(ToolBarAreaLayout host, JToolBar toolBar){
    this.host=host;
    this.toolBar=toolBar;
    // Added before refreshToolBar, so the handler is among the listeners kept when the UI is
    // reinstalled.
    ToolBarDragHandler handler=new ToolBarDragHandler(this);
    toolBar.addMouseListener(handler);
    toolBar.addMouseMotionListener(handler);
    // A "UI" change means a new UI, which would bring back its own drag listeners.
    toolBar.addPropertyChangeListener("UI", new ToolBarPropertyListener(this));
    refreshToolBar();
  }

  /**
   * The drag indicator, made once the container is in a window; null before.
   */
  FloatingWindow getDragWindow(){
    // Stays null until the container has a window ancestor; callers must allow for null, and each
    // call tries again until then.
    if(dragWindow==null){
      Window window=SwingUtilities.getWindowAncestor(host.getContainer());
      if(window!=null){
        dragWindow=new FloatingWindow(this, window);
      }
    }
    return dragWindow;
  }

  /**
   * True if the point, in the container's co-ordinates, lies inside the container.
   */
  boolean isWithinBounds(Point point, JToolBar bar){
    Container parent=host.getContainer();
    return new Rectangle(0, 0, parent.getWidth(), parent.getHeight()).contains(point);
  }

  /**
   * The side whose rows, or the margin just past them, hold the point; null if none does.
   */
  ToolBarLayout findLayout(Point point){
    ToolBarLayout[] areas={host.getNorthArea(), host.getSouthArea(),
      host.getEastArea(), host.getWestArea()};
    // Sides are tested in north, south, east, west order, so where zones overlap at a corner the
    // earlier side wins.
    for(int i=0; i<areas.length; i++){
      ToolBarLayout area=areas[i];
      // A copy, so the side's own bounds are left unchanged.
      Rectangle zone=new Rectangle(area);
      // A north side whose rows are 40 deep gives a zone 50 pixels deep from its top edge.
      int size=area.getExtent()+DOCK_MARGIN;
      if(area.getOrientation()==0){
        zone.height=size;
        // South and east bounds have zero thickness at their edge, so the zone is moved back
        // inward over the rows.
        if(area.getSide()==5){
          zone.y-=size;
        }
      }else{
        zone.width=size;
        if(area.getSide()==3){
          zone.x-=size;
        }
      }
      if(zone.contains(point)){
        return area;
      }
    }
    return null;
  }

  void setBarIndex(int barIndex){
    this.barIndex=barIndex;
  }

  int getBarIndex(){
    return barIndex;
  }

  void setRowIndex(int rowIndex){
    this.rowIndex=rowIndex;
  }

  int getRowIndex(){
    return rowIndex;
  }

  void setSide(int side){
    this.side=side;
  }

  int getSide(){
    return side;
  }

  /**
   * Dock the bar on the side, in the row and at the index given; the layout hides the floating
   * window.
   */
  void dock(int side, int row, int bar){
    Container parent=host.getContainer();
    // A component has only one parent, so adding it here takes the bar out of the floating window.
    parent.add(toolBar, new DockConstraints(side, row, bar));
    parent.validate();
    parent.repaint();
  }

  /**
   * Float the bar, horizontal, in its own window at the screen point (centered on it if center).
   */
  void floatBar(int x, int y, boolean center){
    if(floatWindow==null){
      floatWindow=new JDialog(SwingUtilities.getWindowAncestor(host.getContainer()));
      floatWindow.setTitle(toolBar.getName());
      // Closing is left to FloatingBarListener, which docks the bar instead of hiding the dialog.
      floatWindow.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      floatWindow.addWindowListener(new FloatingBarListener(this));
    }
    Container parent=host.getContainer();
    // Set before pack, so the window is sized to the horizontal bar.
    toolBar.setOrientation(JToolBar.HORIZONTAL);
    floatWindow.getContentPane().add(toolBar);
    // The container is validated again because adding the bar to the dialog removed it from there.
    parent.validate();
    parent.repaint();
    floatWindow.pack();
    if(center){
      // Needs the packed size, so it comes after pack: a 200 by 30 window at 500,400 moves to
      // 400,385.
      x=x-floatWindow.getWidth()/2;
      y=y-floatWindow.getHeight()/2;
    }
    floatWindow.setLocation(x, y);
    floatWindow.setVisible(true);
  }

  /**
   * After a new UI is installed, remove the mouse listeners the UI adds for its own dragging, so
   * only this manager drags the bar.
   */
  void refreshToolBar(){
    ComponentUI ui=toolBar.getUI();
    // Uninstalling first keeps the UI's listeners out of the snapshot, so any listener installUI
    // adds is one to remove.
    ui.uninstallUI(toolBar);
    List mouseListeners=Arrays.asList(toolBar.getMouseListeners());
    List motionListeners=Arrays.asList(toolBar.getMouseMotionListeners());
    ui.installUI(toolBar);
    MouseListener[] newMouseListeners=toolBar.getMouseListeners();
    for(int i=0; i<newMouseListeners.length; i++){
      if(!mouseListeners.contains(newMouseListeners[i])){
        toolBar.removeMouseListener(newMouseListeners[i]);
      }
    }
    MouseMotionListener[] newMotionListeners=toolBar.getMouseMotionListeners();
    for(int i=0; i<newMotionListeners.length; i++){
      if(!motionListeners.contains(newMotionListeners[i])){
        toolBar.removeMouseMotionListener(newMotionListeners[i]);
      }
    }
  }
}
