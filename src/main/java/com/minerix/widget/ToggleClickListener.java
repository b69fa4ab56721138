/*
 * Listener on a check or radio overflow menu item: choosing it calls doClick on the hidden toggle
 * button, which flips the button and syncs its action.
 */
package com.minerix.widget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToggleClickListener implements ActionListener {
    final ToggleActionButton button;
    final OverflowToolBarLayout layout;

    ToggleClickListener(OverflowToolBarLayout layout, ToggleActionButton button) {
        this.layout = layout;
        this.button = button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        button.doClick();
    }
}
