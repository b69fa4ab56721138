package com.example.toolbar.dock;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Property listener that lets the dock manager refresh the tool bar
 * on any property change.
 */
class ToolBarPropertyListener implements PropertyChangeListener{

  /**
   * Every property change triggers a full refresh, whatever the property.
   */
  final ToolBarDockManager manager;

  ToolBarPropertyListener(ToolBarDockManager manager){
    this.manager=manager;
  }

  /**
   * Called when any property is changed.
   */
  public void propertyChange(PropertyChangeEvent evt){
    // The event's contents are ignored.
    manager.refreshToolBar();
  }
}
