/*
 * Extends JFileChooser so the open and save dialogs are placed by the viewer's dialog style, kept
 * at a fixed size, and report which button was pressed. The chooser listens to its own action
 * events. The show methods block on the modal dialog, and actionPerformed records approve or
 * cancel and hides the dialog, which lets the show call return that choice.
 */
package imageviewer.ui;

import imageviewer.ImageViewer;
import imageviewer.util.SwingUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

public class ImageFileChooser extends JFileChooser implements ActionListener
{
	private ImageViewer	viewer	= null;
	private JDialog		openDialog	= null;
	private JDialog		saveDialog	= null;
	/**
	 * Holds the last choice; it is reset per call, so a dialog closed without pressing a
	 * button returns CANCEL_OPTION.
	 */
	private int			approved	= JFileChooser.CANCEL_OPTION;

	public ImageFileChooser(ImageViewer viewer)
	{
		this.viewer = viewer;
		addActionListener(this);
	}

	public int showOpenDialog(Component parent)
	{
		approved = JFileChooser.CANCEL_OPTION;
		setDialogType(JFileChooser.OPEN_DIALOG);
		openDialog = createDialog(parent);
		SwingUtils.positionDialogNear(openDialog, viewer.appConfig.dialogStyle);
		openDialog.setResizable(false);
		// Blocks until actionPerformed or the window being closed hides the dialog.
		openDialog.setVisible(true);
		return approved;
	}

	public int showSaveDialog(Component parent)
	{
		approved = JFileChooser.CANCEL_OPTION;
		setDialogType(JFileChooser.SAVE_DIALOG);
		saveDialog = createDialog(parent);
		SwingUtils.positionDialogNear(saveDialog, viewer.appConfig.dialogStyle);
		saveDialog.setResizable(false);
		saveDialog.setVisible(true);
		return approved;
	}

	public void actionPerformed(ActionEvent event)
	{
		if (event.getActionCommand().equalsIgnoreCase(JFileChooser.CANCEL_SELECTION))
		{
			approved = JFileChooser.CANCEL_OPTION;
		}
		else if (event.getActionCommand().equalsIgnoreCase(JFileChooser.APPROVE_SELECTION))
		{
			approved = JFileChooser.APPROVE_OPTION;
		}
		// Both fields may still be set from earlier calls; hiding each one ends whichever dialog
		// is showing.
		if (openDialog != null) openDialog.setVisible(false);
		if (saveDialog != null) saveDialog.setVisible(false);
	}
}
