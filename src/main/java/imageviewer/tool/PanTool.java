/*
 * Pans an image panel by dragging. A press records the start point and sets the move cursor. Each
 * drag event then moves the view position by the distance from that fixed start point, clamps it
 * to the rendered image, and scrolls to it. When syncPan is set, every tile of the owning preview
 * panel is scrolled to the same position; otherwise only this panel is. A release selects the view
 * in the main image panel.
 */
package imageviewer.tool;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.display.PreviewPanel;
import imageviewer.util.SwingUtils;

import java.awt.Cursor;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A tool to move (pan) the image within its view.
 * 
 */
public class PanTool extends Tool {

    /* Remembers the previous position for panning */
    protected int startX = -1;
    /**
     * -1 until a press records a position, and again after reset or a switch to another panel.
     */
    protected int startY = -1;

    public PanTool(ImageViewer viewer, JPanel panel) {
        super(viewer, panel, "Pan");
    }

    public ImageIcon getIcon() {
        return SwingUtils.loadScaledIcon("Pan.gif", viewer.settings.iconScale);

    }

    public void updateViews() {
        super.updateViews();
    }

    public void reset() {
        super.reset();
        startX = -1;
        startY = -1;
    }

    public void onMousePressed(ImagePanel imagePanel, int mx, int my, int modifiers) {
        setView(imagePanel);

        if (moveCursor == null)
            moveCursor = new Cursor(Cursor.MOVE_CURSOR);
        viewer.setCursor(moveCursor);
        startX = mx;
        startY = my;

        imagePanel.clearRoiState();
    }

    public void onMouseDragged(ImagePanel imagePanel, int mx, int my, int modifiers) {
        setView(imagePanel);

        int vw = (int) imagePanel.getViewWidth();
        int vh = (int) imagePanel.getViewHeight();
        int vx = (int) imagePanel.getViewPositionX();
        int vy = (int) imagePanel.getViewPositionY();
        // Dragging left or up increases the position: vx=50, startX=200, mx=180 gives nx=70.
        int nx = vx + (startX - mx);
        int ny = vy + (startY - my);
        // Keeps the view inside the image: with image width 512 and vw=300, any nx of 212 or more
        // becomes 211.
        if (nx < 0)
            nx = 0;
        else if ((nx + vw) >= imagePanel.getRenderedImage().getWidth())
            nx = imagePanel.getRenderedImage().getWidth() - vw - 1;
        if (ny < 0)
            ny = 0;
        else if ((ny + vh) >= imagePanel.getRenderedImage().getHeight())
            ny = imagePanel.getRenderedImage().getHeight() - vh - 1;
        // When the view is at least as wide or tall as the image, that axis is pinned to 0,
        // overriding the clamp above.
        if (vw >= imagePanel.getRenderedImage().getWidth())
            nx = 0;
        if (vh >= imagePanel.getRenderedImage().getHeight())
            ny = 0;

        // Get all views involved and update them
        if (viewer.settings.syncPan) {
            PreviewPanel pPrev = imagePanel.getOwner();
            if (pPrev != null) {
                // The tile count is columns times rows, and each tile receives the same nx and ny.
                int vCnt = pPrev.getColumns() * pPrev.getRows();
                for (int i = 0; i < vCnt; i++) {
                    ImagePanel vi = pPrev.getTile(i);
                    vi.scrollTo(nx, ny);
                }
            }
        } else {
            imagePanel.scrollTo(nx, ny);
        }
    }

    public void onMouseEntered(ImagePanel pan, int mx, int my, int modifiers) {
        viewer.setCursor(getCursor());
    }

    public void onMouseReleased(ImagePanel imagePanel, int mx, int my, int modifiers) {
        setView(imagePanel);

        viewer.imagePanel.selectView(view);
    }

    private void setView(ImagePanel imagePanel) {
        // Switching panels forgets the start point of the previous panel.
        if (this.view != null && !imagePanel.equals(this.view)) {
            startX = -1;
            startY = -1;
        }
        this.view = imagePanel;
    }
}
