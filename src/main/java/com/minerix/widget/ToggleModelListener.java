/*
 * Runs on every button model change, including press and rollover, and pushes the selected state
 * into the ToggleAction through syncAction.
 */
package com.minerix.widget;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ToggleModelListener implements ChangeListener {
    final ToggleActionButton button;

    ToggleModelListener(ToggleActionButton button) {
        this.button = button;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        button.syncAction(button.getAction(), button.isSelected());
    }
}
