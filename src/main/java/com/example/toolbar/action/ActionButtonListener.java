/*
 * Keeps a button in step with an Action: each property change from the Action is copied onto the
 * button through the setter that matches its property name, and names that match none are ignored.
 * The button is reached through the weak reference kept by ActionBinding.
 */
package com.example.toolbar.action;

import java.beans.PropertyChangeEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;

public class ActionButtonListener extends ActionBinding{

  public ActionButtonListener(AbstractButton button, Action action){
    super(button, action);
  }

  /**
   * Called if any property changes in the Action associated with this
   * button.
   */
  public void propertyChange(PropertyChangeEvent evt){
		String prop = evt.getPropertyName();
    AbstractButton btn = (AbstractButton)getComponent();
    // A null button means it has been reclaimed, so the listener unregisters from the Action that
    // fired the event.
    if(btn==null){
      ((Action)evt.getSource()).removePropertyChangeListener(this);
    }else if(evt.getPropertyName().equals(Action.NAME)){
      Boolean hideText=
        (Boolean)btn.getClientProperty("hideActionText");
      // Text follows NAME only when hideActionText is unset or is the Boolean.FALSE instance.
      if(	hideText==null || 
          hideText==Boolean.FALSE){
        btn.setText((String)evt.getNewValue());
        btn.repaint();
      }
    }else if(evt.getPropertyName().equals(Action.SHORT_DESCRIPTION)){
      btn.setToolTipText((String)evt.getNewValue());
    }else if(prop.equals("enabled")){
      btn.setEnabled(((Boolean)evt.getNewValue()).booleanValue());
      btn.repaint();
    }else if(prop.equals("selected")){
      btn.setSelected(
        ((Boolean)evt.getNewValue()).booleanValue());
      btn.repaint();
    }else if(evt.getPropertyName().equals(Action.SMALL_ICON)){
      btn.setIcon((Icon)evt.getNewValue());
      // A new icon can change the preferred size, so layout is invalidated before repainting.
      btn.invalidate();
      btn.repaint();
    }else if(evt.getPropertyName().equals(Action.MNEMONIC_KEY)){
      final int mnemonic =
      ((Integer)evt.getNewValue()).intValue();
      btn.setMnemonic(mnemonic);
      btn.invalidate();
      btn.repaint();
    }else if(evt.getPropertyName().equals(Action.ACTION_COMMAND_KEY)){
      btn.setActionCommand((String)evt.getNewValue());
    }
  }

}
