/*
 * JToggleButton that keeps its selected state in step with a ToggleAction and shares HoverButton's
 * flat look and hidden label. Programmatic setSelected calls, clicks and model changes all push
 * the state to the action through syncAction. Assigning an action pulls its state back into the
 * button.
 */
package com.minerix.widget;

import java.awt.Insets;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JToggleButton;

import com.minerix.action.ToggleAction;
import com.example.toolbar.action.ActionButtonListener;

public class ToggleActionButton extends JToggleButton {

    private boolean textVisible = false;

    public ToggleActionButton() {
        super();
        initButton();
    }

    private void initButton() {
        addMouseListener(new ToggleHoverListener(this));
        addActionListener(new ToggleActionListener(this));
        getModel().addChangeListener(new ToggleModelListener(this));
        setFocusPainted(false);
        setBorderPainted(false);
        setMargin(new Insets(0, 0, 0, 0));
    }

    /**
     * Repeated pushes from the three paths cause no extra events, since ToggleAction fires only
     * when the value changes; actions that are not ToggleActions are left alone.
     */
    void syncAction(Action action, boolean buttonSelected){
        if (action != null && action instanceof ToggleAction)
            ((ToggleAction) action).setSelected(buttonSelected);
    }

    @Override
    protected PropertyChangeListener createActionPropertyChangeListener(Action action) {
        return new ActionButtonListener(this, action);
    }

    @Override
    protected void configurePropertiesFromAction(Action action) {
        super.configurePropertiesFromAction(action);
        // Pulling the action's state here lets a newly assigned action decide the button's initial
        // selection.
        if (action != null && action instanceof ToggleAction)
            setSelected(((ToggleAction) action).getSelected());
    }

    @Override
    public void setSelected(boolean b) {
        super.setSelected(b);
        syncAction(getAction(), b);
    }

    @Override
    public String getText() {
        if(!textVisible)
            return null;
        return super.getText();
    }

    @Override
    public void setDisplayedMnemonicIndex(int index) {
        if(!textVisible)
            return;
        super.setDisplayedMnemonicIndex(index);
    }

    String getRawText(){
        return super.getText();
    }
}
