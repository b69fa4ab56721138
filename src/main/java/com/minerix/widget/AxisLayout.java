package com.minerix.widget;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * The toolbar's layout: hands every call to an OverflowToolBarLayout along the toolbar's axis, and
 * builds a new one when the orientation changes.
 */
class AxisLayout implements LayoutManager2, PropertyChangeListener {
    final AdaptiveToolBar toolBar;
    /**
     * Replaced on every orientation change, so each call goes to the current one.
     */
    LayoutManager2 delegate;

    AxisLayout(AdaptiveToolBar toolBar, int orientation) {
        this.toolBar = toolBar;
        delegate = createDelegate(orientation);
    }

    private LayoutManager2 createDelegate(int orientation) {
        // Any value other than VERTICAL gets the line axis.
        if (orientation == JToolBar.VERTICAL) {
            return new OverflowToolBarLayout(toolBar, BoxLayout.PAGE_AXIS);
        }
        return new OverflowToolBarLayout(toolBar, BoxLayout.LINE_AXIS);
    }

    // Gives the children hidden in the overflow menu back to the toolbar, before the delegate is
    // dropped.
    void release() {
        ((OverflowToolBarLayout) delegate).restoreComponents();
    }

    // After a new UI the hidden children come back, so the next layout measures all of them again.
    void refresh() {
        release();
        delegate.invalidateLayout(toolBar);
    }

    public void propertyChange(PropertyChangeEvent e) {
        if ("orientation".equals(e.getPropertyName())) {
            // Released before it is replaced, since only the old delegate holds the children it
            // hid.
            release();
            // JToolBar reports orientation as an Integer, so the new value is unboxed here.
            delegate = createDelegate(((Integer) e.getNewValue()).intValue());
            // Queued with invokeLater, so it runs only after this property change has been
            // delivered.
            SwingUtilities.invokeLater(new DeferredLayoutUpdate(this));
        }
    }

    public void addLayoutComponent(String name, Component comp) {
        delegate.addLayoutComponent(name, comp);
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        delegate.addLayoutComponent(comp, constraints);
    }

    public void removeLayoutComponent(Component comp) {
        delegate.removeLayoutComponent(comp);
    }

    public Dimension preferredLayoutSize(Container target) {
        return delegate.preferredLayoutSize(target);
    }

    public Dimension minimumLayoutSize(Container target) {
        return delegate.minimumLayoutSize(target);
    }

    public Dimension maximumLayoutSize(Container target) {
        return delegate.maximumLayoutSize(target);
    }

    public float getLayoutAlignmentX(Container target) {
        return delegate.getLayoutAlignmentX(target);
    }

    public float getLayoutAlignmentY(Container target) {
        return delegate.getLayoutAlignmentY(target);
    }

    public void invalidateLayout(Container target) {
        delegate.invalidateLayout(target);
    }

    public void layoutContainer(Container target) {
        delegate.layoutContainer(target);
    }
}
