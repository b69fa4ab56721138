/*
 * On an "orientation" property change, releases the toolbar's current AxisLayout, if it has one,
 * and installs a new AxisLayout built for the new orientation; other properties are ignored.
 */
package com.minerix.widget;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class OrientationListener implements PropertyChangeListener {
    final AdaptiveToolBar toolBar;

    OrientationListener(AdaptiveToolBar toolBar) {
        this.toolBar = toolBar;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        if ("orientation".equals(prop)) {
            if (toolBar.getLayout() instanceof AxisLayout) {
                ((AxisLayout) toolBar.getLayout()).release();
            }
            toolBar.setLayout(new AxisLayout(toolBar, toolBar.getOrientation()));
        }
    }
}
