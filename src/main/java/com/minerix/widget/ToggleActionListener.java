/*
 * After each click, pushes the button's current selected state into its ToggleAction through
 * syncAction.
 */
package com.minerix.widget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToggleActionListener implements ActionListener{
    final ToggleActionButton button;

    ToggleActionListener(ToggleActionButton button) {
        this.button = button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        button.syncAction(button.getAction(), button.isSelected());
    }
}
