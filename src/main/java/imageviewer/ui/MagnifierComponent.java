/*
 * Opaque lens that shows an enlarged patch of the image under it, taken from the ImagePanel set by
 * setDisplay. Each paint works out which image pixels lie under the component, crops them with a
 * JAI crop node tagged "Crop", scales that node by the lens zoom times the panel zoom with
 * bilinear interpolation, and draws the result. Before each new crop, and when the display
 * changes, removeCropSinks detaches and disposes earlier tagged crop nodes. centerAt moves the
 * lens over a panel point and keeps its centre inside the panel's insets.
 */
package imageviewer.ui;

import renlador.images.DicomFrame;
import renlador.images.filter.JaiNodes;
import imageviewer.display.ImagePanel;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.util.Vector;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.OpImage;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.swing.JComponent;

public class MagnifierComponent extends JComponent
{
	private DicomFrame image;
	private ImagePanel display = null;
	/**
	 * Own magnification, multiplied by the panel's zoom when painting.
	 */
	private float zoom = 3f;

	public MagnifierComponent()
	{ super(); setOpaque(true); }

	public void setDisplay(ImagePanel display)
	{
		// Crop nodes of the previous image are released before switching, and a null display
		// leaves image null so painting shows only the background.
		if(image != null){
			removeCropSinks();
			image = null;
		}

		this.display = display;
		if(display != null)
			image = display.getImageData();
	}

	public void setZoom(float zoom)
	{
		// Values below 0.005, including zero and negatives, become 0.005.
		this.zoom = zoom < .005 ? .005f : zoom;
		repaint();
	}

	@Override
	public synchronized void paintComponent(Graphics g)
	{
		String fn = null;

		if(!(g instanceof Graphics2D)) return;

		Graphics2D g2d = (Graphics2D)g;
		g2d.setColor(getBackground());
		// The background is filled first, so every early return below leaves a plain lens.
		g2d.fillRect(0, 0, getWidth(), getHeight());
		if(image == null || display == null)
			return;
		RenderedImage img = image.getRenderedImage();
		Dimension d = getSize();
		Point p = getLocation();
		Insets imgIns = display.getInsets();
		float scale = zoom * display.getZoom();
		// With lens zoom 3 and panel zoom 2 the scale is 6, and a 120×90 lens needs w = 20+2 = 22
		// and h = 15+2 = 17 image pixels, counting two spare pixels.
		int w = (int) ((d.width / scale) + 0.5f) + 2;
		int h = (int) ((d.height / scale) + 0.5f) + 2;
		int x0 = (int) (((p.x - display.getOffsetX() + (d.width / 2f)) /
						display.getZoom()) + 0.5f);
		int y0 = (int) (((p.y - display.getOffsetY() + (d.height / 2f)) /
						display.getZoom()) + 0.5f);
		x0 = (int) (x0 - (w / 2f) + 0.5f);
		y0 = (int) (y0 - (h / 2f) + 0.5f);
		int xAdd = 0;
		int yAdd = 0;
		// Negative origins are clamped to 0 and the cut amount is kept so the drawing can be
		// shifted right or down by that many scaled pixels.
		if(x0 < 0){ xAdd = -x0; x0 = 0; }
		if(y0 < 0){ yAdd = -y0; y0 = 0; }
		if(x0 + w > img.getWidth()) w = img.getWidth() - x0;
		if(y0 + h > img.getHeight()) h = img.getHeight() - y0;

		if(w <= 0 || h <= 0) return;
		try
		{
			removeCropSinks();
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(img);
			pb.add((float) x0);
			pb.add((float) y0);
			pb.add((float) (w));
			pb.add((float) (h));
			RenderedOp op = JAI.create("crop", pb, null);
			op.setProperty("nodeOperation", "Crop");
			ParameterBlock scalePb = new ParameterBlock();
			scalePb.addSource(op);
			scalePb.add(scale);
			scalePb.add(scale);
			// The scale maps crop origin x0 to scale*x0 - scale*(x0+1) = -scale, so the first
			// cropped pixel starts one source pixel left of the lens edge, and likewise
			// vertically.
			scalePb.add(-(scale * (x0 + 1)));
			scalePb.add(-(scale * (y0 + 1)));
			scalePb.add(Interpolation.getInstance(Interpolation.INTERP_BILINEAR));
			RenderedOp opi = JAI.create("scale", scalePb);
			opi.setProperty("nodeOperation", "Magnify");
			((OpImage) (Object) opi.getRendering()).setTileCache(null);
			g2d.drawRenderedImage(opi, AffineTransform.getTranslateInstance(
				xAdd * scale, yAdd * scale));
			pb.removeParameters();
			pb.removeSources();
			pb = null;
			scalePb.removeParameters();
			scalePb.removeSources();
			scalePb = null;
		}catch(Throwable ex){
			// the magnified view is left blank when rendering fails
		}
		
	}

	public final void centerAt(int x, int y)
	{
		if (display == null) return;
		Insets ins = display.getInsets();
		Dimension md = getSize();
		Dimension dd = display.getSize();
		int hw = md.width  / 2;
		int hh = md.height / 2;
		int tx = x - hw;
		int ty = y - hh;
		if (x < ins.left) tx = -hw + ins.left;
		if (y < ins.top)  ty = -hh + ins.top;
		if (x >= dd.width - ins.right)  tx = dd.width  - hw - ins.right;
		if (y >= dd.height - ins.bottom) ty = dd.height - hh - ins.bottom;
		setLocation((int) tx, (int) ty);
	}

	private boolean removeCropSinks()
	{
		if(image == null) return false;
		PlanarImage src = (PlanarImage)
				JaiNodes.findOperationSource(image.getRenderedImage(),
														"scale", "Zoom");
		if(src == null){
			src = (PlanarImage)
				JaiNodes.findOperationSource(image.getRenderedImage(),
												"SubsampleAverage", "Zoom");
		}
		if(src == null) return false;
		boolean removed = false;
		Vector v = src.getSinks();
		for(int i = 0; i < v.size(); i++){
			RenderedOp op = (RenderedOp) v.elementAt(i);
			String pn = "nodeOperation";
			Object obj = op.getProperty(pn);
			String opn = "";
			// Untagged nodes report Image.UndefinedProperty and are treated as having an empty
			// name, so they are never removed.
			if(!obj.equals(Image.UndefinedProperty))
				opn = (String) op.getProperty(pn);
			if(opn.equalsIgnoreCase("Crop")){
				removed = src.removeSink(op);
				op.dispose();
			}
		}
		return removed;
	}
}
