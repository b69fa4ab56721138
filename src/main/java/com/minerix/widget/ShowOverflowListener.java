package com.minerix.widget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.minerix.ui.popup.PopupHelper;

/**
 * Opens the current overflow menu under the arrow button; the field is read on each click, since
 * layout replaces the menu.
 */
class ShowOverflowListener implements ActionListener {
    final OverflowToolBarLayout layout;

    ShowOverflowListener(OverflowToolBarLayout layout) {
        this.layout = layout;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        PopupHelper.showPopup(layout.overflowMenu, layout.overflowButton);
    }
}
