package com.example.toolbar.dock;

import java.awt.Container;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Mouse listener on the managed tool bar: dragging shows a drag window, and releasing docks or
 * floats the bar.
 */
class ToolBarDragHandler extends MouseInputAdapter{

  final ToolBarDockManager manager;

  ToolBarDragHandler(ToolBarDockManager manager){
    super();
    this.manager=manager;
  }

  @Override
  public void mouseDragged(MouseEvent e){
    // Looked up again on every drag event, so a missing window simply ends the handler early.
    manager.dragWindow=manager.getDragWindow();
    if (manager.dragWindow==null) return;
    int modifiers=e.getModifiers();
    // If they didn't left-mouse drag, ignore
    if ((modifiers & InputEvent.BUTTON1_MASK)!=InputEvent.BUTTON1_MASK){
      // Dragging with another button cancels any indicator already showing, rather than leaving it
      // on screen.
      stopDrag();
      return;
    }
  
    // Find the container we are in.
    Container parent=manager.host.getContainer();
    // If null, we don't update the drag indication.
    if (parent==null)
      return;
    // Get our location
    Point location=e.getPoint();
    // Translate into root co-ordindates
    location=SwingUtilities.convertPoint(manager.toolBar, location, parent);
    // If the drag point is not within the bounds of the parent panel,
    // end the floating window and return.
    if (!manager.isWithinBounds(location, manager.toolBar)){
      // End the drag
      stopDrag();
      // Leaving the parent bounds hides the indicator and clears the dragging flag, so a later
      // release neither docks nor floats.
      return;
    }
  
    // These defaults show the floating indication when no layout is under the mouse or CTRL is
    // held.
    int orientation=0;
    boolean docked=false;
    // Find the layout under the mouse, unless the CTRL key is held.
    ToolBarLayout layout=
      (e.isControlDown())?null:manager.findLayout(location);
    // If there is a layout, the drag window shows the docking indication
    // in the layout's orientation.
    if (layout!=null){
      orientation=layout.getOrientation();
      docked=true;
    }
  
    // Conver the location to screen.
    SwingUtilities.convertPointToScreen(location, parent);
    // Move the drag window to that point
    manager.dragWindow.showAt(location, docked, orientation);
    // Indicate that we are dragging
    manager.dragging=true;
  }

  /**
   * Acts only if mouseDragged set the dragging flag, so a plain click does nothing.
   */
  @Override
  public void mouseReleased(MouseEvent e){
    // We are not dragging - return
    if (!manager.dragging) return;
  
    int modifiers=e.getModifiers();
    // If left-mouse didn't release, ignore
    if ((modifiers & InputEvent.BUTTON1_MASK)!=InputEvent.BUTTON1_MASK){
      // Only a left-button release ends the drag; other releases keep it active.
      return;
    }
    // End the drag
    stopDrag();
    // Get the root pane.
    Container parent=manager.host.getContainer();
    // If null, return
    if (parent==null)
      return;
    // Get my location
    Point location=e.getPoint();
    // Translate to root co-orditates
    location=SwingUtilities.convertPoint(manager.toolBar, location, parent);
  
    // Consider null as the layout
    ToolBarLayout layout=null;
    // If the drag was not controlled...
    if (!e.isControlDown()){
      // Find the layout under the mouse
      layout=manager.findLayout(location);
      // If we found a layout, move the bar into it.
      // Else just float it.
      if (layout!=null){
        // Indexes come from the layout under the mouse and may be Integer.MAX_VALUE off a bar or
        // row, which insertion treats as "append".
        manager.setBarIndex(layout.indexAt(location));
        manager.setRowIndex(layout.rowIndexAt(location));
        manager.setSide(layout.getSide());
      }
    }
    // If we found a layout, dock the bar
    if (layout!=null){
      // Dock the bar
      manager.dock(manager.getSide(), manager.getRowIndex(), manager.getBarIndex());
    }else{
      // Convert the point to screen
      SwingUtilities.convertPointToScreen(location, parent);
      // Float the bar at the point
      manager.floatBar(location.x, location.y, true);
    }
  }

  /**
   * Clears the dragging flag only when a drag window exists.
   */
  private void stopDrag(){
    if (manager.dragWindow!=null){
      manager.dragWindow.hideIndicator();
      manager.dragging=false;
    }
  }
}
