package imageviewer.ui;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Moves the marker of the panel while it is dragged with the left button.
 */
class CanvasDragListener extends MouseMotionAdapter {
  
  final WindowLevelPanel canvas;
  
  CanvasDragListener(WindowLevelPanel canvas) {
    this.canvas = canvas;
  }
  
  @Override
  public void mouseDragged(MouseEvent e) {
    // Only left-button drags move the marker.
    boolean draggedL = (e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK;
    boolean draggedM = (e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK;
    Point p = e.getPoint();
    // Ignore drags while the image panel is not available
    if (!canvas.viewer.imagePanel.checkEditable(true)) return;
    if (draggedL) canvas.moveMarkerTo(p.x,p.y);
  }
}
