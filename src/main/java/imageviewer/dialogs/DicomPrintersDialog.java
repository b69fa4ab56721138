/*
 * Builds the viewer's printer settings window: a table bound directly to the settings' printer
 * list over a right-aligned Close button, at a fixed size and placed by the application's dialog
 * style. The dialog keeps no data of its own; the table reads and shows the settings object it was
 * given.
 */
package imageviewer.dialogs;

import imageviewer.ImageViewer;
import imageviewer.util.SwingUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Modal dialog listing the configured DICOM printers (settings.dicomPrinters: name, AE title and
 * host, as read from Settings.xml), closed by its Close button or the window close box.
 */
public class DicomPrintersDialog extends JDialog implements ActionListener {

	public DicomPrintersDialog(ImageViewer viewer, Frame parent) {
		super(parent, viewer.appConfig.messages.getString("mainToolbar.settings.confDcmPrintersCaption"), true);
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		JTable table = new JTable(viewer.settings.dicomPrinters);
		table.setRowHeight(SwingUtils.defaultRowHeight);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

		JButton closeButton = new JButton(viewer.appConfig.messages.getString("dicomPrintersFrame.closeCaption"));
		closeButton.addActionListener(this);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(closeButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Making Close the default button lets Enter close the dialog as well as a click.
		getRootPane().setDefaultButton(closeButton);

		// Fixed at 500 by 300 rather than packed to the table's content.
		setSize(500, 300);
		SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
	}

	/**
	 * Only the Close button is registered with this listener, so any action here disposes the
	 * dialog, as the close box does.
	 */
	public void actionPerformed(ActionEvent e) {
		dispose();
	}
}
