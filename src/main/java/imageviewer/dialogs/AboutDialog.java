/*
 * Builds a fixed-size modal window of product information: a logo beside a version line,
 * manufacturer contact details, two usage warnings and two regulatory notices, with each icon laid
 * out next to its text. The constructor stores the viewer and then calls initComponents. That
 * method creates every label and fills the texts, some from the viewer's message bundle and some
 * from literal HTML. It then arranges them with a swing-layout GroupLayout and packs the window.
 * Only after that is the dialog positioned. The OK button and the window's close box both end in
 * dispose(), so the dialog is released rather than merely hidden.
 */
package imageviewer.dialogs;

import imageviewer.ImageViewer;
import imageviewer.util.AppInfo;
import imageviewer.util.SwingUtils;

import renlador.util.TextUtils;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Modal, non-resizable dialog whose children are all created once in initComponents and never
 * rebuilt afterwards.
 */
public class AboutDialog extends JDialog {

	/**
	 * Supplies the message bundle and the dialog style; it must be set before initComponents runs,
	 * because every localized caption is read through it.
	 */
	private ImageViewer viewer = null;

	private JLabel manufacturerMarkLabel;
	private JLabel ceMarkTextLabel;
	private JLabel fdaMarkLabel;
	private JLabel fdaTextLabel;
	private JLabel productTextLabel;
	private JLabel productLogoLabel;
	private JLabel manufacturerLabel;
	private JLabel contactLabel;
	private JButton okButton;
	private JLabel productNoteLabel;
	private JLabel readManualIconLabel;
	private JLabel readManualLabel;
	private JLabel notDiagnosticLabel;
	private JLabel warningIconLabel;

	/**
	 * Creates the modal about dialog.
	 */
	public AboutDialog(ImageViewer viewer, Frame parent) {
		// Passing true makes the dialog modal, so showing it blocks input to the parent frame
		// until it is disposed.
		super(parent, true);

		this.viewer = viewer;

		// Order matters here: viewer was assigned just above because initComponents reads
		// viewer.appConfig.messages. initComponents also ends with pack(), so the dialog already
		// has its final size when it is positioned below.
		initComponents();
		SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents()
	{
		productLogoLabel = new JLabel();
		productTextLabel = new JLabel();
		manufacturerMarkLabel = new JLabel();
		ceMarkTextLabel = new JLabel();
		fdaMarkLabel = new JLabel();
		fdaTextLabel = new JLabel();
		okButton = new JButton();
		notDiagnosticLabel = new JLabel();
		readManualIconLabel = new JLabel();
		readManualLabel = new JLabel();
		productNoteLabel = new JLabel();
		manufacturerLabel = new JLabel();
		contactLabel = new JLabel();
		warningIconLabel = new JLabel();

		// Closing the window disposes it, which is the same outcome as pressing OK through
		// closeDialog.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(viewer.appConfig.messages.getString("aboutFrame.frameTitle"));
		setResizable(false);

		// Resource paths starting with '/' are resolved from the classpath root, not from this
		// class's package; getResource returns null when an image is not found there.
		productLogoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imageviewer/images/RELogo.png")));

		productTextLabel.setText("<html> <strong>LocalEye Viewer, version X.Y.Z</strong><br/>CD/DVD DICOM Viewer<br/>Copyright (c) 2002-2012 - Acme Imaging<br/></html>");
		// The version is patched into the HTML afterwards: the literal token X.Y.Z in the bold
		// first line is replaced by AppInfo.version, and the rest of the text stays as written.
		String strVersion = productTextLabel.getText();
		strVersion = TextUtils.replaceAll(strVersion, "X.Y.Z", AppInfo.version);
		productTextLabel.setText(strVersion);

		manufacturerMarkLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imageviewer/images/CEMark.png")));

		ceMarkTextLabel.setText("<html>\nAccording to the guidelines stated in Directive 93/42 of the European Community, as later modified by Directive 2007/47, RemotEye Suite is a Class IIa Medical Device. RemotEye Suite satisfies the requirements for bearing the CE mark on its labeling.\n</html>");
		// Top alignment keeps the first line of the wrapped paragraph level with the top of the
		// mark icon beside it, since both sit in a leading-aligned row of the vertical layout.
		ceMarkTextLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);

		fdaMarkLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imageviewer/images/FDAMark.png")));

		fdaTextLabel.setText("<html>\nAccording to the FDA classification rules, RemotEye Suite is a 'Medical Image Communications Device'. As such, it is a Class I Medical Device. Acme Imaging satisfies the requirements stated by the FDA\nfor manufacturers of Class I devices, including Establishment Registration, Device Listing, U.S. Agent\nand Quality Systems (QS) regulation (21 CFR Part 820).\n</html>");
		fdaTextLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
		fdaTextLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);

