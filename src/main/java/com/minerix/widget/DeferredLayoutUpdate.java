/*
 * Runnable that pauses 10 ms. It then calls updateUI on a docked toolbar or, on a floating one
 * whose layout is an AxisLayout, rebuilds the separators of the layout's delegate. If the UI is
 * not a BasicToolBarUI, isFloatingToolBar throws and nothing is updated.
 */
package com.minerix.widget;

class DeferredLayoutUpdate implements Runnable {
    final AxisLayout layout;

    DeferredLayoutUpdate(AxisLayout layout) {
        this.layout = layout;
    }

    @SuppressWarnings({"EmptyCatchBlock"})
    public void run() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
        try {
            if (!layout.toolBar.isFloatingToolBar()) {
                layout.toolBar.updateUI();
            } else
            if(layout.toolBar.getLayout() instanceof AxisLayout) {
                ((OverflowToolBarLayout) layout.delegate).fixSeparators();
            }
        } catch (Exception e) {
            // the toolbar UI is not a BasicToolBarUI; nothing to update
        }
    }
}
