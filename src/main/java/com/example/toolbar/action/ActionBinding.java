package com.example.toolbar.action;

import java.beans.PropertyChangeListener;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Binds a component, held weakly, to an action.
 */
public abstract class ActionBinding implements PropertyChangeListener{

  /**
   * Shared by all bindings and created on first attach, so any attach drains entries left by every
   * binding.
   */
  private static ReferenceQueue queue=null;

  private WeakReference reference;

  private Action action;

  public ActionBinding(JComponent component, Action action){
    // attach runs before action is assigned, so a binding polled during its own construction would
    // see a null action and be skipped.
    attach(component);
    this.action=action;
  }

  public void attach(JComponent owner){
    // The components are held weakly; the shared queue reports the ones
    // that have been reclaimed.
    if(queue==null){
      queue=new ReferenceQueue();
    }
    // Check the queue for components that have been reclaimed
    OwnerReference ref = null;
    // Reclaimed components' bindings are detached from their actions here, because the binding has
    // no other path for cleanup.
    while( (ref=(OwnerReference)queue.poll()) != null) {
      // take 'em off the action property change list
      ActionBinding tmp = (ActionBinding)ref.getOwner();
      Action action = tmp.getAction();
      if(action != null) {
        action.removePropertyChangeListener(tmp);
      }
    }
    // Hold the component weakly, registered with the queue.
    reference=new OwnerReference(owner, queue, this);
  }

  /**
   * Null once the component has been collected.
   */
  public JComponent getComponent(){
    return (JComponent)reference.get();
  }

  public Action getAction(){
    return action;
  }
}
