/*
 * Shows a magnified overlay of an image panel at the mouse position. A press discards any current
 * magnifier and adds a new MagnifierComponent as a child of the view, sized and zoomed from the
 * viewer settings and centered on the pointer. Dragging re-centers it. Entering a panel, or
 * switching to a different panel in setView, removes it. The tool holds at most one magnifier at a
 * time in its magnifier field.
 */
package imageviewer.tool;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.toolbar.MagnifierPanel;
import imageviewer.toolbar.ToolPanel;
import imageviewer.ui.MagnifierComponent;
import imageviewer.util.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * Magnifier Tool
 * 
 */
public class MagnifierTool extends Tool {

    /**
     * The overlay currently attached to view, or null when none is shown.
     */
    private MagnifierComponent magnifier = null;

    public MagnifierTool(ImageViewer viewer, JPanel panel) {
        super(viewer, panel, "Magnifier");
    }

    public ImageIcon getIcon() {
        return SwingUtils.loadScaledIcon("Zoom.gif", viewer.settings.iconScale);

    }

    public void updateViews() {
        super.updateViews();
    }

    public ToolPanel getOptionsPanel() {
        if (optionsPanel == null)
            optionsPanel = new MagnifierPanel(viewer, this);
        return optionsPanel;
    }

    public void onMousePressed(ImagePanel imagePanel, int mx, int my, int modifiers) {
        setView(imagePanel);

        if (defaultCursor == null)
            defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        viewer.setCursor(defaultCursor);

        view.clearRoiState();

        // Detaches and removes the old overlay before a new one is created, so a second press
        // never leaves two magnifiers on the panel.
        if (magnifier != null) {
            magnifier.setDisplay(null);
            view.remove(magnifier);
            view.refreshImage(false);
            magnifier = null;
        }

        magnifier = new MagnifierComponent();
        magnifier.setDisplay(view);
        magnifier.setZoom(viewer.settings.magnifierZoom);
        magnifier.setSize(viewer.settings.magnifierSize, viewer.settings.magnifierSize);
        magnifier.setBorder(new LineBorder(Color.white, 1));
        magnifier.setLayout(new BorderLayout());
        view.add(magnifier);
        // Centered only after it has been added to the view.
        magnifier.centerAt(mx, my);
    }

    public void onMouseDragged(ImagePanel imagePanel, int mx, int my, int modifiers) {
        setView(imagePanel);
        if (magnifier != null) {
            magnifier.centerAt(mx, my);
        }
    }

    public void onMouseEntered(ImagePanel pan, int mx, int my, int modifiers) {
        setView(pan);
        // setView has already dropped the magnifier if the pointer entered a different panel, so
        // this branch handles re-entering the same panel.
        if (magnifier != null) {
            magnifier.setDisplay(null);
            view.remove(magnifier);
            view.refreshImage(false);
            magnifier = null;
        }
    }

    private void setView(ImagePanel imagePanel) {
        // At this point view still refers to the old panel, so the overlay is removed from the
        // panel it was added to before view is reassigned.
        if (this.view != null && !imagePanel.equals(this.view)) {
            if (magnifier != null) {
                view.remove(magnifier);
                view.refreshImage(false);
            }
            magnifier = null;
        }
        this.view = imagePanel;
    }
}
