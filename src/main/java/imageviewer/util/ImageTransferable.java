/*
 * Wraps one BufferedImage as clipboard or drag content offered only in the standard image flavor,
 * keeping the ImageClipboard it was created with.
 */
package imageviewer.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

class ImageTransferable implements Transferable
{
	private DataFlavor flavors[];
	private BufferedImage image;
	final ImageClipboard owner;

	public ImageTransferable(ImageClipboard imageclipboard,
							 BufferedImage image1)
	{
		owner = imageclipboard;
		flavors = (new DataFlavor[] {
			DataFlavor.imageFlavor
		});
		image = image1;
	}

	public Object getTransferData(DataFlavor dataflavor)
		throws UnsupportedFlavorException
	{
		// Compares by reference against the shared imageFlavor constant, so any other flavor
		// object, even an equal one, raises UnsupportedFlavorException instead of returning the
		// image.
		if(dataflavor != DataFlavor.imageFlavor)
			throw new UnsupportedFlavorException(dataflavor);
		else
			return image;
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return flavors;
	}

	public boolean isDataFlavorSupported(DataFlavor dataflavor)
	{
		return dataflavor == DataFlavor.imageFlavor;
	}
}
