/*
 * Action that carries a boolean selected state and fires a "selected" property change only when a
 * new value differs from the current one; performing the action itself does nothing.
 */
package com.minerix.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ToggleAction extends AbstractAction {

    private boolean selected;

    public boolean getSelected(){
        return selected;
    }
    public void setSelected(boolean value){
        boolean oldValue = selected;
        if(oldValue == value)
            return;
        selected = value;
        firePropertyChange("selected", oldValue ? Boolean.TRUE : Boolean.FALSE, value ? Boolean.TRUE : Boolean.FALSE);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }
}
