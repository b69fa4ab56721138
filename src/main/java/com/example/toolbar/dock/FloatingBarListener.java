package com.example.toolbar.dock;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing a floating bar's window docks the bar back where it was last docked.
 */
class FloatingBarListener extends WindowAdapter{

  final ToolBarDockManager manager;

  FloatingBarListener(ToolBarDockManager manager){
    this.manager=manager;
  }

  @Override
  public void windowClosing(WindowEvent e){
    // Docks at the side, row and index the layout last recorded for this bar; where the window
    // sits plays no part.
    manager.dock(manager.getSide(), manager.getRowIndex(), manager.getBarIndex());
  }
}
