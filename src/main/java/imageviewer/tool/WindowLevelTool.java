/*
 * Changes the window width and center of the displayed images by dragging. A press records the
 * pointer and sets the move cursor. Each drag event measures the movement since the previous event
 * and scales it by the frame's getOriginX()/200 and the panel's sensitivity factor. The scaled
 * horizontal movement is added to the width and the vertical movement to the center, both starting
 * from the frame's current values. The result is handed to the options panel's display, which
 * applies it to the images. Both the drag handler and the panel's display depend on
 * getOptionsPanel having been called first.
 */
package imageviewer.tool;

import renlador.images.DicomFrame;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.toolbar.ToolPanel;
import imageviewer.toolbar.WindowLevelPanel;
import imageviewer.util.SwingUtils;

import java.awt.Cursor;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Window-level tool: mouse drag.
 * 
 */
public class WindowLevelTool extends Tool {

    protected int startX = -1;
    protected int startY = -1;
    protected int lastX = -1;
    protected int lastY = -1;

    public WindowLevelTool(ImageViewer viewer, JPanel panel) {
        super(viewer, panel, "WindowLevel");
    }

    public ImageIcon getIcon() {
        return SwingUtils.loadScaledIcon("Contrast.png", viewer.settings.iconScale);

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

    /**
     * Created once and reset immediately so it shows current values.
     */
    public ToolPanel getOptionsPanel() {
        if (optionsPanel == null) {
            optionsPanel = new WindowLevelPanel(viewer, this);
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
        if (moveCursor == null)
            moveCursor = new Cursor(Cursor.MOVE_CURSOR);
        viewer.setCursor(moveCursor);
        view.clearRoiState();
    }

    public void onMouseDragged(ImagePanel imagePanel, int mx, int my, int modifiers) {
        setView(imagePanel);
        DicomFrame img = view.getImageData();
        double deltaX = (double) (mx - lastX);
        double deltaY = (double) (my - lastY);
        double width;
        double center;

        // Use the current window values, or the defaults when none is set
        if (img.getPresetWidth() != 0) {
            width = (double) img.getPresetWidth();
            center = img.getPresetCenter();
        } else {
            width = (double) img.getTileX();
            center = (double) img.getTileY();
        }
        // The step scales with getOriginX(): a value of 400 gives a factor of 2, so deltaX=5 adds
        // 10 to the width when the sensitivity factor is 1.
        double stepX = deltaX * (img.getOriginX() / 200.0);
        double stepY = deltaY * (img.getOriginX() / 200.0);

        double sensitivityFactor = ((WindowLevelPanel) optionsPanel).getSensitivityFactor();

        ((WindowLevelPanel) optionsPanel).display.setCursorValues(width + stepX * sensitivityFactor,
                center + stepY * sensitivityFactor);
        ((WindowLevelPanel) optionsPanel).display.applyCursorToImages();

        // Updated on every event, so each drag event applies only the movement since the one
        // before.
        lastX = mx;
        lastY = my;

    }

    public void onMouseEntered(ImagePanel imagePanel, int mx, int my, int modifiers) {
        viewer.setCursor(getCursor());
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
