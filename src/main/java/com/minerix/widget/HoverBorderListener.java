/*
 * Mouse listener that paints the button's border only while the pointer is over it, giving
 * HoverButton its flat look with a rollover outline.
 */
package com.minerix.widget;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class HoverBorderListener extends MouseAdapter{
    final HoverButton button;

    HoverBorderListener(HoverButton button) {
        this.button = button;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        button.setBorderPainted(true);
    }
    @Override
    public void mouseExited(MouseEvent e) {
        button.setBorderPainted(false);
    }
}
