/*
 * JToolBar that lays itself out with an AxisLayout built for its orientation and keeps that layout
 * current. Construction installs the layout, registers an orientation listener and a UIManager
 * look-and-feel listener, then calls updateUI. Each updateUI refreshes the AxisLayout. When the
 * toolbar sits in a parent laid out by ToolBarAreaLayout, updateUI also reinstalls the UI and
 * discards the mouse listeners that the reinstall adds. isFloatingToolBar works only with a
 * BasicToolBarUI.
 */
package com.minerix.widget;

import java.awt.LayoutManager;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolBarUI;

import com.example.toolbar.dock.ToolBarAreaLayout;

@SuppressWarnings({"unchecked"})
public class AdaptiveToolBar extends JToolBar {

    public AdaptiveToolBar() {
        super();
        initLayout();
    }


    private void initLayout() {
        AxisLayout toolBarLayout;
        toolBarLayout = new AxisLayout(this, getOrientation());
        setLayout(toolBarLayout);
        // With no java.version or a 1.3 runtime, an OrientationListener swaps in a new AxisLayout
        // on each orientation change; otherwise the layout itself receives the toolbar's property
        // changes.
        if (System.getProperty("java.version") == null || System.getProperty("java.version").startsWith("1.3")) {
            addPropertyChangeListener(new OrientationListener(this));
        } else {
            addPropertyChangeListener(toolBarLayout);
        }

        UIManager.addPropertyChangeListener(new LookAndFeelListener(this));

        updateUI();
    }

    // Any failure casting the UI, such as a ClassCastException, becomes a checked Exception that
    // each caller handles in its own way.
    public boolean isFloatingToolBar() throws Exception {
        BasicToolBarUI ui;
        try {
            ui = (BasicToolBarUI) getUI();
        } catch (Exception e) {
            throw new Exception("This method works only for ToolBarUI based on BasicToolBarUI.");
        }
        return ui.isFloating();
    }

    private void reattachListeners(AdaptiveToolBar toolBar){
        ComponentUI baseUI = toolBar.getUI();
        baseUI.uninstallUI(toolBar);
        // These snapshots are taken between uninstall and install, so they hold only listeners the
        // UI did not put there. Any listener present after installUI but absent here is removed,
        // leaving the UI installed without its own mouse handling.
        List curMouseListeners = Arrays.asList( toolBar.getListeners(MouseListener.class) );
        List curMouseMotionListeners = Arrays.asList( toolBar.getListeners(MouseMotionListener.class) );
        baseUI.installUI(toolBar);
        MouseListener[] newMouseListeners = toolBar.getListeners(MouseListener.class);
        MouseMotionListener[] newMouseMotionListeners = toolBar.getListeners(MouseMotionListener.class);
        for (int i = 0; i < newMouseListeners.length; i++) {
            if(!curMouseListeners.contains(newMouseListeners[i])){
                toolBar.removeMouseListener(newMouseListeners[i]);
            }
        }
        for (int i = 0; i < newMouseMotionListeners.length; i++) {
            if(!curMouseMotionListeners.contains(newMouseMotionListeners[i])){
                toolBar.removeMouseMotionListener(newMouseMotionListeners[i]);
            }
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();
        if (getLayout() instanceof AxisLayout) {
            ((AxisLayout) getLayout()).refresh();
        }
        if (getParent() != null && getParent().getLayout() != null) {
            if (getParent().getLayout() instanceof ToolBarAreaLayout) {
                reattachListeners(this);
            }
        }
    }

    @Override
    public void setLayout(LayoutManager mgr) {
        super.setLayout(mgr);
    }
}
