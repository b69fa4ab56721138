/*
 * Runnable posted after a look-and-feel change: it pauses 10 ms, then calls updateUI on the
 * listener's toolbar; an interrupt just ends the pause early.
 */
package com.minerix.widget;

class DelayedUiRefresh implements Runnable {
    final LookAndFeelListener owner;

    DelayedUiRefresh(LookAndFeelListener listener) {
        this.owner = listener;
    }
    @Override
    @SuppressWarnings({"EmptyCatchBlock"})
    public void run() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException ex) {
        }

        owner.toolBar.updateUI();
    }
}
