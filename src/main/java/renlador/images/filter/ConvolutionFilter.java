/*
 * Applies spatial filters to one or more DICOM frames by splicing a JAI convolve or unsharpmask
 * node into each frame's full-image chain. Each public filter method builds a KernelJAI into the
 * shared kernel field. It then inserts a node between the frame's full-image operation and that
 * operation's current first source, so calling filters repeatedly stacks them. reset walks each
 * frame's rendered chain with the JaiNodes helpers and strips every convolve and unsharpmask node.
 */
package renlador.images.filter;

import renlador.images.DicomFrame;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.util.Vector;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.KernelJAI;
import javax.media.jai.RenderedOp;

public class ConvolutionFilter extends JaiNodes
{
	public static float unitGain = 1.0f;
	
	private KernelJAI  kernel = null;
	/**
	 * Elements are cast to DicomFrame; null elements are skipped by every filter and by reset.
	 */
	private Vector     images = new Vector();
	
	public ConvolutionFilter(DicomFrame frame)
	{
		images.addElement(frame);
	}
	
	public ConvolutionFilter(Vector frames)
	{
		// The caller's Vector itself is kept, so later changes to it change which frames are
		// filtered.
		images = frames;
	}
	
	public void sharpen()
	{
		// The center weight 9 balances the eight -1 neighbours so the weights sum to 1; flat
		// regions keep their brightness while edges are boosted.
		float[] weights = {
				           -1.0f, -1.0f, -1.0f,
				 
				           -1.0f,  9.0f, -1.0f,
				 
				           -1.0f, -1.0f, -1.0f};
		
		kernel = new KernelJAI(3,3,weights);
		applyKernel();
	}
	
	public void soften()
	{
		int kernelSize = 5;
		
		if(images.size() > 0)
		{
			DicomFrame frame = (DicomFrame)images.elementAt(0);
			
			if(frame != null)
			{
				// Kernel side is one hundredth of the mean of width and height, forced odd so it
				// has a center. 512x512 gives 5.12, truncated to 5; 256x256 gives 2, bumped to 3;
				// anything averaging under 100 pixels gives 0, bumped to 1.
				kernelSize = (int) ((frame.getRenderedImage().getWidth() + frame.getRenderedImage().getHeight()) / 2.0 / 100.0);
				
				if( (kernelSize % 2) == 0) kernelSize++;
			}
		}
		
		float[] weights = new float[kernelSize*kernelSize];
		
		for(int i=0; i<weights.length; i++)
		{
			// Equal weights summing to 1 make a box blur that averages the neighbourhood without
			// changing overall brightness; a 5x5 kernel gives each tap 1/25 = 0.04.
			weights[i] = (float)(1.0f/(kernelSize*kernelSize));
		}
		
		kernel = new KernelJAI(kernelSize, kernelSize, weights);
		applyKernel();
	}
	
