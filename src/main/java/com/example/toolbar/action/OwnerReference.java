/*
 * Weakly holds a component while strongly keeping its binding, so queued entries lead back to that
 * binding.
 */
package com.example.toolbar.action;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

class OwnerReference extends WeakReference{

  private Object owner;

  OwnerReference(Object referent, ReferenceQueue queue, Object owner){
    super(referent, queue);
    this.owner = owner;
  }

  public Object getOwner(){
    return owner;
  }
}