		okButton.setText("OK");
		// The OK button's listener is an AboutCloseForwarder holding this dialog; closeDialog is
		// package-private, which lets a class in the same package such as this one call it.
		okButton.addActionListener(new AboutCloseForwarder(this));

		// OR-ing BOLD into the current style keeps any italic the font already has;
		// deriveFont(int) keeps the size and changes only the style.
		notDiagnosticLabel.setFont(notDiagnosticLabel.getFont().deriveFont(notDiagnosticLabel.getFont().getStyle() | java.awt.Font.BOLD));
		notDiagnosticLabel.setText(viewer.appConfig.messages.getString("aboutFrame.notDiagnosticUsageLabel"));

		readManualIconLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imageviewer/images/ReadManualBeforeUse.png")));

		readManualLabel.setText(viewer.appConfig.messages.getString("aboutFrame.readManualBeforeUseLabel"));

		productNoteLabel.setText("<html>LocalEye Viewer is part of the <b>RemotEye Suite</b> product.</html>");

		manufacturerLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imageviewer/images/Manufacturer.png")));

		contactLabel.setText("<html>\nAcme Imaging s.r.l.<br/>\nExample Street, 1<br/>\n00000 - Sampletown<br/>\nCountry<br/>\n<br/>\nContact Acme Imaging at:<br/>\n<a href='mailto:info@acme-imaging.example'>info@acme-imaging.example</a><br/>\n<a href='http://www.acme-imaging.example'>http://www.acme-imaging.example<br/>\n</html>");

		warningIconLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imageviewer/images/Warning.png")));

