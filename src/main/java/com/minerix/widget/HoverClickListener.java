/*
 * Listener on an overflow menu item: choosing the item calls doClick on the hidden HoverButton, so
 * the button's own action listeners and action run.
 */
package com.minerix.widget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HoverClickListener implements ActionListener {
    final HoverButton button;
    final OverflowToolBarLayout layout;

    HoverClickListener(OverflowToolBarLayout layout, HoverButton button) {
        this.layout = layout;
        this.button = button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        button.doClick();
    }
}
