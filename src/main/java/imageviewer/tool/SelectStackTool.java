/*
 * Steps through an image stack by vertical drag or by the mouse wheel. A press records the
 * pointer. A drag turns each four pixels of vertical movement into one step. When sync scroll or
 * sync stack is enabled in the right panel, steps go through the main image panel's stepBack;
 * otherwise they go to the view's owning preview panel. The wheel uses the same routing, and with
 * Alt held it pages instead of stepping. lastX and lastY advance only after at least one step, so
 * smaller movements accumulate.
 */
package imageviewer.tool;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.display.PreviewPanel;
import imageviewer.toolbar.StackToolPanel;
import imageviewer.toolbar.ToolPanel;
import imageviewer.util.SwingUtils;

import java.awt.Cursor;
import java.awt.event.InputEvent;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Select Stack Tool: mouse drag.
 * 
 */
public class SelectStackTool extends Tool {

    protected int startX = -1;
    protected int startY = -1;
    protected int lastX = -1;
    protected int lastY = -1;

    public SelectStackTool(ImageViewer viewer, JPanel panel) {
        super(viewer, panel, "SelectStack");
    }

    public ImageIcon getIcon() {
        return SwingUtils.loadScaledIcon("Select.gif", viewer.settings.iconScale);

    }

    /**
     * "WheelButton" gets the stack icon; any other button name gets the select icon.
     */
    public ImageIcon getIconFor(String button) {
        ImageIcon ic = null;
        if (button.equals("WheelButton")) {
            ic = SwingUtils.loadScaledIcon("Stack.png", viewer.settings.iconScale);
        } else {
            ic = SwingUtils.loadScaledIcon("Select.gif", viewer.settings.iconScale);
        }
        return ic;
    }

    public void updateViews() {
        super.updateViews();
        refreshPanel();
    }

    public void reset() {
        super.reset();
        startX = -1;
        startY = -1;
        lastX = -1;
        lastY = -1;
    }

    public ToolPanel getOptionsPanel() {
        if (optionsPanel == null) {
            optionsPanel = new StackToolPanel(viewer, this);
            // Resets the new panel once, right after it is created.
            refreshPanel();
        }

        return optionsPanel;
    }

    /**
     * Resets the options panel, if it was created.
     */
    public void refreshPanel() {
        if (optionsPanel != null)
            optionsPanel.reset();
    }

    public void onMousePressed(ImagePanel imagePanel, int mx, int my, int modifiers) {
        setView(imagePanel);
        startX = mx;
        startY = my;
        lastX = startX;
        lastY = startY;
        // The north-resize cursor is created once and kept in the shared static field.
        if (resizeCursor == null)
            resizeCursor = new Cursor(Cursor.N_RESIZE_CURSOR);
        viewer.setCursor(resizeCursor);
        view.clearRoiState();
    }

    public void onMouseDragged(ImagePanel imagePanel, int mx, int my, int modifiers) {
        setView(imagePanel);
        PreviewPanel pPrev = view.getOwner();
        // One image step per four pixels of vertical movement
        int deltaY = (my - lastY) / 4;
        if (deltaY > 0) {
            if (viewer.rightPanel.isSyncScrollEnabled() || viewer.rightPanel.isSyncStackEnabled()) {
                // On this sync path, stepBack receives a positive count for a downward drag; the
                // upward branch below passes a negative one.
                viewer.imagePanel.stepBack(view, deltaY, false);
            } else {
                pPrev.stepForward(view, deltaY, false);
            }
        } else if (deltaY < 0) {
            // Negated here so the non-sync stepBack gets a positive count.
            deltaY = -deltaY;
            if (viewer.rightPanel.isSyncScrollEnabled() || viewer.rightPanel.isSyncStackEnabled()) {
                viewer.imagePanel.stepBack(view, -deltaY, false);
            } else {
                pPrev.stepBack(view, deltaY, false);
            }
        }
        // The reference point stays put until a step is taken, so three 1-pixel moves followed by
        // one more add up to a single step.
        if (Math.abs(deltaY) >= 1) {
            lastX = mx;
            lastY = my;
        }
    }

    public void onMouseEntered(ImagePanel imagePanel, int mx, int my, int modifiers) {
        viewer.setCursor(getCursor());
    }

    public void onMouseReleased(ImagePanel imagePanel, int mx, int my, int modifiers) {
        setView(imagePanel);
        viewer.imagePanel.selectView(view);
    }

    public void onMouseWheel(ImagePanel imagePanel, int amount, int modifiers) {
        setView(imagePanel);
        if (view == null)
            return;
        // Tests the extended Alt and Shift masks; shift is computed but does not affect the
        // branches below.
        boolean alt = (modifiers & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK ? true : false;
        boolean shift = (modifiers & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK ? true : false;
        PreviewPanel pPrev = view.getOwner();
        if (pPrev != null) {
            // A positive amount moves forward and a negative amount moves back; with Alt held, a
            // whole page is moved regardless of the amount's size.
            if (amount > 0) {
                if (alt)
                    pPrev.pageForward(view, false);
                else if (viewer.rightPanel.isSyncScrollEnabled() || viewer.rightPanel.isSyncStackEnabled()) {
                    viewer.imagePanel.stepBack(view, amount, false);
                } else {
                    pPrev.stepForward(view, amount, false);
                }
            } else if (amount < 0) {
                if (alt)
                    pPrev.pageBack(view, false);
                else if (viewer.rightPanel.isSyncScrollEnabled() || viewer.rightPanel.isSyncStackEnabled()) {
                    // In sync mode the negative amount is passed to stepBack unchanged; the
                    // non-sync branch negates it.
                    viewer.imagePanel.stepBack(view, amount, false);
                } else {
                    pPrev.stepBack(view, -amount, false);
                }
            }
        }
    }

    private void setView(ImagePanel imagePanel) {
        // Moving to another panel discards the recorded pointer positions.
        if (this.view != null && !imagePanel.equals(this.view)) {
            startX = -1;
            startY = -1;
            lastX = -1;
            lastY = -1;
        }
        this.view = imagePanel;
    }
}
