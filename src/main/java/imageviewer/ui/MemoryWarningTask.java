/*
 * Runnable that shows a warning dialog over the viewer's parent component, with title and text
 * read from the configured messages and the configured dialog style.
 */
package imageviewer.ui;

import imageviewer.util.SwingUtils;

import javax.swing.JOptionPane;

class MemoryWarningTask implements Runnable
{
	final CinePlayer owner;

	MemoryWarningTask(CinePlayer owner){ this.owner = owner; }

	public void run()
	{
		SwingUtils.showMessageDialog(owner.viewer.getParentComponent(),
			owner.viewer.appConfig.messages.getString("warn.dlg.notEnoughMemForBufferedMovie.msg"),
			owner.viewer.appConfig.messages.getString("warn.dlg.generic.title"),
			JOptionPane.WARNING_MESSAGE, owner.viewer.appConfig.dialogStyle);
	}
}
