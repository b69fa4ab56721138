/*
 * Abstract base for a drawable overlay tied to one DicomFrame, holding display flags and the width
 * and height it is currently laid out against. Subclasses supply painting, hit testing, handle
 * dragging and the rotate and flip operations. applyReverseTransforms and applyTransforms drive
 * those operations from the frame's transform list. The reverse pass stores the list and
 * dimensions that the forward pass then replays.
 */
package renlador.images.graphics;

import renlador.presentation.PresentationState;
import renlador.images.DicomFrame;

import java.awt.Graphics2D;
import java.util.Vector;

import javax.swing.JPanel;

public abstract class ImageGraphic implements Cloneable
{
	public static int defaultThickness = 4;
	
    protected DicomFrame image    = null;
    protected String     text     = "";
    protected boolean    visible  = false;
    protected boolean    selected = false;
    protected boolean    enabled  = false;

    protected boolean reversed = false;
    protected boolean mirrored = false;
    protected boolean rotated  = false;

    protected boolean locked = false;

    protected double   scale   = 0.0;
    protected double   opacity = 0.0;
    /**
     * Transform codes as strings (F_H, R_90, R_180, R_270), replayed in list order by
     * applyTransforms; null makes applyTransforms do nothing.
     */
    protected Vector   transforms = null;
    
    /**
     * Dimensions of the image as currently oriented; both transform passes swap them at each
     * quarter turn.
     */
    protected int width  = 0;
    protected int height = 0;
    
    public ImageGraphic(DicomFrame frame)
    {
    	this.image = frame;
    }

    public DicomFrame getImage()
    {
        return image;
    }

    public String getText()
    {
        return text;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setImage(DicomFrame frame)
    {
        image = frame;
    }

    public void setText(String value)
    {
        text = value;
    }

    public void setVisible(boolean value)
    {
        visible = value;
    }

    public void setSelected(boolean value)
    {
        selected = value;
    }

    public void setLocked(boolean value)
    {
        locked = value;
    }
    
    public void setTransforms(Vector value)
    {
    	transforms = value;
    }
    
    public abstract void paint(Graphics2D g2, int reduceFactor
    		                                , int rotationAngle
    		                                , double opacity);
    
    public abstract boolean hitTest(int x, int y, int hitSize, int rotationAngle, double opacity);
    
    public void attachListener(PresentationState listener)
    {
    }

    /**
     * Square tolerance test, inclusive on each axis: (10,10) and (12,9) with tolerance 2 are near,
     * (10,10) and (13,10) are not.
     */
    public boolean isNear(double p1X, double p1Y, double p2X, double p2Y, double tolerance)
	{
		if(Math.abs(p1X - p2X) <= tolerance && Math.abs(p1Y - p2Y) <= tolerance) return true;
		
		return false;
	}
	
	public void applyReverseTransforms()
	{
		if(image == null) return;
		
		// Starts from the frame's rendered size and walks the list from last to first, so each
		// step is undone in the reverse of the order it was applied.
		width  = image.getRenderedImage().getWidth();
		height = image.getRenderedImage().getHeight();
		
		String tr;
		
		// The frame's list object is stored as is, so applyTransforms later replays that same
		// list.
		transforms = image.getTransformList();
		
		for(int i=transforms.size() - 1; i>=0; i--)
		{
			tr = (String)transforms.elementAt(i);
			
			if(tr.equalsIgnoreCase("F_H"))
			{
				// A horizontal flip is its own inverse, so the same call undoes it.
				flipHorizontal(width, height);
			}
			else if(tr.equalsIgnoreCase("R_90"))
			{
				// A 90 degree turn is undone by a 270 degree turn, then the sizes swap: 256 wide
				// by 512 high becomes 512 by 256 for the next earlier step.
				rotate270(width, height);
				
				// Fix the size
				int t  = width;
				width  = height;
				height = t;
			}
			else if(tr.equalsIgnoreCase("R_180"))
			{
				// Two quarter turns undo 180 degrees; the second call gets swapped dimensions
				// because the intermediate orientation is turned, and the final size needs no
				// swap.
				rotate270(width, height);
				rotate270(height, width);
			}
			else if(tr.equalsIgnoreCase("R_270"))
			{
				rotate90(width, height);
				
				// Fix the size
				int t  = width;
				width  = height;
				height = t;
			}
		}
	}
	
	public void applyTransforms()
	{
		if(transforms == null) return;
		
		String tr;
		
		for(int i=0; i<transforms.size(); i++)
		{
			tr = (String)transforms.elementAt(i);
			
			if(tr.equalsIgnoreCase("F_H"))
			{
				flipHorizontal(width, height);
			}
			else if(tr.equalsIgnoreCase("R_90"))
			{
				// The forward pass mirrors the reverse one: R_90 uses rotate90 and R_270 uses
				// rotate270, swapping width and height after each.
				rotate90(width, height);
				
				// Fix the size
				int t  = width ;
				width  = height;
				height = t;
			}
			else if(tr.equalsIgnoreCase("R_180"))
			{
				rotate90(width, height);
				rotate90(height, width);
			}
			else if(tr.equalsIgnoreCase("R_270"))
			{
				rotate270(width, height);
				
				// Fix the size
				int t  = width;
				width  = height;
				height = t;
			}
		}
	}
	
	/**
	 * Shallow copy from Object.clone: the clone shares the frame and the transforms Vector with
	 * the original.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	public void onTransformChanged()
	{
		
	}
	
	public abstract void rotate90(int width, int height);
	public abstract void rotate270(int width, int height);
	public abstract void flipHorizontal(int width, int height);
	public abstract void flipVertical(int width, int height);
	public abstract boolean hitTestAt(int x, int y, int width, int height, int zoom, int margin, double opacity, JPanel panel);
	public abstract boolean hitTestHandle(int x, int y, int zoom, int margin, int r, double opacity, JPanel panel);
	public abstract boolean dragHandle(int x, int y, int lastx, int lasty, int zoom, double opacity, JPanel panel);
	public abstract boolean resizeHandle(int x, int y, int lastx, int lasty, int zoom, double opacity, JPanel panel);
}
