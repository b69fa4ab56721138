/*
 * Opens the overflow popup directly below the overflow button, aligned with its left edge, using
 * whichever menu the layout built in its last pass.
 */
package com.minerix.widget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowOverflowListener implements ActionListener {
    final OverflowToolBarLayout layout;

    ShowOverflowListener(OverflowToolBarLayout layout) {
        this.layout = layout;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        layout.overflowMenu.show(layout.overflowButton, 0, layout.overflowButton.getHeight());
    }
}
