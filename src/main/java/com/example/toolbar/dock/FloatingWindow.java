package com.example.toolbar.dock;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
* The JWindow used to indicate the position of drag operations.  The
* window changes its border and background depending on whether the drag
* location is over a layout the tool bar can be docked in.
*/
class FloatingWindow extends JWindow{

  /**
   * The border and background pairs are picked per update in showAt, depending on whether a dock
   * target is under the mouse.
   */
  private Border floatingBorder=null;

  private Border dockingBorder=null;

  private Color floatingBackground=null;

  private Color dockingBackground=null;

  private JPanel panel=null;

  final ToolBarDockManager manager;

  /**
  * Create the JWindow used to indicate the drag location.
  */
  public FloatingWindow(ToolBarDockManager manager, Window parent){
    super(parent);
    this.manager=manager;

    // The look-and-feel keys may be missing, so fixed fallback colors are used.
    Color floatingForeground=UIManager.getColor("ToolBar.floatingForeground");
    Color dockingForeground=UIManager.getColor("ToolBar.dockingForeground");
    if (floatingForeground==null){
      floatingForeground = Color.darkGray;
    }
    if (dockingForeground==null){
      dockingForeground = Color.yellow;
    }
    floatingBorder=BorderFactory.createLineBorder(floatingForeground, 3);
    dockingBorder=BorderFactory.createLineBorder(dockingForeground, 3);
    panel=new JPanel();
    panel.setOpaque(true);
    floatingBackground =
      UIManager.getColor("ToolBar.floatingBackground");
    dockingBackground =
      UIManager.getColor("ToolBar.dockingBackground");
    // Fallback is the panel's default background, so the two states differ only by border.
    if (floatingBackground==null){
      floatingBackground = panel.getBackground();
    }
    if (dockingBackground==null){
      dockingBackground = panel.getBackground();
    }

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(panel, BorderLayout.CENTER);
  }

  /**
  * Show the drag window centered at the specified point.
  */
  public void showAt(Point location, 
    boolean docking, int barOrientation){

    // Centered before resizing and again afterwards, because centerOn uses the current size.
    centerOn(location);
    // Without a dock target the outline is always horizontal, whatever the layout's orientation.
    setSize(computeSize((docking)?barOrientation:JToolBar.HORIZONTAL));

    // Fixup the panel border
    panel.setBorder(docking?dockingBorder:floatingBorder);
    panel.setBackground(docking?dockingBackground:floatingBackground);
    centerOn(location);
    validate();
    // Show it, if required
    if (!isVisible()){
      setVisible(true);
    }
  }

  /**
  * Hide the window
  */
  public void hideIndicator(){
    setVisible(false);
  }

  /**
   * Example: at (100,100) a 40x20 window is placed at (80,90).
   */
  private void centerOn(Point where){
    setLocation(where.x-getWidth()/2, where.y-getHeight()/2);
  }

  /** 
  * Calculate the size of the window from the preferred sizes of the
  * dragged tool bar's components, laid out in the given orientation.
  */
  private Dimension computeSize(int barOrientation){
    // calculate the size of the bounds from the buttons
    Component [] comps=manager.toolBar.getComponents();
    // Horizontal sums widths and takes the largest height. Example: 30x20 and 40x24 give 70x24.
    // Vertical gives 40x44. With no components the size is 0x0.
    int height = 0, width = 0;
    for (int i=0; i<comps.length; i++){
      Dimension d=comps[i].getPreferredSize();
      if (barOrientation==JToolBar.HORIZONTAL){
        width = width + d.width;
        height = Math.max(height, d.height);
      }else{
        width = Math.max(width, d.width);
        height = height + d.height;
      }
    }
    return new Dimension(width, height);
  }
}
