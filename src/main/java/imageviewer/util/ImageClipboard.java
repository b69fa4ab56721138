/*
 * Copies a BufferedImage to the system clipboard by wrapping it in an ImageTransferable; creating
 * an instance performs the copy, and the static helper just discards that instance.
 */
package imageviewer.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;

public class ImageClipboard implements ClipboardOwner 
{
	private Clipboard clipboard =
		Toolkit.getDefaultToolkit() .getSystemClipboard();

	public static void copyImage(BufferedImage theImage)
	{
		new ImageClipboard(theImage);
	}

	public ImageClipboard(BufferedImage theImage) 
	{
		transferImage(theImage);
	}

	public void transferImage(BufferedImage theImage) 
	{
		ImageTransferable transferable =
			new ImageTransferable(this, theImage);
		// Replaces the clipboard contents and registers this instance as owner, so lostOwnership
		// runs once other contents replace it.
		clipboard.setContents(transferable, this);
 	}

	/**
	 * Nothing is held that needs releasing when ownership passes on.
	 */
	public void lostOwnership(Clipboard c, Transferable t) 
	{
	}
}
