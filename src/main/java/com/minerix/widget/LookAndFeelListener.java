/*
 * UIManager listener that, on a "lookAndFeel" change, posts a DelayedUiRefresh to the event queue,
 * so the toolbar's updateUI runs later rather than during the change notification.
 */
package com.minerix.widget;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

class LookAndFeelListener implements PropertyChangeListener{
    final AdaptiveToolBar toolBar;

    LookAndFeelListener(AdaptiveToolBar toolBar){
        this.toolBar = toolBar;
    }
    public void propertyChange(PropertyChangeEvent evt) {
        if(evt.getPropertyName().equals("lookAndFeel")){
            SwingUtilities.invokeLater(new DelayedUiRefresh(this));
        }
    }
}
