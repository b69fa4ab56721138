/*
 * HoverButton used as the overflow arrow: it fills its whole area with the look-and-feel "control"
 * color before the normal button painting, and keeps the layout that created it.
 */
package com.minerix.widget;

import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

class BackgroundButton extends HoverButton {
    final OverflowToolBarLayout layout;

    BackgroundButton(OverflowToolBarLayout layout, Icon icon) {
        super(icon);
        this.layout = layout;
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(UIManager.getColor("control"));
        g.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(g);
    }
}