		// Uses the swing-layout GroupLayout. In its integer arguments 1 is LEADING alignment, 2
		// TRAILING and 4 CENTER; -1 is DEFAULT_SIZE, -2 PREFERRED_SIZE, and 32767 lets a component
		// or gap grow without limit.
		org.jdesktop.layout.GroupLayout contentPaneLayout = new org.jdesktop.layout.GroupLayout(getContentPane());
		getContentPane().setLayout(contentPaneLayout);
		// Horizontally there is a column of icons, a gap, then a column of texts that grow from a
		// preferred 513 pixels. The read-manual icon sits in its own row, indented 10 pixels. The
		// OK button is pushed right by a growable gap of preferred 481 pixels and is held at 100
		// pixels wide.
		contentPaneLayout.setHorizontalGroup(contentPaneLayout.createParallelGroup(1)
			.add(contentPaneLayout.createSequentialGroup()
				.addContainerGap()
				.add(contentPaneLayout.createParallelGroup(1)
					.add(productLogoLabel)
					.add(manufacturerLabel)
					.add(fdaMarkLabel)
					.add(manufacturerMarkLabel)
					.add(warningIconLabel))
				.addPreferredGap(1)
				.add(contentPaneLayout.createParallelGroup(1)
					.add(contentPaneLayout.createSequentialGroup()
						.add(notDiagnosticLabel)
						.addContainerGap())
					.add(contentPaneLayout.createParallelGroup(1)
						.add(contentPaneLayout.createSequentialGroup()
							.add(productTextLabel, -1, 513, 32767)
							.addContainerGap())
						.add(contentPaneLayout.createSequentialGroup()
							.add(contactLabel, -2, -1, -2)
							.addContainerGap(376, 32767))
						.add(contentPaneLayout.createSequentialGroup()
							.add(readManualLabel)
							.add(300, 300, 300))
						.add(contentPaneLayout.createSequentialGroup()
							.add(productNoteLabel, -2, -1, -2)
							.add(210, 210, 210))
						.add(contentPaneLayout.createSequentialGroup()
							.add(ceMarkTextLabel, -1, 513, 32767)
							.addContainerGap())
						.add(contentPaneLayout.createSequentialGroup()
							.add(fdaTextLabel, -1, 513, 32767)
							.addContainerGap()))))
			.add(contentPaneLayout.createSequentialGroup()
				.add(10, 10, 10)
				.add(readManualIconLabel)
				.addContainerGap(549, -2))
			.add(2, contentPaneLayout.createSequentialGroup()
				.addContainerGap(481, 32767)
				.add(okButton, -2, 100, -2)
				.add(10, 10, 10)));
		// Vertically the rows stack with fixed 18-pixel gaps: logo and version, manufacturer and
		// contact, the warning, read-manual, the product note, then the two regulatory notices.
		// The warning and read-manual rows are centre-aligned and the rest top-aligned. A related
		// gap of preferred 56 pixels, which may grow, separates the last notice from OK.
		contentPaneLayout.setVerticalGroup(contentPaneLayout.createParallelGroup(1)
			.add(contentPaneLayout.createSequentialGroup()
				.addContainerGap()
				.add(contentPaneLayout.createParallelGroup(1)
					.add(productLogoLabel)
					.add(productTextLabel, -2, -1, -2))
				.add(18, 18, 18)
				.add(contentPaneLayout.createParallelGroup(1)
					.add(manufacturerLabel)
					.add(contactLabel, -2, -1, -2))
				.add(18, 18, 18)
				.add(contentPaneLayout.createParallelGroup(4)
					.add(warningIconLabel)
					.add(notDiagnosticLabel))
				.add(18, 18, 18)
				.add(contentPaneLayout.createParallelGroup(4)
					.add(readManualIconLabel)
					.add(readManualLabel))
				.add(18, 18, 18)
				.add(productNoteLabel, -2, -1, -2)
				.add(18, 18, 18)
				.add(contentPaneLayout.createParallelGroup(1)
					.add(manufacturerMarkLabel)
					.add(ceMarkTextLabel, -2, -1, -2))
				.add(18, 18, 18)
				.add(contentPaneLayout.createParallelGroup(1)
					.add(fdaMarkLabel)
					.add(fdaTextLabel, -2, -1, -2))
				.addPreferredGap(0, 56, 32767)
				.add(okButton)
				.addContainerGap()));
		// Screen readers receive the same notice wording as the visible labels, wrapped in a
		// paragraph element, so any change to a notice has to be made in both strings.
		ceMarkTextLabel.getAccessibleContext().setAccessibleName("<html>\n<p>\nAccording to the guidelines stated in Directive 93/42 of the European Community, as later modified by Directive 2007/47, RemotEye Suite is a Class IIa Medical Device. RemotEye Suite satisfies the requirements for bearing the CE mark on its labeling.\n</p>\n</html>");
		fdaTextLabel.getAccessibleContext().setAccessibleName("<html>\n<p>\nAccording to the FDA classification rules, RemotEye Suite is a 'Medical Image Communications Device'. As such, it is a Class I Medical Device. Acme Imaging satisfies the requirements stated by the FDA\nfor manufacturers of Class I devices, including Establishment Registration, Device Listing, U.S. Agent\nand Quality Systems (QS) regulation (21 CFR Part 820).\n</p>\n</html>");
		// pack() sizes the window to the layout's preferred sizes; because the dialog is not
		// resizable, that size stays fixed.
		pack();
	}

	//EVENT HANDLERS
	/**
	 * Method forwarded from an ActionForwarder object.
	 */
	final void closeDialog(ActionEvent evt) {
		// Disposing hides the modal dialog, so the parent's setVisible(true) call returns, and
		// then releases the native window resources.
		dispose();
	}

}
