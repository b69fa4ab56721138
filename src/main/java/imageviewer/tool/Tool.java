package imageviewer.tool;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.toolbar.ActiveToolPanel;
import imageviewer.toolbar.ToolPanel;
import imageviewer.util.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A Tool is added to the toolbar and can be applied to an Image View.
 * 
 * The Tool class keeps track of the source ImageViewer, the Tool panel, and the
 * current View to which the tool was applied.
 * 
 */
public class Tool {

    /**
     * Set once by the constructor; every subclass reads viewer.settings and calls viewer methods
     * through it, so it must not be null.
     */
    protected ImageViewer viewer = null;

    protected String toolName;

    /* A view (image) to which this tool was applied */
    protected ImagePanel view = null;

    /* A panel onto which this tool was added */
    protected JPanel panel = null;

    /* A panel unique for this tool */
    protected ToolPanel optionsPanel = null;

    /* Recycled mouse cursors */
    public static Cursor crosshairCursor = null;
    /**
     * Created lazily on first use and then shared by every tool, since the fields are static.
     */
    public static Cursor moveCursor = null;
    public static Cursor resizeCursor = null;
    /**
     * The only cursor created eagerly; getCursor still guards it against null in case it is
     * reassigned.
     */
    public static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

    public Tool(ImageViewer viewer, JPanel panel, String toolName) {
        this.viewer = viewer;
        this.panel = panel;
        this.toolName = toolName;
    }

    public String toString() {
        return "Tool: [" + toolName + "]";
    }

    public String getName() {
        return toolName;
    }

    /**
     * Update the Tool's panel on the right; use this method to swap panels when
     * the tool is switched.
     */
    public void updatePanel() {
        if (panel == null)
            return;
        // The panel currently shown is found by scanning the host panel, not by trusting
        // optionsPanel, so a panel left there by the previous tool is the one removed.
        ToolPanel pan = findOptionsPanel();
        ToolPanel newPan = getOptionsPanel();

        if (pan != null) { // remove panel
            // When the shown panel is already this tool's panel, nothing is removed or re-laid
            // out, which avoids flicker on repeated selection.
            if (!pan.equals(newPan)) {
                panel.remove(pan);
                // A tool whose getOptionsPanel returns null leaves the host panel empty after the
                // old panel is removed.
                if (newPan != null)
                    panel.add(newPan, BorderLayout.CENTER);
                panel.revalidate();
                panel.repaint();
            }
        } else { // no panel, add it
            if (newPan != null) {
                panel.add(newPan, BorderLayout.CENTER);
            }
            // Revalidate runs even when nothing was added, so an empty host panel is laid out
            // again.
            panel.revalidate();
            panel.repaint();
        }
    }

    /*
     * @return Panel on the right for this tool, or null if not available
     */
    public ToolPanel findOptionsPanel() {
        if (panel == null)
            return null;

        // Only the first ToolPanel child is returned; the host panel is expected to hold at most
        // one.
        Component[] comp = panel.getComponents();
        for (int i = 0; i < comp.length; i++) {
            if (comp[i] instanceof ToolPanel) {
                return (ToolPanel) comp[i];
            }
        }
        return null;
    }

    /**
     * Stops playback and clears the ROI state of all views.
     */
    public void updateViews() {
        // Playback is stopped before ROI state is cleared, so frames do not keep advancing while
        // views are reset.
        viewer.stopPlayback();

        // Clear the ROI state of every view
        Vector<ImagePanel> views = viewer.imagePanel.getAllImages();
        for (int imInx = 0; imInx < views.size(); imInx++) {
            ((ImagePanel) views.elementAt(imInx)).clearRoiState();
        }
    }

    /**
     * Reset this tool
     */
    public void reset() {
    }

    /**
     * @return ToolPanel GUI for this tool or null.
     */
    public ToolPanel getOptionsPanel() {
        // Built on first request and kept; later calls return the same instance, which updatePanel
        // relies on when comparing panels.
        if (optionsPanel == null)
            optionsPanel = new ActiveToolPanel(viewer, this);
        return optionsPanel;
    }

    /**
     * Reset the options panel.
     */
    public void refreshPanel() {
    }

    /**
     * @return Cursor for this tool
     */
    public Cursor getCursor() {
        Cursor cr;
        // Cursor choice is keyed on the tool name string, so a subclass with a new name falls
        // through to the default cursor unless it is listed here.
        if (toolName.equals("Zoom") || toolName.equals("MeasCalibrate") ||
        /* measurements */
                toolName.equals("MeasDistance") || toolName.equals("MeasAngleA")
                || toolName.equals("MeasAngleB") || toolName.equals("MeasArea")
                || toolName.equals("MeasAreaEllipse")
                || toolName.equals("MeasDensity") ||
                /* annotations */
                toolName.equals("AnnotLine")
                || toolName.equals("AnnotPolyline")
                || toolName.equals("AnnotInterpolated")
                || toolName.equals("AnnotFreeHand")
                || toolName.equals("AnnotRectangle")
                || toolName.equals("AnnotEllipse")
                || toolName.equals("AnnotText") ||
                /* shutters */
                toolName.equals("Shutter")) {
            if (crosshairCursor == null)
                crosshairCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
            cr = crosshairCursor;
        } else if (toolName.equals("Pan")) {
            if (moveCursor == null)
                moveCursor = new Cursor(Cursor.MOVE_CURSOR);
            cr = moveCursor;
        } else {
            if (defaultCursor == null)
                defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
            cr = defaultCursor;
        }
        return cr;
    }

    /*
     * Get the icon for this tool.
     */
    public ImageIcon getIcon() {
        // Subclasses override this with their own icon; the base tool shows the select icon.
        return SwingUtils.loadScaledIcon("Select.gif", viewer.settings.iconScale);
    }

    public ImageIcon getIconFor(String s) {
        // One icon for every button unless overridden, as SelectStackTool does for the wheel
        // button.
        return getIcon();
    }

    /**
     * Mouse navigation methods; these methods are implemented in tools that
     * require them.
     */
    public void onMouseClicked(ImagePanel imagePanel, int x, int y, int modifiers) {
    }

    public void onMouseReleased(ImagePanel imagePanel, int x, int y, int modifiers) {
    }

    public void onMousePressed(ImagePanel imagePanel, int x, int y, int modifiers) {
    }

    public void onMouseMoved(ImagePanel imagePanel, int x, int y, int modifiers) {
    }

    public void onMouseEntered(ImagePanel imagePanel, int x, int y, int modifiers) {
    }

    public void onMouseExited(ImagePanel imagePanel, int x, int y, int modifiers) {
    }

    public void onMouseDragged(ImagePanel imagePanel, int x, int y, int modifiers) {
    }

    public void onMouseWheel(ImagePanel imagePanel, int rotation, int modifiers) {
    }
}