	public void unsharpMask()
	{
		int     i;
		int     kernelSize = 5;
		
		if(images.size() > 0)
		{
			DicomFrame frame = (DicomFrame)images.elementAt(0);
			
			if(frame != null)
			{
				// Same size rule as soften; this box kernel is the blur the unsharp mask works
				// from.
				kernelSize = (int) ((frame.getRenderedImage().getWidth() + frame.getRenderedImage().getHeight()) / 2.0 / 100.0);
				
				if( (kernelSize % 2) == 0) kernelSize++;
			}
		}
		
		float[] weights = new float[kernelSize*kernelSize];
		
		for(i=0; i<weights.length; i++)
		{
			weights[i] = (float)(1.0f/(kernelSize*kernelSize));
		}
		
		kernel = new KernelJAI(kernelSize, kernelSize, weights);
		
		DicomFrame frame      = null;
		RenderedOp op         = null;
		ParameterBlock block  = null;
		ImageLayout layout    = null;
		
		for(i=0; i<images.size(); i++)
		{
			frame = (DicomFrame)images.elementAt(i);
			
			if(frame != null)
			{
				frame.getRenderedImage();
				op = frame.getFullImage();
				
				// A frame with no full image or no source stops the whole loop, leaving any later
				// frames unfiltered.
				if(op == null) return;
				
				Object source = op.getSourceObject(0);
				
				if(source == null) return;
				
				block = new ParameterBlock();
				block.addSource(source);
				block.add(kernel);
				// Gain of 1.0 is passed to the JAI unsharpmask operation after the kernel.
				block.add(new Float(1.0f));
				
			    layout = new ImageLayout();
			    // A tile size equal to the whole source image makes JAI compute the filtered
			    // result as a single tile.
			    layout.setTileWidth( ((RenderedImage)block.getSource(0)).getWidth() );
			    layout.setTileHeight( ((RenderedImage)block.getSource(0)).getHeight() );
				
			    // Replacing source 0 of the full-image node splices the filter in below it, so
			    // anything reading the full image now sees filtered pixels.
			    op.setSource( JAI.create("unsharpmask", block, new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout)), 0);
			}
		}
	}
	
	public void horizontalSobel()
	{
		float[] weights = {
				           -1f, -2f, -1f,
	                        0f,  0f,  0f,
				            1f,  2f,  1f};
		
		// Weights -1,-2,-1 on one row and 1,2,1 on the other respond to changes between the rows
		// above and below the pixel; they sum to 0, so flat areas go to 0.
		kernel = new KernelJAI(3,3,weights);
		applyKernel();
	}
	
	public void verticalSobel()
	{
		float[] weights = {
				           -1f,  0f, 1f,
				           -2f,  0f, 2f,
				           -1f,  0f, 1f};
		
		kernel = new KernelJAI(3,3,weights);
		applyKernel();
	}
	
	public void horizontalPrewitt()
	{
		float[] weights = {
				           -1f, -1f, -1f,
	                        0f,  0f,  0f,
				            1f,  1f,  1f};
		
		// Like the Sobel kernel but with equal row weights, so it smooths less along the edge.
		kernel = new KernelJAI(3,3,weights);
		applyKernel();
	}
	
	public void verticalPrewitt()
	{
		float[] weights = {
				           -1f,  0f, 1f,
				           -1f,  0f, 1f,
				           -1f,  0f, 1f};
		
		kernel = new KernelJAI(3,3,weights);
		applyKernel();
	}
	
	public void reset()
	{
		DicomFrame frame         = null;
		RenderedImage image      = null;
		
		for(int i=0; i<images.size(); i++)
		{
			frame = (DicomFrame)images.elementAt(i);
			
			if(frame != null)
			{
				image = frame.getRenderedImage();
				
				// Removal repeats until no match is left because removeOperation unlinks only the
				// first match on each call.
				while(findOperation(image, "convolve", null) != null)
				{
					removeOperation(image, "convolve", null);
				}
				
				while(findOperation(image, "unsharpmask", null) != null)
				{
					removeOperation(image, "unsharpmask", null);
				}
			}
		}
	}
	
	/**
	 * Inserts a convolve node built from the current kernel into every frame, so the kernel field
	 * must be set first, as each public filter does.
	 */
	private void applyKernel()
	{
		DicomFrame frame      = null;
		RenderedOp op         = null;
		ParameterBlock block  = null;
		ImageLayout layout    = null;
		
		for(int i=0; i<images.size(); i++)
		{
			frame = (DicomFrame)images.elementAt(i);
			
			if(frame != null)
			{
				frame.getRenderedImage();
				op = frame.getFullImage();
				
				if(op == null) return;
				
				Object source = op.getSourceObject(0);
				
				if(source == null) return;
				
				block = new ParameterBlock();
				block.addSource(source);
				block.add(kernel);
				
			    layout = new ImageLayout();
			    layout.setTileWidth( ((RenderedImage)block.getSource(0)).getWidth() );
			    layout.setTileHeight( ((RenderedImage)block.getSource(0)).getHeight() );
				
			    op.setSource( JAI.create("convolve", block, new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout)), 0);
			}
		}
	}
}
