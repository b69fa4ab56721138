/*
 * Shows the raw sample value under the mouse pointer while the mouse is pressed or dragged over an
 * image panel. Each event maps the pointer from panel to image coordinates using the view's zoom
 * and offset, then picks a rendering stage to read from by following "convolve" lookups down the
 * frame's image chain. It reads band 0 at that point. The value goes to the options panel and the
 * view's pixel readout only for single-band byte or unsigned-short data; otherwise -1 is shown.
 * The mouse handlers rely on getOptionsPanel having already created the panel.
 */
package imageviewer.tool;

import renlador.images.DicomFrame;
import renlador.images.filter.LutImageSet;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.toolbar.DensityToolPanel;
import imageviewer.toolbar.ToolPanel;
import imageviewer.util.SwingUtils;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

import javax.media.jai.RenderedOp;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Density tool.
 * 
 */
public class DensityTool extends Tool {

    public DensityTool(ImageViewer viewer, JPanel panel) {
        super(viewer, panel, "MeasDensity");
    }

    public ImageIcon getIcon() {
        return SwingUtils.loadScaledIcon("Density.gif", viewer.settings.iconScale);

    }

    public void updateViews() {
        // Clears the readout with -1, but only once the options panel exists.
        super.updateViews();
        if (optionsPanel != null)
            ((DensityToolPanel) optionsPanel).showValue(-1, false, false);
    }

    public ToolPanel getOptionsPanel() {
        if (optionsPanel == null)
            optionsPanel = new DensityToolPanel(viewer, this);
        return optionsPanel;
    }

    public void onMousePressed(ImagePanel imagePanel, int mx, int my, int modifiers) {
        // Delegates to the drag handler after clearing the ROI state, so a single press already
        // reports a value.
        if (view != null)
            view.clearRoiState();
        onMouseDragged(imagePanel, mx, my, modifiers);
    }

    public void onMouseDragged(ImagePanel imagePanel, int mx, int my, int modifiers) {
        setView(imagePanel);
        float zoom = view.getZoom();
        int ox = view.getOffsetX();
        int oy = view.getOffsetY();
        // Undoes the offset first and then the zoom, truncating toward zero: mx=300, ox=100,
        // zoom=2.0 gives x=100. A pointer left of the offset gives a negative coordinate, for
        // example (50-100)/2 = -25.
        int x = (int) (((double) mx - ox) / zoom);
        int y = (int) (((double) my - oy) / zoom);
        DicomFrame image = view.getImageData();
        if (image != null) {

            int dt = 0;
            RenderedImage source = null;
            LutImageSet luts = new LutImageSet(image);
            Object top = null;
            // A non-null result from the rendered image becomes the first candidate source.
            Object next = LutImageSet.findOperationSource(image.getRenderedImage(), "convolve", null);
            if (next != null) {
                top = next;
            }
            if (top != null) {
                source = (RenderedImage) top;
                next = LutImageSet.findOperationSource(source, "convolve", null);
                // Keeps following the lookup while each result is a RenderedOp, so source ends at
                // the last stage reached.
                while (next != null && (next instanceof RenderedOp)) {
                    top = next;
                    source = (RenderedImage) top;
                    next = LutImageSet.findOperationSource(source, "convolve", null);
                }
            }
            // With no convolve stage found, the first source of the full image is read instead.
            if (source == null)
                source = (RenderedImage) image.getFullImage().getSourceObject(0);

            // getData returns the whole image as a single raster, so any in-bounds x and y can be
            // read directly.
            Raster data = source.getData();
            int iPixel = 0;
            try {
                // Coordinates outside the raster make getSample throw
                // ArrayIndexOutOfBoundsException, which the catch below turns into a -1 panel
                // readout.
                iPixel = data.getSample(x, y, 0);
                SampleModel sm = source.getSampleModel();
                dt = sm.getDataType();
                int bc = sm.getNumBands();
                boolean isGray = false;

                // Counts as gray only when there is one band of 8-bit or unsigned 16-bit samples;
                // multi-band or other sample types report -1.
                if ((dt == DataBuffer.TYPE_BYTE && bc == 1) || (dt == DataBuffer.TYPE_USHORT && bc == 1)) {
                    isGray = true;
                }
                if (isGray) {
                    ((DensityToolPanel) optionsPanel).showValue(iPixel, false, false);
                    view.updatePixelValue(iPixel, mx, my, false, false);
                } else {
                    ((DensityToolPanel) optionsPanel).showValue(-1, false, false);
                    view.updatePixelValue(-1, mx, my, false, false);
                }

            } catch (java.lang.ArrayIndexOutOfBoundsException e) {
                ((DensityToolPanel) optionsPanel).showValue(-1, false, false);
                view.updatePixelValue(iPixel, mx, my, false, false);
            }
        }
    }

    public void onMouseEntered(ImagePanel imagePanel, int mx, int my, int modifiers) {
        setView(imagePanel);
        // Passing -1 for the value and both coordinates clears the view's readout when the pointer
        // enters a panel.
        view.updatePixelValue(-1, -1, -1, false, false);
        view.refreshImage(false);
    }

    private void setView(ImagePanel view) {
        this.view = view;
    }

}
